// Stand-in written for this app: carrier one-key sign-in; this machine has no carrier network, so every check and token request fails.
package com.umeng.umverify

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthUIConfig

/**
 * Results arrive later, as the carrier's answers do, on the main thread, to the listener given to
 * [getInstance] or the one set by [setAuthListener] before the request. No sign-in page is ever
 * shown, so the page settings are only kept.
 */
class UMVerifyHelper private constructor(private var listener: UMTokenResultListener?) {

    var authSDKInfo = ""
        private set
    var authUIConfig: UMAuthUIConfig? = null
        private set
    private val main = Handler(Looper.getMainLooper())

    fun setAuthSDKInfo(info: String) {
        authSDKInfo = info
    }

    fun checkEnvAvailable(type: Int) {
        reportFailure()
    }

    fun accelerateLoginPage(timeout: Int, listener: UMPreLoginResultListener) {
        main.post { listener.onTokenFailed("", unavailable()) }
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
        reportFailure()
    }

    /** There is never a sign-in page open to close. */
    fun quitLoginPage() {
    }

    fun hideLoginLoading() {
    }

    /** Reports to the listener set when the request was made. */
    private fun reportFailure() {
        val to = listener
        main.post { to?.onTokenFailed(unavailable()) }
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
