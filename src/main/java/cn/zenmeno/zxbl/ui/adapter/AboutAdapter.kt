/*
 * List adapter for the About page's agreement rows; each row is bound from an IndexBannerBen and
 * shows only its display_name.
 */
package cn.zenmeno.zxbl.ui.adapter

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.IndexBannerBen

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 关于页协议列表适配器
 */
class AboutAdapter(data: MutableList<IndexBannerBen>?) :
    BaseQuickAdapter<IndexBannerBen, BaseViewHolder>(R.layout.about_item, data) {

    override fun convert(holder: BaseViewHolder, item: IndexBannerBen) {
        holder.setText(R.id.tv_about_title, item.display_name)
    }
}
