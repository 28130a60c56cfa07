/*
 * A serializable record of a Delta, an untyped finish_reason, an index, and user, id and expiry
 * strings.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class Choice(
    val delta: Delta,
    val finish_reason: Any,
    val index: Int,
    val UserId: String,
    val Id: String,
    val ExpireTime: String
) : Serializable
