/*
 * A serializable call template: id, type, voice_params and three video URL strings.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class CallTemplateBen(
    val id: String,
    val video_url: String,
    val video_talk_url: String,
    val video_first_url: String,
    val voice_params: String,
    val type: String
) : Serializable
