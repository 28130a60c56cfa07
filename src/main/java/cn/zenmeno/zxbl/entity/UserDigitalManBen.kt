/*
 * Holds one page of DigitalManItemBen entries, with count, page number and page size.
 */
package cn.zenmeno.zxbl.entity

import java.util.ArrayList

data class UserDigitalManBen (

    val lists : ArrayList<DigitalManItemBen>,
    val count : Int,
    val page_no : Int,
    val page_size : Int

): java.io.Serializable
