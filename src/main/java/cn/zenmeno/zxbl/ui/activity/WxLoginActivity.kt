/*
 * Shows a login screen that offers WeChat authorization or account login, both gated on a consent
 * checkbox, and also finishes a login when started with a code extra. initView wires the clicks
 * and registers the app with the WeChat SDK, plus a receiver that registers again on WeChat's
 * refresh broadcast; onDestroy unregisters that receiver. When opened through launch(context,
 * code), initData sends the code to the wxLogin request and stores the returned user data and
 * token. It then fetches the profile in the background, records an analytics event, and either
 * closes or opens ImproveInfoActivity depending on is_old_user.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import cn.zenmeno.umeng.Platform
import cn.zenmeno.umeng.UmengClient
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.config.Constant
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveUserToken
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg

import com.hjq.toast.ToastUtils
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

@Suppress("IMPLICIT_CAST_TO_ANY")
class WxLoginActivity : AppActivity() {
    companion object {
        /**
         * Despite its value, this key carries the code given to launch; initData reads the same
         * key, so both sides must change together.
         */
        private const val INTENT_KEY_IN_CODE = "phone"

        @Log
        fun launch(context: Context, code: String) {
            val intent = Intent(context, WxLoginActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_CODE, code)
            context.startActivity(intent)
        }
    }

    // IWXAPI 是第三方app和微信通信的openapi接口
    private var api: IWXAPI? = null

    // 微信启动广播的接收器，页面销毁时注销
    private var wxReceiver: BroadcastReceiver? = null

    // 微信登录按钮
    private val btnWxLogin: Button? by lazy { findViewById(R.id.btn_wx_login) }

    // 登录按钮
    private val btnLogin: Button? by lazy { findViewById(R.id.btn_login) }

    // 同意按钮
    private val cbConfirm: CheckBox? by lazy { findViewById(R.id.cb_confirm) }

    // 服务协议
    private val tvServiceAgreement: TextView? by lazy { findViewById(R.id.tv_service_agreement) }

    // 隐私协议
    private val tvPrivacyPolicy: TextView? by lazy { findViewById(R.id.tv_privacy_policy) }

    /**
     * Empty until initData replaces it with the launch extra, which is null when the screen is
     * opened without one, and then no login request is made.
     */
    private var codeInfo: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.wx_login_activity
    }

    @SingleClick
    override fun onClick(view: View) {
        // Read once per click; a missing checkbox counts as not agreed, so both login buttons
        // refuse.
        val isConfirm = (cbConfirm?.isChecked == true)
        when (view) {
            btnWxLogin -> {
                // 微信登录
                if (!isConfirm) {
                    ToastUtils.show("请先勾选使用条款和隐私政策")
                    return
                }
                // The auth request is sent only when WeChat is installed, and the screen finishes
                // right after, so this instance does not wait for the answer.
                if (UmengClient.isAppInstalled(
                        this,
                        Platform.WECHAT
                    )
                ) {
                    wxLogin()
                    finish()
                } else {
                    ToastUtils.show("未安装微信请安装微信")
                }
            }

            // Both policy pages share one endpoint and differ only in the type query value.
            tvServiceAgreement -> {
                // 查看服务协议
                BrowserActivity.start(this, "${HttpUrlConfig.baseUrl}/api/index/policy?type=service")
            }

            tvPrivacyPolicy -> {
                // 查看隐私政策
                BrowserActivity.start(this, "${HttpUrlConfig.baseUrl}/api/index/policy?type=privacy")
            }

            btnLogin -> {
                // 账号密码登录
                if (!isConfirm) {
                    ToastUtils.show("请先勾选使用条款和隐私政策")
                    return
                }
                LoginActivity.launch(this)
                finish()
            }

            else -> {}
        }
    }


    override fun initView() {
        // 设置点击监听
        setOnClickListener(btnWxLogin, tvServiceAgreement,tvPrivacyPolicy, btnLogin)
        // Must run before any WeChat click so api exists; while api is null, the later sendReq
        // call does nothing.
        regToWx()
    }

    private fun regToWx() {

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, Constant.APP_ID, true);
        // 将应用的appId注册到微信
        api?.registerApp(Constant.APP_ID);
        // 监听微信启动广播，重新注册到微信
        wxReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // 将该app注册到微信
                api?.registerApp(Constant.APP_ID);
            }
        }
        // Registered once per screen in initView and paired with the unregister in onDestroy.
        registerReceiver(wxReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(wxReceiver)
    }

    override fun initData() {
        // Reads the value that launch stored under the same key.
        codeInfo = getSerializable(INTENT_KEY_IN_CODE) as String?
        if (codeInfo != null) {
            // lifecycleScope cancels this request if the screen is destroyed before the answer
            // comes.
            lifecycleScope.launch {
                requestViewMode.wxLogin(codeInfo!!)
                    .onStart {
                    }
                    .onCompletion {
                    }.catch { e ->
                        System.err.println("错误返回值$e")
                        // On failure only a toast is shown; nothing is saved and the screen stays
                        // open.
                        ToastUtils.show(e.getMsg())
                    }.collect {
                        // User data is saved before the token; the token line throws if data is
                        // null.
                        saveUserLoginInfo(it.data)
                        saveUserToken(it.data!!.token)
                        getInfo()
                        val map:HashMap<String, Any> = HashMap();
                        map["action"] = "成功登陆"
                        UMBuriedPoint.point(this@WxLoginActivity, "login", map)
                        // Only an explicit true closes the screen; false or a null data field
                        // leads to ImproveInfoActivity.
                        if (it.data?.is_old_user == true) {
                            finish()
                        } else {
                            ImproveInfoActivity.launch(this@WxLoginActivity)
                        }
                    }
            }
        }
    }

    fun getInfo() {
        // Not tied to this screen, which may finish before the answer arrives.
        GlobalScope.launch {
            requestViewMode.userInfo()
                .onStart {
                }.onCompletion {
                }.catch {
                }.collect {
                    // The empty catch swallows errors, so a failed fetch leaves the data saved in
                    // initData as it was.
                    Logger.d(it.data)
                    saveUserLoginInfo(it.data)
                }
        }
    }

    private fun wxLogin() {
        val req: SendAuth.Req = SendAuth.Req()
        // State is returned unchanged with the authorization response.
        req.scope = "snsapi_userinfo";//用于请求用户个人信息
        req.state = "wechat_sdk_demo_test"; //自定义信息
        api?.sendReq(req);
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Rebuilds the auth response from the intent extras to read its error code; a null intent
        // throws here.
        val resp = SendAuth.Resp(intent!!.extras)
        val errCode = resp.errCode
    }

    /**
     * Does nothing on this screen.
     */
    override fun onRightClick(view: View) {
    }
}
