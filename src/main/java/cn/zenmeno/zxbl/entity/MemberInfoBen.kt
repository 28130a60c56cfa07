/*
 * Describes one member entry with amounts, tips and a show_top flag; IndexBannerBen holds a list
 * of these.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class MemberInfoBen(
    val id: String,
    val name: String,
    val image: String,
    val amount: String,
    val gap_amount: String,
    val show_top: Boolean,
    val bottom_tip: String,
    val top_tip: String,
    val duration_text: String
) : Serializable
