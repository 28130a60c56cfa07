/*
 * Tests the app's network layer and several small UI parts under Robolectric, against the server
 * from AppTest and, for unusual answers, against a small server run by tiny that replies with a
 * fixed status, body and, where given, cookie. The network checks go through RequestViewModel
 * flows or direct RxHttp calls, and they check how getMsg and getCode turn each kind of failure
 * into a message and a number. The UI checks build a SelectVoiceActivity as host, open a dialog,
 * popup or fragment on it, and read back texts and clicks. Some tests change process-wide state,
 * such as HttpUrlConfig.baseUrl, the stored token and DoubleClickHelper's press times.
 */
package cn.zenmeno.zxbl

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.entity.ConfigBen
import cn.zenmeno.zxbl.entity.UpLoadBen
import cn.zenmeno.zxbl.help.clearAll
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.other.DoubleClickHelper
import cn.zenmeno.zxbl.other.getUrlInfo
import cn.zenmeno.zxbl.other.loadRoundedImage
import cn.zenmeno.zxbl.other.setDataToList
import cn.zenmeno.zxbl.other.setGlideRectangle
import cn.zenmeno.zxbl.other.setGlideRoundedSquareImage
import cn.zenmeno.zxbl.ui.activity.SelectVoiceActivity
import cn.zenmeno.zxbl.ui.dialog.ExtendDialog
import cn.zenmeno.zxbl.ui.dialog.PromptDialog
import cn.zenmeno.zxbl.ui.dialog.WaitDialog
import cn.zenmeno.zxbl.ui.fragment.CopyFragment
import cn.zenmeno.zxbl.ui.popup.CopyPopup
import cn.zenmeno.zxbl.ui.popup.ListPopup
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getCode
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.google.gson.JsonSyntaxException
import com.hjq.base.BaseDialog
import com.hjq.base.BasePopupWindow
import com.luck.picture.lib.entity.LocalMedia
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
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
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.executeClass
import rxhttp.wrapper.param.executeList
import rxhttp.wrapper.param.toFlowResponses
import rxhttp.wrapper.param.toFlowResponsesProgress

class NetworkAndPartsTest : AppTest() {

    /**
     * Fetches the app config and returns what it threw. The !! means a call that succeeds fails
     * the test with a NullPointerException, so callers always get an error to inspect.
     */
    private fun failure(): Throwable = runCatching { runBlocking { RequestViewModel().appConfig().first() } }.exceptionOrNull()!!

    @Test
    fun responseParsersGiveDataOnCode200ElseParseException() {
        val api = RequestViewModel()
        val types = runBlocking { api.reportTypes().first() }
        assertEquals(200, types.code)
        assertEquals(listOf("功能异常", "聊天体验", "支付问题", "意见建议", "其他"), types.data)
        // A wrong password gets an answer with code 0, which the parser turns into a
        // ParseException whose errorCode is that code as text. getMsg then gives the server's
        // message and getCode gives the number 0.
        val e = runCatching { runBlocking { api.loginAccountPasswordUrl("13800000009", "wrong1").first() } }.exceptionOrNull()
        assertTrue(e is ParseException)
        assertEquals("0", (e as ParseException).errorCode)
        assertEquals("账号或密码错误", e.getMsg())
        assertEquals(0, e.getCode())
    }

    @Test
    fun listAndMemberAnswersSurviveJavaSerialization() {
        val api = RequestViewModel()
        // Each answer is written into a memory buffer through Java serialization. writeObject
        // throws NotSerializableException on the first object in the graph that is not
        // Serializable, so reaching the end of the loop is the assertion.
        for (answer in runBlocking { listOf(api.indexLists(1, 10).first().data, api.memberInfoList().first().data) }) {
            ObjectOutputStream(ByteArrayOutputStream()).writeObject(answer)
        }
    }

    @Test
    fun getMsgAndGetCodeForEachFailureKind() {
        // A non-2xx status, here 503, surfaces as HttpStatusCodeException; getMsg yields the body
        // text and getCode yields the status.
        val status = tiny(503, "服务维护中") { failure() }
        assertTrue(status is HttpStatusCodeException)
        assertEquals("服务维护中", status.getMsg())
        assertEquals(503, status.getCode())

        // A 200 whose body is not JSON fails inside Gson. getMsg replaces the raw error with a
        // fixed parse-failure message, and getCode gives -1.
        val garbled = tiny(200, "<html>") { failure() }
        assertTrue(garbled is JsonSyntaxException)
        assertEquals("数据解析失败,请稍后再试", garbled.getMsg())
        assertEquals(-1, garbled.getCode())

        // Binding port 0 on loopback gets a free port from the system, and use closes the socket
        // at once, so nothing listens there and the next connect is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Points the app's base URL at that closed port for the failure() call below.
        HttpUrlConfig.baseUrl = "http://127.0.0.1:$closedPort"
        val refused = failure()
        assertTrue(refused is ConnectException)
        val app = RuntimeEnvironment.getApplication()
        // A refused connection and an unknown host both map to the service-error string, while
        // SocketTimeoutException and TimeoutException map to the try-again-later string; the last
        // three are checked on bare exceptions without any request.
        assertEquals(app.getString(R.string.txt_esky_service_exception), refused.getMsg())
        assertEquals(app.getString(R.string.txt_time_out_please_try_again_later), SocketTimeoutException("read").getMsg())
        assertEquals(app.getString(R.string.txt_time_out_please_try_again_later), TimeoutException().getMsg())
        assertEquals(app.getString(R.string.txt_esky_service_exception), UnknownHostException("no.such.host").getMsg())
    }

    @Test
    fun headersCarryDeviceTypeAndTokenAndCookiesComeBack() {
        // signIn returns the token that the first request must carry.
        val token = signIn()
        // The server answers with a JSON ok body and sets cookie sid=s1; t.heard holds the request
        // headers in arrival order.
        tiny(200, "{\"code\":200,\"msg\":\"ok\"}", "sid=s1; Max-Age=600; Path=/") { t ->
            runBlocking { RequestViewModel().appConfig().first() }
            // clearAll between the two requests drops the stored token, so the second request is
            // the signed-out one.
            clearAll()
            runBlocking { RequestViewModel().appConfig().first() }
            // The first request has no Cookie because it is the one that receives Set-Cookie. The
            // second sends back only sid=s1, without the Max-Age and Path attributes, and sends no
            // token.
            val (signedIn, signedOut) = t.heard
            assertEquals("android", signedIn.getFirst("deviceType"))
            assertEquals(token, signedIn.getFirst("token"))
            assertNull(signedIn.getFirst("Cookie"))
            assertEquals("android", signedOut.getFirst("deviceType"))
            assertNull(signedOut.getFirst("token"))
            assertEquals("sid=s1", signedOut.getFirst("Cookie"))
        }
        // The sign-out done inside the block stays in effect afterwards.
        assertNull(getUserToken())
    }

    @Test
    fun rxHttpKtFunctionsParseAnswersAndReportUploadProgress() {
        signIn()
        val base = server.baseUrl
        // executeClass parses the body into the generic BaseData<ConfigBen> in one blocking call.
        assertEquals("小伴", RxHttp.get("$base/api/app/config").executeClass<BaseData<ConfigBen>>().data!!.call_nickname)
        // toFlowResponses with the raw List class still yields the list data, which here has three
        // policy entries.
        assertEquals(3, runBlocking { RxHttp.get("$base/api/index/policyLists").toFlowResponses(List::class.java).first() }.data!!.size)
        // executeList maps a bare JSON array straight into UpLoadBen items.
        assertEquals(listOf(UpLoadBen("u", "a")), tiny(200, "[{\"uri\":\"u\",\"url\":\"a\"}]") { RxHttp.get(it.url).executeList<UpLoadBen>() })

        // Writes a 64 KiB file filled with byte 1 into the cache dir, large enough for several
        // progress reports.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png").apply { writeBytes(ByteArray(64 * 1024) { 1 }) }
        val seen = mutableListOf<Int>()
        val upload = RxHttp.postForm("$base/api/upload/image").setMultiForm().addFile("file", photo)
        // The lambda gets upload progress before the single response is emitted, and seen collects
        // the percentages.
        val url = runBlocking { upload.toFlowResponses<UpLoadBen>(100) { seen.add(it.progress) }.first() }.data!!.url
        assertTrue(url.startsWith("$base/uploads/"))
        // Progress must end at 100 and never go down; comparing seen with its sorted copy checks
        // the second rule.
        assertEquals(100, seen.last())
        assertEquals(seen.sorted(), seen)

        val items = runBlocking {
            // toFlowResponsesProgress emits progress items as well, and toList gathers all of them
            // until the flow completes.
            RxHttp.postForm("$base/api/upload/image").addFile("file", photo).toFlowResponsesProgress(UpLoadBen::class.java, 100).toList()
        }
        assertTrue(items.last().result!!.data!!.url.startsWith("$base/uploads/"))
        // Only the last item carries the parsed result. More than two items shows that progress
        // was reported between the start and the end.
        assertTrue(items.dropLast(1).all { it.result == null } && items.size > 2)
    }

    /**
     * A fully set-up SelectVoiceActivity serves as the window owner for the dialogs, popups and
     * fragment below.
     */
    private fun host(): SelectVoiceActivity = Robolectric.buildActivity(SelectVoiceActivity::class.java).setup().get()

    @Test
    fun promptDialogOpensEachPolicyAndReportsTheChoice() {
        val host = host()
        var choice = ""
        PromptDialog.Builder(host).setListener(object : PromptDialog.Builder.OnListener {
            override fun onSelected(dialog: BaseDialog?) { choice = "ok" }
            override fun onCancel(dialog: BaseDialog?) { choice = "exit" }
        }).show()
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.tv_context).text as Spanned
        // Sorting the clickable spans by start offset clicks them in reading order. Each click
        // starts an activity whose url extra is read back, and nextStartedActivity also removes
        // that intent from the queue.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            it.onClick(dialog.findViewById(R.id.tv_context))
            shadowOf(host).nextStartedActivity.getStringExtra("url")
        }
        // The first link opens the service policy and the second opens the privacy policy, both on
        // the server's policy page.
        assertEquals(listOf("service", "privacy").map { "${server.baseUrl}/api/index/policy?type=$it" }, opened)
        // Confirming calls onSelected and closes the dialog.
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("ok", choice)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun extendWaitDialogsAndCopyFragmentShowTheirText() {
        val host = host()
        ExtendDialog.Builder(host).show()
        // texts gathers the strings shown under the dialog's decor view.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("更多功能敬请期待"))

        host.showDialog()
        // Runs main-looper work due within 300 ms, so the wait dialog requested by showDialog is
        // on screen before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing && texts(wait.window!!.decorView).contains("加载中…"))
        host.hideDialog()
        assertFalse(wait.isShowing)
        // Setting a message and then null leaves the message view hidden.
        val message = WaitDialog.Builder(host).setMessage("上传中").setMessage(null)
        assertEquals(View.GONE, message.findViewById<View>(R.id.tv_wait_message).visibility)

        // commitNow attaches the fragment at once, so its empty-state text can be read without
        // idling.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, CopyFragment.newInstance()).commitNow()
        assertTrue(texts(layout(host)).contains("暂无内容"))
    }

    @Test
    fun listPopupReportsTheTappedItemAndCopyPopupShows() {
        val host = host()
        val anchor = host.window.decorView
        var picked = ""
        // The builder takes the row strings and reports position and text through onSelected.
        val list = ListPopup.Builder(host).setList("复制", "删除").setListener(object : ListPopup.OnListener<String> {
            override fun onSelected(popupWindow: BasePopupWindow?, position: Int, data: String) { picked = "$position:$data" }
        })
        list.showAsDropDown(anchor)
        val rows = list.popupWindow!!.contentView as RecyclerView
        // The rows are measured and laid out by hand so that view holders exist; before layout,
        // findViewHolderForAdapterPosition finds none.
        rows.measure(0, 0)
        rows.layout(0, 0, 400, 400)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping row 1 reports index 1 with its text and closes the popup.
        assertEquals("1:删除", picked)
        assertFalse(list.popupWindow!!.isShowing)

        val copy = CopyPopup.Builder(host)
        copy.showAsDropDown(anchor)
        assertTrue(copy.popupWindow!!.isShowing)
        // The copy popup's content is a single TextView.
        assertEquals("复制", (copy.popupWindow!!.contentView as TextView).text)
    }

    @Test
    fun glideExtLoadsEachImageIntoItsView() {
        val host = host()
        // Each target view gets a fixed layout size of 64 by 64.
        fun view() = AppCompatImageView(host).apply { layoutParams = ViewGroup.LayoutParams(64, 64) }
        val url = "${server.baseUrl}/media/avatar_1.png"
        val views = listOf(view().apply { setGlideRectangle(url) }, view().apply { setGlideRoundedSquareImage(url) })
        // This target is laid out at 48 by 32, so its size differs from both the 64x64 source and
        // the view that starts the load.
        val rounded: ImageView = view().apply { layout(0, 0, 48, 32) }
        // The load starts from a fresh view but draws into rounded, with a corner radius of 8f.
        view().loadRoundedImage(host, url, rounded, 8f)
        // Glide delivers asynchronously, so the main looper runs until all three views hold a
        // drawable.
        assertTrue(idleUntil { (views + rounded).all { it.drawable != null } })
        // The rounded copy is drawn at the view's size, not over the 64x64 source.
        assertEquals(listOf(48, 32), (rounded.drawable as BitmapDrawable).bitmap.let { listOf(it.width, it.height) })
    }

    @Test
    fun conversionAndDoubleClickHelpers() {
        // getUrlInfo turns null into an empty string and returns a path unchanged.
        assertEquals("", getUrlInfo(null))
        assertEquals("/storage/emulated/0/a.png", getUrlInfo("/storage/emulated/0/a.png"))
        val media = LocalMedia().apply { realPath = "/sdcard/a.png" }
        // setDataToList maps each LocalMedia to its realPath and a null entry to an empty string,
        // keeping list order.
        assertEquals(listOf("/sdcard/a.png", ""), listOf(media, null).setDataToList())

        // The helper keeps press times across tests: two presses now replace whatever it held.
        repeat(2) { DoubleClickHelper.isOnDoubleClick }
        // After two seconds without presses, the next press counts as a first press and returns
        // false, and one straight after it counts as a double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(DoubleClickHelper.isOnDoubleClick)
        assertTrue(DoubleClickHelper.isOnDoubleClick)
    }
}
