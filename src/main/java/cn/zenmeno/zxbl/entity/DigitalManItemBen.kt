package cn.zenmeno.zxbl.entity

import java.io.Serializable

/**
 * 数字人模板
 */
data class DigitalManItemBen(
    val id: String,
    val image_url: String,
    val video_url: String,
    val video_talk_url: String,
    val status: Int,
    val enable_clock: Int,
    val template_name: String,
    val create_time: String,
    val delete_time: String,
    val type: String,
    val voice_params: String,
    val is_default: Int,
    val enable_sleep: Int,
) : Serializable
