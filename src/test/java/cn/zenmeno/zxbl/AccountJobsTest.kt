/*
 * Drives the account flows end to end under Robolectric: login, registration, password reset,
 * WeChat and one-key login, profile completion, input checks and stored user data. Screens are
 * built with start, filled with fill and tapped with click. They are judged by their toasts, the
 * next activity they launch, whether they finish, and what the server or stored token holds
 * afterwards. Accounts are created through RequestViewModel directly, so only the flow under test
 * goes through the UI.
 */
package cn.zenmeno.zxbl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.entity.UserInfoBen
import cn.zenmeno.zxbl.help.*
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.ImproveInfoActivity
import cn.zenmeno.zxbl.ui.activity.LoginActivity
import cn.zenmeno.zxbl.ui.activity.OneKeyLoginActivity
import cn.zenmeno.zxbl.ui.activity.RegisterActivity
import cn.zenmeno.zxbl.ui.activity.RetrievePasswordActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.fragment.MineFragment
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.wxapi.WXEntryActivity
import com.hjq.widget.layout.SettingBar
import com.tencent.mm.opensdk.channel.a.b as WxChecksum
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountJobsTest : AppTest() {
    private val phone = "13800000002"

    /**
     * Requests a register code and reads it back with server.smsCode. It then registers with the
     * password as both password and confirmation. first() takes one emission of each flow,
     * blocking inside runBlocking.
     */
    private fun register(mobile: String, password: String) = runBlocking {
        val api = RequestViewModel()
        api.smsSendRegisterCodeUrl(mobile).first()
        api.loginRegisterPhoneUrl(mobile, server.smsCode(mobile)!!, password, password).first()
    }

    /**
     * setup() takes the activity through create, start and resume. Without an intent, the activity
     * gets one aimed at T itself.
     */
    private inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(RuntimeEnvironment.getApplication(), T::class.java)).setup().get()

    /**
     * Only the listed fields change; the others keep whatever an earlier fill set.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<TextView>(id).setText(text) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun toastShown(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Each call consumes one started activity from the shadow's queue, so a second call returns
     * the next one or null.
     */
    private fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

    /** Fills each case's fields, taps [button] and expects the case's toast; then checks that nothing came back from the server. */
    private fun Activity.refuses(button: Int, vararg cases: Pair<Array<Pair<Int, String>>, String>) {
        // Each case's toast must be the latest right after the tap, so the check has to run on the
        // click itself. Fields carry over between cases, since fill only sets the ones listed.
        val before = ShadowToast.shownToastCount()
        for ((fields, toast) in cases) {
            fill(*fields)
            click(button)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Lets the loopers run for a while. A server reply arriving now would add a toast or start
        // an activity and fail the checks below.
        idleUntil(300) { false }
        assertEquals(before + cases.size, ShadowToast.shownToastCount())
        assertNull(next())
        assertFalse(isFinishing)
    }

    /**
     * Returns right after the tap; the login result arrives asynchronously.
     */
    private fun login(mobile: String, password: String): LoginActivity = start<LoginActivity>().apply {
        fill(R.id.et_login_phone to mobile, R.id.et_login_password to password)
        click(R.id.btn_login_commit)
    }

    @Test
    fun loginStoresTokenAndOpensProfileScreenWrongPasswordShowsServerMessage() {
        // The wrong password must yield the server's message, no token and no navigation. The
        // right one stores the token and a name ending in the phone's last four digits, then opens
        // ImproveInfoActivity and finishes.
        register(phone, "secret12")
        val wrong = login(phone, "wrong999")
        assertTrue(toastShown("账号或密码错误"))
        assertNull(getUserToken())
        assertNull(wrong.next())
        assertFalse(wrong.isFinishing)

        val screen = login(phone, "secret12")
        assertTrue(idleUntil { getUserToken() != null })
        assertEquals("用户0002", getUserName())
        assertEquals(ImproveInfoActivity::class.java.name, screen.next())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun registerWithLoggedSmsCodeAndWrongCodeRefused() {
        val screen = start<RegisterActivity>()
        val countdown = screen.findViewById<TextView>(R.id.cv_register_countdown)
        screen.fill(R.id.ed_user_phone to phone)
        // The countdown label and its disabled state change on the tap itself, before the send
        // succeeds.
        countdown.performClick()
        assertEquals("60 秒", countdown.text.toString())
        assertFalse(countdown.isEnabled)
        assertTrue(toastShown("发送成功"))
        val code = server.smsCode(phone)!!

        // Adding 1 modulo 10000 and padding to four digits always differs from a four-digit code:
        // 0420 becomes 0421, and 9999 becomes 0000.
        val wrong = ((code.toInt() + 1) % 10000).toString().padStart(4, '0')
        screen.fill(R.id.et_register_code to wrong, R.id.ed_user_register_password to "secret12",
            R.id.ed_user_register_confirm_password to "secret12")
        screen.click(R.id.btn_register)
        assertTrue(toastShown("验证码错误"))
        assertFalse(screen.isFinishing)

        // Only the code changes; the phone and passwords stay from the previous fill.
        screen.fill(R.id.et_register_code to code)
        screen.click(R.id.btn_register)
        assertTrue(toastShown("注册成功"))
        assertTrue(screen.isFinishing)
        login(phone, "secret12")
        assertTrue(idleUntil { getUserToken() != null })
    }

    @Test
    fun resetPasswordWithSmsCodeThenLoginWithNewPassword() {
        register(phone, "oldpass1")
        val screen = start<RetrievePasswordActivity>()
        screen.fill(R.id.ed_user_phone to phone)
        screen.click(R.id.cv_register_countdown)
        // Reset codes are read back with the extra ZHDLMM argument, and the wait covers the
        // asynchronous send.
        assertTrue(idleUntil { server.smsCode(phone, "ZHDLMM") != null })
        screen.fill(R.id.et_register_code to server.smsCode(phone, "ZHDLMM")!!,
            R.id.ed_user_register_password to "newpass2", R.id.ed_user_register_confirm_password to "newpass2")
        screen.click(R.id.btn_register)
        assertTrue(toastShown("修改成功"))
        assertTrue(screen.isFinishing)

        // After the reset, the old password must be refused and the new one accepted.
        login(phone, "oldpass1")
        assertTrue(toastShown("账号或密码错误"))
        login(phone, "newpass2")
        assertTrue(idleUntil { getUserToken() != null })
    }

    @Test
    fun wechatLoginWithoutWechatInstalledShowsToastAndStays() {
        val screen = start<WxLoginActivity>()
        // Consent is checked before installation, so the first tap only asks for the terms. The
        // test environment has no WeChat installed, so the second tap is refused too.
        screen.click(R.id.btn_wx_login)
        assertEquals("请先勾选使用条款和隐私政策", ShadowToast.getTextOfLatestToast())
        screen.findViewById<CheckBox>(R.id.cb_confirm).isChecked = true
        screen.click(R.id.btn_wx_login)
        assertEquals("未安装微信请安装微信", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertNull(screen.next())
        // The two links must open pages whose url extra is the policy address for service and then
        // for privacy, in tap order.
        val opened = listOf(R.id.tv_service_agreement, R.id.tv_privacy_policy).map {
            screen.click(it)
            shadowOf(screen).nextStartedActivity.getStringExtra("url")
        }
        assertEquals(listOf("service", "privacy").map { "${server.baseUrl}/api/index/policy?type=$it" }, opened)
    }

    /** The intent WeChat sends back to WXEntryActivity: the response's bundle plus the SDK's sender fields and checksum. */
    private fun wechatIntent(resp: SendAuth.Resp): Intent {
        val extras = Bundle().also { resp.toBundle(it) }
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val pkg = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME
        // The extras mirror the SDK's sender fields. The checksum is computed by the SDK itself
        // from its version and package name.
        return Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).putExtras(extras)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.APP_PACKAGE, pkg).putExtra(ConstantsAPI.SDK_VERSION, sdk)
            .putExtra(ConstantsAPI.CHECK_SUM, WxChecksum.a(null, sdk, pkg))
    }

    @Test
    fun wechatCodeReturnsThroughEntryActivityAndLogsIn() {
        // A cancelled response must close the entry screen without opening anything. A success
        // carrying a code must forward to WxLoginActivity.
        val cancelled = start<WXEntryActivity>(wechatIntent(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }))
        assertTrue(cancelled.isFinishing)
        assertNull(cancelled.next())

        val entry = start<WXEntryActivity>(wechatIntent(SendAuth.Resp().apply { errCode = 0; code = "wx-code-1" }))
        assertTrue(entry.isFinishing)
        val loginIntent = shadowOf(entry).nextStartedActivity
        assertEquals(WxLoginActivity::class.java.name, loginIntent.component?.className)

        // The forwarded intent is replayed into a fresh WxLoginActivity, which must obtain the
        // token and open ImproveInfoActivity.
        val screen = start<WxLoginActivity>(loginIntent)
        assertTrue(idleUntil { getUserToken() != null })
        assertEquals(ImproveInfoActivity::class.java.name, screen.next())
    }

    @Test
    fun oneKeyLoginUnavailableRoutesLoginTapToWxLogin() {
        val home = start<HomeActivity>(Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
            .putExtra("fragmentClass", MineFragment::class.java))
        // The environment check has reported by now; the tap follows its answer.
        home.click(R.id.ll_view_login)
        assertEquals(WxLoginActivity::class.java.name, home.next())

        // sdkInit must answer false, and getLoginToken must fall back to WxLoginActivity once,
        // with the failure toast. OneKeyLoginActivity must take the same path on opening.
        assertFalse("false before the check reports", home.sdkInit())
        home.getLoginToken(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WxLoginActivity::class.java.name, home.next())
        assertNull("opened once", home.next())
        assertEquals("一键登录失败切换到其他登录方式", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        val page = start<OneKeyLoginActivity>()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WxLoginActivity::class.java.name, page.next())
        assertEquals("一键登录失败切换到其他登录方式", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completeProfileWithSexAndBirthdayUpdatesServer() {
        signIn()
        val screen = start<ImproveInfoActivity>()
        screen.fill(R.id.ed_user_nick_name to "小明")

        screen.click(R.id.sb_select_sex)
        val sexDialog = ShadowDialog.getLatestDialog()
        val list = sexDialog.findViewById<RecyclerView>(R.id.rv_select_list)
        // The RecyclerView creates no rows until it is measured and laid out. The dialog window is
        // therefore laid out at 720 px wide before a row is picked.
        layoutWindow(sexDialog.window!!.decorView as ViewGroup)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "女" in texts(it) }.performClick()
        assertEquals("女", screen.findViewById<SettingBar>(R.id.sb_select_sex).leftText.toString())

        screen.click(R.id.sb_select_birth_day)
        val dateDialog = ShadowDialog.getLatestDialog()
        // Months are zero-based here, so 2 means March, and the bar shows 1990-3-7 without zero
        // padding.
        dateDialog.findViewById<DatePicker>(R.id.dp_date).updateDate(1990, 2, 7)
        dateDialog.findViewById<View>(R.id.tv_ui_confirm).performClick()
        assertEquals("1990-3-7", screen.findViewById<SettingBar>(R.id.sb_select_birth_day).leftText.toString())

        screen.click(R.id.btn_commit)
        assertTrue(toastShown("提交成功！"))
        assertEquals(HomeActivity::class.java.name, screen.next())
        // The server's record, read fresh, must hold the nickname, the sex and is_old_user set to
        // true.
        val user = runBlocking { RequestViewModel().userInfo().first().data!! }
        assertEquals(listOf("小明", "女", true), listOf(user.nickname, user.sex, user.is_old_user))
    }

    private fun layoutWindow(root: ViewGroup) {
        // An exact width and at most 1280 px of height let the content choose its height, which
        // layout then uses.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 720, root.measuredHeight)
    }

    @Test
    fun loginInputChecksRefuseShortPhoneAndEmptyPassword() {
        register(phone, "secret12")
        // A ten-digit phone and an empty password are each refused before any request.
        start<LoginActivity>().refuses(R.id.btn_login_commit,
            arrayOf(R.id.et_login_phone to "1380000000", R.id.et_login_password to "secret12") to "请输入您的手机号",
            arrayOf(R.id.et_login_phone to phone, R.id.et_login_password to "") to "请输入您的密码")
        assertNull(getUserToken())
    }

    /**
     * A form that passes every local check. Each case below breaks one field, and 1234 never
     * reaches the server because the form is refused first.
     */
    private val validForm = arrayOf(R.id.ed_user_phone to phone, R.id.et_register_code to "1234",
        R.id.ed_user_register_password to "secret12", R.id.ed_user_register_confirm_password to "secret12")

    /** The register and reset screens share their form and its checks. */
    private fun Activity.refusesBadForm() {
        val countdown = findViewById<TextView>(R.id.cv_register_countdown)
        // A ten-digit phone must be refused before any code is requested, which leaves the
        // countdown label unchanged.
        fill(R.id.ed_user_phone to "1380000000")
        countdown.performClick()
        assertEquals("请检查您的手机号", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", countdown.text.toString())
        // Later pairs override earlier ones in fill, so each case differs from validForm in one
        // field. A three-digit code is refused like an empty one.
        refuses(R.id.btn_register,
            arrayOf(*validForm, R.id.ed_user_phone to "1380000000") to "请检查您的手机号",
            arrayOf(*validForm, R.id.et_register_code to "") to "请输入验证码",
            arrayOf(*validForm, R.id.et_register_code to "123") to "请输入验证码",
            arrayOf(*validForm, R.id.ed_user_register_password to "") to "请输入密码",
            arrayOf(*validForm, R.id.ed_user_register_confirm_password to "") to "请输入确定密码",
            arrayOf(*validForm, R.id.ed_user_register_confirm_password to "secret13") to "两次密码不一致请检查密码")
    }

    @Test
    fun registerInputChecksRefuseShortOrEmptyFields() {
        start<RegisterActivity>().refusesBadForm()
        // No code may have been sent to the ten-digit number.
        assertNull(server.smsCode("1380000000"))
    }

    @Test
    fun resetInputChecksRefuseShortOrEmptyFields() {
        start<RetrievePasswordActivity>().refusesBadForm()
        assertNull(server.smsCode("1380000000", "ZHDLMM"))
    }

    @Test
    fun profileInputChecksRefuseEmptyNicknameAndUnpickedSexOrBirthday() {
        signIn()
        val screen = start<ImproveInfoActivity>()
        // The checks run in the order nickname, sex, birthday. The second case keeps the nickname
        // and leaves sex unpicked.
        screen.refuses(R.id.btn_commit,
            arrayOf(R.id.ed_user_nick_name to "") to "请输入您的昵称",
            arrayOf(R.id.ed_user_nick_name to "小明") to "请选择您的性别")
        // Filling the sex bar directly leaves only the birthday missing.
        screen.findViewById<SettingBar>(R.id.sb_select_sex).setLeftText("男")
        screen.refuses(R.id.btn_commit, emptyArray<Pair<Int, String>>() to "请选择您的出生日期")
        val user = runBlocking { RequestViewModel().userInfo().first().data!! }
        // Refused submits must leave is_old_user false on the server.
        assertFalse(user.is_old_user)
    }

    @Test
    fun publicDataSavedAndReadUnderSameKeysAndClearAllKeepsSettings() {
        val user = UserInfoBen("7", phone, "10000007", "小红", "http://a/7.png", "0", "1", "tok", "女", phone, "", "0.00",
            "2", 5, 1, "1", "1.0", "0", "1", "4", "2030-01-01 到期", true, "http://a/logo.png", emptyArray())
        saveUserLoginInfo(user)
        saveUserToken("tok")
        saveALiToken("ali-token"); saveALiID("ali-id"); saveALiData("ali-data")
        saveSelectVoice("小云"); saveSelectVoiceId("v1")
        saveCallAvatar("http://a/call.png"); saveCallNickname("小智")
        saveCustomServiceUrl("http://a/service")
        saveCallEnable(true); saveFirstMember(true); saveUserAgreement(true); saveVerifyFlag(true); saveVideoFlag(true)

        // The lambdas re-read storage on each call, so the same lists check the state before and
        // after clearAll.
        val profile = { listOf(getUserToken(), getUserName(), getUserSn(), getUserAvatar(), isMember(), getMemberLevel(),
            getAvailableCount(), getCreateCount(), getCreatedCount(), getMemberExpiredData(), getMemberLogo(), getCallNickname()) }
        assertEquals(listOf("tok", "小红", "10000007", "http://a/7.png", true, 2, 4, 5, 1, "2030-01-01 到期",
            "http://a/logo.png", "小智"), profile())
        val kept = { listOf(getAliVoiceToken(), getAliVoiceId(), getAliVoiceData(), getSelectVoice(), getSelectVoiceId(),
            getCallAvatar(), getCustomServiceUrl(), getCallEnable(), getFirstMember(), getUserAgreement(),
            getVerifyFlag(), getVideoFlag()) }
        val settings = listOf("ali-token", "ali-id", "ali-data", "小云", "v1", "http://a/call.png", "http://a/service",
            true, true, true, true, true)
        assertEquals(settings, kept())

        // clearAll must null all twelve profile values while the twelve settings survive.
        clearAll()
        assertEquals(List(12) { null }, profile())
        assertEquals(settings, kept())
    }
}
