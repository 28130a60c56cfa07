/*
 * Pairs two strings, uri and url, in a java.io.Serializable record.
 */
package cn.zenmeno.zxbl.entity

data class UpLoadBen (
    val uri: String,
    val url:String
):java.io.Serializable
