/*
 * Lets the user review an order by rating how well the goods matched the description and the
 * delivery, writing text, and attaching up to six local photos shown in a horizontal strip. Picked
 * file paths come back through onActivityResult and are merged into selectImages, a list the
 * activity and ImageAdapter share, so additions and deletions show in the strip. Publishing first
 * validates the text and both ratings, then hands selectImages to IndexUploader. Its onSuccess
 * callback builds a JSON picture array from each image's cloud URL and size and posts the comment,
 * and the loading dialog stays up across both network steps.
 */
package com.eldania.ishop.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.IndexCallback;
import com.eldania.ishop.network.IndexUploader;
import com.eldania.ishop.network.UploadImage;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderComment extends AppBaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, IndexCallback {
    /**
     * Starts the screen with the order id and the goods image URL as intent extras, and onCreate
     * reads them back under the same keys.
     */
    public static void open(Activity caller, String orderid, String imageUrl){
        Intent intent = new Intent(caller, OrderComment.class);
        intent.putExtra("orderid", orderid);
        intent.putExtra("imageUrl", imageUrl);
        caller.startActivity(intent);
    }

    private PromptDialog promptDialog;
    private LoadingDialog loadingDialog;
    private FrameLayout headerView;
    private ImageView returnImage;
    private TextView textFinish;
    private SimpleDraweeView goodsImage;
    private RatingBar descriptBar;
    private TextView descriptText;
    private EditText textComment;
    private ImageView pictureImage;
    private RecyclerView recyclerView;
    private RatingBar expressBar;

    private String orderid;
    private ImageAdapter imageAdapter;
    /**
     * Photos chosen for the comment, in pick order and with no duplicate local paths. The same
     * list object is handed to ImageAdapter and IndexUploader, so it is changed in place and never
     * replaced.
     */
    private List<UploadImage> selectImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_comment);
        selectImages = new ArrayList<>();
        promptDialog = new PromptDialog(this);
        loadingDialog = new LoadingDialog(this);

        headerView = (FrameLayout)findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerView);

        returnImage = (ImageView) findViewById(R.id.returnImage);
        textFinish = (TextView) findViewById(R.id.textFinish);
        goodsImage = (SimpleDraweeView) findViewById(R.id.goodsImage);
        descriptBar = (RatingBar) findViewById(R.id.descriptBar);
        descriptText = (TextView) findViewById(R.id.descriptText);
        textComment = (EditText) findViewById(R.id.textComment);
        pictureImage = (ImageView) findViewById(R.id.pictureImage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        expressBar = (RatingBar) findViewById(R.id.expressBar);

        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        // Adds spaceSize pixels to the right of every thumbnail, giving a fixed gap between items
        // in the horizontal strip.
        RecyclerView.ItemDecoration itemdecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = spaceSize;
            }
        };
        recyclerView.addItemDecoration(itemdecoration);

        descriptBar.setOnRatingBarChangeListener(this);
        pictureImage.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        textFinish.setOnClickListener(this);

        // Either extra may be absent, and without orderid the field stays null when the comment is
        // posted.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && bundle.containsKey("imageUrl")){
            String url = bundle.getString("imageUrl");
            ImageHelper.initImageUri(goodsImage, url, 240, 240);
        }
        if(bundle!=null && bundle.containsKey("orderid")){
            orderid = bundle.getString("orderid");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.returnImage){
            finish();
        }else if(id==R.id.textFinish){
            doPublish();
        }else if(id==R.id.pictureImage){
            optionImage();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // An exact 5 gets the top label, and otherwise the highest whole threshold reached picks
        // it, so 4.5 counts as 4. A rating below 1, including 0, shares the lowest label with 1.
        if(rating == 5){
            descriptText.setText("非常好");
        }else if(rating >= 4){
            descriptText.setText("好");
        }else if(rating >= 3){
            descriptText.setText("一般");
        }else if(rating >= 2){
            descriptText.setText("差");
        }else if(rating >= 1){
            descriptText.setText("非常差");
        }else{
            descriptText.setText("非常差");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any RESULT_OK is treated as a picker result carrying a "list" of file paths, whatever
        // the request code. Other result codes leave the selection unchanged.
        if(resultCode == RESULT_OK){
            Bundle bundle = intent.getExtras();
            ArrayList<String> list = bundle.getStringArrayList("list");
            // Appends only paths not already selected by comparing local file strings: selected
            // [a, b] plus returned [b, c] gives [a, b, c].
            for(String local : list){
                boolean iscontains = false;
                for(UploadImage hasimage : selectImages){
                    if(hasimage.getLocalfile().equals(local)){
                        iscontains = true;
                        break;
                    }
                }
                if(iscontains == false){
                    selectImages.add(new UploadImage(local, null));
                }
            }
            // The adapter is created on the first pick and wraps selectImages itself, so later
            // changes only need a notify.
            if(imageAdapter==null){
                imageAdapter = new ImageAdapter(selectImages);
                recyclerView.setAdapter(imageAdapter);
            }else{
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from a thumbnail's delete button with the position captured when that row was bound,
     * and the full refresh rebinds the rows with their new positions.
     */
    public void removeImage(int position){
        selectImages.remove(position);
        imageAdapter.notifyDataSetChanged();
    }

    public void optionImage() {
        // Asks the album picker only for the remaining slots: with 2 already selected it opens
        // with a limit of 4, and at 6 or more it shows a toast instead.
        int maxCount = 6 - selectImages.size();
        if(maxCount <= 0){
            ToastHelper.show("最多能选6张图片");
        }else{
            ActivityPickAlbum.open(this, 1, maxCount);
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing the prompt dialog: non-blank
     * text after trimming, then a description rating above 0, then a delivery rating above 0.
     */
    public void doPublish() {
        String content = textComment.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            promptDialog.setMessage("请填写评论内容");
            promptDialog.show();
            return;
        }else if(descriptBar.getRating() <= 0){
            promptDialog.setMessage("请给描述相符打分");
            promptDialog.show();
            return;
        }else if(expressBar.getRating() <= 0){
            promptDialog.setMessage("请给物流打分");
            promptDialog.show();
            return;
        }
        // In the shown code the loading dialog is dismissed only by the upload failure or by the
        // post's own callbacks, so it spans both network steps.
        loadingDialog.show();

        // Results come back through this activity's onFailure or onSuccess, and the comment itself
        // is posted only from onSuccess. The call is made even when no images are selected.
        IndexUploader.uploadFile(selectImages, this);
    }

    @Override
    public void onFailure() {
        ToastHelper.show("上传图片失败请稍后再试");
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        // Re-reads the text here instead of receiving it from doPublish, so edits made while the
        // upload ran are the ones sent.
        String content = textComment.getText().toString().trim();
        // Defaults to an empty JSON array, which is also what is sent if building the array throws
        // partway.
        String jsonPicture = "[]";
        try{
            JSONArray jsonArray = new JSONArray();
            int size = selectImages.size();
            for (int i = 0; i < size; i++) {
                UploadImage item = selectImages.get(i);
                JSONObject jsonpic = new JSONObject();
                // Each entry is an object with url, width and height read from the UploadImage
                // after the upload step, so two images give a string like [{...},{...}].
                jsonpic.put("url", item.getCloudUrl());
                jsonpic.put("width", item.getImgWidth());
                jsonpic.put("height", item.getImgHeight());
                jsonArray.put(jsonpic);
            }
            jsonPicture = jsonArray.toString();
        }catch (Exception e){}

        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                // When data is null no message is shown, but the dialog is still closed.
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show("发布评论成功");
                loadingDialog.dismiss();
                // Closing the screen on success keeps the same comment from being posted again
                // from here.
                finish();
            }
        };
        App.getInstance().getLoginUser();
        // Both ratings are sent as the RatingBar float values, and the action parameter names the
        // server operation.
        HttpRequest.newInstance()
                .add("orderid", orderid)
                .add("content", content)
                .add("description", descriptBar.getRating())
                .add("speed", expressBar.getRating())
                .add("pictures", jsonPicture)
                .add("action", "addgoodscomment")
                .getbean(callback);
    }

    /**
     * Shows each selected photo from its local path with a delete button. It reads the activity's
     * list directly, so it reflects changes after notifyDataSetChanged.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageHolder>{
        private List<UploadImage> datalist;
        public ImageAdapter(List<UploadImage> datalist){
            this.datalist = datalist;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_comment_img, parent, false);
            ImageHolder holder = new ImageHolder(convertView);
            return holder;
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, final int position) {
            holder.usrImage.setVisibility(View.VISIBLE);
            holder.usrCancle.setVisibility(View.VISIBLE);
            String filepath = datalist.get(position).getLocalfile();
            int width = 240, height = 240;
            // ResizeOptions makes Fresco decode the file at about 240x240 instead of full size,
            // keeping thumbnail memory small.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("file://" + filepath))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            // Passing the old controller lets Fresco reuse it when the holder is rebound.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.usrImage.getController())
                    .setImageRequest(imageRequest)
                    .build();
            holder.usrImage.setController(controller);

            // The listener keeps the position from this bind, and removeImage's full refresh
            // rebinds rows so they get fresh positions after a removal.
            holder.usrCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeImage(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
    /**
     * Holds the thumbnail and delete views of one row so binding skips findViewById.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView usrImage;
        private ImageView usrCancle;

        public ImageHolder(View itemView) {
            super(itemView);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            usrCancle = (ImageView) itemView.findViewById(R.id.usrCancle);
        }
    }
}
