/*
 * A Serializable pair of content and role strings, so it can travel in an Intent or a Bundle.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class Delta(
    val content: String,
    val role: String
) : Serializable
