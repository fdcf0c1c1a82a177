/*
 * Lets the user compose a titled post with up to nine images and one category. With an "id" extra
 * it edits an existing post that is first loaded from the server; without one it creates a new
 * post. Picked or loaded images collect in selectImages, which ImageAdapter shows followed by an
 * add tile, while ClassAdapter tracks the chosen category index. Publishing checks the fields,
 * hands selectImages to ShareUploader, and only after that upload succeeds builds the image JSON
 * and sends the "userfoundedit" request, finishing when the server accepts. A SYSTEM_BOOT_DONE
 * message rebuilds the category row and restores any category remembered by refreshView.
 */
package com.eldania.ishop.activity;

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
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.OptionImgDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ShareCallBack;
import com.eldania.ishop.network.ShareUploader;
import com.eldania.ishop.network.UploadImage;
import com.eldania.ishop.object.CloudImage;
import com.eldania.ishop.object.ShareClass;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.ShareDetail;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DialogInterface.OnClickListener so that optionDialog can report clicks; the handler
 * below only dismisses the dialog.
 */
public class ActivityBuildFound extends AppBaseActivity implements DialogInterface.OnClickListener
{
    /**
     * Caps both the add tile in ImageAdapter.getItemCount and the number of images the picker may
     * return, e.g. with 4 images held the picker is allowed 5 more.
     */
    public static final int IMAGE_COUNT_LIMIT = 9; //最多选取9张图片

    private RecyclerView recyclerView;
    private RecyclerView recyclerCate;

    private ImageAdapter imageAdapter;
    private ClassAdapter classAdapter;

    /**
     * The same list instance is handed to ImageAdapter, so any add or remove here shows on screen
     * after a notify call; reqPublish later reads each element's cloud URL and size.
     */
    private List<UploadImage> selectImages;
    private ImageView returnImage ,ic_publish;
    private EditText share_title,shareContent;
    private LoadingDialog loadingDialog;
    private OptionImgDialog optionDialog;
    private TextView inputLimit;
    /**
     * A non-null oldFoundId means edit mode: it triggers reqContent, adds the foundid parameter
     * and switches the success toast. classifyId keeps a loaded post's category id while no
     * category adapter exists yet.
     */
    private String oldFoundId,
            classifyId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buildfound);
        View headerView = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this,true);
        StatusBarCompat.fistSystemWidthPadding(this,headerView);

        selectImages = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
        optionDialog = new OptionImgDialog(this);
        optionDialog.setListener(this);


        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        final int index_space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        inputLimit   = (TextView)   findViewById(R.id.inputLimit);
        returnImage  = (ImageView)  findViewById(R.id.returnImage);
        share_title = (EditText)    findViewById(R.id.share_title);
        shareContent = (EditText)   findViewById(R.id.shareContent);
        ic_publish   = (ImageView)  findViewById(R.id.ic_publish);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerCate = (RecyclerView) findViewById(R.id.recyclerCate);
        // The "id" extra is read only when present; otherwise oldFoundId stays null and the screen
        // creates a new post.
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            if (bundle.containsKey("id")){
                oldFoundId = bundle.getString("id");
            }
        }
        // Caps the title at 30 characters and shows how many remain. Longer text is cut with
        // setText, which fires this watcher again with 30 characters, so the counter then shows 0.
        // For example, 12 typed characters show 18, and empty text shows 30.
        share_title.addTextChangedListener(new DefaultTextWatcher(){
            @Override
            public void afterTextChanged(Editable s)
            {
                int i = 30;
                String content = s.toString();
                if(content.length()>30) {
                    content = content.substring(0,30);
                    share_title.setText(content);
                }else {
                    if(!TextUtils.isEmpty(s.toString())) {
                        i = 30 - content.length();
                    }
                    inputLimit.setText(""+i);
                }
            }
        });

        recyclerView.setLayoutManager(manager);
        // Adds index_space to the left of every item except the first, so the gap appears only
        // between tiles.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                int index = parent.getChildAdapterPosition(view);
                if(index>0){
                    outRect.left = index_space;
                }
            }
        });

        //分类选择器
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        manager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerCate.setLayoutManager(manager1);
        recyclerCate.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                int index = parent.getChildAdapterPosition(view);
                if(index>0){
                    outRect.left = index_space;
                }
            }
        });

        // The category list may still be null here; classAdapter then stays null and the row is
        // empty until onRefreshEvent builds it.
        List<ShareClass> classifies = App.getInstance().getShareClass();
        if(classifies!=null) {
            classAdapter = new ClassAdapter(classifies);
            recyclerCate.setAdapter(classAdapter);
        }

        // The adapter gets the live selectImages list, not a copy made here.
        imageAdapter = new ImageAdapter(selectImages);
        recyclerView.setAdapter(imageAdapter);

        returnImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        ic_publish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                uploadImages();
            }
        });
        // Runs after both adapters are set up, because refreshView appends to selectImages and
        // notifies imageAdapter.
        if (oldFoundId !=null){
            reqContent(oldFoundId);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * The picker returns local paths under "list". Each path is wrapped as an UploadImage with a
     * local file and no cloud URL and appended after any existing images. The row is then redrawn
     * and scrolled toward its end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode== RESULT_OK){
            ArrayList<String> list =   data.getExtras().getStringArrayList("list");
            for(String src:list) {
                selectImages.add(new UploadImage(src, null));
            }
            imageAdapter.notifyDataSetChanged();
            int position = imageAdapter.getItemCount();
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Rebuilds the category row once categories are available and looks for the index whose id
     * matches classifyId. If classifyId is null or unmatched, position stays -1 and the adapter's
     * default index 0 remains selected.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(Msg ev)
    {
        if(ev.getType()==Msg.SYSTEM_BOOT_DONE.getType()){
            List<ShareClass> list = App.getInstance().getShareClass();
            int position = -1;
            for(int i=0;i<list.size();i++){
                ShareClass mClass = list.get(i);
                if(mClass.id.equals(classifyId)){
                    position = i;
                    break;
                }
            }
            classAdapter = new ClassAdapter(list);
            if(position>=0){
                classAdapter.setSelected(position);
            }
            recyclerCate.setAdapter(classAdapter);
        }
    }

    /**
     * Removes the image at the adapter position that was captured at bind time and redraws the
     * whole row, which also restores the add tile when the count drops below the limit.
     */
    public void removeImage(int position)
    {
        selectImages.remove(position);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the album picker with request code 1 and the remaining slots, e.g. 9 - 3 = 6.
     */
    public void optionImage()
    {
        int countLimit = IMAGE_COUNT_LIMIT-selectImages.size();
        ActivityPickAlbum.open(this,1,countLimit);
    }

    /**
     * Checks title, content and at least one image in that order and stops at the first failure
     * with a toast. The loading dialog stays up from here until reqPublish reports back, or until
     * the upload fails.
     */
    public void uploadImages()
    {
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
        ShareCallBack callBack = new ShareCallBack()
        {
            @Override
            public void onFailure()
            {
                ToastHelper.show(R.string.network_error);
                loadingDialog.dismiss();
            }

            // The upload result supplies the cover image that is used as the post's index image.
            @Override
            public void onSuccess(UploadImage cover)
            {
                reqPublish(title,content,cover);
            }
        };
        ShareUploader.uploadFile(selectImages, callBack);
    }

    /**
     * Serialises the cover as one JSON object {url, width, height} and every image in selectImages
     * as a JSON array in display order. If building either value throws, that value is left null.
     */
    public void reqPublish(String title,String content,UploadImage cover)
    {
        String index = null;
        try {
            JSONObject json = new JSONObject();
            json.put("url",cover.getCloudUrl());
            json.put("width",cover.getImgWidth());
            json.put("height",cover.getImgHeight());
            index = json.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        String images = null;
        try {
            JSONArray array = new JSONArray();
            for(UploadImage image:selectImages) {
                JSONObject json = new JSONObject();
                json.put("url", image.getCloudUrl());
                json.put("width", image.getImgWidth());
                json.put("height", image.getImgHeight());
                array.put(json);
            }
            images = array.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Sends the logged-in user's id and session code with the post fields and issend "1".
        // foundid is added only in edit mode, and catid only when a category is selected.
        LoginUser usr = App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>()
        {
            @Override
            public IndexParser create()
            {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data)
            {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data)
            {
                // Broadcasts USR_SHARE_UPDATE so that other subscribers can refresh before this
                // screen closes.
                EventBus.getDefault().post(Msg.USR_SHARE_UPDATE);
                ToastHelper.show(oldFoundId!=null?" 编辑成功" : "发布成功");
                loadingDialog.dismiss();
                finish();
            }
        };

        HttpRequest thread = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("title", title)
                .postParams("content", content)
                .postParams("indeximage", index)
                .postParams("images", images)
                .postParams("issend", "1")
                .postParams("action", "userfoundedit");
        if(oldFoundId!=null){
            thread.postParams("foundid",oldFoundId);
        }

        // getSelected yields null when there is no adapter or the stored index is out of range,
        // and then no catid is sent.
        ShareClass selected = null;
        if(classAdapter!=null)
            selected = classAdapter.getSelected();
        if(selected!=null)
            thread.postParams("catid", selected.id);
        thread.getbean(callback);
    }

    /**
     * Fetches one post by foundid with action "getfound" behind the loading dialog; on success its
     * fields are copied into the form by refreshView.
     */
    public void reqContent(String id){

        loadingDialog.show();
        BeanCallback<ShareDetail> callback = new BeanCallback<ShareDetail>() {
            @Override
            public ShareDetail create() {
                return new ShareDetail();
            }

            @Override
            public void onFailure(@Nullable ShareDetail data) {
                loadingDialog.dismiss();
                ToastHelper.show(data.getMessage());

            }

            @Override
            public void onSuccess(ShareDetail data) {
                loadingDialog.dismiss();
                refreshView(data);

            }
        };
        HttpRequest.newInstance()
                .postParams("foundid",id)
                .postParams("action","getfound")
                .getbean(callback);

    }

    /**
     * Setting the title also runs the 30-character watcher, so the counter updates. Each banner
     * becomes an UploadImage with only a cloud URL and its dimensions, so ImageAdapter loads it
     * from the URL and reqPublish can send it again. The category is selected directly if the
     * adapter exists; otherwise cateid is stored for onRefreshEvent.
     */
    public void refreshView(ShareDetail data){
        share_title.setText(data.title);
        shareContent.setText(data.content);
        List<CloudImage> list = data.banners;
        for (CloudImage image : list){
            selectImages.add(new UploadImage(null,image.url).setDimension(image.width,image.height));
            imageAdapter.notifyDataSetChanged();
        }
        if (classAdapter!=null){
            List<ShareClass> classifies = App.getInstance().getShareClass();
            int position = -1;
            for(int i=0;i<classifies.size();i++){
                ShareClass mClass = classifies.get(i);
                if(mClass.id.equals(data.cateid)){
                    position = i;
                    break;
                }
            }
            if (position>=0)
            classAdapter.setSelected(position);
        }else {
            // remembered until the categories are loaded
            classifyId=data.cateid;
        }
    }

    /**
     * Shows one tile per image plus a trailing add tile. Positions inside the list have type 0
     * (image) and the extra last position has type 1 (add). For example, 3 images give 4 items
     * with the add tile at position 3, while 9 images give 9 items and no add tile.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageHolder>
    {
        private List<UploadImage> datalist;
        public ImageAdapter(List<UploadImage> datalist)
        {
            this.datalist = datalist;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_share_image, parent, false);
            return new ImageHolder(itemView);
        }

        @Override
        public int getItemViewType(int position)
        {
            return position<datalist.size()?0:1;
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, final int position)
        {
            int itemType = getItemViewType(position);

            if(itemType==0) {
                holder.usrImage.setVisibility(View.VISIBLE);
                holder.usrCancle.setVisibility(View.VISIBLE);
                holder.addImage.setVisibility(View.GONE);
                UploadImage res = datalist.get(position);
                int width = 240,height=240;
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                        res.getLocalfile()!=null?"file://"+res.getLocalfile():res.getCloudUrl()))
                        .setResizeOptions(new ResizeOptions(width,height)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.usrImage.getController())
                        .setImageRequest(request).build();
                holder.usrImage.setController(controller);
                holder.usrCancle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        removeImage(position);
                    }
                });
            }else {
                holder.usrImage.setVisibility(View.GONE);
                holder.usrCancle.setVisibility(View.GONE);
                holder.addImage.setVisibility(View.VISIBLE);
            }
            // The add listener is attached on every bind, but the button is visible only on the
            // type-1 tile.
            holder.addImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    optionImage();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            int datasize = datalist.size();
            if(datasize<IMAGE_COUNT_LIMIT) datasize++;
            return datasize;
        }
    }

    /**
     * A single item layout holds the image, the cancel button and the add button; onBindViewHolder
     * toggles their visibility by item type.
     */
    class ImageHolder extends RecyclerView.ViewHolder
    {
        private SimpleDraweeView usrImage;
        private ImageView usrCancle,addImage;

        public ImageHolder(View itemView)
        {
            super(itemView);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            usrCancle = (ImageView) itemView.findViewById(R.id.usrCancle);
            addImage = (ImageView) itemView.findViewById(R.id.addImage);
        }

    }


    /**
     * Single-choice category row. selected starts at 0, so the first category is highlighted until
     * another is chosen. Tapping a different label stores its index and redraws all labels.
     */
    private class ClassAdapter extends RecyclerView.Adapter<ClassHolder>
    {
        private List<ShareClass> datalist;
        private int selected;

        public ClassAdapter(List<ShareClass> datalist)
        {
            this.datalist = datalist;
        }

        /**
         * Does nothing when the position is already selected, which avoids a needless full redraw.
         */
        public void setSelected(int position)
        {
            if(selected!=position) {
                selected = position;
                notifyDataSetChanged();
            }
        }

        /**
         * Checks both ends of the range: -1 or an index past the list returns null, e.g. an empty
         * list with the default index 0.
         */
        public ShareClass getSelected()
        {
            return datalist.size()>selected&&selected>=0?datalist.get(selected):null;
        }

        @Override
        public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_find_classify, parent, false);
            return new ClassHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ClassHolder holder, final int position)
        {
            ShareClass data = datalist.get(position);
            holder.lable.setText(data.lable);
            holder.lable.setSelected(position==selected);
            holder.lable.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(position!=selected){
                        selected = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return datalist.size();
        }
    }

    /**
     * The inflated item_find_classify root is itself the TextView, so the label is the whole item
     * view.
     */
    private class ClassHolder extends RecyclerView.ViewHolder
    {
        private TextView lable;

        public ClassHolder(View itemView)
        {
            super(itemView);
            lable = (TextView) itemView;
        }

    }
}
