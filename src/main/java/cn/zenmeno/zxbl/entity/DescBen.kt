package cn.zenmeno.zxbl.entity

/**
 * Not Serializable, so it cannot go where Java serialization is required.
 */
data class DescBen(
    val icon: String,
    val title: String,
    val content: String
)
