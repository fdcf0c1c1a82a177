/*
 * Bottom-anchored dialog that offers three share actions and a cancel button for one title and
 * URL. The caller stores the pair with setShareInfo before the user taps. onClick then routes by
 * view id: it either hands both values to ShareFunction or puts the URL on the system clipboard.
 */
package com.eldania.ishop.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.wxapi.ShareFunction;

public class ShareMenuDialog extends BaseWrapDialog implements View.OnClickListener {
    protected String title;
    protected String url;
    /**
     * Kept so onClick can look up the clipboard service and pass a context to the ShareFunction
     * calls.
     */
    protected Context context;

    public ShareMenuDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public ShareMenuDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dialog_sharemenu);
        TextView shareZone = (TextView) findViewById(R.id.shareZone);
        TextView shareCopy = (TextView) findViewById(R.id.shareCopy);
        TextView shareChat = (TextView) findViewById(R.id.shareChat);
        Button cancleBttn = (Button) findViewById(R.id.cancleBttn);
        shareZone.setOnClickListener(this);
        shareCopy.setOnClickListener(this);
        shareChat.setOnClickListener(this);
        cancleBttn.setOnClickListener(this);
        setGravityBottom();
    }

    /**
     * There is no check here. If this is never called, both fields stay null, and the share calls
     * and the clipboard copy receive null.
     */
    public void setShareInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.shareZone){
            ShareFunction.shareH52Zone(context, title, url);
        }else if(id == R.id.shareCopy){
            // Only the URL goes into the clip; the title is not copied. The dialog also stays open
            // after copying, unlike after the cancel button.
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("分享", url);
            cm.setPrimaryClip(clipData);
            ToastHelper.show("链接已复制到剪切板");
        }else if(id == R.id.shareChat){
            ShareFunction.shareH52Chat(context, title, url);
        }else if(id == R.id.cancleBttn){
            dismiss();
        }
    }
}
