/*
 * A serializable page of DigitalManItemBen entries, with count, page number, page size and an
 * Extend value.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class DigitalManBen(
    val lists: ArrayList<DigitalManItemBen>,
    val count: Int,
    val page_no: Int,
    val page_size: Int,
    val extend: Extend
) : Serializable
