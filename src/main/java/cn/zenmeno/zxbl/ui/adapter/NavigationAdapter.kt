/*
 * Bottom navigation bar adapter: menu items are appended with addItem, and one position is marked
 * as selected, with every row rebound when it changes. A tap asks the OnNavigationListener before
 * the selection moves.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.R

/**
 *    desc   : 底部导航栏适配器
 */
class NavigationAdapter(private val context: Context) :
    RecyclerView.Adapter<NavigationAdapter.ViewHolder>() {

    private val items = ArrayList<MenuItem>()

    /** 当前选中条目位置 */
    private var selectedPosition = 0

    /** 导航栏点击监听 */
    private var listener: OnNavigationListener? = null

    /**
     * Resolves a string resource with the context given to the constructor.
     */
    fun getString(@StringRes id: Int): String = context.getString(id)

    fun addItem(item: MenuItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun setSelectedPosition(position: Int) {
        // The position is not range-checked and the listener is not called; a position outside the
        // items leaves no row selected.
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun setOnNavigationListener(listener: OnNavigationListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.home_navigation_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Without a layout manager from the layout, the items share one row in equal columns.
        if (recyclerView.layoutManager == null) {
            // The span count is the item count at the moment the adapter is attached, so items
            // should be added before attaching; for example, four items give four columns. The
            // count is at least 1 because GridLayoutManager rejects a span count below 1.
            recyclerView.layoutManager = GridLayoutManager(context, items.size.coerceAtLeast(1))
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val iconView: ImageView? = itemView.findViewById(R.id.iv_home_navigation_icon)
        private val titleView: TextView? = itemView.findViewById(R.id.tv_home_navigation_title)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: MenuItem, selected: Boolean) {
            iconView?.setImageDrawable(item.drawable)
            titleView?.text = item.text
            // The selector drawables and the title colour follow the selected state.
            iconView?.isSelected = selected
            titleView?.isSelected = selected
        }

        override fun onClick(view: View) {
            val position = bindingAdapterPosition
            // NO_POSITION means the row has no place in the adapter right now, as after a removal
            // or before the next layout pass; tapping the tab that is already selected does
            // nothing.
            if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
                return
            }
            // The tab moves only when the listener accepts the position.
            if (listener == null || listener!!.onNavigationItemSelected(position)) {
                setSelectedPosition(position)
            }
        }
    }

    class MenuItem(val text: String?, val drawable: Drawable?)

    interface OnNavigationListener {

        /**
         * 导航栏条目点击时回调，返回 true 表示切换到该条目
         */
        fun onNavigationItemSelected(position: Int): Boolean
    }
}
