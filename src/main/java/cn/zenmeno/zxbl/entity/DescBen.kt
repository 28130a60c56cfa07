package cn.zenmeno.zxbl.entity

import java.io.Serializable

/**
 * Serializable, as IndexBannerBen that holds it.
 */
data class DescBen(
    val icon: String,
    val title: String,
    val content: String
) : Serializable
