/*
 * Lets the user rate and review an order, then posts the review together with any attached
 * pictures. The order id and product image URL arrive as intent extras. The user sets two ratings,
 * writes text and picks up to six local pictures. doPublish validates the input, shows the loading
 * dialog and hands selectImages to IndexUploader with this activity as the IndexCallback. Only the
 * callback's onSuccess builds the picture JSON from each UploadImage's cloud URL and size and
 * posts the comment with action addgoodscomment. selectImages is the one list shared by the picker
 * result, the thumbnail adapter, removeImage and the upload.
 */
package com.eldania.ishop.activity;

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
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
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
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderComment extends AppBaseActivity implements View.OnClickListener,RatingBar.OnRatingBarChangeListener,IndexCallback {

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

    private ImageAdapter imageAdapter;
    private List<UploadImage> selectImages;    //用户选择图片

    private PromptDialog promptDialog;
    private LoadingDialog loadingDialog;

    private String orderid;        //订单id

    /**
     * Starts the screen with both values as extras. onCreate reads them back; a missing orderid
     * stays null and a missing imageUrl leaves the product image unset.
     */
    public static void open(Activity activity,String orderid,String imageUrl){

        Intent intent = new Intent(activity,OrderComment.class);
        intent.putExtra("orderid",orderid);
        intent.putExtra("imageUrl",imageUrl);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_comment);

        selectImages = new ArrayList<>();
        promptDialog = new PromptDialog(this);
        loadingDialog = new LoadingDialog(this);

        headerView = (FrameLayout)findViewById(R.id.headerView);

        StatusBarCompat.translucentStatusBar(this,true);        //设置沉浸式状态栏
        StatusBarCompat.fistSystemWidthPadding(this,headerView);

        returnImage = (ImageView)findViewById(R.id.returnImage);
        textFinish = (TextView)findViewById(R.id.textFinish);
        goodsImage = (SimpleDraweeView)findViewById(R.id.goodsImage);
        descriptBar = (RatingBar)findViewById(R.id.descriptBar);
        descriptText = (TextView)findViewById(R.id.descriptText);
        textComment = (EditText)findViewById(R.id.textComment);
        pictureImage = (ImageView)findViewById(R.id.pictureImage);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        expressBar = (RatingBar)findViewById(R.id.expressBar);

        // Each thumbnail in the horizontal strip gets spaceSize pixels of gap on its right side
        // only, so the first item sits flush with the strip's start.
        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = spaceSize;
            }
        });

        // Only the description bar drives the label text; changes to expressBar are read at
        // publish time but update nothing on screen.
        descriptBar.setOnRatingBarChangeListener(this);

        pictureImage.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        textFinish.setOnClickListener(this);

        //初始化页面数据
        Bundle bundle = getIntent().getExtras();

        // Both extras are guarded separately, so an intent carrying only one of them still
        // initialises that one.
        if(bundle != null && bundle.containsKey("imageUrl")){
            String imageUrl = bundle.getString("imageUrl");
            ImageHelper.initImageUri(goodsImage,imageUrl,240,240);
        }
        if(bundle != null && bundle.containsKey("orderid")){
            orderid = bundle.getString("orderid");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImage:
                finish();
                break;
            case R.id.textFinish:
                doPublish();    //发布评论
                break;
            case R.id.pictureImage:
                optionImage();  //选择图片
                break;
        }
    }

    /*
    ** 评论时渲染
    * */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        // Branches are checked from the top, so a rating falls into the first threshold it meets:
        // exactly 5 gets the top label, 4.5 falls to the >= 4 branch, 3.5 to the >= 3 branch.
        // Anything below 1, including 0, shares the lowest label with the >= 1 branch.
        if (rating == 5.0f)
            descriptText.setText("非常好");
        else if (rating >= 4.0f)
            descriptText.setText("好");
        else if (rating >= 3.0f)
            descriptText.setText("一般");
        else if (rating >= 2.0f)
            descriptText.setText("差");
        else if (rating >= 1.0f)
            descriptText.setText("非常差");
        else
            descriptText.setText("非常差");
    }

    /*
    * 从新选择的图片中同步数据
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any RESULT_OK result is treated as the picker's
        // output, expected to hold a "list" extra of local file paths.
        if (resultCode == RESULT_OK) {
            ArrayList<String> image = data.getExtras().getStringArrayList("list");

            //过滤掉原来已经存在的数据
            for (final String e : image) {
                // Skips paths already in selectImages, so picking the same file again adds no
                // duplicate. New entries start with only the local path set.
                boolean index = false;
                for (UploadImage k : selectImages) {
                    if (k.getLocalfile().equals(e)) {
                        index = true;
                        break;
                    }
                }
                if (!index) {
                    selectImages.add(new UploadImage(e, null));
                }
            }

            // The adapter is created lazily on the first picker result and wraps selectImages
            // itself, so later additions only need a notify.
            if (imageAdapter == null) {
                imageAdapter = new ImageAdapter(selectImages);
                recyclerView.setAdapter(imageAdapter);
            } else {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes from the same list the adapter reads and then rebinds every row, which keeps each
     * row's captured position in step with the list.
     */
    public void removeImage(int position) {
        selectImages.remove(position);
        imageAdapter.notifyDataSetChanged();
    }

    /*
    ** 选择图片,最多选择6张
    * */
    public void optionImage(){

        // Remaining slots are computed from the current selection. With 4 pictures already chosen,
        // the picker opens with a limit of 2; at 6 it shows a toast and does not open.
        int miximage = 6 - selectImages.size();
        if (miximage <= 0) {
            ToastHelper.show("最多能选6张图片");
            return;
        }
        ActivityPickAlbum.open(this,1,miximage);
    }


    /*
    ** 发布评论
    * */
    public void doPublish(){

        // Validation stops at the first failure, in this order: empty trimmed text, then a
        // description rating of 0, then a delivery rating of 0. Each failure shows its own prompt.
        String content = textComment.getText().toString().trim();

        if(TextUtils.isEmpty(content)){

            promptDialog.setMessage("请填写评论内容");
            promptDialog.show();
        }else if(descriptBar.getRating() <= 0){

            promptDialog.setMessage("请给描述相符打分");
            promptDialog.show();
        }else if(expressBar.getRating() <= 0){

            promptDialog.setMessage("请给物流打分");
            promptDialog.show();
        }else {

            loadingDialog.show();        // 显示加载进度对话
            // Publishing is split in two steps: this call only starts the upload, and the comment
            // request is sent from onSuccess once the uploader reports back.
            IndexUploader.uploadFile(selectImages,OrderComment.this);
        }
    }

    @Override
    public void onFailure() {
        // Dismissing the loading dialog here leaves the form as it was, so the user can tap
        // publish again.
        ToastHelper.show("上传图片失败请稍后再试");
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess() {

        String content = textComment.getText().toString().trim();
        // Stays "[]" if building the array throws; with no pictures selected the built array is
        // also "[]".
        String pictures = "[]";

        try{            //图片远程路径
            JSONArray array = new JSONArray();
            for (int i = 0; i < selectImages.size(); i++) {
                UploadImage usrImage = selectImages.get(i);
                JSONObject json = new JSONObject();

                // Each picture is sent as an object with url, width and height taken from the
                // UploadImage after upload.
                json.put("url", usrImage.getCloudUrl());
                json.put("width", usrImage.getImgWidth());
                json.put("height", usrImage.getImgHeight());
                array.put(json);
            }
            pictures = array.toString();
        }catch (Exception e){
        }

        // On failure, the server's parsed message is shown when there is one, otherwise the
        // generic network error; either way the dialog closes. On success the activity finishes.
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                } else {
                    ToastHelper.show(R.string.network_error);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show("发布评论成功");
                loadingDialog.dismiss();
                finish();
            }
        };

        // The logged-in user's userid and sessioncode go with the request alongside the order and
        // review fields.
        LoginUser usr = App.getInstance().getLoginUser();

        // The content is re-read from the text field at this point, and both ratings are sent as
        // the RatingBars' float values.
        HttpRequest.newInstance()
                .postParams("userid",usr.userid)
                .postParams("sessioncode",usr.sessioncode)
                .postParams("orderid",orderid)
                .postParams("content",content)
                .postParams("description",descriptBar.getRating())
                .postParams("speed",expressBar.getRating())
                .postParams("pictures",pictures)
                .postParams("action","addgoodscomment")
                .getbean(callback);
    }

    /**
     * Holds a reference to selectImages, not a copy, so adds and removals in the activity show up
     * after a notify.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageHolder>{

        private List<UploadImage> datalist;

        public ImageAdapter(List<UploadImage> datalist){
            this.datalist = datalist;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_comment_img,parent,false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, final int position) {
            holder.usrImage.setVisibility(View.VISIBLE);
            holder.usrCancle.setVisibility(View.VISIBLE);

            String filepath = datalist.get(position).getLocalfile();

            // The picture is decoded resized to 240x240 through Fresco's ResizeOptions rather than
            // at full size.
            int width = 240;
            int height = 240;

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("file://" + filepath))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();

            // Passing the holder's old controller lets Fresco reuse it when a recycled row is
            // rebound.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.usrImage.getController())
                    .setImageRequest(imageRequest)
                    .build();

            holder.usrImage.setController(controller);

            // The listener captures the position at bind time. Because removeImage triggers a full
            // rebind, each row gets a fresh listener with its new position.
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

    class ImageHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView usrImage;
        private ImageView usrCancle;

        public ImageHolder(View itemView) {
            super(itemView);

            usrImage = (SimpleDraweeView)itemView.findViewById(R.id.usrImage);
            usrCancle = (ImageView)itemView.findViewById(R.id.usrCancle);
        }
    }
}
