/*
 * Provides a base activity that screens extend for a delayed wait dialog, an immersive status bar,
 * title bar handling, transition animations, HTTP callbacks and a one-key phone login through
 * UMVerifyHelper. Login runs in stages: sdkInit creates the helper with a check listener and
 * requests environment checks, whose success pre-fetches the number through accelerateLoginPage.
 * getLoginToken then configures the auth page and requests a token, which
 * requestViewMode.oneKeyLogin exchanges with the server before the user info is saved and fetched
 * again. Both later stages dereference mPhoneNumberAuthHelper with !!, so sdkInit must run first.
 * The HTTP onStart and onEnd callbacks drive showDialog and hideDialog, which share a counter so
 * overlapping requests keep one dialog open until the last one ends.
 */
package cn.zenmeno.zxbl.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.action.TitleBarAction
import cn.zenmeno.zxbl.action.ToastAction
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveUserToken
import cn.zenmeno.zxbl.http.model.HttpData
import cn.zenmeno.zxbl.ui.activity.ImproveInfoActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.dialog.WaitDialog
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.gyf.immersionbar.ImmersionBar
import com.hjq.bar.TitleBar
import com.hjq.base.BaseActivity
import com.hjq.base.BaseDialog
import com.hjq.http.listener.OnHttpListener
import com.orhanobut.logger.Logger
import com.tencent.bugly.Bugly
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthUIConfig
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * Application Activity基类
 */
abstract class AppActivity : BaseActivity(), ToastAction, TitleBarAction, OnHttpListener<Any> {

    /**
     * 显示等待对话框，防止闪频加载，这里延迟300毫秒才显示dialog
     */
    private var dialogCount = 0
    /**
     * Built lazily by the first delayed show and reused afterwards; onDestroy sets it back to
     * null.
     */
    private var dialog: BaseDialog? = null

    /** 沉浸式状态栏 */
    private var immersionBar: ImmersionBar? = null

    /** 标题栏对象  */
    private var titleBar: TitleBar? = null

    /**
     * Null until sdkInit runs; the login methods use !! on it, so calling them earlier throws
     * NullPointerException.
     */
    var mPhoneNumberAuthHelper: UMVerifyHelper? = null


    /**
     * Supplies the oneKeyLogin and userInfo flows, which are collected in lifecycleScope so the
     * collections are cancelled when the activity is destroyed.
     */
    val requestViewMode = RequestViewModel()

    /**
     * Starts false; the environment check reports later, setting it true on 600024 and false on a
     * failure, so callers read it when they need it.
     */
    protected var sdkAvailable = false // SDK环境检查结果
    /**
     * Pre-fetches the number for the auth page; both outcomes only log and release the pre-login
     * listener, and neither changes sdkAvailable.
     */
    fun accelerateLoginPage( timeout: Int) {
        mPhoneNumberAuthHelper!!.accelerateLoginPage(timeout, object : UMPreLoginResultListener {
            override fun onTokenSuccess(s: String) {
                Logger.d("预取号成功")
                mPhoneNumberAuthHelper!!.releasePreLoginResultListener()
            }

            override fun onTokenFailed(s: String, s1: String) {
                Logger.d("预取号失败")
                mPhoneNumberAuthHelper!!.releasePreLoginResultListener()
            }
        })
    }

    /**
     * The check listener is built before getInstance so that the helper reports the environment
     * checks requested below to it.
     */
    fun sdkInit():Boolean{
        //1. sdk环境检查
        mCheckListener = object : UMTokenResultListener {
            override fun onTokenSuccess(s: String) {
                try {
                    val tokenRet = UMTokenRet.fromJson(s)
                    if ("600024" == tokenRet.code) {
                        // Only result code 600024 marks the SDK usable and starts pre-fetching the
                        // number, with a 5000 ms timeout.
                        sdkAvailable = true
                        accelerateLoginPage(5000)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTokenFailed(s: String) {
                //终端SDK不支持当前机制环境下取号,需要走其它登录方式（提示、灰置一键登录）
                sdkAvailable = false
            }
        }
        mPhoneNumberAuthHelper = UMVerifyHelper.getInstance(this, mCheckListener)
        // 设置sdk相关信息
        mPhoneNumberAuthHelper?.setAuthSDKInfo("YOUR_UMVERIFY_AUTH_SDK_INFO")
        // 检查当前环境是否支持号码认证（终端SDK提供的检查判断接口）
        mPhoneNumberAuthHelper?.checkEnvAvailable(2)
        //2. 获取环境检查结果   // 检查当前网络环境是否支持号码认证（终端SDK提供的检查判断接口）
        mPhoneNumberAuthHelper?.checkEnvAvailable(1)

        // Returns whatever the check listener has set by the time this line runs; callers read
        // sdkAvailable itself once the check has reported.
        return sdkAvailable
    }

    private var mCheckListener: UMTokenResultListener? = null
    /**
     * Rebuilt on every getLoginToken call, so the listener in use logs the timeout passed to the
     * most recent call.
     */
    private var mTokenResultListener: UMTokenResultListener? = null
    /**
     * Configures the auth page, registers a new token listener and opens the page. Results arrive
     * later through that listener, so this method returns before any login outcome is known. Only
     * success code 600000 starts the server login; other success codes do nothing.
     */
    fun getLoginToken( timeout: Int) {

        mTokenResultListener = object : UMTokenResultListener {
            override fun onTokenSuccess(s: String) {

                try {
                    val tokenRet = UMTokenRet.fromJson(s)
                    if ("600000" == tokenRet.code) {
                    //数据请求
                        lifecycleScope.launch {
                            // The carrier token from the SDK result is sent to the server; the
                            // onStart and onCompletion hooks are empty.
                            requestViewMode.oneKeyLogin(tokenRet.token).onStart {  }
                                .onCompletion {  }.catch {
                                    // A failed login request is shown, and the auth page closes.
                                    Logger.d("=============${it?.getMsg()}")
                                    toast(it.getMsg())
                                    mPhoneNumberAuthHelper!!.quitLoginPage()
                                    mPhoneNumberAuthHelper!!.hideLoginLoading()
                                }
                                .collect {
                                    Logger.d(it.data)
                                    // The login response and its token are stored before getInfo
                                    // replaces the saved info with a fresh user-info response.
                                    saveUserLoginInfo(it.data)
                                    saveUserToken(it.data!!.token)
                                    val map = HashMap<String,Any>()
                                    getInfo()
                                    map["action"] = "成功登陆"
                                    UMBuriedPoint.point(this@AppActivity, "login", map)
                                    // Users flagged is_old_user only close the auth page. Other
                                    // users are sent to ImproveInfoActivity first, and the auth
                                    // page closes in both branches.
                                    if(it.data !=null &&it.data!!.is_old_user){
                                        mPhoneNumberAuthHelper!!.quitLoginPage()
                                        mPhoneNumberAuthHelper!!.hideLoginLoading()
                                    }else{
                                        ImproveInfoActivity.launch(this@AppActivity)
                                        mPhoneNumberAuthHelper!!.quitLoginPage()
                                        mPhoneNumberAuthHelper!!.hideLoginLoading()
                                    }


                                }
                        }

                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()

                }
            }

            // Every failure closes the auth page at the end, even when parsing the result throws.
            // Only codes other than 700000 also show a toast and switch to WxLoginActivity.
            override fun onTokenFailed(s: String) {
                Logger.d("======>$s")
                try {
                    val tokenRet = UMTokenRet.fromJson(s)
                    Logger.d(tokenRet)
                    Logger.d(timeout)
                    if ("700000" != tokenRet.code) //未勾选协议时返回码
                    {
                        Toast.makeText(
                            Bugly.applicationContext,
                            "一键登录失败切换到其他登录方式",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        //切换为其他登录方式
                        startActivity(Intent(this@AppActivity, WxLoginActivity::class.java))
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                mPhoneNumberAuthHelper!!.quitLoginPage()
            }

        }

        // On API 26 (VERSION_CODES.O) the auth page takes the orientation of the activity behind
        // it; on every other level it is locked to sensor portrait.
        val screenOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_BEHIND else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // The privacy link is built from HttpUrlConfig.baseUrl, so it follows the configured
        // server. The checkbox is hidden and starts unchecked.
        mPhoneNumberAuthHelper!!.setAuthUIConfig(
            UMAuthUIConfig.Builder()
                .setAppPrivacyOne(
                    "《隐私协议》",
                    HttpUrlConfig.baseUrl + "/api/index/policy?type=service"
                )
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00"))
                // 设置隐私条款是否默认选中
                .setPrivacyState(false)
                // 设置是否隐藏checkBox
                .setCheckboxHidden(true)
                // 设置状态栏颜色
                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLightColor(true)
                // 授权页进入动画
                .setAuthPageActIn("in_activity", "out_activity")
                // 授权页退出动画
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setLogoImgPath("mytel_app_launcher")
                .setScreenOrientation(screenOrientation) // 设置授权页显示的方向
                .create()
        )
        mPhoneNumberAuthHelper!!.keepAuthPageLandscapeFullScreen(true)
        // The listener is registered before getLoginToken opens the page, so the page's results
        // reach it.
        mPhoneNumberAuthHelper!!.setAuthListener(mTokenResultListener)
        //拉起授权页
        mPhoneNumberAuthHelper!!.getLoginToken(this, timeout)

    }

    /**
     * Fetches user info and overwrites the saved login info. The empty catch drops errors, so a
     * failure leaves the data saved from the login response in place.
     */
    private fun getInfo() {
        lifecycleScope.launch {
            requestViewMode.userInfo().onStart { }
                .onCompletion { }
                .catch { }
                .collect {
                    Logger.d(it.data)
                    saveUserLoginInfo(it.data)

                }
        }
    }


    /**
     * 判断是否有等待框显示
     */
    open fun isShowDialog(): Boolean {
        // Checks the dialog rather than dialogCount, so this returns false during the 300 ms delay
        // before the dialog appears.
        return dialog != null && dialog!!.isShowing
    }

    /**
     * 显示等待框
     */
    open fun showDialog() {
        if (isFinishing || isDestroyed) {
            return
        }
        // Example: two requests start and the count becomes 2. The first onEnd lowers it to 1 and
        // keeps the dialog open; the second lowers it to 0 and dismisses it. A request that ends
        // within 300 ms brings the count back to 0 before the delayed runnable checks it, so no
        // dialog flashes.
        dialogCount++
        postDelayed(Runnable {
            // 如果这个时候已经取消了，就不显示了
            if (dialogCount <= 0 || isFinishing || isDestroyed) {
                return@Runnable
            }
            if (dialog == null) {
                dialog = WaitDialog.Builder(this)
                    .setCancelable(false).create()
            }
            // Overlapping calls each post a runnable, and this check keeps them from showing the
            // same dialog twice.
            if (!dialog!!.isShowing()) {
                dialog!!.show()
            }
        }, 300)
    }

    /**
     * 隐藏等待框
     */
    open fun hideDialog() {
        if (isFinishing || isDestroyed) {
            return
        }
        // The count is clamped at 0, so an unmatched hideDialog still reaches the dismiss check
        // below.
        if (dialogCount > 0) {
            dialogCount--
        }
        if (dialogCount != 0) {
            return
        }
        if (dialog != null && dialog!!.isShowing()) {
            dialog?.dismiss()
        }
    }

    /**
     * 初始化
     */
    override fun initLayout() {
        super.initLayout()
        // 初始化标题栏按钮事件
        getTitleBar()?.setOnTitleBarListener(this)
        // 初始化沉浸式状态栏
        if (isStatusBarEnabled()) {
            // getStatusBarConfig builds the ImmersionBar once and caches it, so later calls reuse
            // the same configuration.
            getStatusBarConfig().init()

            // 设置标题栏沉浸
            if (getTitleBar() != null) {
                ImmersionBar.setTitleBar(this, getTitleBar())
            }
        }
    }

    /**
     * 状态栏字体深色模式
     */
    open fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * 是否使用沉浸式状态栏
     */
    protected open fun isStatusBarEnabled(): Boolean {
        return true
    }

    /**
     * 获取状态栏沉浸的配置对象
     */
    open fun getStatusBarConfig(): ImmersionBar {
        // Built lazily on the first call, so a subclass that overrides createStatusBarConfig
        // changes the configuration that initLayout applies.
        if (immersionBar == null) {
            immersionBar = createStatusBarConfig()
        }
        return immersionBar!!
    }

    /**
     * 初始化沉浸式状态栏
     */
    protected open fun createStatusBarConfig(): ImmersionBar {
        // The dark font setting comes from isStatusBarDarkFont, which subclasses can override to
        // get light text.
        return ImmersionBar.with(this) // 默认状态栏字体颜色为黑色
            .statusBarDarkFont(isStatusBarDarkFont())
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true, 0.2f)
    }

    override fun setTitle(id: Int) {
        // Assigning title goes through the CharSequence overload below, which also updates the
        // title bar.
        title = getString(id)
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        getTitleBar()?.setTitle(title)
    }

    /**
     * [TitleBarAction]
     */
    override fun getTitleBar(): TitleBar? {
        if (titleBar == null) {
            // Looked up once from the content view and cached. If obtainTitleBar returns null, the
            // lookup repeats on every call.
            titleBar = obtainTitleBar(getContentView())
        }
        return titleBar
    }

    @CallSuper
    override fun onLeftClick(view: View) {
        onBackPressed()
    }

    /**
     * Activity 跳转事件
     */
    @CallSuper
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        // Activity.startActivity routes through startActivityForResult, so plain launches also get
        // the right-side transition.
        overridePendingTransition(R.anim.right_in_activity, R.anim.right_out_activity)
    }

    @CallSuper
    override fun finish() {
        super.finish()
        // Closing plays the left-side transitions, mirroring the right-side animation used on
        // launch.
        overridePendingTransition(R.anim.left_in_activity, R.anim.left_out_activity)
    }

    /**
     * [OnHttpListener]
     */
    @CallSuper
    override fun onStart(call: Call) {
        showDialog()
    }

    @CallSuper
    override fun onSucceed(result: Any) {
        // Only HttpData results show their message; other result types succeed silently.
        if (result is HttpData<*>) {
            toast(result.message)
        }
    }

    @CallSuper
    override fun onFail(e: Exception) {
        toast(e.message)
    }

    @CallSuper
    override fun onEnd(call: Call) {
        // Pairs with showDialog in onStart, so each finished request lowers the shared dialog
        // count by one.
        hideDialog()
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        // hideDialog does nothing once the activity is destroyed, so the dialog is dismissed here.
        if (isShowDialog()) {
            dialog?.dismiss()
        }
        dialog = null
    }
}
