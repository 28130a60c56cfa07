package cn.zenmeno.zxbl

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveUserToken
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AppServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Each test gets the app server stand-in on a free loopback port, with HttpUrlConfig pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer(0).start()
        HttpUrlConfig.baseUrl = server.baseUrl
    }

    @After
    fun stopServer() = server.stop()

    /** A local server answering every request with [status] and [body] (and [cookie] as Set-Cookie); [heard] keeps the request headers. */
    class Tiny(status: Int, body: String, cookie: String? = null) {
        val heard = mutableListOf<Headers>()
        val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                synchronized(heard) { heard.add(ex.requestHeaders) }
                cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
                ex.close()
            }
            start()
        }
        val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"
    }

    fun <T> tiny(status: Int, body: String, cookie: String? = null, block: (Tiny) -> T): T {
        val t = Tiny(status, body, cookie)
        HttpUrlConfig.baseUrl = t.url
        try {
            return block(t)
        } finally {
            t.http.stop(0)
            HttpUrlConfig.baseUrl = server.baseUrl
        }
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** Registers [mobile] with the SMS code the server logged and stores the session, as the login screens do. */
    fun signIn(mobile: String = "13800000001", password: String = "secret12"): String = runBlocking {
        val api = RequestViewModel()
        api.smsSendRegisterCodeUrl(mobile).first()
        api.loginRegisterPhoneUrl(mobile, server.smsCode(mobile)!!, password, password).first()
        val user = api.loginAccountPasswordUrl(mobile, password).first().data!!
        saveUserToken(user.token)
        saveUserLoginInfo(user)
        user.token
    }
}

/** The texts on screen, in layout order; the start command prints them too. */
fun texts(root: View): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView && v.isShown && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

fun layout(activity: Activity): View {
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 720, 1280)
    return root
}
