/*
 * Shows one shared "found" post, fetched by the id in the launching intent: a swipeable image
 * banner whose height follows each image's aspect ratio, an author bar, the title and body, and a
 * list of comments. onCreate binds the views, sets sticky offsets inside the ScrollLayout, hides
 * the content and calls reqDataInfo. When the reply arrives it is stored in mShareInfo and
 * refresh_view fills and reveals the views. The post like, comment and comment-like actions open
 * the login screen when no user is logged in; otherwise each posts an "action" request through
 * HttpRequest and updates mShareInfo and the widgets on success. The comment list is reloaded
 * through reqComments after a post, or when EventBus delivers a matching Msg.
 */
package com.eldania.ishop.activity;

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
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.BannerImage;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.ShareInfo;
import com.eldania.ishop.parser.UsrComment;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PageAutoView;
import com.eldania.ishop.widget.ScrollLayout;
import com.eldania.ishop.widget.StackerLayout;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener: rootLayout scrolling moves the author avatar, and the banner's page
 * and scroll callbacks update the position label and the banner height.
 */
public class ActivityFoundInfo extends AppBaseActivity implements ScrollLayout.OnScrollListener, PageAutoView.PositionListener, PageAutoView.OnScrollListener, View.OnClickListener {
    private ScrollLayout rootLayout;
    private View statusView;
    private ImageView returnImage;
    private PageAutoView pageAutoView;
    private TextView pagePosition;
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
    private StackerLayout authorMain;
    private EditText commentEdit;
    private Button commentBttn;
    private SimpleDraweeView commentLogo;

    /**
     * Null until reqDataInfo succeeds. The like and comment buttons do nothing before then. Its
     * counters (commenttimes, liketimes, isthumb) are then changed locally to match successful
     * actions, without fetching the post again.
     */
    private ShareInfo mShareInfo;
    private HttpRequest priseRequest;
    private LoadingDialog loadDialog;
    /**
     * Shares its name with the inner class. It is replaced whenever comments are loaded, and
     * commentPrise goes through it to update the liked row.
     */
    private CommentAdapter CommentAdapter;

    private int[] viewLocation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundinfo);
        viewLocation = new int[2];

        loadDialog = new LoadingDialog(this);
        // The status bar is made translucent, and the return button gets a top margin so it sits
        // below the status bar and not under it.
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.returnImage));

        rootLayout = (ScrollLayout) findViewById(R.id.rootLayout);
        statusView = (View) findViewById(R.id.statusView);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        pageAutoView = (PageAutoView) findViewById(R.id.pageAutoView);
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

        commentEdit = (EditText)findViewById(R.id.commentEdit);
        commentBttn = (Button)findViewById(R.id.commentBttn);
        commentLogo = (SimpleDraweeView) findViewById(R.id.commentLogo);

        rootLayout.setOnScrollListener(this);

        // The author bar pins at the status-bar height when it scrolls to the top, so it stays
        // just below the status bar.
        int statusH = StatusBarCompat.statusBarHeight(this);
        ScrollLayout.LayoutParams authorLp = (ScrollLayout.LayoutParams) authorMain.getLayoutParams();
        authorLp.stickyMargin = statusH;
        authorMain.setLayoutParams(authorLp);

        // The comment header pins below the pinned author bar, which is assumed to be 50dp tall.
        // For example, at density 3 with a 72 px status bar, authorH is 150 and stickyMargin is
        // 222.
        float density = getResources().getDisplayMetrics().density;
        int authorH = (int) (50 * density);
        ScrollLayout.LayoutParams commentLp = (ScrollLayout.LayoutParams) commentChild.getLayoutParams();
        commentLp.stickyMargin = statusH + authorH;
        commentChild.setLayoutParams(commentLp);

        // statusView is sized exactly to the status bar, so it can act as a strip behind it;
        // onScrollTo toggles its visibility.
        ScrollLayout.LayoutParams statusLp = (ScrollLayout.LayoutParams) statusView.getLayoutParams();
        statusLp.height = statusH;
        statusView.setLayoutParams(statusLp);


        // Each comment row gets a bottom gap of item_default_space / 9 pixels using integer
        // division. A 27 px space gives 3 px, and anything under 9 px gives no gap.
        final int space = getResources().getDimensionPixelOffset(R.dimen.item_default_space);
        commentlist.setLayoutManager(new LinearLayoutManager(this));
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

        // Until the post is loaded, only the return button and status strip show, so an empty
        // layout never appears.
        hideChildren();

        // The comment box avatar shows the logged-in user's photo. Without a user it keeps
        // whatever the layout defines.
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null) {
            ImageHelper.initImageUri(commentLogo, usr.photo, 150, 150);
        }
        // The launching intent must carry extras with a string "id". That id is the post id sent
        // as foundid.
        String id = (String)getIntent().getExtras().getString("id");
        reqDataInfo(id);
    }

    @Override
    public void onScrollTo(int l, int t) {
        int statusH = StatusBarCompat.statusBarHeight(this);
        int top = authorMain.getMeasuredHeight();
        int Y = authorMain.getTop() - t;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) authorImage.getLayoutParams();
        int leftMargin = 0;
        if (Y < top + statusH) {
            float ratio = (top - (Y - statusH)) * 1f / top;
            float density = getResources().getDisplayMetrics().density;
            int totalMargin = (int) (30 * density);
            leftMargin = (int)( totalMargin * ratio);
        }
        // Layout params are only reapplied when the margin really changes, so plain scrolling
        // doesn't request a layout on every callback.
        if (lp.leftMargin != leftMargin) {
            lp.leftMargin = leftMargin;
            authorImage.setLayoutParams(lp);
        }
        // The status strip shows only when the author bar's computed top equals the status-bar
        // height exactly, which is its pinned position.
        statusView.setVisibility(Y == statusH ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Skips returnImage and statusView so the way back stays usable while loading; every other
     * direct child of rootLayout is hidden.
     */
    public void hideChildren() {
        int count = rootLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child != returnImage && child != statusView) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes every content child visible, the banner included. refresh_view hides the banner again
     * afterwards when the post has no images.
     */
    public void showChildren() {
        int count = rootLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child != returnImage && child != statusView) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.returnImage) {
            finish();
        } else if (id == R.id.authorPrise) {
            if (mShareInfo != null) {
                doSharePrise(mShareInfo.id);
            }
        } else if (id == R.id.commentBttn) {
            if (mShareInfo != null) {
                postComment(mShareInfo.id);
            }
        } else if (id == R.id.commentTotal) {
            // Opens the full comment screen, passing the post id and the current local comment
            // count.
            Intent intent = new Intent(this,FoundComment.class);
            intent.putExtra("id",mShareInfo.id);
            intent.putExtra("comment",mShareInfo.commenttimes);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionMessage(Msg msg) {
        if (msg.getType() == Msg.SHAREWORD_ACTION.getType()) {
            mShareInfo.commenttimes += 1;
            commentTotal.setText("共" + mShareInfo.commenttimes + "条评论");
            reqComments(mShareInfo.id);
        }
        if(msg.getType() == Msg.SHARELIEK_ACTION.getType()){
            reqComments(mShareInfo.id);
        }
    }

    @Override
    public void onPositionChange(int index, int count) {
        SpannableString arg1 = CommonUtil.getSpnanable((index + 1) + "", "#faba03");
        SpannableString arg2 = CommonUtil.getSpnanable(" / " + count,"#ffffff");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(arg1);
        builder.append(arg2);
        pagePosition.setText(builder);
    }

    // Interpolates the banner height between the current and the neighbouring image while swiping.
    @Override
    public void onScrollChange(int lowIndex, int scroll, int position) {
        // Heights come from mShareInfo.banners, the same list the BannerAdapter was built from. So
        // datasize and the list indices match, and this listener is only registered after the post
        // has loaded.
        List<BannerImage> datalist = mShareInfo.banners;
        int play_width = pageAutoView.getMeasuredWidth();
        int datasize = pageAutoView.getItemCount();
        BannerImage current = datalist.get(position);
        int height;
        // A scroll past lowIndex means swiping forward, so the target is the next image, wrapping
        // from the last to index 0. Otherwise the target is the previous image, wrapping from 0 to
        // the last.
        if (scroll > lowIndex) {
            int next = position + 1 < datasize ? position + 1 : 0;
            BannerImage img = datalist.get(next);
            // Each image's height at the banner's width is width * h / w, and deta is the fraction
            // of one page scrolled. Example: width 1080, current image 1080x720 gives 720, and a
            // next image of 1080x1440 gives 1440. Scrolling 270 px gives deta 0.25, so the height
            // is 720 + 720 * 0.25 = 900.
            float ratio = current.height * 1f / current.width;
            int height1 = (int) (play_width * ratio);
            ratio = img.height * 1f / img.width;
            int height2 = (int) (play_width * ratio);
            float deta = (scroll - lowIndex) * 1f / play_width;
            height = (int) (height1 + (height2 - height1) * deta);
        } else {
            // The backward case mirrors the forward one, measuring deta from lowIndex down to
            // scroll.
            int last = (position - 1 >= 0 ? position - 1 : datasize - 1);
            BannerImage img = datalist.get(last);
            float ratio = current.height * 1f / current.width;
            int height1 = (int) (play_width * ratio);
            ratio = img.height * 1f / img.width;
            int height2 = (int) (play_width * ratio);
            float deta = (lowIndex - scroll) * 1f / play_width;
            height = (int) (height1 + (height2 - height1) * deta);
        }
        ViewGroup.LayoutParams lp = pageAutoView.getLayoutParams();
        lp.height = height;
        pageAutoView.setLayoutParams(lp);
    }

    /**
     * Called only from the reqDataInfo success callback, after mShareInfo is set. It fills every
     * section and replaces the comment adapter.
     */
    public void refresh_view(ShareInfo data){
        showChildren();
        List<BannerImage> datalist = data.banners;
        int datasize = datalist.size();
        // The initial banner height uses the first image's aspect ratio and the full screen width.
        // For example, a 1080 px screen and an 800x600 image give a ratio of 1.333 and a height of
        // 810. The listeners are attached after the adapter, and onPositionChange(0, size) sets
        // the label before any swipe.
        if (datasize > 0) {
            ViewGroup.LayoutParams lp = pageAutoView.getLayoutParams();
            BannerImage img = datalist.get(0);
            float ratio = img.width * 1f / img.height;
            int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels);
            lp.height = (int) (screenWidth / ratio);
            pageAutoView.setLayoutParams(lp);
            BannerAdapter adapter = new BannerAdapter(datalist);
            pageAutoView.setAdapter(adapter);
            pageAutoView.setOnScrollListener(this);
            pageAutoView.setPositionListener(this);
            onPositionChange(0, datalist.size());
        } else {
            pageAutoView.setVisibility(View.GONE);
        }

        authorMain.setVisibility(View.VISIBLE);
        // The comment count's parent container is made visible explicitly, along with the author
        // bar.
        View child = (View) commentTotal.getParent();
        child.setVisibility(View.VISIBLE);
        ImageHelper.initImageUri(authorImage, data.photo, 120, 120);
        authorLable.setText(data.nickname);
        ImageHelper.initImageUri(authorLevel, data.levelpic, 240, 40);
        authorVisit.setText(data.readtimes);
        // The like count is turned into text by string concatenation. The selected state marks
        // whether this user already liked the post, as the server reported.
        authorPrise.setText("" + data.liketimes);
        authorPrise.setSelected(data.isthumb);
        authorPrise.setVisibility(View.VISIBLE);
        share_title.setText(data.title);
        shareContent.setText(data.content);
        commentTotal.setText("共" + data.commenttimes + "条评论");

        // The first comment list comes embedded in the post reply. Later reloads replace this
        // adapter from reqComments.
        CommentAdapter = new CommentAdapter(data.comments);
        commentlist.setAdapter(CommentAdapter);
    }

    /**
     * Supplies the banner pages to PageAutoView, one image per page. Rows are reused through
     * convertView, and each image loads from its url at up to 1080x1080.
     */
    private class BannerAdapter extends BaseAdapter {
        private List<BannerImage> datalist;
        public BannerAdapter(List<BannerImage> datalist) {
            this.datalist = datalist;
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
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shareinfo_img, parent,false);
            }
            BannerImage item = datalist.get(position);
            BannerImage data = datalist.get(position);
            SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.image);
            ImageHelper.initImageUri(image, item.url, 1080, 1080);
            return convertView;
        }
    }

    /**
     * Anonymous viewers send only the post id and the "getfound" action. A logged-in user also
     * sends userid and sessioncode. Success stores the reply and renders it; failure shows the
     * reply's message as a toast.
     */
    public void reqDataInfo(String id){
        LoginUser usr = App.getInstance().getLoginUser();
        BeanCallback<ShareInfo> callback = new BeanCallback<ShareInfo>() {
            @Override
            public ShareInfo create() {
                return new ShareInfo();
            }
            @Override
            public void onSuccess(ShareInfo data) {
                mShareInfo = data;
                refresh_view(data);
            }
            @Override
            public void onFailure(@Nullable ShareInfo data) {
                ToastHelper.show(data.getMessage());
            }
        };
        HttpRequest request = HttpRequest.newInstance()
                .postParams("foundid", id)
                .postParams("action", "getfound");
        if (usr != null) {
            request.postParams("userid", usr.userid);
            request.postParams("sessioncode", usr.sessioncode);
        }
        request.getbean(callback);
    }



    /**
     * With no login it only opens the login screen and sends nothing. Otherwise the loading dialog
     * stays up until either callback dismisses it.
     */
    public void doSharePrise(String id) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }
                @Override
                public void onSuccess(IndexParser data) {
                    ToastHelper.show(data.getMessage());
                    loadDialog.dismiss();
                    authorPrise.setSelected(true);
                    mShareInfo.isthumb = true;
                    mShareInfo.liketimes += 1;
                    authorPrise.setText("" + mShareInfo.liketimes);
                }
                @Override
                public void onFailure(@Nullable IndexParser data) {
                    ToastHelper.show(data.getMessage());
                    loadDialog.dismiss();
                }
            };
            priseRequest = HttpRequest.newInstance()
                    .postParams("id", id)
                    .postParams("userid", usr.userid)
                    .postParams("sessioncode", usr.sessioncode)
                    .postParams("action", "goodtofound")
                    .getbean(callback);
        }
    }

    /**
     * id is final because the success callback reuses it to reload the comments.
     */
    public void postComment(final String id) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            // Content is trimmed, so a blank or whitespace-only comment shows a prompt toast and
            // sends no request.
            String content = commentEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastHelper.show("请输入评论内容");
            } else {
                loadDialog.show();
                BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                    @Override
                    public IndexParser create() {
                        return new IndexParser();
                    }
                    @Override
                    public void onSuccess(IndexParser data) {
                        ToastHelper.show(data.getMessage());
                        loadDialog.dismiss();
                        commentEdit.setText("");
                        mShareInfo.commenttimes += 1;
                        commentTotal.setText("共" + mShareInfo.commenttimes + "条评论");
                        reqComments(id);
                    }
                    @Override
                    public void onFailure(@Nullable IndexParser data) {
                        ToastHelper.show(data.getMessage());
                        loadDialog.dismiss();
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

        }
    }

    /**
     * Sends the session fields only when logged in, as reqDataInfo does. A failure is ignored, so
     * the current list stays on screen.
     */
    public void reqComments(final String id){
        LoginUser usr = App.getInstance().getLoginUser();
        ListCallback<UsrComment> callback = new ListCallback<UsrComment>() {
            @Override
            public void onFailure(int code) { }
            @Override
            public UsrComment create() {
                return new UsrComment();
            }
            @Override
            public void onSuccess(List<UsrComment> list) {
                CommentAdapter = new CommentAdapter(list);
                commentlist.setAdapter(CommentAdapter);
            }
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                return rq.getJSONObject("datas")
                        .getJSONObject("commentlist")
                        .getJSONArray("list");
            }
        };
        HttpRequest req = HttpRequest.newInstance()
                .postParams("foundid", id)
                .postParams("action", "getfoundcomment");
        if (usr != null) {
            req.postParams("userid", usr.userid);
            req.postParams("sessioncode", usr.sessioncode);
        }
        req.getlist(callback);
    }

    /**
     * Called from a comment row's like label with that row's UsrComment. With no login it only
     * opens the login screen.
     */
    public void commentPrise(final UsrComment comment) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr == null) {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }
                @Override
                public void onSuccess(IndexParser data) {
                    CommentAdapter.addClickTimes(comment);
                    loadDialog.dismiss();
                }
                @Override
                public void onFailure(@Nullable IndexParser data) {
                    ToastHelper.show(data.getMessage());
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
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {
        private List<UsrComment> datalist;
        public CommentAdapter(List<UsrComment> datalist) {
            this.datalist = datalist;
        }
        /**
         * Finds the first comment with the same id by linear search, adds one like, marks it liked
         * and refreshes just that row. If no id matches, for example after the list was replaced,
         * nothing changes.
         */
        public void addClickTimes(UsrComment comment) {
            int pos = -1;
            int size = datalist.size();
            for (int i = 0; i < size; i++) {
                UsrComment data = datalist.get(i);
                if(data.id.equals(comment.id)) {
                    data.liketimes += 1;
                    data.isthumb = true;
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                notifyItemChanged(pos);
            }
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_found_comment, parent, false);
            return new CommentHolder(itemView);
        }
        @Override
        public void onBindViewHolder(CommentHolder holder, int pos) {
            final UsrComment data = datalist.get(pos);
            ImageHelper.initImageUri(holder.logo, data.photo, 150, 150);
            holder.name.setText(data.nickname);
            ImageHelper.initImageUri(holder.level, data.levelpic, 240, 40);
            holder.text.setText(data.content);
            // addtime is in seconds, so it is multiplied by 1000 to get milliseconds. substring(5)
            // drops the "yyyy-" prefix of the formatted date, leaving "MM-dd".
            String stamp = CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy-MM-dd");
            holder.time.setText(stamp.substring(5));
            holder.prise.setText(data.liketimes + "");
            holder.prise.setSelected(data.isthumb);
            // The listener is set again on every bind so a recycled holder's like label acts on
            // the comment now shown, not the one bound before.
            holder.prise.setOnClickListener(new View.OnClickListener(){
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
     * Caches a row's child views once per inflated layout, so onBindViewHolder doesn't call
     * findViewById on each bind.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView logo;
        private TextView name, text,time, prise;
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
