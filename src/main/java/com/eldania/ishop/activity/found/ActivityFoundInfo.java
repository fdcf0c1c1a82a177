/*
 * Shows the detail screen for one item whose id arrives in the launching intent. Content views
 * stay hidden until the article loads, then the banner pager, author row, text and comment list
 * are filled. Scroll callbacks slide the author avatar and show or hide the status strip, and
 * resize the pager height between adjacent banners while paging. The loaded article in mShareInfo
 * is shared state: click handlers read it and update it in place after a like or a new comment.
 * Each action that needs a user first checks for a login and opens the login screen if there is
 * none.
 */
package com.eldania.ishop.activity.found;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.eldania.ishop.object.BannerImage;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.ArticleData;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrComment;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyPagerView;
import com.eldania.ishop.widget.ScrollLayout;
import com.eldania.ishop.widget.StackerLayout;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own ScrollLayout, its banner pager (turns and scrolling) and its clickable views,
 * so all view callbacks come back to this activity.
 */
public class ActivityFoundInfo extends AppBaseActivity implements ScrollLayout.OnScrollListener
    , EasyPagerView.OnTurnListener
        , EasyPagerView.OnScrollListener
    , View.OnClickListener {

    private ScrollLayout rootLayout;
    private View statusView;
    private ImageView returnImage;
    private EasyPagerView pageAutoView;
    private TextView pagePosition;
    private StackerLayout authorMain;
    private SimpleDraweeView authorImage;
    private TextView authorLable;
    private TextView authorVisit;
    private TextView authorPrise;
    private SimpleDraweeView authorLevel;
    private TextView share_title;
    private TextView shareContent;
    private FrameLayout commentChild;
    private TextView commentTotal;
    private RecyclerView commentlist;
    private EditText commentEdit;
    private Button commentBttn;
    private LoadingDialog loadDialog;
    /**
     * Allocated in onCreate as a two-element array.
     */
    private int[] viewLocation;
    /**
     * Always points at the most recently created adapter, because both refresh_view and
     * reqComments replace it; commentPrise goes through this field so the like count changes in
     * the list currently shown.
     */
    private CommentAdapter CommentAdapter;
    /**
     * Null until reqDataInfo succeeds, then the single source for ids and counters that the click
     * handlers and event handler read and increment.
     */
    private ArticleData mShareInfo;
    private SimpleDraweeView commentLogo;
    private HttpRequest priseRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundinfo);
        // The loading dialog is created once and reused: each like or comment request shows it and
        // both callbacks dismiss it.
        viewLocation = new int[2];
        loadDialog = new LoadingDialog(this);

        // The translucent status bar lets content draw under it, so the return button is pushed
        // down by the status bar height to stay tappable.
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.returnImage));

        rootLayout = (ScrollLayout) findViewById(R.id.rootLayout);
        statusView = findViewById(R.id.statusView);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        pageAutoView = (EasyPagerView) findViewById(R.id.pageAutoView);
        pagePosition = (TextView) findViewById(R.id.pagePosition);
        authorImage = (SimpleDraweeView) findViewById(R.id.authorImage);
        authorLable = (TextView) findViewById(R.id.authorLable);
        authorVisit = (TextView) findViewById(R.id.authorVisit);
        authorPrise = (TextView) findViewById(R.id.authorPrise);
        authorLevel = (SimpleDraweeView) findViewById(R.id.authorLevel);
        share_title = (TextView) findViewById(R.id.share_title);
        shareContent = (TextView) findViewById(R.id.shareContent);
        commentChild = (FrameLayout) findViewById(R.id.commentChild);
        commentTotal = (TextView) findViewById(R.id.commentTotal);
        commentlist = (RecyclerView) findViewById(R.id.commentlist);
        authorMain = (StackerLayout) findViewById(R.id.authorMain);
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        commentBttn = (Button) findViewById(R.id.commentBttn);
        commentLogo = (SimpleDraweeView) findViewById(R.id.commentLogo);

        rootLayout.setOnScrollListener(this);
        int statusHeight = StatusBarCompat.statusBarHeight(this);
        // The author row sticks just below the status bar when scrolled up. The comment header
        // sticks 50dp lower, under the author row. For example, statusHeight 72 and density 3 give
        // 72 + 150 = 222 px.
        ScrollLayout.LayoutParams lp = (ScrollLayout.LayoutParams) authorMain.getLayoutParams();
        lp.stickyMargin = statusHeight;
        authorMain.setLayoutParams(lp);
        int deheight = (int) (50 * getResources().getDisplayMetrics().density);
        ScrollLayout.LayoutParams lp2 = (ScrollLayout.LayoutParams) commentChild.getLayoutParams();
        lp2.stickyMargin = statusHeight + deheight;
        commentChild.setLayoutParams(lp2);
        // The status strip is sized to the status bar so it can cover that area once the author
        // row sticks (see onScrollTo).
        ScrollLayout.LayoutParams lp3 = (ScrollLayout.LayoutParams) statusView.getLayoutParams();
        lp3.height = statusHeight;
        statusView.setLayoutParams(lp3);

        final int space = getResources().getDimensionPixelOffset(R.dimen.item_default_space);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        commentlist.setLayoutManager(layoutManager);
        // Adds space/9 px under every comment row, using integer division: a space of 27 gives 3
        // px, and any space below 9 gives 0.
        commentlist.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = space / 9;
            }
        });
        commentTotal.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        authorPrise.setOnClickListener(this);
        commentBttn.setOnClickListener(this);

        // Everything except the return button and status strip stays hidden until refresh_view has
        // data, so an empty layout is never shown.
        hideChildren();
        LoginUser usr = App.getInstance().getLoginUser();
        // With no logged-in user the comment box avatar is left unset; otherwise the user photo is
        // requested at 150x150.
        if (usr != null) {
            ImageHelper.initImageUri(commentLogo, usr.photo, 150, 150);
        }
        // Requires the intent to carry extras with an "id" string; that id drives the whole load.
        Bundle bundle = getIntent().getExtras();
        String id = bundle.getString("id");
        reqDataInfo(id);
    }

    /**
     * Moves the avatar right as the author row rises toward the status bar. childtop is the row's
     * top minus the scroll offset. For example, statusH 60, height 200 and childtop 100 give scale
     * 1 - 40/200 = 0.8. With density 3, maxleft is 90 and the margin is 72. At rest below statusH
     * + height the margin is 0. When childtop equals statusH the row is stuck, the margin reaches
     * maxleft, and the status strip becomes visible.
     */
    @Override
    public void onScrollTo(int deltaX, int deltaY) {
        int statusH = StatusBarCompat.statusBarHeight(this);
        int height = authorMain.getMeasuredHeight();
        int childtop = authorMain.getTop() - deltaY;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) authorImage.getLayoutParams();
        int left = 0;
        if (childtop < statusH + height) {
            float scale = 1 - (float) (childtop - statusH) / height;
            int maxleft = (int) (30 * getResources().getDisplayMetrics().density);
            left = (int) (maxleft * scale);
        }
        // Layout params are reassigned only when the margin changes, which avoids a relayout on
        // every scroll step.
        if (lp.leftMargin != left) {
            lp.leftMargin = left;
            authorImage.setLayoutParams(lp);
        }
        statusView.setVisibility(childtop == statusH ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Toggles every direct child of rootLayout except the return button and status strip.
     * showChildren is the reverse and runs first in refresh_view.
     */
    public void hideChildren() {
        int cou = rootLayout.getChildCount();
        for (int i = 0; i < cou; i++) {
            View view = rootLayout.getChildAt(i);
            if (view != returnImage && view != statusView) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void showChildren() {
        int cou = rootLayout.getChildCount();
        for (int i = 0; i < cou; i++) {
            View view = rootLayout.getChildAt(i);
            if (view != returnImage && view != statusView) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The like and comment buttons do nothing until the article has loaded. The comment header
     * opens FoundComments with the article id and current comment count, both read from
     * mShareInfo.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnImage:
                finish();
                break;
            case R.id.authorPrise:
                if (mShareInfo != null) {
                    doSharePrise(mShareInfo.id);
                }
                break;
            case R.id.commentBttn:
                if (mShareInfo != null) {
                    postComment(mShareInfo.id);
                }
                break;
            case R.id.commentTotal: {
                Intent intent = new Intent(ActivityFoundInfo.this, FoundComments.class);
                intent.putExtra("id", mShareInfo.id);
                intent.putExtra("comment", mShareInfo.commenttimes);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Delivered on the main thread by the annotation, so views can be touched directly. Both
     * branches use the loaded article. SHAREWORD_ACTION also bumps the comment count and label
     * before refetching; SHARELIEK_ACTION only refetches the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionMessage(Msg msg) {
        if (msg.getType() == Msg.SHAREWORD_ACTION.getType()) {
            mShareInfo.commenttimes = mShareInfo.commenttimes + 1;
            commentTotal.setText("共" + mShareInfo.commenttimes + "条评论");
            reqComments(mShareInfo.id);
        }
        if (msg.getType() == Msg.SHARELIEK_ACTION.getType()) {
            reqComments(mShareInfo.id);
        }
    }

    /**
     * position is zero-based and shown one-based. Position 2 of 5 shows "3" in the highlight
     * colour followed by " / 5" in white.
     */
    @Override
    public void onTurnPage(int position, int total) {
        SpannableString span1 = CommonUtil.getSpnanable((position + 1) + "", "#faba03");
        SpannableString span2 = CommonUtil.getSpnanable(" / " + total, "#ffffff");
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(span1);
        spb.append(span2);
        pagePosition.setText(spb);
    }

    /**
     * screenX past centerOffset means paging forward, otherwise backward. Each neighbour wraps:
     * past the last banner it is index 0, before index 0 it is count-1. Each banner's height is
     * width times height/width. For example, width 1080, a current banner of 800x600 gives 810,
     * and a next banner of 1000x1000 gives 1080. Scrolled 540 px past centre, def is 0.5 and the
     * height becomes 810 + 270*0.5 = 945.
     */
    @Override
    public void onScrollPage(int centerX, int screenX) {
        int centerOffset = pageAutoView.getChildOffset();
        int position = pageAutoView.getSelection();
        List<BannerImage> datalist = mShareInfo.banners;
        int width = pageAutoView.getMeasuredWidth();
        int count = pageAutoView.getItemCount();
        BannerImage image1 = datalist.get(position);
        int height = 0;
        // interpolate the pager height between the current and the adjacent banner
        if (screenX > centerOffset) {
            int newPos;
            if (position + 1 < count) {
                newPos = position + 1;
            } else {
                newPos = 0;
            }
            BannerImage image = datalist.get(newPos);

            float oh = ((float) image1.height) / image1.width;
            int oldheight = (int) (width * oh);
            float nh = ((float) image.height) / image.width;
            int newheight = (int) (width * nh);
            float def = ((float) (screenX - centerOffset)) / width;
            height = (int) (oldheight + (newheight - oldheight) * def);
        } else {
            int newPos;
            if (position - 1 >= 0) {
                newPos = position - 1;
            } else {
                newPos = count - 1;
            }
            BannerImage image = datalist.get(newPos);

            float oh = ((float) image1.height) / image1.width;
            int oldheight = (int) (width * oh);
            float nh = ((float) image.height) / image.width;
            int newheight = (int) (width * nh);
            float def = ((float) (centerOffset - screenX)) / width;
            height = (int) (oldheight + (newheight - oldheight) * def);
        }

        ViewGroup.LayoutParams lp = pageAutoView.getLayoutParams();
        lp.height = height;
        pageAutoView.setLayoutParams(lp);
    }

    /**
     * Sizes the pager from the first banner's aspect ratio at full screen width before any paging
     * happens. For example, 1600x900 gives r ≈ 1.778 and 1080/1.778 → 607 px. Listeners are
     * attached only when banners exist; with none the pager is hidden.
     */
    public void refresh_view(ArticleData info) {
        showChildren();
        List<BannerImage> datalist = info.banners;
        if (datalist.size() > 0) {
            ViewGroup.LayoutParams lp = pageAutoView.getLayoutParams();
            BannerImage image = datalist.get(0);
            float r = ((float) image.width) / image.height;
            int swidth = getResources().getDisplayMetrics().widthPixels;
            lp.height = (int) (swidth / r);
            pageAutoView.setLayoutParams(lp);

            BannerAdapter imageAdapter = new BannerAdapter(datalist);
            pageAutoView.setAdapter(imageAdapter);
            pageAutoView.setOnScrollListener(this);
            pageAutoView.setOnTurnListener(this);
            // Sets the counter to "1 / n" at once, since no turn callback has fired yet.
            onTurnPage(0, datalist.size());
        } else {
            pageAutoView.setVisibility(View.GONE);
        }
        authorMain.setVisibility(View.VISIBLE);
        // The comment header's parent container is made visible here together with the header.
        View partent = (View) commentTotal.getParent();
        partent.setVisibility(View.VISIBLE);
        ImageHelper.initImageUri(authorImage, info.photo, 120, 120);
        authorLable.setText(info.nickname);
        ImageHelper.initImageUri(authorLevel, info.levelpic, 240, 40);
        authorVisit.setText(info.readtimes);
        authorPrise.setText(info.liketimes + "");
        authorPrise.setSelected(info.isthumb);
        authorPrise.setVisibility(View.VISIBLE);
        share_title.setText(info.title);
        shareContent.setText(info.content);
        commentTotal.setText("共" + info.commenttimes + "条评论");
        // A fresh adapter over the comments embedded in the article; later reloads replace it
        // again.
        CommentAdapter = new CommentAdapter(info.comments);
        commentlist.setAdapter(CommentAdapter);
    }

    /**
     * Sends foundid and action getfound, and create() supplies a new ArticleData for the callback.
     * mShareInfo is stored before refresh_view so that handlers running after rendering see the
     * article.
     */
    public void reqDataInfo(String id) {
        App.getInstance().getLoginUser();

        BeanCallback<ArticleData> callback = new BeanCallback<ArticleData>() {
            @Override
            public ArticleData create() {
                return new ArticleData();
            }

            @Override
            public void onFailure(@Nullable ArticleData object) {
                ToastHelper.show(object.getMessage());
            }

            @Override
            public void onSuccess(ArticleData bean) {
                mShareInfo = bean;
                refresh_view(bean);
            }
        };
        HttpRequest.newInstance().add("foundid", id).add("action", "getfound").getbean(callback);
    }

    /**
     * Without a logged-in user only the login screen opens. Otherwise the loading dialog covers
     * the request and is dismissed on both outcomes. On success the state is updated locally
     * without a refetch: the button is selected, isthumb is set, and liketimes goes up by one, for
     * example 12 to 13.
     */
    public void doSharePrise(String id) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(ActivityFoundInfo.this, ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable IndexParser object) {
                    ToastHelper.show(object.getMessage());
                    loadDialog.dismiss();
                }

                @Override
                public void onSuccess(IndexParser bean) {
                    ToastHelper.show(bean.getMessage());
                    loadDialog.dismiss();
                    authorPrise.setSelected(true);
                    mShareInfo.isthumb = true;
                    mShareInfo.liketimes = mShareInfo.liketimes + 1;
                    authorPrise.setText(mShareInfo.liketimes + "");
                }
            };
            priseRequest = HttpRequest.newInstance().add("id", id).add("action", "goodtofound").getbean(callback);
        }
    }

    /**
     * Checks in order: login, then non-empty trimmed text. Either failure returns before the
     * dialog is shown, so no dialog is left open. The id is final because the callback uses it to
     * reload comments.
     */
    public void postComment(final String id) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(ActivityFoundInfo.this, ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }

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
            public void onFailure(@Nullable IndexParser object) {
                ToastHelper.show(object.getMessage());
                loadDialog.dismiss();
            }

            // On success the input is cleared, the local comment count and header go up by one,
            // and the list is refetched so the new comment appears.
            @Override
            public void onSuccess(IndexParser bean) {
                ToastHelper.show(bean.getMessage());
                loadDialog.dismiss();
                commentEdit.setText("");
                mShareInfo.commenttimes = mShareInfo.commenttimes + 1;
                commentTotal.setText("共" + mShareInfo.commenttimes + "条评论");
                reqComments(id);
            }
        };
        HttpRequest.newInstance().add("foundid", id).add("content", content).add("action", "postfoundcomment").getbean(callback);
    }

    /**
     * Loads the comment list for the article and replaces the adapter wholesale, so every row
     * rebinds; any like state from addClickTimes is replaced by what the server returns.
     */
    public void reqComments(String id) {
        App.getInstance().getLoginUser();

        ListCallback<UsrComment> callback = new ListCallback<UsrComment>() {
            @Override
            public UsrComment create() {
                return new UsrComment();
            }

            // The rows sit at datas → commentlist → list in the response; if any of those keys is
            // absent, getJSONObject or getJSONArray throws.
            @Override
            public JSONArray array(JSONObject root) throws Exception {
                return root.getJSONObject("datas").getJSONObject("commentlist").getJSONArray("list");
            }

            @Override
            public void onFailure(int code, String object) {
                ToastHelper.show(object);
            }

            @Override
            public void onSuccess(List<UsrComment> datalist) {
                CommentAdapter = new CommentAdapter(datalist);
                commentlist.setAdapter(CommentAdapter);
            }
        };
        HttpRequest.newInstance().add("foundid", id).add("action", "getfoundcomment").getlist(callback);
    }

    /**
     * Uses the same login-or-redirect pattern as doSharePrise, sending the comment's own id with
     * action goodtofoundcomment. On success the local row is updated through the current adapter
     * and the list is not reloaded.
     */
    public void commentPrise(final UsrComment comment) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(ActivityFoundInfo.this, ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable IndexParser object) {
                    ToastHelper.show(object.getMessage());
                    loadDialog.dismiss();
                }

                @Override
                public void onSuccess(IndexParser bean) {
                    CommentAdapter.addClickTimes(comment);
                    loadDialog.dismiss();
                }
            };
            HttpRequest.newInstance().add("id", comment.id).add("action", "goodtofoundcomment").getbean(callback);
        }
    }

    /**
     * Binds UsrComment rows to item_found_comment views; each row's like button calls back into
     * commentPrise for that row's comment.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        private List<UsrComment> datalist;

        public CommentAdapter(List<UsrComment> dataList) {
            this.datalist = dataList;
        }

        /**
         * Does a linear search by id and updates only the first match: liketimes goes up by one
         * and isthumb is set, then only that row is redrawn. If no id matches, nothing changes and
         * nothing is notified.
         */
        public void addClickTimes(UsrComment comment) {
            int index = -1;
            int cou = datalist.size();
            for (int i = 0; i < cou; i++) {
                UsrComment data = datalist.get(i);
                if (data.id.equals(comment.id)) {
                    data.liketimes = data.liketimes + 1;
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_comment, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            // The final local is captured by the click listener, so each row's button acts on the
            // comment bound at that moment, even after the holder is reused.
            final UsrComment data = datalist.get(position);
            ImageHelper.initImageUri(holder.logo, data.photo, 150, 150);
            holder.name.setText(data.nickname);
            ImageHelper.initImageUri(holder.level, data.levelpic, 240, 40);
            holder.text.setText(data.content);
            // addtime is multiplied by 1000L, so the product is a long millisecond value.
            // substring(5) drops the leading year and dash from the yyyy-MM-dd text, leaving
            // MM-dd.
            holder.time.setText(CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy-MM-dd").substring(5));
            holder.prise.setText(data.liketimes + "");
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
     * Looks up the six row views once per inflated item so binding does not repeat findViewById.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView logo;
        private TextView name;
        private SimpleDraweeView level;
        private TextView text;
        private TextView time;
        private TextView prise;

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

    /**
     * Feeds banner images to EasyPagerView. Only getCount and getView carry data; getItem and
     * getItemId return fixed placeholders.
     */
    private class BannerAdapter extends BaseAdapter {

        private List<BannerImage> datalist;

        public BannerAdapter(List<BannerImage> datalit) {
            this.datalist = datalit;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when one is given; otherwise inflates item_shareinfo_img.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shareinfo_img, parent, false);
            }
            BannerImage data = datalist.get(position);
            BannerImage image = datalist.get(position);
            SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
            // Every banner is requested at a fixed 1080x1080 size regardless of its own
            // dimensions; the pager height set elsewhere governs how much is shown.
            int width = 1080;
            ImageHelper.initImageUri(imageView, data.url, width, width);
            return convertView;
        }
    }
}
