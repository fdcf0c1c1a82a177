/*
 * Shows and pages the comments of one post, and lets a signed-in user add a comment or like one.
 * The post id and starting count come from the intent extras, and autoRefresh in onCreate starts
 * the first load through onRefresh and reqDataList(true). That callback writes into datalist and
 * then calls onDataResult, which finishes both header and footer and binds or refreshes
 * CommentAdapter. updateTime and isLastPage are set while the response is parsed and drive the
 * next load-more. Posting and liking both open the login screen when no user is logged in, and on
 * success post an EventBus message.
 */
package com.eldania.ishop.activity.found;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrComment;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.ClassicLoadingFooter;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the click, refresh and load-more listener, so this one instance receives
 * all of those callbacks.
 */
public class FoundComments extends AppBaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener {
    private FrameLayout headerView;
    private ImageView returnImage;
    private TextView commentTotal;
    private MaterialRefreshHeader refreshHeader;
    private ClassicLoadingFooter loadingFooter;
    private RecyclerView commentList;
    private EditText commentEdit;
    private Button commentBttn;
    private SimpleDraweeView commentLogo;
    private LoadingDialog loadDialog;
    /**
     * Count shown in commentTotal; it starts from the "comment" extra and goes up by one for each
     * successful post.
     */
    private int commentSize;

    private CommentAdapter mAdapter;
    /**
     * Shared with CommentAdapter by reference; reqDataList clears and appends to it directly.
     */
    private List<UsrComment> datalist;
    /**
     * Both this and isLastPage are written inside array() while the response is parsed, before
     * onSuccess runs.
     */
    private String  updateTime;
    private boolean isLastPage;
    private String  mArticleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.found_comments);
        loadDialog = new LoadingDialog(this);
        datalist   = new ArrayList<UsrComment>();
        //---[处理顶部白条]-----------------------
        StatusBarCompat.translucentStatusBar(this, true);
        //----------------------------------------
        headerView   = (FrameLayout) findViewById(R.id.headerView);
        returnImage  = (ImageView) findViewById(R.id.returnImage);
        commentTotal = (TextView)  findViewById(R.id.commentTotal);
        refreshHeader = (MaterialRefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (ClassicLoadingFooter) findViewById(R.id.loadingFooter);
        commentList   = (RecyclerView) findViewById(R.id.commentList);
        commentEdit   = (EditText) findViewById(R.id.commentEdit);
        commentBttn   = (Button) findViewById(R.id.commentBttn);
        commentLogo   = (SimpleDraweeView) findViewById(R.id.commentLogo);

        StatusBarCompat.fistSystemWidthPadding(this, headerView);
        StatusBarCompat.fitSystemWithMargin(this, refreshHeader);
        final int space = getResources().getDimensionPixelOffset(R.dimen.item_default_space);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row gets a top gap of a third of item_default_space by integer division;
                // 32 px gives 10 px.
                outRect.top = space/3;
            }
        });

        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(commentList));

        // The avatar beside the input is filled only when a user is logged in; otherwise it keeps
        // what the layout gives it.
        LoginUser usr = App.getInstance().getLoginUser();
        if(usr != null){
            ImageHelper.initImageUri(commentLogo, usr.photo, 120, 120);
        }

        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        returnImage.setOnClickListener(this);
        commentBttn.setOnClickListener(this);

        // The starting intent must carry extras, since getExtras() returns null without them;
        // getInt yields 0 when "comment" is missing.
        this.mArticleId = getIntent().getExtras().getString("id");
        this.commentSize = getIntent().getExtras().getInt("comment");
        commentTotal.setText(commentSize + "条评论");
        // No data is requested directly in onCreate, so the first list depends on this
        // autoRefresh.
        refreshHeader.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id, because returnImage and commentBttn share this listener.
        final int id = v.getId();
        if(id == R.id.commentBttn){
            postComment(mArticleId);
        }
        else if(id == R.id.returnImage){
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh calls waiteForNetwork on the footer; onDataResult later finishes both
        // controls.
        loadingFooter.waiteForNetwork();
        reqDataList(true);
    }

    @Override
    public void onLoadMore() {
        // Load-more does the same to the header and asks for the page after updateTime.
        refreshHeader.waiteForNetwork();
        reqDataList(false);
    }

    //---[列表处理]-------------------------
    public void onDataResult(){
        // Called on both success and failure so that neither path leaves header or footer
        // unfinished; the footer gets !isLastPage, so islast == 1 turns it false, and after a
        // failure isLastPage keeps its value from the last parse.
        refreshHeader.onRequestFinish();
        loadingFooter.onRequestComplete(!isLastPage);
        if(mAdapter == null){
            mAdapter = new CommentAdapter(datalist);
            commentList.setAdapter(mAdapter);
        }else{
            // The whole list is rebound, since a refresh may have replaced every row.
            mAdapter.notifyDataSetChanged();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // 数据请求模块
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void reqDataList(final boolean refresh) {
        ListCallback<UsrComment> callback = new ListCallback<UsrComment>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // The paging fields sit in datas.commentlist, not in datas itself; they are read
                // before the list is returned, so they are set even when list is empty.
                JSONObject datas = rq.getJSONObject("datas");
                JSONObject items = datas.getJSONObject("commentlist");

                updateTime = items.getString("lastupdate");
                isLastPage = items.getInt("islast") == 1;
                return items.getJSONArray("list");
            }

            @Override
            public UsrComment create() {return new UsrComment();}
            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
                onDataResult();
            }
            @Override
            public void onSuccess(List<UsrComment> list) {
                // A refresh clears the old rows only once a response arrives, so a failed refresh
                // keeps the current list on screen.
                if(refresh){datalist.clear();}//刷新清空列表数据
                datalist.addAll(list);
                onDataResult();
            }
        };

        HttpRequest request = HttpRequest.newInstance()
                .add("foundid", mArticleId)
                .add("action", "getfoundcomment");
        // lastupdate is added only for load-more, and only once a first response has set
        // updateTime.
        if(!refresh && updateTime != null){
            request.add("lastupdate", updateTime);
        }
        request.getlist(callback);
    }

    public void postComment(String id){
        LoginUser usr = App.getInstance().getLoginUser();
        // Without a logged-in user the login screen opens and nothing is sent; the typed text
        // stays in commentEdit.
        if(usr == null){//未登录
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
        }else{//评论请求
            String content = commentEdit.getText().toString().trim();
            // The text is trimmed first, so input made only of spaces counts as empty and shows
            // the prompt.
            if(TextUtils.isEmpty(content)){
                ToastHelper.show("请输入评论内容");
            }else{
                loadDialog.show();
                BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                    @Override
                    public IndexParser create() {return new IndexParser();}
                    @Override
                    public void onFailure(@Nullable IndexParser data) {
                        if(data != null){ToastHelper.show(data.getMessage());}
                        loadDialog.dismiss();
                    }
                    @Override
                    public void onSuccess(IndexParser data){
                        ToastHelper.show(data.getMessage());
                        // Marks the result as OK for a caller that started this screen for a
                        // result.
                        setResult(Activity.RESULT_OK);
                        loadDialog.dismiss();
                        // The input is cleared before the refresh so the same text is not posted
                        // twice by a second tap.
                        commentEdit.setText("");
                        refreshHeader.autoRefresh();
                        // Pre-increment updates the field before it is shown; a count of 5 becomes
                        // 6 and 6 is displayed.
                        commentTotal.setText(++commentSize +"条评论");
                        // Posts Msg.SHAREWORD_ACTION so that other EventBus subscribers learn of
                        // the new comment.
                        EventBus.getDefault().post(Msg.SHAREWORD_ACTION);
                    }
                };

                HttpRequest.newInstance()
                        .add("foundid", id)
                        .add("content", content)
                        .add("action",  "postfoundcomment")
                        .getbean(callback);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //处理评论点赞
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void commentPrise(final UsrComment comment){
        LoginUser usr = App.getInstance().getLoginUser();
        // Same login gate as postComment: without a user nothing is sent.
        if(usr == null){//未登录
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
        }else{
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {return new IndexParser();}
                @Override
                public void onFailure(@Nullable IndexParser data) {
                    if(data != null){ToastHelper.show(data.getMessage());}
                    loadDialog.dismiss();
                }

                @Override
                public void onSuccess(IndexParser data) {
                    // The like is reflected locally through the adapter rather than by reloading
                    // the list.
                    EventBus.getDefault().post(Msg.SHARELIEK_ACTION);
                    mAdapter.addClickTimes(comment);
                    loadDialog.dismiss();
                }
            };

            HttpRequest.newInstance()
                    .add("id",     comment.id)
                    .add("action", "goodtofoundcomment")
                    .getbean(callback);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //  评论列表适配器
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder>{
        private List<UsrComment> datalist;
        public CommentAdapter(List<UsrComment> datalist){
            this.datalist = datalist;
        }

        /**
         * Matches by id, raises liketimes and sets isthumb on the object held in the list, then
         * redraws only that row; an id not in the list changes nothing.
         */
        public void addClickTimes(UsrComment comment){
            int index = -1;
            int size = datalist.size();
            for(int i=0; i<size; i++){
                UsrComment data = datalist.get(i);
                if(data.id.equals(comment.id)){
                    data.liketimes++;
                    data.isthumb = true;
                    index = i;
                    break;
                }
            }
            if(index >= 0){
                notifyItemChanged(index);
            }
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_comment, parent, false);
            return new CommentHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            final UsrComment data = datalist.get(position);
            ImageHelper.initImageUri(holder.logo,  data.photo, 150, 150);
            //---[文本处理]-----------------------
            holder.name.setText(data.nickname);
            ImageHelper.initImageUri(holder.level, data.levelpic, 240, 40);
            holder.text.setText(data.content);
            // The 1000L factor makes the product a long; substring(5) drops the five-character
            // "yyyy-" part of the formatted text and leaves "MM-dd".
            holder.time.setText(CommonUtil.timestamp2date(data.addtime*1000L, "yyyy-MM-dd").substring(5));
            // Concatenating with "" passes a String; TextView.setText with a bare int would treat
            // it as a string resource id.
            holder.prise.setText("" + data.liketimes);
            // The selected state follows isthumb, which addClickTimes sets after a successful
            // like.
            holder.prise.setSelected(data.isthumb);//被点赞了
            // The listener is set again on each bind so that a recycled holder likes the comment
            // it now shows.
            holder.prise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentPrise(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Holds the views of one item_found_comment row, looked up once per holder instead of on every
     * bind.
     */
    private class CommentHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView logo;
        private TextView  name;
        private SimpleDraweeView  level;
        private TextView  text;
        private TextView  time;
        private TextView  prise;
        public CommentHolder(View itemView) {
            super(itemView);
            logo  = (SimpleDraweeView) itemView.findViewById(R.id.logo);
            name  = (TextView)  itemView.findViewById(R.id.name);
            level = (SimpleDraweeView)  itemView.findViewById(R.id.level);
            text  = (TextView)  itemView.findViewById(R.id.text);
            time  = (TextView)  itemView.findViewById(R.id.time);
            prise = (TextView)  itemView.findViewById(R.id.prise);
        }
    }



}
