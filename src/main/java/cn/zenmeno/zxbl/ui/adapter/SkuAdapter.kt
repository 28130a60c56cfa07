/*
 * Membership plan list adapter: each MemberInfoBen fills the row's name, price, duration, tips,
 * original price and image, and then the ItemSelectedCallBack styles the row as selected or not.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.MemberInfoBen
import cn.zenmeno.zxbl.other.setGlideRectangle

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 会员规格适配器，选中状态由 ItemSelectedCallBack 设置
 */
class SkuAdapter(data: MutableList<MemberInfoBen>?) :
    BaseQuickAdapter<MemberInfoBen, BaseViewHolder>(R.layout.vip_sku_item, data) {

    private var callBack: ItemSelectedCallBack? = null

    fun setItemSelectedCallBack(callBack: ItemSelectedCallBack?) {
        this.callBack = callBack
    }

    override fun convert(holder: BaseViewHolder, item: MemberInfoBen) {
        // The top tip is hidden when show_top is false or the tip is empty, and the original price
        // is hidden when gap_amount is null or empty, so a "¥null" text is never visible.
        holder.setText(R.id.tv_member_name, item.name)
            .setText(R.id.tv_member_price, item.amount)
            .setText(R.id.tv_duration, item.duration_text)
            .setText(R.id.tv_member_bottom_tip, item.bottom_tip)
            .setText(R.id.tv_member_top_tip, item.top_tip)
            .setGone(R.id.tv_member_top_tip, !item.show_top || item.top_tip.isNullOrEmpty())
            .setText(R.id.tv_member_gap_amount, "¥${item.gap_amount}")
            .setGone(R.id.tv_member_gap_amount, item.gap_amount.isNullOrEmpty())
        // gap_amount is the original price, shown struck through.
        val gapView = holder.getView<TextView>(R.id.tv_member_gap_amount)
        gapView.paintFlags = gapView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        val imageView = holder.getView<ImageView>(R.id.iv_member_image)
        // Clearing the image keeps a recycled row from showing the previous plan's picture.
        if (item.image.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
        } else {
            imageView.setGlideRectangle(item.image)
        }
        // Subtracting the header count turns the row position into a data index; with one header,
        // the first plan's row is at layout position 1 and is reported as 0.
        callBack?.convert(holder, holder.layoutPosition - headerLayoutCount)
    }

    interface ItemSelectedCallBack {

        /**
         * 每个条目绑定数据后回调，用于设置选中与未选中的样式
         */
        fun convert(holder: BaseViewHolder, position: Int)
    }
}
