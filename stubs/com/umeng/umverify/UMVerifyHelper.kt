// Stand-in written for this app: carrier one-key sign-in; this machine has no carrier network, so every check and token request fails.
package com.umeng.umverify

import android.content.Context
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthUIConfig

/**
 * Results go at once to the listener given to [getInstance], or to the one set by [setAuthListener].
 * No sign-in page is ever shown, so the page settings are only kept.
 */
class UMVerifyHelper private constructor(private var listener: UMTokenResultListener?) {

    var authSDKInfo = ""
        private set
    var authUIConfig: UMAuthUIConfig? = null
        private set

    fun setAuthSDKInfo(info: String) {
        authSDKInfo = info
    }

    fun checkEnvAvailable(type: Int) {
        listener?.onTokenFailed(unavailable())
    }

    fun accelerateLoginPage(timeout: Int, listener: UMPreLoginResultListener) {
        listener.onTokenFailed("", unavailable())
    }

    /** The pre-login listener is never kept, so there is nothing to release. */
    fun releasePreLoginResultListener() {
    }

    fun setAuthUIConfig(config: UMAuthUIConfig) {
        authUIConfig = config
    }

    fun keepAuthPageLandscapeFullScreen(keep: Boolean) {
    }

    fun setAuthListener(listener: UMTokenResultListener?) {
        this.listener = listener
    }

    fun getLoginToken(context: Context, timeout: Int) {
        listener?.onTokenFailed(unavailable())
    }

    /** There is never a sign-in page open to close. */
    fun quitLoginPage() {
    }

    fun hideLoginLoading() {
    }

    private fun unavailable(): String =
        UMTokenRet(CODE_ENV_UNAVAILABLE, "当前设备没有运营商网络，无法使用一键登录").toJson()

    companion object {
        /** The failure code reported for every request: no carrier network. */
        const val CODE_ENV_UNAVAILABLE = "600008"

        @JvmStatic
        fun getInstance(context: Context, listener: UMTokenResultListener?): UMVerifyHelper =
            UMVerifyHelper(listener)
    }
}
