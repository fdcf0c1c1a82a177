/*
 * Receives WeChat SDK callbacks. Every intent delivered to the activity, at creation or later,
 * goes to the SDK, which calls onReq for requests from WeChat and onResp for results of requests
 * this app sent. A successful login is posted on the default EventBus as a WechatLogin. Payment
 * results are posted unchanged, and a successful share shows a toast. The activity finishes after
 * handling any response.
 */
package com.eldania.ishop.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.object.WechatLogin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        //将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");

        Intent intent = getIntent();
        // The SDK reads the intent's extras and calls onReq or onResp on this handler.
        api.handleIntent(intent, this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest delivery when the
        // activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Every incoming request shows its openId, whatever its type.
        Toast.makeText(this,"openid = " + req.openId,Toast.LENGTH_SHORT).show();
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
                Toast.makeText(this, "COMMAND_LAUNCH_BY_WX", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp rs = (SendAuth.Resp) resp;
            if (rs.errCode == BaseResp.ErrCode.ERR_OK) {
                // Only a successful authorization reaches subscribers, carrying the response's
                // code and state. A failed or cancelled login posts nothing.
                EventBus.getDefault().post(new WechatLogin(rs.code,rs.state));
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp rs = (SendMessageToWX.Resp) resp;
            if (rs.errCode == BaseResp.ErrCode.ERR_OK) {
                // Failed or cancelled shares end silently.
                ToastHelper.show("分享成功");
            }
        } else if (resp instanceof PayResp) {
            // reaches here through the WXPayEntryActivity alias; the paying screen checks it
            EventBus.getDefault().post(resp);
        }

        // Every response closes the activity, while onReq leaves it open.
        finish();
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }
}
