/*
 * A serializable value pairing a Choice token with an app_id string.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class AiTokenBen(
    val token: Choice,
    val app_id: String
) : Serializable
