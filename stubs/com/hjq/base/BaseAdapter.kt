// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.action.ActivityAction
import com.hjq.base.action.ResourcesAction

/**
 * RecyclerView adapter base: each [ViewHolder] binds itself in [ViewHolder.onBindView]; item taps go
 * to the [OnItemClickListener].
 */
abstract class BaseAdapter<VH : BaseAdapter<VH>.ViewHolder>(context: Context) :
    RecyclerView.Adapter<VH>(), ActivityAction, ResourcesAction {

    private val adapterContext = context
    private var recyclerView: RecyclerView? = null
    private var itemClickListener: OnItemClickListener? = null

    override fun getContext(): Context = adapterContext

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.setOnClickListener(if (itemClickListener != null) holder else null)
        holder.onBindView(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // A list given no layout manager (ListPopup's) shows its items in one column.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        abstract fun onBindView(position: Int)

        override fun onClick(view: View) {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener?.onItemClick(recyclerView, view, position)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int)
    }
}
