/*
 * Home page template list adapter: each DigitalManItemBen row shows its template_name and loads
 * its image_url through setGlideRectangle.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.widget.ImageView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.other.setGlideRectangle

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 首页数字人模板适配器
 */
class TemplateAdapter(data: MutableList<DigitalManItemBen>?) :
    BaseQuickAdapter<DigitalManItemBen, BaseViewHolder>(R.layout.template_item, data) {

    override fun convert(holder: BaseViewHolder, item: DigitalManItemBen) {
        holder.setText(R.id.tv_template_name, item.template_name)
        holder.getView<ImageView>(R.id.iv_template_image).setGlideRectangle(item.image_url)
    }
}
