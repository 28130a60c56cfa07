/*
 * Shows a web page in an in-app WebView: start passes the url as an extra, initView enables
 * JavaScript and DOM storage and copies page titles to the screen title, and initData loads the
 * url. Back steps through the page history before it closes the screen.
 */
package cn.zenmeno.zxbl.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.app.AppActivity

/**
 *    desc   : 浏览器界面
 */
class BrowserActivity : AppActivity() {

    companion object {

        private const val INTENT_KEY_IN_URL = "url"

        @Log
        fun start(context: Context, url: String) {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_URL, url)
            // Starting an activity from a context that is not an Activity, such as an Application
            // or a Service, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val webView: WebView? by lazy { findViewById(R.id.wv_browser_view) }

    override fun getLayoutId(): Int {
        return R.layout.browser_activity
    }

    override fun initView() {
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        // Links open inside this screen instead of an outside browser.
        webView?.webViewClient = WebViewClient()
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (!title.isNullOrEmpty()) {
                    setTitle(title)
                }
            }
        }
    }

    override fun initData() {
        // The url is read back under the same key that start() writes; with no url, nothing is
        // loaded.
        val url = getSerializable(INTENT_KEY_IN_URL) as String?
        if (url != null) {
            webView?.loadUrl(url)
        }
    }

    override fun onBackPressed() {
        // Back steps through the pages opened here before it closes the screen.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy(), while the activity is still being
        // torn down.
        webView?.destroy()
        super.onDestroy()
    }
}
