// Stand-in written for this app: the activity WeChat calls back, handing its intent to the WeChat open SDK.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null, false);
        // An intent the SDK does not recognise as WeChat's leaves nothing to show.
        if (!handleIntent(getIntent())) {
            finish();
        }
    }

    /**
     * Only keeps the new intent; a subclass that wants it handled calls {@link #handleIntent}.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Passes a WeChat intent to the SDK, which calls {@link #onReq} or {@link #onResp}.
     */
    protected boolean handleIntent(Intent intent) {
        if (intent == null || api == null) {
            return false;
        }
        try {
            return api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        finish();
    }
}
