/*
 * Wraps one banner image URL; getIndexBanner maps a list of URLs in order, and a null list gives
 * an empty one.
 */
package cn.zenmeno.zxbl.other

/**
 * 轮播图条目：一张图片的地址
 */
class DataBean(val imageUrl: String) {

    companion object {
        /**
         * 把服务端返回的轮播图地址列表转成轮播图条目，列表为空时返回空列表
         */
        fun getIndexBanner(list: List<String>?): List<DataBean> {
            return list?.map { DataBean(it) } ?: emptyList()
        }
    }
}
