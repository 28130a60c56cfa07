/*
 * Shows a non-cancelable, titled prompt on CommonDialog.Builder with a custom body. Callers set
 * the message through setMsg, and confirm and cancel taps are passed to an optional listener.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick

import com.hjq.base.BaseDialog

class PreferentialDialog {

    class Builder(context: Context) :
        CommonDialog.Builder<Builder>(context), View.OnClickListener {

        /**
         * Looked up lazily on first use; if the layout lacks this id it stays null and setMsg
         * silently does nothing.
         */
        private val tvMsg: TextView? by lazy { findViewById(R.id.tv_msg) }

        private var listener: OnListener? = null

        init {
            setCustomView(R.layout.preferential_dialog)
            setTitle("限时优惠")
            setCancelable(false)
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_confirm -> {
                    // autoDismiss runs before the listener, so callbacks see the dialog after any
                    // automatic dismissal.
                    autoDismiss()
                    listener?.onConfirm(dialog)
                }

                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
            }
        }

        fun setMsg(msg:String):Builder{
            tvMsg?.text = msg
            return this
        }

        /**
         * onCancel has an empty default body, so implementers must supply only onSelected and
         * onConfirm.
         */
        interface OnListener {

            /**
             * 选择条目
             */
            fun onSelected(dialog: BaseDialog?)

            /**
             * 点击确定
             */

            fun onConfirm(dialog: BaseDialog?)

            /**
             * 点击取消
             */
            fun onCancel(dialog: BaseDialog?) {}
        }
    }
}
