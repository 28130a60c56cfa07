// Stand-in written for this app: a one-key sign-in result read from the JSON the listeners receive.
package com.umeng.umverify.model

import com.google.gson.Gson

data class UMTokenRet(
    var code: String = "",
    var msg: String = "",
    var token: String = ""
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        @JvmStatic
        fun fromJson(json: String): UMTokenRet = Gson().fromJson(json, UMTokenRet::class.java)
    }
}
