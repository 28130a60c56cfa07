/*
 * Adapter for the select dialog's list; each string becomes the text of its row.
 */
package cn.zenmeno.zxbl.ui.adapter

import cn.zenmeno.zxbl.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 选择对话框列表适配器
 */
class SelectAdapter(data: MutableList<String>?) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.select_item, data) {

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_select_text, item)
    }
}
