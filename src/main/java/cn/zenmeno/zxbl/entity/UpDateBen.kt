/*
 * Holds one update notice: a type code with its text, description, version and update URL.
 */
package cn.zenmeno.zxbl.entity

data class UpDateBen (
    var update_type:Int,
    var update_type_text:String,
    var desc:String,
    var version:String,
    var update_url:String
)
