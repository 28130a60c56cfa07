/*
 * Shows one policy page in a WebView, with the title bar set from the extras. launch writes the
 * type and title into intent extras under the private keys. initData reads them back, sets the
 * title and loads the policy URL built from HttpUrlConfig.baseUrl and the type.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent
import android.webkit.WebView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.viewmodel.RequestViewModel

import com.hjq.bar.TitleBar

/**
 *    desc   : 关于
 */
class AboutDetailsActivity : AppActivity(){

    private val requestViewModel = RequestViewModel()

    private val tbTitleBar: TitleBar? by lazy { findViewById(R.id.tb_title_bar) }
    private val webView: WebView? by lazy { findViewById(R.id.webView) }

    /**
     * Both stay empty until initData fills them from the intent extras.
     */
    private var mType = ""
    private var mTitle = ""

    override fun getLayoutId(): Int {
        return R.layout.about_details_activity
    }

    override fun initView() {

    }

    override fun initData() {
        // Both extras must be present, as launch sets them, or the !! throws.
        mType = getSerializable(INTENT_KEY_IN_TYPE)!! as String
        mTitle = getSerializable(INTENT_KEY_IN_TITLE)!! as String

        tbTitleBar?.setTitle(mTitle)
        // For example, a type of privacy loads baseUrl followed by /api/index/policy?type=privacy.
        webView?.loadUrl(HttpUrlConfig.baseUrl+"/api/index/policy?type=$mType")
    }

    companion object{

        /**
         * The key is named url, but it carries the policy type that initData reads into mType.
         */
        private const val INTENT_KEY_IN_TYPE = "url"

        private const val INTENT_KEY_IN_TITLE = "title"

        /**
         * This is the way in that sets both extras initData expects.
         */
        fun launch(context: Context, type: String, titleName: String) {
            val intent = Intent(context, AboutDetailsActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_TYPE, type)
            intent.putExtra(INTENT_KEY_IN_TITLE, titleName)
            context.startActivity(intent)
        }

    }


}
