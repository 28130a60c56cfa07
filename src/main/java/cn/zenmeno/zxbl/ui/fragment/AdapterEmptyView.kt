/*
 * Keeps the paging state for a RecyclerView list and inflates the view shown when the list has no
 * data. Instances come only from with, since the constructor is private. The page counter starts
 * at 1; nextPage, previousPage and resetPage change it and return the new value, while currentPage
 * and page only read it.
 */
package cn.zenmeno.zxbl.ui.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.other.getColors

class AdapterEmptyView private constructor(
    private val mContext: Context,
    private var mRecyclerView: RecyclerView
) {

    /**
     * Only stores the listener; nothing in this class calls it.
     */
    fun addRefreshListener(listener: (view: View) -> (Unit)) {
        mRefreshListener = listener
    }

    private var mRefreshListener: ((view: View) -> (Unit))? = null

    companion object {
        fun with(context: Context, recyclerView: RecyclerView): AdapterEmptyView {
            return AdapterEmptyView(context, recyclerView)
        }
    }

    private var mNextRequestPage = 1
    /**
     * Fixed at 10, since nothing here changes it; maxSize exposes it read-only.
     */
    private var mRequestMaxSize = 10

    fun getEmptyDataView(
        str: String = "没有数据，点击重试",
        @DrawableRes icon: Int = R.drawable.ic_list_empty,
        @ColorRes txtColor: Int = R.color.white
    ): View {
        // Inflated with the RecyclerView as parent for its layout params but not attached, so the
        // caller decides where the view goes.
        val inflate = LayoutInflater.from(mContext).inflate(R.layout.empty_view, mRecyclerView, false)
        inflate.findViewById<AppCompatTextView>(R.id.tv_text).text = str
        inflate.findViewById<AppCompatTextView>(R.id.tv_text)
            .setTextColor(inflate.context.getColors(txtColor))
        inflate.findViewById<AppCompatImageView>(R.id.iv_empty).setImageResource(icon)
        return inflate
    }

    val maxSize get() = mRequestMaxSize

    fun nextPage(): Int {
        // Pre-increment: from the initial 1, the first call returns 2, not 1.
        return ++mNextRequestPage
    }

    fun currentPage(): Int {
        return mNextRequestPage
    }

    /**
     * Steps back one page after a failed load, so the next nextPage asks for that page again.
     */
    fun previousPage(): Int {
        // No lower bound: calling this at page 1 gives 0.
        return --mNextRequestPage
    }

    fun resetPage(): Int {
        mNextRequestPage = 1
        return 1
    }

    val page get() = mNextRequestPage

    /**
     * True once nextPage has run since creation or the last resetPage.
     */
    fun isPageGreaterOne(): Boolean {
        return mNextRequestPage > 1
    }
}
