/*
 * Fills each user_template_item row from a DigitalManItemBen: the name, the status label and the
 * image_url image.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.widget.ImageView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.other.setGlideRectangle

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 用户创建的数字人适配器，status 为 0 时显示创建中
 */
class UserTemplateAdapter(data: MutableList<DigitalManItemBen>?) :
    BaseQuickAdapter<DigitalManItemBen, BaseViewHolder>(R.layout.user_template_item, data) {

    override fun convert(holder: BaseViewHolder, item: DigitalManItemBen) {
        // setGone hides the label for any status but 0. A status of 1 removes the label from the
        // layout, and only 0 shows it.
        holder.setText(R.id.tv_template_name, item.template_name)
            .setGone(R.id.tv_template_status, item.status != 0)
        holder.getView<ImageView>(R.id.iv_template_image).setGlideRectangle(item.image_url)
    }
}
