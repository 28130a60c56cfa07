/*
 * Fills each vip_equity_item row from a DescBen: the title, the content and an optional icon.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.widget.ImageView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.DescBen
import cn.zenmeno.zxbl.other.setGlideRectangle

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 会员权益适配器
 */
class VipEquityAdapter(data: MutableList<DescBen>?) :
    BaseQuickAdapter<DescBen, BaseViewHolder>(R.layout.vip_equity_item, data) {

    override fun convert(holder: BaseViewHolder, item: DescBen) {
        holder.setText(R.id.tv_equity_title, item.title)
            .setText(R.id.tv_equity_content, item.content)
        val imageView = holder.getView<ImageView>(R.id.iv_equity_icon)
        // Rows are recycled, so a row that last showed an icon would keep it. A null or empty icon
        // therefore clears the drawable instead of skipping the load.
        if (item.icon.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
        } else {
            imageView.setGlideRectangle(item.icon)
        }
    }
}
