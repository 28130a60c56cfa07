/*
 * Base RecyclerView adapter that holds its own item list: setData replaces the list, getItem and
 * getItemCount read it, and view holders are inner classes of the adapter.
 */
package cn.zenmeno.zxbl.app

import android.content.Context
import android.view.View
import com.hjq.base.BaseAdapter

/**
 *    desc   : RecyclerView 适配器业务基类，持有一个数据列表
 */
abstract class AppAdapter<T>(context: Context) : BaseAdapter<AppAdapter<T>.AppViewHolder>(context) {

    /** 列表数据 */
    private val dataSet: MutableList<T> = ArrayList()

    override fun getItemCount(): Int = dataSet.size

    /**
     * 替换全部数据
     */
    fun setData(data: List<T>?) {
        // Items are copied, so later edits to the caller's list do not show here, and null leaves
        // the list empty.
        dataSet.clear()
        if (data != null) {
            dataSet.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T = dataSet[position]

    abstract inner class AppViewHolder(itemView: View) : ViewHolder(itemView)
}
