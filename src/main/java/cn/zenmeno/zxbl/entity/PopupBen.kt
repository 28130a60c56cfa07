/*
 * A plain class rather than a data class, so two popups compare by reference, not by fields.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

class PopupBen(
    val enable: Boolean,
    val msg: String
) : Serializable
