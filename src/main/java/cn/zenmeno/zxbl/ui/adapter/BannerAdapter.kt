/*
 * Banner adapter whose pages are plain ImageViews built in code; each DataBean's imageUrl is
 * loaded into its page with Glide.
 */
package cn.zenmeno.zxbl.ui.adapter

import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.other.DataBean

import com.bumptech.glide.Glide

/**
 *    desc   : 轮播图适配器，每个条目显示一张图片
 */
class BannerAdapter(data: List<DataBean>?) :
    com.youth.banner.adapter.BannerAdapter<DataBean, BannerAdapter.ImageHolder>(data) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val imageView = ImageView(parent.context)
        // The banner's pages must fill it.
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // CENTER_CROP fills the page and keeps the image's aspect ratio, cropping whatever
        // overflows.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return ImageHolder(imageView)
    }

    override fun onBindView(holder: ImageHolder, data: DataBean, position: Int, size: Int) {
        // Glide.with(view) ties the load to that view's host, and loading into a reused holder
        // replaces its earlier request.
        Glide.with(holder.imageView).load(data.imageUrl).into(holder.imageView)
    }

    class ImageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
