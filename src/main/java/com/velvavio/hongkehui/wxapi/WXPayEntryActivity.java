/*
 * Receives payment callbacks from the WeChat SDK through the IWXAPI held by MWeixin.mWeixin and
 * reports the result to the app with local broadcasts. That shared API object must already exist
 * when this activity starts; when it is null, the Intent is not handled and no callback runs. Only
 * pay responses are acted on, and requests are just logged.
 */
package com.velvavio.hongkehui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.plugin.mweixin.MWeixin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI mIWXAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No new IWXAPI is created here; handleIntent on the shared instance dispatches to onReq
        // or onResp on this activity.
        mIWXAPI = MWeixin.mWeixin.getIWXAPI();
        if (mIWXAPI != null) {
            mIWXAPI.handleIntent(getIntent(), this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        L.d(TAG, "onReq() called with: req = [" + req + "]");
    }

    @Override
    public void onResp(BaseResp resp) {
        L.d(TAG, "onResp() called with: resp = [" + resp + "]");
        // Finishing first closes the activity on every path, including non-pay responses that send
        // nothing.
        finish();
        if(resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX){
            // Failure and cancel both send code 999 and differ only in msg. Other codes send
            // nothing.
            if(resp.errCode== BaseResp.ErrCode.ERR_OK){
                Intent intent = new Intent("weixin.success.action");
                // The type extra lets receivers of the shared success action tell a payment apart
                // from an auth or mini-program result.
                intent.putExtra("type", ConstantsAPI.COMMAND_PAY_BY_WX);
                // msg is added only when the response is a PayResp, and it then holds its
                // returnKey.
                if (resp instanceof PayResp) {
                    intent.putExtra("msg", ((PayResp) resp).returnKey);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if(resp.errCode== BaseResp.ErrCode.ERR_COMM){
                Intent intentFail = new Intent("weixin.fail.action");
                intentFail.putExtra("code",999);
                intentFail.putExtra("msg", "支付失败");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentFail);
            }else if(resp.errCode== BaseResp.ErrCode.ERR_USER_CANCEL){
                Intent intentCancel = new Intent("weixin.fail.action");
                intentCancel.putExtra("code",999);
                intentCancel.putExtra("msg", "支付取消");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentCancel);
            }
        }
    }
}
