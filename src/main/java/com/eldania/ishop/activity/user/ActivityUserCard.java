/*
 * Collects a real name, an ID card number and camera photos of the card's two sides, then submits
 * them for verification. For each side, openCamera has the camera write to a fixed
 * external-storage file. onActivityResult then passes the matching flag to playPicture, which
 * decodes that file into a preview and records its path in faceString or backString. uploadImage
 * checks the fields and both paths, shows the loading dialog and hands both files to
 * IndexUploader. This activity, as IndexCallback, then gets onSuccess and sends the verify save,
 * and on server success it returns the name and card number to the caller with RESULT_OK.
 */
package com.eldania.ishop.activity.user;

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
import com.eldania.ishop.activity.AppBaseActivity;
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
import com.eldania.ishop.status.StatusBarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityUserCard extends AppBaseActivity implements View.OnClickListener, IndexCallback {
    /**
     * The face and back codes tell the two camera captures apart in onActivityResult; the card
     * code is passed only to the storage permission request.
     */
    public static final int REQUEST_FACE_CODE = 0x1;
    public static final int REQUEST_BACK_CODE = 0x2;
    public static final int REQUEST_CARD_CODE = 0x3;

    private EditText uploadName;
    private EditText uploadCard;
    private ImageView uploadFace;
    private ImageView uploadBack;
    private TextView uploadSave;
    private ImageView returnImage;

    /**
     * Shown from uploadImage and dismissed only when the file upload fails or when the save
     * request completes either way.
     */
    private LoadingDialog loadDialog;
    /**
     * Built with the face entry at index 0 and the back entry at index 1; onSuccess reads the
     * cloud URLs back by those indexes, so the order must stay fixed.
     */
    private List<UploadImage> imageList;
    /**
     * Preview bitmaps owned by this activity and recycled whenever they are replaced or the
     * activity is destroyed.
     */
    private Bitmap faceBitmap;
    private Bitmap backBitmap;
    /**
     * Paths of photos that decoded successfully; null or empty means that side is missing, and
     * uploadImage then refuses to submit.
     */
    private String faceString;
    private String backString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercard);

        loadDialog = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this,true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));

        returnImage = (ImageView) findViewById(R.id.returnImage);
        uploadSave = (TextView) findViewById(R.id.uploadSave);

        uploadName = (EditText) findViewById(R.id.uploadName);
        uploadCard = (EditText) findViewById(R.id.uploadCard);
        uploadFace = (ImageView) findViewById(R.id.uploadFace);
        uploadBack = (ImageView) findViewById(R.id.uploadBack);

        returnImage.setOnClickListener(this);
        uploadFace.setOnClickListener(this);
        uploadBack.setOnClickListener(this);
        uploadSave.setOnClickListener(this);

        // Write access to external storage is requested because the camera output files live at
        // the storage root.
        int checkWrite = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkWrite != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CARD_CODE);
        }

    }

    @Override
    protected void onDestroy() {
        // Each bitmap is detached from its view before recycling so the view never tries to draw a
        // recycled bitmap.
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
        if(id == R.id.returnImage) finish();
        else if(id == R.id.uploadFace) openCamera(true);
        else if(id == R.id.uploadBack) openCamera(false);
        else if(id == R.id.uploadSave) uploadImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK capture is decoded; a cancelled capture keeps the previous preview and
        // path.
        if(requestCode == REQUEST_FACE_CODE && resultCode == RESULT_OK) playPicture(true);
        if(requestCode == REQUEST_BACK_CODE && resultCode == RESULT_OK) playPicture(false);
    }

    public String getFacePath(){
        // Fixed file names mean a new capture of the same side overwrites the earlier file.
        return Environment.getExternalStorageDirectory() +"/face"+".jpg";
    }

    public String getBackPath(){
        return Environment.getExternalStorageDirectory() +"/back"+".jpg";
    }

    public void openCamera(boolean face){
        String savepath;
        if(face) savepath = getFacePath();
        else savepath = getBackPath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagefile = new File(savepath);
        File destPath = imagefile.getParentFile();
        // Creates the parent directory if absent so the camera app has somewhere to write the
        // output file.
        if (!destPath.exists()) destPath.mkdirs();

        Uri fileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(this, "com.eldania.ishop.fileProvider", new File(savepath));
        } else {
            fileUri = Uri.fromFile(new File(savepath));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        intent.putExtra("orientation", 0);
        // The face flag picks the request code, and onActivityResult maps that code back to the
        // same flag.
        startActivityForResult(intent, face ? REQUEST_FACE_CODE : REQUEST_BACK_CODE);
    }

    public void playPicture(boolean face){
        String filepath;
        if(face) filepath = getFacePath();
        else filepath = getBackPath();

        // Each branch records the path, recycles the old preview, decodes the new file and clears
        // the path again if decoding returned null, so a failed decode counts as no photo.
        if(face){
            faceString = getFacePath();
            if(faceBitmap != null){
                uploadFace.setImageBitmap(null);
                faceBitmap.recycle();
            }
            faceBitmap = ImageHelper.decodeBitmap(filepath, 431, 280);
            uploadFace.setImageBitmap(faceBitmap);
            if(faceBitmap == null){
                ToastHelper.show("解码图片失败");
                faceString = null;
            }
        }
        else{
            backString = getBackPath();
            if(backBitmap != null){
                uploadBack.setImageBitmap(null);
                backBitmap.recycle();
            }
            backBitmap = ImageHelper.decodeBitmap(filepath, 431, 280);
            uploadBack.setImageBitmap(backBitmap);
            if(backBitmap == null){
                ToastHelper.show("解码图片失败");
                backString = null;
            }
        }
    }

    public void uploadImage(){
        String sureName = uploadName.getText().toString().trim();
        String sureCard = uploadCard.getText().toString().trim();
        // Checks run in order (name, card number present, card number format, front photo, back
        // photo), and the first failure shows a toast and stops.
        if(TextUtils.isEmpty(sureName)){
            ToastHelper.show("请填写您的真实姓名");
            return;
        }
        if(TextUtils.isEmpty(sureCard)){
            ToastHelper.show("身份证号码不能为空");
            return;
        }
        if(!CommonUtil.isCardCode(sureCard)){
            ToastHelper.show("身份证号码格式有误");
            return;
        }
        if(TextUtils.isEmpty(faceString)){
            ToastHelper.show("请上传身份证正面图片");
            return;
        }
        if(TextUtils.isEmpty(backString)){
            ToastHelper.show("请上传身份证反面图片");
            return;
        }

        // Kept visible through both the file upload and the later save request.
        loadDialog.show();

        // A fresh list is built on every attempt, so a retry never reuses URLs from an earlier
        // one.
        imageList = new ArrayList<>();
        imageList.add(new UploadImage(faceString, null));
        imageList.add(new UploadImage(backString, null));
        // The outcome arrives through this activity's onFailure or onSuccess.
        IndexUploader.uploadFile(imageList, this);
    }

    @Override
    public void onFailure() {
        ToastHelper.show("上传图片失败请稍后再试");
        loadDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        // Reads the cloud URLs set on the two entries, face first and back second.
        final String picFace = imageList.get(0).getCloudUrl();
        final String picBack = imageList.get(1).getCloudUrl();
        // Name and card number are read from the fields again here, not taken from the values
        // checked in uploadImage.
        final String username = uploadName.getText().toString().trim();
        final String cardNo = uploadCard.getText().toString().trim();
        App.getInstance().getLoginUser();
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
                Intent intent = new Intent();
                intent.putExtra("name", username);
                intent.putExtra("card", cardNo);
                // Hands the submitted name and card number back to the caller under the keys name
                // and card.
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        // Sends the verify save with both photo URLs; the loading dialog is dismissed in either
        // callback.
        HttpRequest.newInstance().add("savetype", "verify").add("username", username)
                .add("idcard", cardNo).add("idcardpic", picFace).add("idcardbackpic", picBack)
                .add("action", "userinfosave")
                .getbean(beanCallback);
    }
}
