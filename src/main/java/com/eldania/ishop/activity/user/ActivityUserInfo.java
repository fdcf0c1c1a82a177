/*
 * Shows the logged-in user's profile and lets the user edit parts of it. onCreate wires the edit
 * dialogs and click targets, starts the loading animation and calls reqUserInfo. mUserDetail is
 * set only when that request succeeds, and it is then bound to the views. Nickname, gender and
 * phone changes appear when their dialogs close, and the receiving account comes back through
 * onSuccess from UsrAccountDialog. A new avatar goes from the album picker through uploadPict and
 * uploadLogo to the server, while real-name verification is handed to ActivityUserCard, whose
 * result is masked and shown as under review.
 */
package com.eldania.ishop.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.NickNameDialog;
import com.eldania.ishop.dialog.UsrAccountDialog;
import com.eldania.ishop.dialog.UsrGenderDialog;
import com.eldania.ishop.dialog.UsrPhoneDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.LogoCallBack;
import com.eldania.ishop.network.LogoUploader;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.UserDetail;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ScrollLayout;

import java.util.List;

public class ActivityUserInfo extends AppBaseActivity implements View.OnClickListener, UsrAccountDialog.OnListener {
    /**
     * Request codes for the album picker and for ActivityUserCard, matched in onActivityResult.
     */
    public static final int REQUEST_ALBUM_CODE = 0x1;
    public static final int REQUEST_CARD_CODE = 0x2;

    /**
     * Profile from reqUserInfo; after a verification submission onActivityResult changes its name,
     * card and verify state in place.
     */
    private UserDetail mUserDetail;
    /**
     * Kept so onDestroy can destroy the profile request if it is still pending.
     */
    private HttpRequest infoRequest;
    private ScrollLayout scrollView;
    private TextView beeLoading;
    private TextView failureView;

    private LoadingDialog loadDialog;
    private UsrGenderDialog genderDialog;
    private UsrPhoneDialog phoneDialog;
    private NickNameDialog nameDialog;
    private UsrAccountDialog recvDialog;

    private ImageView returnImage;
    private FrameLayout modifyLogo;
    private FrameLayout modifyNick;
    private FrameLayout modify_sex;
    private FrameLayout modifyPhone;
    private FrameLayout modifyName;
    private FrameLayout modifyCard;

    private SimpleDraweeView personLogo;
    private TextView personNick;
    private TextView userGender;
    private TextView telephone;
    private TextView aliPayment;
    private TextView weiPayment;
    private TextView recAccount;
    private TextView personName;
    private TextView personCard;
    private TextView checkStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        loadDialog = new LoadingDialog(this);

        genderDialog = new UsrGenderDialog(this);
        genderDialog.setCanceledOnTouchOutside(true);
        // The gender label is refreshed from the dialog whenever it closes, however it was
        // dismissed.
        genderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                userGender.setText(genderDialog.getUserGender());
            }
        });

        phoneDialog = new UsrPhoneDialog(this);
        phoneDialog.setCanceledOnTouchOutside(true);
        phoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String phoneNum = phoneDialog.getPhoneNum();
                // An empty phone number from the dialog leaves the current text unchanged.
                if(!TextUtils.isEmpty(phoneNum)){
                    telephone.setText(phoneNum);
                }
            }
        });

        nameDialog = new NickNameDialog(this);
        nameDialog.setCanceledOnTouchOutside(true);
        nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String name = nameDialog.getNickName();
                // As with the phone, an empty nickname keeps the shown one.
                if(!TextUtils.isEmpty(name)){
                    personNick.setText(name);
                }
            }
        });

        // setListener returns the dialog itself, so the chained call can be stored directly.
        recvDialog = new UsrAccountDialog(this).setListener(this);
        recvDialog.setCanceledOnTouchOutside(true);

        StatusBarCompat.translucentStatusBar(this,true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));

        View headerView = findViewById(R.id.headerView);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        modifyLogo = (FrameLayout) findViewById(R.id.modifyLogo);
        modifyNick = (FrameLayout) findViewById(R.id.modifyNick);
        modify_sex = (FrameLayout) findViewById(R.id.modify_sex);
        modifyPhone = (FrameLayout) findViewById(R.id.modifyPhone);
        modifyName = (FrameLayout) findViewById(R.id.modifyName);
        modifyCard = (FrameLayout) findViewById(R.id.modifyCard);

        personLogo = (SimpleDraweeView) findViewById(R.id.personLogo);
        personNick = (TextView) findViewById(R.id.personNick);
        userGender = (TextView) findViewById(R.id.userGender);
        telephone = (TextView) findViewById(R.id.telephone);
        aliPayment = (TextView) findViewById(R.id.aliPayment);
        weiPayment = (TextView) findViewById(R.id.weiPayment);
        recAccount = (TextView) findViewById(R.id.recAccount);
        personName = (TextView) findViewById(R.id.personName);
        personCard = (TextView) findViewById(R.id.personCard);
        checkStatus = (TextView) findViewById(R.id.checkStatus);

        scrollView = (ScrollLayout) findViewById(R.id.scrollView);
        beeLoading = (TextView) findViewById(R.id.beeLoading);
        failureView = (TextView) findViewById(R.id.failureText);

        returnImage.setOnClickListener(this);
        modifyLogo.setOnClickListener(this);
        modifyNick.setOnClickListener(this);
        modify_sex.setOnClickListener(this);
        modifyPhone.setOnClickListener(this);
        modifyName.setOnClickListener(this);
        modifyCard.setOnClickListener(this);
        aliPayment.setOnClickListener(this);
        weiPayment.setOnClickListener(this);

        // Index 1 of getCompoundDrawables is the top drawable, and the cast expects the layout to
        // put an animation drawable there.
        AnimationDrawable beeDrawable = (AnimationDrawable) beeLoading.getCompoundDrawables()[1];
        beeDrawable.start();

        // The loading text stays visible until reqUserInfo reports success, which shows the
        // content, or failure, which shows the failure text.
        reqUserInfo();
    }

    @Override
    protected void onDestroy() {
        if(infoRequest != null) infoRequest.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ALBUM_CODE && resultCode == RESULT_OK){
            // Only the first returned path is uploaded; an empty list does nothing.
            List<String> pathList = data.getStringArrayListExtra("list");
            if(pathList.size() > 0) uploadPict(pathList.get(0));
        }
        if(requestCode == REQUEST_CARD_CODE && resultCode == RESULT_OK){
            String cardNo = data.getStringExtra("card");
            // mask everything but the first 6 and last 4 digits
            int length = cardNo.length() - 10;
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < length; i++){
                builder.append("*");
            }
            // For an 18-character number, length is 8, so the characters at 6 to 13 are the ones
            // swapped for eight asterisks, leaving the first 6 and last 4 visible.
            String substring = cardNo.substring(6, 6 + length);
            mUserDetail.username = data.getStringExtra("name");
            mUserDetail.idcard = cardNo.replace(substring, builder.toString());
            // State 3 is shown as under review and makes callVerify refuse another submission.
            mUserDetail.isverify = 3;
            refreshVerify();
        }
    }

    @Override
    public void onSuccess(String type, String account) {
        // The type string selects one of the two payment views, using the same comparison as
        // bindUserInfo.
        aliPayment.setSelected(type.equals("支付宝"));
        weiPayment.setSelected(type.equals("微信"));
        recAccount.setText(account);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the phone row does nothing, and the name and card rows both lead
        // to callVerify.
        int id = v.getId();
        if(id == R.id.returnImage) finish();
        else if(id == R.id.modifyLogo) ActivityPickAlbum.open(this, REQUEST_ALBUM_CODE, 1);
        else if(id == R.id.modifyNick) nameDialog.show();
        else if(id == R.id.modify_sex) genderDialog.show();
        else if(id == R.id.modifyPhone) return;
        else if(id == R.id.modifyName) callVerify();
        else if(id == R.id.modifyCard) callVerify();
        else if(id == R.id.aliPayment) {recvDialog.setAccountType("支付宝"); recvDialog.show();}
        else if(id == R.id.weiPayment) {recvDialog.setAccountType("微信"); recvDialog.show();}
    }

    public void callVerify(){
        // States 1 and 3 stop with a toast, and any other value (0, 2 or otherwise) opens
        // ActivityUserCard for a new submission.
        if(mUserDetail.isverify == 1) ToastHelper.show("您已实名认证了");
        else if(mUserDetail.isverify == 3) ToastHelper.show("您已提交正在审核");
        else{
            Intent intent = new Intent(this, ActivityUserCard.class);
            startActivityForResult(intent, REQUEST_CARD_CODE);
        }
    }

    public void uploadPict(String filepath){
        // The dialog stays up across both steps, the file upload here and the save in uploadLogo,
        // and is dismissed by whichever step fails or by the final success.
        loadDialog.show();
        LogoCallBack backCall = new LogoCallBack() {
            @Override
            public void onSuccess(String url) {
                uploadLogo(url);
            }

            @Override
            public void onFailure() {
                loadDialog.dismiss();
                ToastHelper.show(R.string.network_error);
            }
        };
        // On success the URL given to the callback is passed on to uploadLogo.
        LogoUploader.uploadFile(filepath, backCall);
    }

    public void uploadLogo(final String url){
        BeanCallback<IndexParser> beanCallback = new BeanCallback<IndexParser>(){
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                loadDialog.dismiss();
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                // The avatar view changes only after the server accepted the new photo URL.
                ImageHelper.initImageUri(personLogo, url, 120, 120);
            }
        };
        App.getInstance().getLoginUser();
        // Uses savetype base with the photo field, while ActivityUserCard sends savetype verify
        // for the same userinfosave action.
        HttpRequest.newInstance().add("savetype", "base").add("photo", url).add("action","userinfosave").getbean(beanCallback);
    }

    public void bindUserInfo(){
        // An empty photo leaves the avatar view as it is, while the other fields are set as
        // received.
        if(!TextUtils.isEmpty(mUserDetail.photo)) ImageHelper.initImageUri(personLogo, mUserDetail.photo, 120, 120);
        genderDialog.setUserGender(mUserDetail.sex);
        personNick.setText(mUserDetail.nickname);
        userGender.setText(mUserDetail.sex);
        telephone.setText(mUserDetail.tel);
        // accountype is compared with the two payment strings, so one view or neither ends up
        // selected.
        aliPayment.setSelected(mUserDetail.accountype.equals("支付宝"));
        weiPayment.setSelected(mUserDetail.accountype.equals("微信"));
        recAccount.setText(mUserDetail.accountno);
        refreshVerify();
    }

    /**
     * Shared by bindUserInfo and the return from ActivityUserCard; a state outside 0 to 3 leaves
     * the status text as it was.
     */
    public void refreshVerify(){
        personName.setText(mUserDetail.username);
        personCard.setText(mUserDetail.idcard);
        if(mUserDetail.isverify == 0) checkStatus.setText("未认证");
        else if(mUserDetail.isverify == 1) checkStatus.setText("已认证");
        else if(mUserDetail.isverify == 2) checkStatus.setText("审核失败");
        else if(mUserDetail.isverify == 3) checkStatus.setText("审核中");
    }

    public void reqUserInfo(){
        BeanCallback<UserDetail> beanCallback = new BeanCallback<UserDetail>(){
            @Override
            public UserDetail create() {
                return new UserDetail();
            }

            @Override
            public void onFailure(@Nullable UserDetail data) {
                // On failure only the failure text appears; the scroll content stays hidden and
                // mUserDetail is not set.
                beeLoading.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(UserDetail data) {
                beeLoading.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                // Assigned before binding because bindUserInfo and refreshVerify read the fields
                // from mUserDetail.
                mUserDetail = data;
                bindUserInfo();
            }
        };
        // Stored in infoRequest so the request can be destroyed along with the activity.
        infoRequest = HttpRequest.newInstance().setDelayTime(500L).add("action", "userinfo").getbean(beanCallback, -1);
    }
}
