/*
 * Robolectric tests for HomeActivity's Mine tab, the About pages and the problem feedback screen,
 * run against AppTest's server. mineTab starts HomeActivity through HomeActivity.launch, builds
 * the activity from the intent that call queued on the application shadow, and waits until the
 * config's custom service URL is stored, since the contact row reads it. Login state is set before
 * the tab is built: signIn alone, or signIn plus a paid level-3 order and a fresh userInfo saved
 * locally. The update test runs a second server from edited data and switches HttpUrlConfig
 * between the two; feedback() keeps tapping the type row until its dialog shows.
 */
package cn.zenmeno.zxbl

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.help.getCustomServiceUrl
import cn.zenmeno.zxbl.help.getMemberExpiredData
import cn.zenmeno.zxbl.help.getUserSn
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.ui.activity.AboutActivity
import cn.zenmeno.zxbl.ui.activity.AboutDetailsActivity
import cn.zenmeno.zxbl.ui.activity.AddDigitalPeopleActivity
import cn.zenmeno.zxbl.ui.activity.BrowserActivity
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.PayPageActivity
import cn.zenmeno.zxbl.ui.activity.ProblemFeedbackActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.fragment.MineFragment
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.google.gson.JsonParser
import java.io.File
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
import server.AppServer

class MineJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** HomeActivity started as HomeActivity.launch starts it on the Mine tab, once the config is stored. */
    private fun mineTab(): Pair<HomeActivity, View> {
        HomeActivity.launch(app, MineFragment::class.java)
        // nextStartedActivity pops the intent HomeActivity.launch queued on the application,
        // carrying the Mine tab choice to the built activity.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(idleUntil { getCustomServiceUrl() != null })
        // single throws unless exactly one MineFragment is added.
        val mine = activity.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        return activity to mine.requireView()
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun memberSeesStateContactAndSlotsThenLogsOut() {
        signIn()
        val api = RequestViewModel()
        runBlocking {
            // The paid level-3 order makes the user a member; userInfo is fetched again and
            // stored, since the tab shows the stored login info.
            server.markPaid(api.memberPay("3", "3", false).first().data!!.order_sn)
            saveUserLoginInfo(api.userInfo().first().data)
        }
        val (activity, view) = mineTab()
        val shown = texts(layout(activity))
        // The remaining-creations text holds 1, the one creation the level-3 plan gives; the
        // expiry text is the value stored with the login info.
        assertTrue(shown.containsAll(listOf("用户0001", "已解锁全部个数字人伴侣 ", "剩余定制伴侣1 个", getMemberExpiredData()!!, "增加定制数量")))
        assertFalse(shown.contains("立即开通"))

        view.tap(R.id.btn_add_create)
        assertEquals(AddDigitalPeopleActivity::class.java.name, next(activity)!!.component!!.className)
        view.tap(R.id.ll_link_us)
        // The expected URL appends the stored user sn as openid and the encoded nickname to the
        // configured service URL.
        assertEquals("${getCustomServiceUrl()}&openid=${getUserSn()}&nickname=%E7%94%A8%E6%88%B70001", next(activity)!!.getStringExtra("url"))

        // Logout clears the token and redraws the tab at once, so no waiting is needed before
        // reading the texts.
        view.tap(R.id.ll_exit_login)
        assertNull(getUserToken())
        val after = texts(layout(activity))
        assertTrue(after.containsAll(listOf("登录", "成为会员 ", "立即开通")))
        assertFalse(after.contains("增加定制数量"))
    }

    @Test
    fun rowsRouteLoggedOutThenSignedInUser() {
        val (activity, view) = mineTab()
        // The Boolean from performClick is dropped; the result is the class name of the next
        // started activity, or null when the tap started nothing.
        fun opened(id: Int) = view.tap(id).let { next(activity)?.component?.className }
        assertEquals(AboutActivity::class.java.name, opened(R.id.ll_about))
        assertEquals(ProblemFeedbackActivity::class.java.name, opened(R.id.ll_problem_feedback))
        // One-key sign-in is unavailable here, so sign-in goes through WeChat login.
        assertEquals(WxLoginActivity::class.java.name, opened(R.id.ll_view_login))
        assertEquals(WxLoginActivity::class.java.name, opened(R.id.btn_open_vip))
        // Logged out, contact opens nothing; WeChat is not installed, so sharing does nothing either.
        assertNull(opened(R.id.ll_link_us))
        assertNull(opened(R.id.ll_share))
        // No toast appears for either refused tap.
        assertNull(ShadowToast.getTextOfLatestToast())

        signIn()
        // Signed in but unpaid, both the open and the add-creation buttons lead to payment.
        assertEquals(PayPageActivity::class.java.name, opened(R.id.btn_open_vip))
        assertEquals(PayPageActivity::class.java.name, opened(R.id.btn_add_create))
    }

    @Test
    fun checkUpdateOffersNewerVersionElseToastsAndContactFallsBack() {
        // Edited copy of the server data: newest version 1.0.1 and an empty custom service URL.
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        data.getAsJsonObject("newest_version").addProperty("version", "1.0.1")
        data.getAsJsonObject("config").addProperty("custom_service_url", "")
        val file = File.createTempFile("data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        // This server is not assigned to `server`, so the finally stops it while AppTest's @After
        // stops the default one.
        val current = AppServer(0, file).start()
        try {
            HttpUrlConfig.baseUrl = current.baseUrl
            val (activity, view) = mineTab()
            view.tap(R.id.ll_check_update)
            // Against newest version 1.0.1 the check ends in the up-to-date toast instead of a
            // dialog.
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "已经是最新版本啦！" })
            // No custom service URL in the config: the fixed chatbot page opens.
            view.tap(R.id.ll_link_us)
            assertTrue(next(activity)!!.getStringExtra("url")!!.startsWith("https://chatbot.weixin.qq.com/"))

            // The default data names version 1.1.0 with notes, which the dialog below must show.
            HttpUrlConfig.baseUrl = server.baseUrl
            view.tap(R.id.ll_check_update)
            assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("1.1.0", "1. 新增更多数字人伴侣\n2. 优化通话体验")))
            // The update button starts ACTION_VIEW on the APK URL from the server and dismisses
            // the dialog.
            dialog.findViewById<View>(R.id.tv_update_update).performClick()
            val download = next(activity)!!
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals("${server.baseUrl}/media/app-release.apk", download.dataString)
            assertFalse(dialog.isShowing)
        } finally {
            current.stop()
        }
    }

    @Test
    fun clearCacheEmptiesTheCacheAndShowsWhatIsLeft() {
        // A 4096-byte file makes sure the shown cache size is not 0K before clearing.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        val (_, view) = mineTab()
        val size = view.findViewById<TextView>(R.id.tv_cache_size)
        assertFalse(size.text == "0K")
        view.tap(R.id.ll_clear_cache)
        assertEquals("缓存清除成功！", ShadowToast.getTextOfLatestToast())
        assertFalse(junk.exists())
        // The size text is recomputed after the files are deleted.
        assertEquals("0K", size.text)
    }

    @Test
    fun aboutListOpensThePolicyPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(idleUntil { texts(layout(about)).containsAll(listOf("用户协议", "隐私政策", "联系我们")) })
        val list = about.findViewById<RecyclerView>(R.id.rv_title_list)
        // Position 1 is the second entry, the privacy policy.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = Robolectric.buildActivity(AboutDetailsActivity::class.java, next(about)).setup().get()
        assertTrue(texts(layout(details)).contains("隐私政策"))
        val web = details.findViewById<WebView>(R.id.webView)
        // The details page loads the policy path from the base URL with type=privacy.
        assertEquals("${server.baseUrl}/api/index/policy?type=privacy", shadowOf(web).lastLoadedUrl)
    }

    /** ProblemFeedbackActivity with its type list open, once the types have arrived (a tap before then opens nothing). */
    private fun feedback(): ProblemFeedbackActivity {
        val activity = Robolectric.buildActivity(ProblemFeedbackActivity::class.java).setup().get()
        assertTrue(idleUntil {
            // The tap is repeated on each poll, because until the types arrive it opens no dialog.
            activity.findViewById<View>(R.id.ll_select_type).performClick()
            ShadowDialog.getLatestDialog()?.isShowing == true
        })
        // Runs any main-looper work still queued after the dialog showed, before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun feedbackSendsTheChosenTypeAndCloses() {
        val activity = feedback()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("功能异常", "聊天体验", "支付问题", "意见建议", "其他")))
        // Position 2 is the third type; choosing it closes the dialog.
        dialog.findViewById<RecyclerView>(R.id.rv_select_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertFalse(dialog.isShowing)
        activity.type(R.id.tv_report_context, "支付后没有开通")
        activity.type(R.id.et_phone, "13800000001")
        activity.findViewById<View>(R.id.btn_report).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // server.reports holds each received report as a map; single asserts exactly one arrived.
        assertEquals(listOf("支付问题", "支付后没有开通", "13800000001"), server.reports.single().let { listOf(it["type"], it["content"], it["phone"]) })
    }

    @Test
    fun feedbackRefusesMissingContentPhoneOrType() {
        val activity = feedback()
        // Dismissed without a choice, so no type is set.
        ShadowDialog.getLatestDialog().dismiss()
        val report = activity.findViewById<View>(R.id.btn_report)
        // The checks run in order: content, then phone, then type, each with its own toast.
        report.performClick()
        assertEquals("请输入举报内容", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.tv_report_context, "闪退")
        report.performClick()
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.et_phone, "13800000001")
        report.performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "请选择问题类型" })
        // None of the refused taps reached the server.
        assertTrue(server.reports.isEmpty())
        assertFalse(activity.isFinishing)

        // Types that cannot be loaded are told, and the type row has nothing to open.
        server.stop()
        val offline = Robolectric.buildActivity(ProblemFeedbackActivity::class.java).setup().get()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.txt_esky_service_exception) })
        // After the reset, getLatestDialog returns null unless a new dialog opens.
        ShadowDialog.reset()
        offline.findViewById<View>(R.id.ll_select_type).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
