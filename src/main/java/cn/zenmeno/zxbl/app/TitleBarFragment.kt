/*
 * Base fragment that hooks a title bar and ImmersionBar status-bar styling into the view
 * lifecycle, and runs a one-key phone-number login through UMVerifyHelper. sdkInit creates the
 * shared helper and runs the environment check. When that check reports 600024, it sets
 * sdkAvailable and pre-fetches the number. getLoginToken then configures and opens the auth page.
 * On code 600000 the token goes to requestViewMode.oneKeyLogin, the result is stored, user info is
 * refreshed, and the user is routed by is_old_user. sdkInit must run first, because
 * accelerateLoginPage and getLoginToken dereference the helper with !!.
 */
package cn.zenmeno.zxbl.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.action.TitleBarAction
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveUserToken
import cn.zenmeno.zxbl.ui.activity.ImproveInfoActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.gyf.immersionbar.ImmersionBar
import com.hjq.bar.TitleBar
import com.orhanobut.logger.Logger
import com.tencent.bugly.Bugly
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthUIConfig
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 *    desc   : 标题栏 Fragment
 */
abstract class TitleBarFragment<A : AppActivity> : AppFragment<A>(), TitleBarAction {
    /**
     * Created directly, one per fragment instance, and shared by the one-key login flow and
     * getInfo.
     */
    val requestViewMode = RequestViewModel();
    /** 状态栏沉浸  */
    private var immersionBar: ImmersionBar? = null

    /** 标题栏对象  */
    private var titleBar: TitleBar? = null
    /**
     * Assigned only in sdkInit; the !! uses elsewhere throw NullPointerException if sdkInit has
     * not run.
     */
    private var mPhoneNumberAuthHelper: UMVerifyHelper? = null
    private var mTokenResultListener: UMTokenResultListener? = null
    /**
     * Handed to getInstance as the helper's first listener; getLoginToken later replaces it
     * through setAuthListener.
     */
    private var mCheckListener: UMTokenResultListener? = null
    /** False until the environment check reports 600024; callers read it when they need it. */
    protected var sdkAvailable = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 初始化沉浸式状态栏
        val titleBar = getTitleBar()
        if (titleBar != null) {
            // The fragment itself receives title bar clicks, since it implements TitleBarAction.
            titleBar.setOnTitleBarListener(this)
        }
        if (isStatusBarEnabled()) {
            getStatusBarConfig().init()

            // 设置标题栏沉浸
            if (titleBar != null) {
                // Lets ImmersionBar fit the found title bar to the status bar, only when immersion
                // is enabled.
                ImmersionBar.setTitleBar(this, titleBar)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 重新初始化状态栏
        if (isStatusBarEnabled()) {
            // Applied again on every resume so the window's bars match this fragment when it
            // returns to the foreground.
            getStatusBarConfig().init()
        }
    }

    /**
     * 初始化沉浸式状态栏
     */
    protected fun getStatusBarConfig(): ImmersionBar {
        // Lazily built once and cached, so onViewCreated and onResume reuse the same ImmersionBar
        // configuration.
        if (immersionBar == null) {
            immersionBar = createStatusBarConfig()
        }
        return immersionBar!!
    }

    /**
     * 获取状态栏沉浸的配置对象
     */
    protected fun createStatusBarConfig(): ImmersionBar {
        return ImmersionBar.with(this) // 默认状态栏字体颜色为黑色
            .statusBarDarkFont(isStatusBarDarkFont())// 指定导航栏背景颜色
            .navigationBarColor(R.color.white) // 状态栏字体和导航栏内容自动变色，必须指定状态栏颜色和导航栏颜色才可以自动变色
            .autoDarkModeEnable(true, 0.2f)
    }

    /**
     * 是否使用沉浸式状态栏
     */
    open fun isStatusBarEnabled(): Boolean {
        // Off by default; subclasses opt in by overriding.
        return false
    }

    /**
     * 状态栏字体深色模式
     */
    protected open fun isStatusBarDarkFont(): Boolean {
        // 返回真表示黑色字体
        return attachActivity!!.isStatusBarDarkFont()

    }

    override fun getTitleBar(): TitleBar? {
        // The stored bar is reused only while isLoading is true and one exists; otherwise it is
        // looked up again from the root view, which must be a ViewGroup.
        if (titleBar == null || !isLoading) {
            titleBar = obtainTitleBar(view as ViewGroup)
        }
        return titleBar
    }

    /**
     * 加速拉起授权页
     *
     * @param timeout 超时时间。单位：ms。
     */
    fun accelerateLoginPage(timeout: Int) {
        // Both outcomes only log and release the pre-login listener, so a failed pre-fetch does
        // not block getLoginToken.
        mPhoneNumberAuthHelper!!.accelerateLoginPage(
            timeout,
            object : UMPreLoginResultListener {
                override fun onTokenSuccess(accelerateSuccessData: String) {
                    // 加速成功
                    Logger.d("预取号成功")
                    mPhoneNumberAuthHelper!!.releasePreLoginResultListener()
                }

                override fun onTokenFailed(vendor: String, accelerateErrorData: String) {
                    // 加速失败
                    Logger.d("预取号失败")
                    mPhoneNumberAuthHelper!!.releasePreLoginResultListener()
                }
            })
    }

    /**
     * 执行SDK环境检查。建议调用[getLoginToken]之前调用。
     *
     * @return true：当前终端和客户端所处网络环境支持号码认证流程。
     * false：终端不具备号码认证条件
     */
    fun sdkInit(): Boolean {
        // Built before getInstance, which takes it as the result listener for checkEnvAvailable.
        mCheckListener = object : UMTokenResultListener {
            override fun onTokenSuccess(msg: String) {
                try {
                    val tokenRet = UMTokenRet.fromJson(msg)
                    // Only result code 600024 marks the SDK usable and starts pre-fetching, with a
                    // 5000 ms timeout; any other code, or JSON that fails to parse, does nothing more.
                    if ("600024" == tokenRet.code) {
                        sdkAvailable = true
                        accelerateLoginPage(5000)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failed check clears the flag, even if an earlier check had set it.
            override fun onTokenFailed(msg: String) {
                sdkAvailable = false
            }
        }
        mPhoneNumberAuthHelper =
            UMVerifyHelper.getInstance(requireContext(), mCheckListener)

        /* 设置 SDK info */
        mPhoneNumberAuthHelper?.setAuthSDKInfo("YOUR_AUTH_SDK_INFO")
        mPhoneNumberAuthHelper?.checkEnvAvailable(2)

        mPhoneNumberAuthHelper?.checkEnvAvailable(1)
        // Returns the flag as it stands now, false until the check has reported; callers read
        // sdkAvailable itself when they need it.
        return sdkAvailable
    }

    /**
     * 启动拉起授权页的sdk接口和授权页的配置。
     *
     * @param timeout 拉起授权页超时时间。单位：毫秒。
     */
    fun getLoginToken(timeout: Int) {
        // Handles the auth page's results; it becomes active only once setAuthListener is called
        // below.
        mTokenResultListener = object : UMTokenResultListener {
            override fun onTokenSuccess(msg: String) {
                try {
                    val tokenRet = UMTokenRet.fromJson(msg)
                    // Any other code delivered to onTokenSuccess is ignored, and the auth page
                    // stays as it is.
                    if ("600000" == tokenRet.code) {
                        // 授权成功

                        lifecycleScope.launch {
                            // Runs in lifecycleScope, so the request is cancelled if the
                            // fragment's lifecycle is destroyed.
                            requestViewMode.oneKeyLogin(tokenRet.token)
                                .onStart {
                                }
                                .onCompletion {
                                }
                                .catch {
                                    // 打印错误消息，关闭授权页
                                    Logger.d("=============" + it?.getMsg())
                                    // On a request error the user sees the message, and the auth
                                    // page and its loading view are closed.
                                    toast(it.getMsg())
                                    mPhoneNumberAuthHelper!!.quitLoginPage()
                                    mPhoneNumberAuthHelper!!.hideLoginLoading()
                                }.collect {
                                    Logger.d(it.data)
                                    saveUserLoginInfo(it.data)
                                    // data must be non-null here; the !! throws otherwise, and the
                                    // exception escapes collect.
                                    saveUserToken(it.data!!.token)
                                    val map = HashMap<String, Any>()
                                    map["action"] = "成功登陆"
                                    // Records a "login" analytics event with action "成功登陆" before
                                    // routing.
                                    UMBuriedPoint.point(requireContext(), "login", map)
                                    // Starts a separate request whose success saves login info
                                    // again, replacing what was just stored.
                                    getInfo()
                                    // is_old_user == true only closes the page; false or null
                                    // first opens ImproveInfoActivity and then closes it.
                                    if (it.data?.is_old_user == true) {
                                        // 是注册老用户，直接返回首页
                                        mPhoneNumberAuthHelper!!.quitLoginPage()
                                        mPhoneNumberAuthHelper!!.hideLoginLoading()
                                    } else {
                                        // 新用户，跳转完善信息页面
                                        ImproveInfoActivity.launch(context!!)
                                        mPhoneNumberAuthHelper!!.quitLoginPage()
                                        mPhoneNumberAuthHelper!!.hideLoginLoading()
                                    }


                                }
                        }


                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTokenFailed(msg: String) {
                Logger.d("======>$msg")
                try {
                    val tokenRet = UMTokenRet.fromJson(msg)
                    // Any failure, including an unparsable message, which skips straight to the
                    // catch, ends with the auth page closed. Parsed failures other than 700000
                    // show the toast and open WxLoginActivity.
                    if ("700000" != tokenRet.code) {
                        Toast.makeText(
                            Bugly.applicationContext, "一键登录失败切换到其他登录方式",
                            Toast.LENGTH_SHORT
                        ).show()
                        startActivity(Intent(requireContext(), WxLoginActivity::class.java))
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // Runs after the try, so the auth page closes for every failure, including 700000.
                mPhoneNumberAuthHelper!!.quitLoginPage();

            }
        }

        var orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // Only API 26 exactly gets SCREEN_ORIENTATION_BEHIND; every other version uses sensor
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Android 8.0 上授权页方向跟随下层 Activity
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND
        }
        // The privacy link is built from HttpUrlConfig.baseUrl. The checkbox is hidden and its
        // initial state is unchecked.
        val config = UMAuthUIConfig.Builder()
            .setAppPrivacyOne(
                "《隐私协议》",
                HttpUrlConfig.baseUrl + "/api/index/policy?type=service"
            )
            .setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00"))
            .setPrivacyState(false)
            .setCheckboxHidden(true)
            .setStatusBarColor(Color.TRANSPARENT)
            .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            .setLightColor(true)
            .setAuthPageActIn("in_activity", "out_activity")
            .setAuthPageActOut("in_activity", "out_activity")
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            .setLogoImgPath("mytel_app_launcher")
            .setScreenOrientation(orientation).create()
        // The UI config must be set before getLoginToken opens the page.
        mPhoneNumberAuthHelper!!.setAuthUIConfig(config)

        mPhoneNumberAuthHelper?.keepAuthPageLandscapeFullScreen(true)

        // Registered before getLoginToken so the page's results reach mTokenResultListener.
        mPhoneNumberAuthHelper?.setAuthListener(mTokenResultListener)

        mPhoneNumberAuthHelper?.getLoginToken(requireContext(), timeout)
    }

    /**
     * Refreshes the stored login info from the user-info request; errors are swallowed by the
     * empty catch, and only success writes.
     */
    private fun getInfo() {
        lifecycleScope.launch {
            requestViewMode.userInfo()
                .onStart {
                }
                .onCompletion {
                }
                .catch {
                }
                .collect {
                    Logger.d(it.data)
                    saveUserLoginInfo(it.data)
                }
        }
    }
}
