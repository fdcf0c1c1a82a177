/*
 * Lists the comments on one shared item, identified by the intent extra "id", and lets the user
 * post comments and like them. Pull-to-refresh and load-more both go through reqDataList, which
 * allows one request at a time using SavedState flags and pages with the server's lastupdate
 * timestamp. Its callback fills datalist, and onDataResult closes the refresh or load animation
 * and creates or notifies the adapter. postComment and commentPrise send the user to the login
 * screen when nobody is signed in. Otherwise they show the loading dialog, update the UI on
 * success and post an EventBus message for other screens.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrComment;
import com.eldania.ishop.status.StatusBarCompat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享评论
 */
public class FoundComment extends AppBaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener {

    /**
     * Holds the in-flight refresh and load flags, the last-page flag and the paging timestamp; it
     * is read and written by reqDataList, its callback and onDataResult.
     */
    private SavedState savedState;

    // 评论
    private FrameLayout headerView;
    private ImageView returnImage;
    private TextView commentTotal;

    private SmartRefreshLayout freshLayout;
    private RecyclerView commentList;
    private CommentAdapter mAdapter;
    /**
     * This same list instance is handed to CommentAdapter, so changes made here show up after a
     * notify.
     */
    private List<UsrComment> datalist;

    // 评论内容
    private EditText commentEdit;
    private Button commentBttn;
    private SimpleDraweeView commentLogo;

    private String mArticleId;
    /**
     * Starts from the intent's "comment" extra (0 if absent) and is then only incremented locally
     * after each successful post.
     */
    private int commentSize;
    private LoadingDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.found_comment);
        loadDialog = new LoadingDialog(this);
        savedState = new SavedState();
        datalist = new ArrayList<>();

        StatusBarCompat.translucentStatusBar(this, true);
        headerView = (FrameLayout) findViewById(R.id.headerView);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        commentTotal = (TextView) findViewById(R.id.commentTotal);
        freshLayout = (SmartRefreshLayout) findViewById(R.id.freshLayout);
        commentList = (RecyclerView) findViewById(R.id.commentList);
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        commentBttn = (Button) findViewById(R.id.commentBttn);
        commentLogo = (SimpleDraweeView) findViewById(R.id.commentLogo);

        StatusBarCompat.fistSystemWidthPadding(this, headerView);
        StatusBarCompat.fitSystemWithMargin(this, freshLayout);

        // Each row gets a top offset of a third of this dimension, using integer division; for
        // example, 30px gives 10 and 31px also gives 10.
        final int space = getResources().getDimensionPixelOffset(R.dimen.item_default_space);

        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = space / 3;
            }
        });

        LoginUser usr = App.getInstance().getLoginUser();
        // The avatar appears only for a logged-in user; postComment checks login again on its own.
        if (usr != null) {
            ImageHelper.initImageUri(commentLogo, usr.photo, 120, 120);
        }

        // 监听刷新和加载
        freshLayout.setOnRefreshListener(this).setOnLoadMoreListener(this);
        // 点击事件
        returnImage.setOnClickListener(this);
        commentBttn.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // Assumes the intent carries extras; getExtras returns null otherwise.
        mArticleId = bundle.getString("id");
        commentSize = bundle.getInt("comment");
        commentTotal.setText(commentSize + "条评论");
        // 第一次启动刷新
        freshLayout.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commentBttn:
                postComment(mArticleId);
                break;
            case R.id.returnImage:
                finish();
                break;
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        reqDataList(false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqDataList(true);
    }

    /**
     * 反馈刷新结果
     */
    public void onDataResult() {

        // Only the flag that is actually set is finished and cleared, and clearing it lets
        // reqDataList accept the next request.
        if (savedState.isRefresh()) {
            freshLayout.finishRefresh();
            savedState.setRefresh(false);
        }
        if (savedState.isLoading()) {
            freshLayout.finishLoadMore();
            savedState.setLoading(false);
        }

        // Uses islast from the most recently parsed response; after a failure the previous value
        // stays in place.
        freshLayout.setNoMoreData(savedState.isDataFinish());

        // The adapter is created on the first result, even a failed one, in which case an empty
        // list is shown.
        if (mAdapter == null) {
            mAdapter = new CommentAdapter(datalist);
            commentList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 网络请求数据
     *
     * @param refresh 是否刷新
     */
    public void reqDataList(boolean refresh) {

        // A refresh or load-more that arrives while another request is in flight returns here
        // without sending anything.
        if (savedState.isRefresh() || savedState.isLoading()) {
            return;
        }

        if (refresh) {
            savedState.setRefresh(true);
        } else {
            savedState.setLoading(true);
        }

        LoginUser usr = App.getInstance().getLoginUser();
        ListCallback<UsrComment> callback = new ListCallback<UsrComment>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {

                // Reads datas.commentlist and stores its lastupdate and islast in savedState for
                // onDataResult and the next load-more. It then returns the raw list array for
                // parsing.
                JSONObject list = rq.getJSONObject("datas").getJSONObject("commentlist");
                String lastupdate = list.getString("lastupdate");
                savedState.setTimestamp(lastupdate);

                // Only an islast of exactly 1 marks the last page; any other value leaves
                // load-more enabled.
                boolean z = list.getInt("islast") == 1;
                savedState.setDataFinish(z);
                return list.getJSONArray("list");
            }

            @Override
            public UsrComment create() {
                return new UsrComment();
            }

            @Override
            public void onFailure(int errorCode) {
                onDataResult();
            }

            @Override
            public void onSuccess(List<UsrComment> list) {
                // A refresh replaces the list contents, while a load-more appends the new page to
                // the end.
                if (savedState.isRefresh()) {
                    datalist.clear();
                }
                datalist.addAll(list);
                onDataResult();
            }
        };

        HttpRequest request = HttpRequest.newInstance().postParams("foundid", mArticleId)
                .postParams("action", "getfoundcomment");

        // Reading works without login; credentials are added only when a user exists.
        if (usr != null) {
            request.postParams("userid", usr.userid);
            request.postParams("sessioncode", usr.sessioncode);
        }

        // The timestamp is sent only for load-more and only once one has been saved, so a refresh
        // always asks for the first page.
        if (savedState.isLoading() && savedState.getTimestamp() != null) {
            request.postParams("lastupdate", savedState.getTimestamp());
        }

        request.getlist(callback);
    }

    /**
     * 提交评论
     */
    public void postComment(String id) {

        // Without a user this opens the login screen and posts nothing.
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }

        // Trimming makes whitespace-only input count as empty.
        String content = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastHelper.show("请输入评论内容");
            return;
        }

        loadDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show(data.getMessage());
                // Tells the activity that started this one that a comment was added, for when this
                // activity finishes.
                setResult(RESULT_OK);
                loadDialog.dismiss();
                commentEdit.setText("");
                // Reloads from the first page so the new comment appears. The count is bumped
                // locally rather than re-read.
                freshLayout.autoRefresh();
                // The pre-increment keeps the field and the label in step; for example, 4 becomes
                // 5.
                commentTotal.setText((++commentSize) + "条评论");

                // 通知列表评论数据更新
                EventBus.getDefault().post(Msg.SHAREWORD_ACTION);
            }
        };

        HttpRequest.newInstance()
                .postParams("foundid", id)
                .postParams("content", content)
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "postfoundcomment")
                .getbean(callback);
    }

    /**
     * 给评论点赞
     */
    public void commentPrise(final UsrComment comment) {

        // Like posting, liking needs a logged-in user and otherwise opens the login screen.
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }

        loadDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                // 通知列表点赞数据更新
                EventBus.getDefault().post(Msg.SHARELIEK_ACTION);
                // Updates the local row in place instead of refetching the list.
                mAdapter.addClickTimes(comment);
                loadDialog.dismiss();
            }
        };

        HttpRequest.newInstance()
                .postParams("id", comment.id)
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "goodtofoundcomment")
                .getbean(callback);
    }

    // Recycler View Adapter.

    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        private List<UsrComment> datalist;

        public CommentAdapter(List<UsrComment> datalist) {
            this.datalist = datalist;
        }

        /**
         * Searches by id and stops at the first match. It increments liketimes, marks the comment
         * as liked and redraws only that row. If the id is not found, for example because the list
         * was refreshed meanwhile, nothing changes.
         */
        public void addClickTimes(UsrComment comment) {
            int index = -1;
            int size = datalist.size();
            for (int i = 0; i < size; i++) {

                UsrComment data = datalist.get(i);
                if (data.id.equals(comment.id)) {
                    data.liketimes++;
                    data.isthumb = true;
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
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

            // Final so the click listener below captures this row's comment.
            final UsrComment data = datalist.get(position);
            ImageHelper.initImageUri(holder.logo, data.photo, 150, 150);
            holder.name.setText(data.nickname);
            ImageHelper.initImageUri(holder.level, data.levelpic, 240, 40);
            holder.text.setText(data.content);
            // addtime is in seconds and is scaled to milliseconds; substring(5) drops the year and
            // its dash from yyyy-MM-dd, leaving MM-dd.
            holder.time.setText(CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy-MM-dd").substring(5));

            // 点赞次数显示
            holder.prise.setText("" + data.liketimes);
            holder.prise.setSelected(data.isthumb);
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
     * Looks up each child view once per inflated row so binding does not repeat findViewById.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView logo;
        private TextView name, time, text, prise;
        private SimpleDraweeView level;

        public CommentHolder(View itemView) {
            super(itemView);

            logo = (SimpleDraweeView) itemView.findViewById(R.id.logo);
            name = (TextView) itemView.findViewById(R.id.name);
            level = (SimpleDraweeView) itemView.findViewById(R.id.level);
            text = (TextView) itemView.findViewById(R.id.text);
            time = (TextView) itemView.findViewById(R.id.time);
            prise = (TextView) itemView.findViewById(R.id.prise);
        }
    }
}
