/*
 * Receives the WeChat Open SDK payment callback and passes the outcome to a pending Flutter
 * MethodChannel call. The activity creates an IWXAPI in onCreate and passes each incoming intent
 * to handleIntent, which calls back onReq or onResp on this handler. onResp turns the SDK error
 * code into the shared payStatus and msg fields, and only after that calls handleResult.
 * handleResult completes the cached Flutter result and then finish closes the activity.
 */
package com.jaltero.free.mes.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaltero.newcore_c0.FlutterNativeDelegate;
import com.jaltero.newcore_c0.wxapi.PayStatus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    /**
     * Starts as PAYING, and handleResult reports PAYING as an unknown error through its default
     * branch.
     */
    private PayStatus payStatus = PayStatus.PAYING;

    private String msg = "付款中";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest callback intent, not the
        // one that first launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored, because this activity only handles payment responses.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    private void handleResult() {
        // Popping removes the callback from the cache, so it is completed at most once. If nothing
        // is cached under the WeChat pay key, result is null and nothing is reported.
        MethodChannel.Result result = FlutterNativeDelegate.Companion.getResultCache().popCallback(FlutterNativeDelegate.CACHE_KEY_PAY_BY_WE_CHAT);

        if (result != null) {
            switch (payStatus) {
                case ERROR:
                    // Every failure uses code "-1", and msg tells apart a cancel, a config error
                    // or an unknown error.
                    result.error("-1", msg, null);
                    break;

                case SUCCESS:
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("result", msg);
                    Log.i(TAG, "result success"+msg);
                    // Success sends a map whose "result" key holds the success message.
                    result.success(map);
                    break;

                default:
                    // This branch ignores msg and sends a fixed unknown-error text.
                    result.error("-1", "未知错误", null);
                    break ;
            }
        }
    }


    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        //0	成功
        //-1	错误
        //-2	用户取消

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            payStatus = PayStatus.SUCCESS;
            msg = "付款成功";
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            payStatus = PayStatus.ERROR;
            msg = "用户取消";
        } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            payStatus = PayStatus.ERROR;
            msg = "配置错误";
        } else {
            payStatus = PayStatus.ERROR;
            msg = "未知错误";
        }

        // Must run after payStatus and msg are set, because it reads both.
        handleResult();

        finish();

    }

    /**
     * Back presses are ignored, so the activity closes only through finish after a response.
     */
    @Override
    public void onBackPressed() {  }

}
