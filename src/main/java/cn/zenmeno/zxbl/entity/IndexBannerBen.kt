/*
 * Holds banner strings, order details, member entries, descriptions and a popup in one
 * serializable value with read-only, non-null properties.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class IndexBannerBen(
    val banner: List<String>,
    val display_name: String,
    val type: String,
    val orderInfo: String,
    val order_sn: String,
    val amount: String,
    val content: String,
    val members: List<MemberInfoBen>,
    val desc: List<DescBen>,
    val popup: PopupBen
) : Serializable
