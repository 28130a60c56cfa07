/*
 * Serializable settings: a call-enable flag, call avatar and nickname, and a custom service URL.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class ConfigBen(
    val is_call_enable: Boolean,
    val call_avatar: String,
    val call_nickname: String,
    val custom_service_url: String
) : Serializable
