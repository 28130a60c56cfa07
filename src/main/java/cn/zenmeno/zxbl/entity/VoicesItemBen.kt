/*
 * One voice entry: sex code and label, language, speaker, speaker id and text.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class VoicesItemBen(
    val sex: Int,
    val sex_text: String,
    val language: String,
    val speaker: String,
    val speakerId: String,
    val text: String
) :
    Serializable
