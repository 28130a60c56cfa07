/*
 * Builds a dialog that shows a list of strings, hands the tapped entry to a listener and keeps the
 * list within three quarters of the screen height. setList appends the strings, attaches the
 * adapter and registers this builder as a layout listener. On the first layout change the builder
 * unregisters itself and posts run, which then caps the height or sets it to wrap content.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.ui.adapter.SelectAdapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.hjq.base.BaseDialog
import com.orhanobut.logger.Logger

object SelectDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder?>(context),
        OnLayoutChangeListener,
        Runnable{
        /** 自定义列表 */
        private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_select_list) }

        /** 内置适配器 */
        private var adapter: SelectAdapter

        /** 监听器 */
        private var listener: OnListener? = null

        init {
            adapter = SelectAdapter(null)
            setContentView(R.layout.select_dialog)

            if (recyclerView != null) {
                //去掉item刷新闪烁的问题
                recyclerView!!.itemAnimator = null
            }
            // The dialog is dismissed before the listener is called, and the item is passed as its
            // string form.
            adapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
                Logger.d(adapter.data[position])
                dismiss()
                if (listener != null) {
                    listener!!.onSelected(dialog, "${adapter.data[position]}")
                }
            }
        }

        @SingleClick
        override fun onClick(view: View) {
        }

        /**
         * addData appends, so calling this more than once adds to the list.
         */
        fun setList(data: ArrayList<String>): Builder {
            adapter.addData(data)
            if (recyclerView != null) {
                recyclerView!!.adapter = adapter
            }
            if (recyclerView != null) {
                recyclerView!!.addOnLayoutChangeListener(this)
            }
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            dismiss()
            return this
        }

        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // The listener removes itself so that one registration triggers a single resize, and
            // post defers run until the current layout pass has given the list a measured height.
            if (recyclerView != null) {
                recyclerView!!.removeOnLayoutChangeListener(this)
            }
            this.post(this)
        }

        override fun run() {
            if (null == recyclerView) return
            val layoutParams = recyclerView!!.layoutParams ?: return
            // The division runs before the multiplication, so a 1920-pixel screen gives 480 × 3 =
            // 1440, and 1921 also gives 1440.
            val maxHeight = screenHeight / 4 * 3
            if (recyclerView!!.height > maxHeight) {
                // Layout params are set only when the height changes, because setting them
                // requests another layout.
                if ((layoutParams.height != maxHeight)) {
                    layoutParams.height = maxHeight
                    recyclerView!!.layoutParams = layoutParams
                }
            } else {
                if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    recyclerView!!.layoutParams = layoutParams
                }
            }

        }

        private val screenHeight: Int
            get() = resources.displayMetrics.heightPixels

    }


    /**
     * onCancel has an empty default body, so an implementation needs only onSelected.
     */
    interface OnListener {
        /**
         * 点击取消时回调
         */
        fun onCancel(dialog: BaseDialog?) {}

        fun onSelected(dialog: BaseDialog?, data: String )

    }
}
