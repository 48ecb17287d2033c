/*
 * Receives results that the WeChat SDK routes back into the app. onCreate hands the launching
 * intent to the SDK, which then calls onReq or onResp on this activity. A successful login
 * authorization has its code broadcast inside the app under "ACTION_WECHAT_LOGIN", in the "code"
 * extra, for the login page to read. Every response then closes the activity.
 */
package com.dorrivio.android.airscale.e.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        // handleIntent must run after api is created, because it is what triggers the onReq and
        // onResp callbacks below.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("WxEntryActivity", " == " + baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("WxEntryActivity", " == " + baseResp.toString());
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (baseResp instanceof SendAuth.Resp) {
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                //把授权码广播给登录页
                Intent intent = new Intent("ACTION_WECHAT_LOGIN");
                Bundle bundle = new Bundle();
                bundle.putString("code", resp.code);
                intent.putExtras(bundle);
                // setPackage limits delivery to receivers in this app's own package.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
        // Runs for failed, cancelled and non-auth responses as well, so the activity never stays
        // on screen after a response.
        finish();
    }
}
