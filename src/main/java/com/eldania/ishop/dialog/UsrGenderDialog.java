/*
 * Two-option gender picker whose current value lives in the selected state of its two text views.
 * The caller uses setUserGender to mark the current value before showing. Tapping the other option
 * sends a userinfosave request. The selection moves and the dialog closes only on success, so
 * getUserGender afterwards returns what the server accepted.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;

public class UsrGenderDialog extends BaseWrapDialog implements View.OnClickListener {
    private LoadingDialog loadDialog;
    private TextView textMan, textGirl;

    public UsrGenderDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public UsrGenderDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        loadDialog = new LoadingDialog(context);
        setContentView(R.layout.dialog_usrgender);
        textMan = (TextView) findViewById(R.id.textMan);
        textGirl = (TextView) findViewById(R.id.textGirl);
        textMan.setOnClickListener(this);
        textGirl.setOnClickListener(this);
    }

    /**
     * Returns null when neither view is selected, for example after setUserGender was given null
     * or any other string.
     */
    public String getUserGender(){
        if(textMan.isSelected()){
            return "男";
        }else if(textGirl.isSelected()){
            return "女";
        }else {
            return null;
        }
    }

    public void setUserGender(String gender){
        textMan.setSelected("男".equals(gender));
        textGirl.setSelected("女".equals(gender));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.textMan){
            // Tapping the option that is already selected sends nothing and leaves the dialog
            // open.
            if(!textMan.isSelected()){
                sendRequest("男");
            }
        }else if(id == R.id.textGirl){
            if(!textGirl.isSelected()){
                sendRequest("女");
            }
        }
    }

    protected void sendRequest(final String sex){
        loadDialog.show();

        App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            // On failure the selection is left untouched, so the previous gender stays marked.
            @Override
            public void onFailure(@Nullable IndexParser data) {
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                // The selection is updated before dismiss, so getUserGender already reflects the
                // new value by the time the dialog closes.
                setUserGender(sex);
                dismiss();
            }
        };
        HttpRequest.newInstance()
        .add("savetype","base")
        .add("sex",sex)
        .add("action","userinfosave")
        .setDelayTime(500)
        .getbean(callback);
    }
}
