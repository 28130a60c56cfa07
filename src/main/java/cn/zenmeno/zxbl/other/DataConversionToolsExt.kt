/*
 * Maps a nullable URL to a non-null string and picked media to their real paths, using an empty
 * string for each null.
 */
package cn.zenmeno.zxbl.other

import com.luck.picture.lib.entity.LocalMedia

/**
 * 获取到URL的时候需要像下面这样处理一下，即可通过Glide加载
 * 为空时返回空字符串，其余情况原样返回
 */
fun getUrlInfo(url: String?): String {
    return when {
        url == null -> ""
        // Every non-null branch returns url unchanged; only null is altered.
        url.contains("http") -> url
        url.contains("/storage/emulated") -> url
        else -> url
    }
}

/**
 * @receiver List<LocalMedia?>
 * @return ArrayList<String>
 * 转换上传的图片
 */
fun List<LocalMedia?>.setDataToList(): ArrayList<String> {
    // Null items still add an entry, so the output keeps the input's size and order.
    val ar = ArrayList<String>()
    forEach { item ->
        ar.add(
            item?.realPath ?: ""
        )
    }
    return ar
}
