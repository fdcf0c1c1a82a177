/*
 * Builds a web-page message from a title and a URL and sends it through the WeChat SDK, either to
 * a single chat or to the timeline, depending on the scene that each public method passes to
 * shareH5.
 */
package com.eldania.ishop.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page to a WeChat chat or to the WeChat timeline. WeChat answers in
 * WXEntryActivity.onResp.
 */
public class ShareFunction {

    public static void shareH52Chat(Context context, String title, String url) {
        shareH5(context, title, url, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareH52Zone(Context context, String title, String url) {
        shareH5(context, title, url, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareH5(Context context, String title, String url, int scene) {
        // A new API handle is created and registered on every share.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in ms makes each request's transaction differ from the ones before it.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }
}
