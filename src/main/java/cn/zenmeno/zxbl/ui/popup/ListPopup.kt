/*
 * Shows a list of menu entries in a popup and reports which entry was tapped. The Builder creates
 * a RecyclerView as its content, backs it with a private MenuAdapter, and gives it an arrow
 * background. Each setList overload ends in adapter.setData, which replaces the rows shown. A tap
 * comes back through onItemClick, which can dismiss the popup first and then passes the position
 * and its data item to the OnListener set by the caller.
 */
package cn.zenmeno.zxbl.ui.popup

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppAdapter
import cn.zenmeno.zxbl.other.ArrowDrawable

import com.hjq.base.BaseAdapter
import com.hjq.base.BasePopupWindow
import com.hjq.base.action.AnimAction

class ListPopup {

    /**
     * The Builder listens for item clicks itself, so the caller only sees the result through
     * OnListener.
     */
    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context),
        BaseAdapter.OnItemClickListener {

        /**
         * Stays null until setListener is called, and a click then only dismisses the popup.
         */
        private var listener: OnListener<Any>? = null
        /**
         * Defaults to true, so a tap closes the popup unless setAutoDismiss(false) was called.
         */
        private var autoDismiss = true

        private val adapter: MenuAdapter

        init {

            // The list view is made in code and sized to wrap its rows, so the popup takes the
            // width of the widest entry.
            val view = RecyclerView(context)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(view)

            adapter = MenuAdapter(getContext())
            adapter.setOnItemClickListener(this)
            view.adapter = adapter

            // Draws a white background with a centred arrow on its top edge and a dp_10 shadow
            // around the list.
            ArrowDrawable.Builder(context).setArrowOrientation(Gravity.TOP)
                .setArrowGravity(Gravity.CENTER)
                .setShadowSize(context.resources.getDimension(R.dimen.dp_10).toInt())
                .setBackgroundColor(getColor(R.color.white)).apply(view)
        }

        override fun setGravity(gravity: Int): Builder {
            // Only the two centred gravities switch the animation to scale. Any other gravity
            // keeps the animation that was already set.
            if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER) {
                setAnimStyle(AnimAction.ANIM_SCALE)
            }
            super.setGravity(gravity)
            return this
        }

        fun setList(@StringRes vararg ids: Int): Builder {
            val data: MutableList<Any> = ArrayList(ids.size)
            for (id in ids) {
                // Each resource id is resolved to its text in the order given, and a null string
                // throws here.
                data.add(getString(id)!!)
            }
            setList(data)
            return this
        }

        fun setList(vararg data: String): Builder {
            // Copies the varargs into a mutable list and then uses the List overload.
            setList(mutableListOf(*data))
            return this
        }

        fun setList(data: List<Any>): Builder {
            adapter.setData(data)
            return this
        }

        fun setAutoDismiss(dismiss: Boolean): Builder {
            autoDismiss = dismiss
            return this
        }

        fun setListener(listener: OnListener<out Any?>?): Builder {
            // An unchecked cast lets a listener for any item type fit the one field; data reaches
            // it as whatever the adapter holds.
            this.listener = listener as OnListener<Any>?
            return this
        }

        override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
            // Dismissal happens before the callback, so the listener runs after the popup has
            // started closing.
            if (autoDismiss) {
                dismiss()
            }
            if (listener != null) {
                listener!!.onSelected(popupWindow, position, adapter.getItem(position))
            }
        }
    }

    /**
     * Holds the items as Any and shows each one through its toString().
     */
    private class MenuAdapter(context: Context) : AppAdapter<Any>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder()
        }

        /**
         * Each row is a bare TextView created in code, with no layout inflated.
         */
        inner class ViewHolder : AppViewHolder(TextView(context)) {

            private val textView by lazy { itemView as TextView }

            init {
                textView.setTextColor(getColor(R.color.black50))
                // getDimension already returns pixels, so the size is set in PX units to avoid
                // scaling it twice.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.sp_16))
            }

            override fun onBindView(position: Int) {
                textView.text = getItem(position).toString()
                // Only row 0 gets top padding. For example, with three rows there is dp_12 above
                // the first row, dp_10 below every row, and so dp_10 between rows.
                textView.setPaddingRelative(context.resources.getDimension(R.dimen.dp_12).toInt(),
                    if (position == 0) context.resources.getDimension(R.dimen.dp_12).toInt() else 0,
                    context.resources.getDimension(R.dimen.dp_12).toInt(),
                    context.resources.getDimension(R.dimen.dp_10).toInt())
            }
        }
    }

    /**
     * The generic type is the item type the caller expects back in data.
     */
    interface OnListener<T> {

        /**
         * 条目被点击时回调
         */
        fun onSelected(popupWindow: BasePopupWindow?, position: Int, data: T)
    }
}
