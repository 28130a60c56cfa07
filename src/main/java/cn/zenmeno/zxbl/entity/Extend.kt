package cn.zenmeno.zxbl.entity

/**
 * Wraps one non-null call template and, unlike IndexBannerBen, is not Serializable.
 */
data class Extend(
    val call_template: CallTemplateBen
)
