/*
 * Receives WeChat SDK callbacks and logs them; on a successful auth response it hands the code to
 * WxLoginActivity and closes, and on any other error code it just closes.
 */
package cn.zenmeno.zxbl.wxapi

import android.content.Intent

import cn.zenmeno.zxbl.ui.activity.WxLoginActivity

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.socialize.weixin.view.WXCallbackActivity

/**
 * Receives WeChat responses and forwards a successful auth code to [WxLoginActivity].
 */
class WXEntryActivity : WXCallbackActivity() {
    /**
     * Holds the last auth code received; it starts empty.
     */
    private var codeInfo = ""
    override fun onReq(req: BaseReq?) {
        System.err.println("=========>$req")
    }

    override fun onResp(baseResp: BaseResp) {
        System.err.println("=========>" + baseResp.errCode)
        // errCode 0 is the SDK's OK code, and the cast below needs that response to be a
        // SendAuth.Resp.
        if (baseResp.errCode == 0) {
            val code: String = (baseResp as SendAuth.Resp).code
            codeInfo = code
            // An empty code neither launches the login screen nor finishes this activity.
            if (code != "") {
                WxLoginActivity.launch(this, codeInfo)
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
}
