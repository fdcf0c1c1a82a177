/*
 * Builds a points page: onCreate sends a request with action "score", and on success refreshView
 * turns the returned ScoreDetail into one RecyclerView. refreshView puts together a vlayout
 * DelegateAdapter. Its first child is a header (user info, a banner pager, a news ticker and
 * shortcut links). For each group it then adds a category title view and a three-column grid of
 * that group's goods. The inner adapters read the lists held by the ScoreDetail. Clicks open web
 * pages, the account log, goods details or, for some shortcuts, the login screen when no user is
 * logged in. The request is kept in a field so onDestroy can destroy it.
 */
package com.eldania.ishop.activity.score;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.user.ActivityAccountLog;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.adapter.VlayoutSingleAdapter;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.ScoreDetail;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyPagerView;
import com.eldania.ishop.widget.PageMarkView;
import com.eldania.ishop.widget.TurnControler;

import java.util.LinkedList;
import java.util.List;

/**
 * Points screen; all content is built at once in refreshView after the single request in onCreate
 * succeeds.
 */
public class ActivityScoreInfo extends AppBaseActivity {
    private RecyclerView recyclerView;
    private PageMarkView pageMarkView;
    /**
     * The banner pager and its page marker, taken from the header in refreshView; the pager's turn
     * listener updates the marker.
     */
    private EasyPagerView pageAutoView;
    private TurnControler turnControler;
    /**
     * Handle of the request started in onCreate, held so onDestroy can destroy it.
     */
    private HttpRequest httpRequest;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.activity_scoreinfo);
        // The status bar is made translucent, so the header bar is passed to StatusBarCompat to be
        // fitted with a margin.
        StatusBarCompat.translucentStatusBar(this,true);
        View target = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this,target);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        ImageView returnIcon = (ImageView) findViewById(R.id.returnIcon);
        returnIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // create supplies the empty ScoreDetail the request fills. A failure shows the server
        // message only when a ScoreDetail came back, so a null result fails silently. A success
        // builds the whole page.
        BeanCallback<ScoreDetail> callback = new BeanCallback<ScoreDetail>() {
            @Override
            public ScoreDetail create() {
                return new ScoreDetail();
            }

            @Override
            public void onFailure(@Nullable ScoreDetail data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(ScoreDetail data) {
                refreshView(data);
            }
        };
        // The request carries only action=score; the handle returned by getbean is stored for
        // onDestroy.
        httpRequest = HttpRequest.newInstance().add("action","score")
                .getbean(callback,-1);
    }

    @Override
    protected void onDestroy() {
        // Releases the request stored in onCreate before the activity is torn down.
        httpRequest.destroy();
        super.onDestroy();
    }
    /**
     * Inflates with attachToRoot false: the parent only supplies layout params, and the
     * RecyclerView adapters attach the view later.
     */
    public View inflateView(int layout, ViewGroup parent){
        return getLayoutInflater().inflate(layout,parent,false);
    }
    public void refreshView(ScoreDetail detail){
        // A fresh pool is set on each refresh; it keeps up to 20 recycled views of view type 0.
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        viewPool.setMaxRecycledViews(0,20);
        recyclerView.setRecycledViewPool(viewPool);

        VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        // The second argument true tells vlayout that item view types are consistent across
        // sub-adapters, so every distinct layout needs its own type number.
        DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager,true);
        recyclerView.setLayoutManager(layoutManager);

        LayoutInflater inflater = getLayoutInflater();

        // Everything above the goods groups lives in this one header view, shown by the first
        // sub-adapter.
        View header = inflater.inflate(R.layout.coin_header_view, recyclerView,false);
        TextView textGetScore = (TextView)header.findViewById(R.id.textGetScore);
        textGetScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both web links come from the app's SystemBoot; while App holds none, these
                // clicks do nothing.
                SystemBoot boot = App.getInstance().getSystemBoot();
                if(boot != null){
                    ActivityWebView.open(ActivityScoreInfo.this,
                            "赚蜂蜜",boot.score);
                }
            }
        });
        TextView textUpgrade = (TextView)header.findViewById(R.id.textUpgrade);
        textUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemBoot boot = App.getInstance().getSystemBoot();
                if(boot != null){
                    ActivityWebView.open(ActivityScoreInfo.this,
                            "升等级",boot.uplevel);
                }
            }
        });

        SimpleDraweeView simpUserIcon = (SimpleDraweeView)header.findViewById(R.id.simpUserIcon);
        // The avatar is requested at 240x240; the level picture below uses 240x72.
        ImageHelper.initImageUri(simpUserIcon,detail.photo,240,240);
        TextView textUsrText = (TextView)header.findViewById(R.id.textUsrText);
        textUsrText.setText(detail.nickname);
        View viewUsrScore = header.findViewById(R.id.viewUsrScore);
        // The avatar, the nickname and the score area all open the account log with the same
        // argument 0.
        simpUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });
        textUsrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });
        viewUsrScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });
        TextView textUsrScore = (TextView)header.findViewById(R.id.textUsrScore);
        textUsrScore.setText(detail.score);
        SimpleDraweeView usrLevelPic = (SimpleDraweeView)header.findViewById(R.id.usrLevelPic);
        ImageHelper.initImageUri(usrLevelPic,detail.levelpic,240,72);
        // The numeric level is turned into display text by CommonUtil before it is shown.
        String level = CommonUtil.getLevelStr(detail.level);
        TextView textUsrLevel = (TextView)header.findViewById(R.id.textUsrLevel);
        textUsrLevel.setText(level);
        TextView textUsrNotify = (TextView)header.findViewById(R.id.textUsrNotify);
        // Only the first notice is shown; with no notices the notice line is hidden.
        if(detail.notices.size()>0){
            ScoreDetail.Notice notice = detail.notices.get(0);
            textUsrNotify.setText(notice.title);
        }else{
            textUsrNotify.setVisibility(View.GONE);
        }

        pageAutoView = (EasyPagerView)header.findViewById(R.id.pageAutoView);
        pageMarkView = (PageMarkView)header.findViewById(R.id.pageMarkView);
        // Each page turn pushes the page count and the current position to the marker, keeping the
        // dots in step with the pager.
        pageAutoView.setOnTurnListener(new EasyPagerView.OnTurnListener() {
            @Override
            public void onTurnPage(int position, int pageSize) {
                pageMarkView.setPageInfo(pageSize, position);
            }
        });

        // With no banners the pager is hidden. With zero or one banner the marker is hidden too,
        // since a single page needs no indicator.
        if(detail.banners.size()<=0){
            pageAutoView.setVisibility(View.GONE);
        }else{
            BannerAdapter adapter = new BannerAdapter(inflater,detail.banners);
            pageAutoView.setAdapter(adapter);
        }
        if(detail.banners.size()<=1){
            pageMarkView.setVisibility(View.GONE);
        }

        turnControler = (TurnControler) header.findViewById(R.id.turnControler);
        // With no dynamics the ticker's parent container is hidden, not just the ticker, so its
        // surrounding frame disappears as well.
        if(detail.dynamics.size()<=0){
            View parent = (View) turnControler.getParent();
            parent.setVisibility(View.GONE);
        }else{
            DynamicAdapter adapter = new DynamicAdapter(detail.dynamics);
            turnControler.setAdapter(adapter);
        }

        TextView recommend = (TextView)header.findViewById(R.id.recommend);
        recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recommend, the weekly page and sign-in each need a logged-in user and send a
                // guest to the login screen instead. Feedback below opens without that check.
                LoginUser usr = App.getInstance().getLoginUser();
                if (usr == null) {
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityUsrLogin.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(ActivityScoreInfo.this, UsrRecommend.class);
                    startActivity(intent);
                }
            }
        });

        TextView week_joy = (TextView)header.findViewById(R.id.week_joy);
        week_joy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUser usr = App.getInstance().getLoginUser();
                if (usr == null) {
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityUsrLogin.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityWeekJoy.class);
                    startActivity(intent);
                }
            }
        });

        TextView usersign = (TextView)header.findViewById(R.id.usersign);
        usersign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUser usr = App.getInstance().getLoginUser();
                if (usr == null) {
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityUsrLogin.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityUserSign.class);
                    startActivity(intent);
                }
            }
        });

        TextView feedback = (TextView)header.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityScoreInfo.this, ActivityFeedback.class);
                startActivity(intent);
            }
        });

        // The list order is the on-screen order: the header first, then for each group its title
        // view followed by its goods grid.
        List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
        // The header gets 0 as its second argument, while group i gets i+2 (2, 3, ...). This
        // leaves 1, which GoodsAdapter returns as its view type.
        adapters.add(new VlayoutSingleAdapter(header,0));

        int count = detail.groups.size();
        for(int i=0;i<count;i++){
            final ScoreDetail.Group group = detail.groups.get(i);
            // Float division gives the image's width-to-height ratio, e.g. 360/120 = 3.0. A height
            // of 0 yields Infinity or NaN rather than an exception.
            float aspect = (float) group.img_width / group.imgHeight;
            View groupView = inflateView(R.layout.coin_category,recyclerView);
            TextView groupLable = (TextView) groupView.findViewById(R.id.groupLable);
            groupLable.setText(group.catname);
            // Copied into finals so the click listener opens this group's category, not the last
            // one the loop saw.
            final String cateid = group.catid;
            final String catename = group.catname;
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScoreCategory.open(ActivityScoreInfo.this,cateid,catename);
                }
            });
            SimpleDraweeView groupImage = (SimpleDraweeView) groupView.findViewById(R.id.groupImage);
            groupImage.setAspectRatio(aspect);
            ImageHelper.initImageUri(groupImage,group.catimage,180,180);
            // Each group adds exactly two sub-adapters, so n groups give 1 + 2n adapters in all.
            adapters.add(new VlayoutSingleAdapter(groupView, i+2));
            adapters.add(new GoodsAdapter(group.goods));
        }
        // The adapters are set on the DelegateAdapter before it is attached to the RecyclerView.
        delegateAdapter.setAdapters(adapters);
        recyclerView.setAdapter(delegateAdapter);
    }
    /**
     * Feeds the TurnControler ticker, showing the dynamics two titles per row.
     */
    private class DynamicAdapter extends BaseAdapter{
        private List<ScoreDetail.Dynamic> datalist;

        public DynamicAdapter(List<ScoreDetail.Dynamic> datalist){
            this.datalist = datalist;
        }
        @Override
        public int getCount() {
            // Rows are the ceiling of half the entry count: 4 entries give 2 rows, and 5 give 3.
            int datasize = datalist.size();
            return datasize % 2 == 0 ? datasize/2 : datasize/2+1;
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its two labels are rewritten.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_score_news,parent,false);
            }
            TextView lable1 = (TextView) convertView.findViewById(R.id.lable1);
            TextView lable2 = (TextView) convertView.findViewById(R.id.lable2);

            // each row shows two entries; indexes past the end fall back to the first entry
            int index1 = position * 2;
            index1 = index1 >= datalist.size() ? 0 : index1;
            int index2 = position * 2 + 1;
            index2 = index2>=datalist.size() ? 0 : index2;
            // With 5 entries, row 2 shows entry 4 and, because index 5 is out of range, entry 0
            // again.
            lable1.setText(datalist.get(index1).title);
            lable2.setText(datalist.get(index2).title);
            return convertView;
        }
    }
    /**
     * Supplies one pager page per banner; each page is the banner image, which opens the banner
     * link.
     */
    private class BannerAdapter extends BaseAdapter{
        private List<ScoreDetail.Banner> datalist;
        private LayoutInflater inflater;

        public BannerAdapter(LayoutInflater inflater, List<ScoreDetail.Banner> datalist){
            this.inflater = inflater;
            this.datalist = datalist;
        }
        @Override
        public int getCount() {
            // Its count sets the number of pager pages; refreshView only sets this adapter when
            // there is at least one banner.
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
            if(convertView == null){
                // Inflated without a parent. The layout root must be a SimpleDraweeView, because
                // the page view is cast to one below.
                convertView = inflater.inflate(R.layout.coin_item_banner,null);
            }
            final ScoreDetail.Banner banner = datalist.get(position);
            SimpleDraweeView image = (SimpleDraweeView) convertView;
            // Banner images are requested at 1080x480.
            ImageHelper.initImageUri(image,banner.image,1080,480);
            // The listener is set again on every bind, so a recycled page opens the banner it
            // currently shows.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityWebView.open(ActivityScoreInfo.this,"疯狂买家",banner.href);
                }
            });
            return convertView;
        }
    }
    /**
     * Lays out one group's goods as a white three-column grid inside the shared DelegateAdapter.
     */
    private class GoodsAdapter extends DelegateAdapter.Adapter<GoodsHolder>{

        private List<ScoreDetail.Goods> datalist;
        private GridLayoutHelper gridHelper;

        public GoodsAdapter(List<ScoreDetail.Goods> datalist){
            this.datalist = datalist;
            this.gridHelper = new GridLayoutHelper(3);
            this.gridHelper.setBgColor(Color.parseColor("#ffffff"));
            // Every item spans one column, so three goods fill each row.
            this.gridHelper.setSpanSizeLookup(new GridLayoutHelper.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            // With autoExpand off, a last row holding fewer than three goods keeps each item at
            // one-column width instead of stretching it.
            this.gridHelper.setAutoExpand(false);
        }
        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return gridHelper;
        }

        @Override
        public int getItemViewType(int position) {
            // All goods share view type 1, which no other sub-adapter's number (0 for the header,
            // 2 and up for groups) takes.
            return 1;
        }

        @Override
        public GoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.coin_goodsview,parent,false);
            return new GoodsHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GoodsHolder holder, int position) {
            final ScoreDetail.Goods data = datalist.get(position);
            // Goods images are requested at 360x640.
            ImageHelper.initImageUri(holder.goodsImage,data.scoreimage,360,640);
            holder.goodsLable.setText(data.title);
            // The score is shown with a fixed suffix appended to the number.
            holder.goodsScore.setText(data.score+"蜂蜜");
            // The listener is rebound for each position, so a recycled cell opens the goods it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodsInfo.open(ActivityScoreInfo.this,data.goodsid);
                }
            });
        }

        @Override
        public int getItemCount() {
            // An empty goods list yields an empty grid, leaving only the group's title view on
            // screen.
            return datalist.size();
        }


    }
    /**
     * Holds the three child views of a goods cell so binding avoids repeated lookups.
     */
    private class GoodsHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView goodsImage;
        private TextView goodsLable;
        private TextView goodsScore;

        public GoodsHolder(View itemView){
            super(itemView);
            goodsImage = (SimpleDraweeView) itemView.findViewById(R.id.goodsImage);
            goodsLable = (TextView) itemView.findViewById(R.id.goodsLable);
            goodsScore = (TextView) itemView.findViewById(R.id.goodsScore);
        }
    }
}
