/*
 * Lets a user publish a new post, or edit an existing one, made of a title, body text, up to nine
 * images and one category. onCreate wires the views and, when the launching intent carries an
 * "id", loads that post through reqContent and refreshView. The image list is held in
 * selectImages; the picker, the remove button and loaded posts all change it, and ImageAdapter
 * renders it. Publishing goes in a fixed order. uploadImages checks the input and hands the images
 * to ShareUploader. Only that upload's success callback calls reqPublish, which sends the post and
 * finishes the activity on success.
 */
package com.eldania.ishop.activity.found;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ShareCallBack;
import com.eldania.ishop.network.ShareUploader;
import com.eldania.ishop.network.UploadImage;
import com.eldania.ishop.object.CloudImage;
import com.eldania.ishop.object.ShareClass;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.UserArticle;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNewFound extends AppBaseActivity implements DialogInterface.OnClickListener {
    /**
     * Caps selectImages. The picker is asked for only the remaining slots, and ImageAdapter drops
     * its trailing "add" tile once this many images are held.
     */
    public final static int IMAGE_COUNT_LIMIT = 9;
    private ImageView returnImage;
    private TextView inputLimit;
    private RecyclerView recyclerView,recyclerCate;
    private ImageAdapter imageAdapter;
    private ClassAdapter classAdapter;
    /**
     * Shared with ImageAdapter, which reads this same list, and sent by reqPublish; local picks
     * have only a file path, while images loaded for editing have only a cloud URL.
     */
    private List<UploadImage> selectImages;
    private EditText share_title;
    private EditText shareContent;
    private ImageView ic_publish;
    private LoadingDialog loadingDialog;
    /**
     * Non-null only when the intent extras carry "id"; it switches the screen into edit mode, adds
     * "foundid" to the publish request and changes the success toast.
     */
    private String oldFoundId; //编辑用户发布
    /**
     * Holds a loaded post's category when no category list existed yet, so onRefreshEvent can
     * select it once the list arrives.
     */
    private String classifyId; //编辑分类ID
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newfound);
        View headerView = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerView);

        selectImages = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        final int index_space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        inputLimit = (TextView) findViewById(R.id.inputLimit);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        share_title = (EditText) findViewById(R.id.share_title);
        shareContent = (EditText) findViewById(R.id.shareContent);
        ic_publish = (ImageView) findViewById(R.id.ic_publish);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerCate = (RecyclerView) findViewById(R.id.recyclerCate);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("id")){
            oldFoundId = bundle.getString("id");
        }

        share_title.addTextChangedListener(new DefaultTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // Counts remaining characters against a 30-character cap, e.g. "abc" shows 27 and
                // empty text shows 30.
                int inputCnt = 30;
                if(content.length() > 30) {   //超过长度截断
                    // setText fires this watcher again with exactly 30 characters, and that second
                    // pass takes the else branch and shows 0; the counter is not updated in this
                    // pass.
                    content = content.substring(0, 30);
                    share_title.setText(content);
                }else {
                    if(!TextUtils.isEmpty(s.toString())) {
                        inputCnt = 30 - content.length();
                    }
                    inputLimit.setText(inputCnt+"");
                }

            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Adds spacing only to the left of items after the first, so the row starts flush.
                if (position > 0) {
                    outRect.left = index_space;
                }
            }
        });



        LinearLayoutManager layoutCate = new LinearLayoutManager(this);
        layoutCate.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerCate.setLayoutManager(layoutCate);
        recyclerCate.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if (position > 0) {
                    outRect.left = index_space;
                }
            }
        });

        // The category list may not be loaded yet; classAdapter then stays null, and reqPublish
        // and refreshView must check for that.
        List<ShareClass> classifies = App.getInstance().getShareClass();
        if (classifies != null){
            classAdapter = new ClassAdapter(classifies);
            recyclerCate.setAdapter(classAdapter);
        }

        imageAdapter = new ImageAdapter(selectImages);
        recyclerView.setAdapter(imageAdapter);



        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ic_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImages();
            }
        });
        // Editing only: fetches the existing post so refreshView can fill the form.
        if (oldFoundId != null)
            reqContent(oldFoundId);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any dialog that uses this activity as its button listener just closes.
        dialog.dismiss(); //关闭dialog
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; a successful result is read as a "list" of local file
        // paths from the album picker.
        if (resultCode == RESULT_OK ){
            ArrayList<String> list = data.getExtras().getStringArrayList("list");
            for (String item: list){
                selectImages.add(new UploadImage(item, null));
            }
            imageAdapter.notifyDataSetChanged();
            final int position = imageAdapter.getItemCount();
            // Scrolls to the end of the row so the newly added images and the add tile come into
            // view.
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Rebuilds the category row once the boot-done message signals the category list is ready, and
     * restores classifyId if refreshView stored one before then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(Msg ev){
        if(ev.getType() == Msg.SYSTEM_BOOT_DONE.getType()){
            List<ShareClass> list = App.getInstance().getShareClass();
            int selected = -1;
            for (int i = 0; i < list.size(); i++) {
                ShareClass mClass = list.get(i);
                // equals on a null classifyId is simply false, so with no pending category nothing
                // is preselected beyond the adapter default.
                if (mClass.id.equals(classifyId)){
                    selected =  i;
                    break;
                }
            }
            classAdapter = new ClassAdapter(list);
            if (selected >= 0){
                classAdapter.setSelected(selected);
            }
            recyclerCate.setAdapter(classAdapter);


        }
    }


    /**
     * Called with the adapter position of the tapped image; a full refresh is needed because later
     * items shift down one index and their bound click positions must be redone.
     */
    public void removeImage(int index){
        selectImages.remove(index);
        imageAdapter.notifyDataSetChanged();

    }
    public void optionImage(){
        // Requests only the free slots, e.g. with 3 images held the picker may return at most 6.
        int count = IMAGE_COUNT_LIMIT - selectImages.size();
        ActivityPickAlbum.open(this, 1, count);
    }
    /**
     * Checks run in order (title, then content, then at least one image) and stop at the first
     * failure with a toast, before any network work starts.
     */
    public void uploadImages() {
        final String title = share_title.getText().toString().trim();
        if(TextUtils.isEmpty(title)){
            ToastHelper.show("请填写标题");
            return;
        }

        final String content = shareContent.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            ToastHelper.show("请填写您的心得");
            return;
        }

        if(selectImages.isEmpty()){
            ToastHelper.show("至少选择一张图片");
            return;
        }

        loadingDialog.show();
        ShareCallBack shareCallBack = new ShareCallBack() {
            @Override
            public void onFailure() {
               ToastHelper.show(R.string.network_error);
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(UploadImage cover) {
                // The dialog stays open through publishing. It is closed on publish failure, and
                // on success it is closed and the activity finishes.
                reqPublish(title, content, cover);
            }
        };
        // Upload runs over the whole list; success yields the cover image, and only then is the
        // post itself sent.
        ShareUploader.uploadFile(selectImages, shareCallBack);

    }
    /**
     * Serializes the cover and every image in selectImages as url/width/height JSON, then posts
     * them with the title and content.
     */
    public void reqPublish(String title, String content, UploadImage cover){
        String indeximage = null;
        try {
            JSONObject object = new JSONObject();
            object.put("url", cover.getCloudUrl());
            object.put("width", cover.getImgWidth());
            object.put("height", cover.getImgHeight());
            indeximage = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        String images = null;
        try {
            JSONArray array = new JSONArray();
            for (UploadImage image: selectImages ) {
                JSONObject object = new JSONObject();
                object.put("url", image.getCloudUrl());
                object.put("width", image.getImgWidth());
                object.put("height", image.getImgHeight());
                array.put(object);
            }
            images = array.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {



            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                // A parsed server reply supplies its own message; with no reply a generic network
                // error is shown.
                if (data != null)
                    ToastHelper.show(data.getMessage());
                else
                    ToastHelper.show(R.string.network_error);
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                // Tells other screens the user's posts changed before this activity closes.
                EventBus.getDefault().post(Msg.USR_SHARE_UPDATE);
                ToastHelper.show(oldFoundId != null ? " 编辑成功": "发布成功");
                loadingDialog.dismiss();
                finish();
            }
        };

        HttpRequest request = HttpRequest.newInstance()
                .add("title", title).add("content", content)
                .add("indeximage", indeximage).add("images", images).add("issend", "1")
                .add("action", "userfoundedit");
        if (oldFoundId != null)
            request.add("foundid", oldFoundId);
        // Category is optional in the request: it is skipped when no category list has loaded or
        // no valid index is selected.
        if (classAdapter != null){
            ShareClass share = classAdapter.getSelected();
            if (share != null)
                request.add("catid", share.id);
        }
        request.getbean(callback);

    }
    public void reqContent(String fundID){
        loadingDialog.show();
        BeanCallback<UserArticle> callback = new BeanCallback<UserArticle>() {



            @Override
            public UserArticle create() {
                return new UserArticle();
            }

            @Override
            public void onFailure(@Nullable UserArticle data) {
                loadingDialog.dismiss();
                if (data != null)
                    ToastHelper.show(data.getMessage());
                else
                    ToastHelper.show(R.string.network_error);
            }

            @Override
            public void onSuccess(UserArticle data) {
                loadingDialog.dismiss();
                refreshView(data);
            }
        };

        // Fetches the saved post by id with the getfound action; refreshView runs only on success.
        HttpRequest.newInstance().add("foundid", fundID).add("action", "getfound").getbean(callback);

    }
    /**
     * Fills the form from a fetched post. Setting the title runs the 30-character watcher, so a
     * longer stored title is cut.
     */
    public void refreshView(UserArticle data){


        share_title.setText(data.title);
        shareContent.setText(data.content);

        List<CloudImage> images = data.banners;
        // Loaded images are appended as cloud-only entries with known dimensions, after any images
        // already picked.
        for (CloudImage item: images) {
            selectImages.add(new UploadImage(null, item.url).setDimension(item.width, item.height));
            imageAdapter.notifyDataSetChanged();
        }

        // If the category list is already shown, the matching entry is selected now; otherwise the
        // id waits in classifyId for onRefreshEvent.
        if(classAdapter != null){
            List<ShareClass> list = App.getInstance().getShareClass();
            int selected = -1;
            for (int i = 0; i < list.size(); i++) {
                ShareClass mClass = list.get(i);
                if (mClass.id.equals(data.cateid)){
                    selected =  i;
                    break;
                }
            }
            if (selected >= 0){
                classAdapter.setSelected(selected);
            }
        }else {
            classifyId = data.cateid;
        }
    }

    /**
     * Shows every held image plus one trailing add tile while fewer than IMAGE_COUNT_LIMIT images
     * are held.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        private List<UploadImage> datalist;
        public ImageAdapter(List<UploadImage> datalist) {
            this.datalist = datalist;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_share_image, parent, false);
            return new ImageHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an image slot; type 1 is the add tile just past the list, e.g. with 4
            // images position 4 is the add tile.
            return position < datalist.size()?0 : 1;
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, final int position) {
            int type = getItemViewType(position);
            if (type == 0){ //已选图片
                holder.usrImage.setVisibility(View.VISIBLE);
                holder.usrCancle.setVisibility(View.VISIBLE);
                holder.addImage.setVisibility(View.GONE);

                UploadImage item = datalist.get(position);
                // Images are decoded down to 240x240 to keep memory low in this small thumbnail
                // row.
                int imageWidth = 240;
                int imageHeight = 240;
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(item.getLocalfile() != null? "file://"+item.getLocalfile() : item.getCloudUrl()))
                        .setResizeOptions(new ResizeOptions(imageWidth, imageHeight))
                        .build();
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.usrImage.getController())
                        .setImageRequest(imageRequest)
                        .build();
                holder.usrImage.setController(controller);
                holder.usrCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Captures the bind-time position, which stays correct because removeImage
                        // refreshes the whole adapter.
                        removeImage(position);
                    }
                });

            }else { //添加图片
                holder.usrImage.setVisibility(View.GONE);
                holder.usrCancle.setVisibility(View.GONE);
                holder.addImage.setVisibility(View.VISIBLE);
            }
            // Set for both types, but the tile is only visible, and so clickable, on the add slot.
            holder.addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionImage();
                }
            });
        }

        @Override
        public int getItemCount() {
            int size = datalist.size();
            // Adds the add-tile slot only while under the cap, e.g. 9 images give 9 items and no
            // add tile.
            if (size < IMAGE_COUNT_LIMIT)
                size +=1;
            return size;
        }
    }

    class ImageHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView usrImage;
        private ImageView usrCancle;
        private ImageView addImage;
        public ImageHolder(View itemView) {
            super(itemView);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            usrCancle = (ImageView) itemView.findViewById(R.id.usrCancle);
            addImage = (ImageView) itemView.findViewById(R.id.addImage);
        }
    }





    /**
     * Single-choice category row; the selection is an index into datalist rather than an id.
     */
    private class ClassAdapter extends RecyclerView.Adapter<ClassHolder> {
        private List<ShareClass> datalist;
        /**
         * Starts at 0, so the first category counts as chosen until the user or a loaded post
         * picks another.
         */
        private int selected;

        public ClassAdapter(List<ShareClass> datalist) {
            this.datalist = datalist;

        }

        public void setSelected(int selected) {
            // Redraws only when the index changes, so repeated calls with the same index cost
            // nothing.
            if (this.selected != selected){
                this.selected = selected;
                notifyDataSetChanged();
            }
        }


        public ShareClass getSelected() {
            // Returns null for an index outside the list, such as -1 or any index on an empty
            // list.
            return datalist.size() > selected && selected >=0 ? datalist.get(selected) : null;
        }

        @Override
        public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_find_classify, parent, false);
            return new ClassHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ClassHolder holder, final int position) {
            ShareClass data = datalist.get(position);
            holder.lable.setText(data.lable);
            // The label's selected state marks the current choice on screen.
            holder.lable.setSelected(position == selected);
            holder.lable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the chosen label again does nothing; another label moves the
                    // selection and redraws all labels.
                    if (position != selected){
                        selected = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class ClassHolder extends RecyclerView.ViewHolder {
        private TextView lable;

        public ClassHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }
}
