/*
 * Holds a user's profile, account and membership details as one java.io.Serializable record. Most
 * of its values, including yes/no flags, are stored as strings.
 */
package cn.zenmeno.zxbl.entity

/**
 * The generated equals and hashCode compare the permission array by reference, so two copies with
 * equal but separate arrays are not equal.
 */
data class UserInfoBen (

    val id : String,
    val mobile : String,
    val sn : String,
    val nickname : String,
    val avatar : String,
    val is_disable : String,
    val is_new_user : String,
    val token : String,
    val sex : String,
    val account : String,
    val real_name : String,
    val user_money : String,
    val member_level : String,
    val create_count : Int,
    val created_count: Int,
    val has_password : String,
    val version : String,
    val has_auth : String,
    val is_member : String,
    val available_count : String,
    val member_expired_text : String,
    val is_old_user : Boolean,
    val member_logo : String,
    val permission : Array<String>

): java.io.Serializable
