/*
 * Collects the user's real name, ID number and photos of the front and back of an ID card. It
 * uploads both photos, then submits everything with a "userinfosave" request. The camera app takes
 * each photo into a fixed file on external storage, which is then decoded into a preview; the file
 * path is kept as the value to upload. Saving checks the form and passes both paths to
 * IndexUploader with this activity as callback. On success it reads each image's cloud URL to send
 * with the form, returns the name and card number to the caller, and finishes.
 */
package com.eldania.ishop.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.IndexCallback;
import com.eldania.ishop.network.IndexUploader;
import com.eldania.ishop.network.UploadImage;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 身份证上传
 */
public class ActivityUserCard extends AppBaseActivity implements View.OnClickListener, IndexCallback {

    /**
     * Request codes for the front photo, the back photo and the storage permission request.
     */
    public static final int REQUEST_FACE_CODE = 1;
    public static final int REQUEST_BACK_CODE = 2;
    public static final int REQUEST_CARD_CODE = 3;

    private ImageView returnImage;
    private TextView uploadSave;
    private EditText uploadName;
    private EditText uploadCard;

    private ImageView uploadFace;
    private ImageView uploadBack;

    /**
     * Preview bitmaps, recycled when they are replaced and when the activity is destroyed.
     */
    private Bitmap faceBitmap;
    private Bitmap backBitmap;

    /**
     * Paths of photos that decoded successfully; an empty value means that side still needs a
     * photo, which uploadImage checks.
     */
    private String faceString;
    private String backString;

    /**
     * Kept as a field so that onSuccess can read each image's cloud URL by position: index 0 is
     * the front and index 1 the back.
     */
    private List<UploadImage> imageList;
    private LoadingDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercard);

        loadDialog = new LoadingDialog(this);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));

        returnImage = findViewById(R.id.returnImage);
        uploadSave = findViewById(R.id.uploadSave);
        uploadName = findViewById(R.id.uploadName);
        uploadCard = findViewById(R.id.uploadCard);

        uploadFace = findViewById(R.id.uploadFace);
        uploadBack = findViewById(R.id.uploadBack);

        returnImage.setOnClickListener(this);
        uploadFace.setOnClickListener(this);
        uploadBack.setOnClickListener(this);
        uploadSave.setOnClickListener(this);

        // Photos are written to external storage, so write permission is requested when the screen
        // opens if it has not already been granted.
        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CARD_CODE);
        }
    }

    @Override
    protected void onDestroy() {

        // The view is cleared before recycling, so the ImageView never draws a recycled bitmap.
        if(faceBitmap != null){
            uploadFace.setImageBitmap(null);
            faceBitmap.recycle();
        }

        if(backBitmap != null){
            uploadBack.setImageBitmap(null);
            backBitmap.recycle();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.returnImage) {

            finish();
        }else if(id == R.id.uploadFace){

            openCamera(true);
        }else if(id == R.id.uploadBack){

            openCamera(false);
        }else if(id == R.id.uploadSave){
            uploadImage();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK counts; a cancelled capture leaves the earlier preview and path
        // unchanged.
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode == REQUEST_FACE_CODE && resultCode == RESULT_OK){
            playPicture(true);
        }

        if(requestCode == REQUEST_BACK_CODE && resultCode == RESULT_OK){
            playPicture(false);
        }

    }

    /**
     * The file names are fixed, so each new capture overwrites the previous photo for that side.
     */
    public String getFacePath(){
        return Environment.getExternalStorageDirectory()+"/face.jpg";
    }

    public String getBackPath(){
        return Environment.getExternalStorageDirectory()+"/back.jpg";
    }

    public void openCamera(boolean face){

        final String savepath = face ? getFacePath() : getBackPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uri;
        // Creates the storage directory if it is missing, so the camera app has somewhere to
        // write.
        File file = new File(savepath).getParentFile();
        if(!file.exists()){
            file.mkdirs();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this, "com.eldania.ishop.fileProvider", new File(savepath));

        } else {
            uri = Uri.fromFile(new File(savepath));
        }

        // The camera app writes the full photo to this URI instead of returning a thumbnail in the
        // result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("orientation", 0);
        startActivityForResult(intent, face ? REQUEST_FACE_CODE : REQUEST_BACK_CODE );
    }

    /**
     * Replaces the preview for one side with a bitmap decoded from its fixed capture file through
     * ImageHelper.decodeBitmap with 431 and 280.
     */
    public void playPicture(boolean face){

        final String filepath = face ? getFacePath() : getBackPath();

        if(face){

            this.faceString = getFacePath();

            if(this.faceBitmap != null){
                uploadFace.setImageBitmap(null);
                this.faceBitmap.recycle();
            }

            this.faceBitmap = ImageHelper.decodeBitmap(filepath, 431, 280);
            uploadFace.setImageBitmap(this.faceBitmap);

            // A failed decode clears the path as well, so that side cannot be uploaded until it is
            // retaken.
            if(this.faceBitmap == null){
                ToastHelper.show("解码图片失败");
                this.faceString = null;
            }

        }else{

            this.backString = getBackPath();

            if(this.backBitmap != null){
                uploadBack.setImageBitmap(null);
                backBitmap.recycle();
            }

            this.backBitmap = ImageHelper.decodeBitmap(filepath, 431, 280);
            uploadBack.setImageBitmap(this.backBitmap);

            if(backBitmap == null){
                ToastHelper.show("解码图片失败");
                this.backString = null;
            }
        }
    }

    /**
     * The checks run in order and only the first failure shows a message: name, card number
     * present, card format by CommonUtil.isCardCode, then the front and back photos.
     */
    public void uploadImage(){

        String username = uploadName.getText().toString().trim();
        String cardNo = uploadCard.getText().toString().trim();

        if(TextUtils.isEmpty(username)){
            ToastHelper.show("请填写您的真实姓名");
        }

        else if(TextUtils.isEmpty(cardNo)){
            ToastHelper.show("身份证号码不能为空");
        }

        else if(!CommonUtil.isCardCode(cardNo)){
            ToastHelper.show("身份证号码格式有误");
        }

        else if(TextUtils.isEmpty(faceString)){
            ToastHelper.show("请上传身份证正面图片");
        }

        else if(TextUtils.isEmpty(backString)){
            ToastHelper.show("请上传身份证反面图片");
        }

        else{
            loadDialog.show();
            this.imageList = new ArrayList<>();
            this.imageList.add(new UploadImage(faceString, null));
            this.imageList.add(new UploadImage(backString, null));
            // The upload finishes later through onSuccess or onFailure, and the loading dialog
            // stays up until one of them dismisses it.
            IndexUploader.uploadFile(imageList, this);
        }
    }

    @Override
    public void onFailure() {
        ToastHelper.show("上传图片失败请稍后再试");
        loadDialog.dismiss();
    }

    @Override
    public void onSuccess() {

        // The photo URLs come from the same UploadImage objects handed to IndexUploader, in the
        // order they were added.
        final String picFace = imageList.get(0).getCloudUrl();
        final String picBack = imageList.get(1).getCloudUrl();

        // The fields are read again here, so the values sent are whatever the inputs hold when the
        // upload finishes.
        final String username = uploadName.getText().toString().trim();
        final String cardNo = uploadCard.getText().toString().trim();
        LoginUser usr = App.getInstance().getLoginUser();

        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                loadDialog.dismiss();
                // A server rejection carries a parsed message to show; null data means no usable
                // response, so the generic network error is shown.
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }else{
                    ToastHelper.show(R.string.network_error);
                }
            }

            @Override
            public void onSuccess(IndexParser data) {

                loadDialog.dismiss();
                Intent intent = new Intent();
                // The caller receives the name and card number in the "name" and "card" extras.
                intent.putExtra("name", username);
                intent.putExtra("card", cardNo);
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        // Sends savetype "verify" with the name, the card number and both photo URLs, along with
        // the session credentials.
        HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("savetype", "verify").postParams("username", username).postParams("idcard", cardNo)
                .postParams("idcardpic", picFace).postParams("idcardbackpic", picBack).postParams("action", "userinfosave")
                .getbean(callback);
    }
}
