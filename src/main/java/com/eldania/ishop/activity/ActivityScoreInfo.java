/*
 * Builds the current user's score screen. onCreate posts userid, sessioncode and action "score"
 * through HttpRequest, and a successful ScoreDetail response goes to refreshView, which builds
 * everything shown below the fixed header bar. refreshView feeds a vlayout DelegateAdapter on a
 * VirtualLayoutManager: first one header view (profile, banner pager, two-line dynamics ticker,
 * shortcut links), then, for each group, a category view followed by a three-column goods grid.
 * The pageAutoView field is kept so that onDestroy can stop its turn timer. Click handlers open
 * other activities, and several of them send the user to ActivityUsrLogin when App has no
 * LoginUser.
 */
package com.eldania.ishop.activity;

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
import com.eldania.ishop.adapter.SingleAdapter;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.ScoreDetail;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PageAutoView;
import com.eldania.ishop.widget.PageMarkView;
import com.eldania.ishop.widget.TurnControler;

import java.util.LinkedList;
import java.util.List;

public class ActivityScoreInfo extends AppBaseActivity {

    /**
     * Assigned in onCreate. The other three fields stay null until refreshView runs after a
     * successful response.
     */
    private RecyclerView recyclerView;
    private PageAutoView pageAutoView;
    private PageMarkView pageMarkView;
    private TurnControler turnControler;

    @Override
    public void onCreate(Bundle savedIntanceState){
        super.onCreate(savedIntanceState);
        setContentView(R.layout.activity_score);
        // Makes the status bar translucent, then passes the headerBar view to fitSystemWithMargin
        // so that the header is adjusted for the status bar area.
        StatusBarCompat.translucentStatusBar(this,true);
        final View target = this.findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this,target);

        this.recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        ImageView returnIcon = (ImageView)findViewById(R.id.returnIcon);
        returnIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        App app = App.getInstance();
        LoginUser usr = app.getLoginUser();

        // create supplies the ScoreDetail instance the callback works with. A success goes
        // straight to refreshView, and a failure shows the bean's message as a toast.
        BeanCallback<ScoreDetail> callback = new BeanCallback<ScoreDetail>(){
            @Override
            public ScoreDetail create(){
                return new ScoreDetail();
            }

            @Override
            public void onFailure(@Nullable ScoreDetail data){
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(ScoreDetail data){
                refreshView(data);
            }
        };

        // The request is asynchronous, so the list stays empty until onSuccess calls refreshView.
        HttpRequest.newInstance()
                .postParams("userid",usr.userid)
                .postParams("sessioncode",usr.sessioncode)
                .postParams("action","score")
                .getbean(callback);
    }

    @Override
    protected void onDestroy(){
        // pageAutoView is null if refreshView never ran, for example when the request failed or
        // the activity closed first, so the timer is stopped only when the pager exists.
        if(this.pageAutoView != null){
            this.pageAutoView.abortTurnTimer();
        }
        super.onDestroy();
    }

    /**
     * Passing false for attachToRoot gives the view the parent's layout params without adding it;
     * the adapter adds it to the RecyclerView later.
     */
    public View inflateView(int layout,ViewGroup parent){
        return this.getLayoutInflater().inflate(layout,parent,false);
    }

    /**
     * Each call replaces the pool, layout manager and adapter, so a repeated call rebuilds the
     * whole list rather than patching it.
     */
    public void refreshView(final ScoreDetail detail){
        final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        // Caps the number of recycled views kept for view type 0 at 20. GoodsAdapter items report
        // type 1, which this setting does not cover.
        viewPool.setMaxRecycledViews(0,20);
        this.recyclerView.setRecycledViewPool(viewPool);
        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        // With the second argument true, vlayout uses each sub-adapter's own item view types as
        // they are, so every GoodsAdapter shares type 1 views.
        final DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager,true);
        this.recyclerView.setLayoutManager(layoutManager);

        LayoutInflater inflater = this.getLayoutInflater();
        View header = inflater.inflate(R.layout.coin_header_view,this.recyclerView,false);
        TextView textGetScore = (TextView)header.findViewById(R.id.textGetScore);
        textGetScore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // SystemBoot is read at click time. If it is still null, the click does nothing.
                SystemBoot boot = App.getInstance().getSystemBoot();
                if(boot != null){
                    ActivityWebView.open(ActivityScoreInfo.this,"赚积分",boot.score);
                }
            }
        });

        TextView textUpgrade = (TextView)header.findViewById(R.id.textUpgrade);
        textUpgrade.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SystemBoot boot = App.getInstance().getSystemBoot();
                if(boot != null){
                    ActivityWebView.open(ActivityScoreInfo.this,"升等级",boot.uplevel);
                }
            }
        });

        SimpleDraweeView simpUserIcon = (SimpleDraweeView)header.findViewById(R.id.simpUserIcon);
        ImageHelper.initImageUri(simpUserIcon,detail.photo,240,240);

        TextView textUsrText = (TextView)header.findViewById(R.id.textUsrText);
        textUsrText.setText(detail.nickname);
        View viewUsrScore = header.findViewById(R.id.viewUsrScore);

        // The avatar, the nickname and the score area all open ActivityAccountLog with the same
        // argument 0.
        simpUserIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });

        textUsrText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });

        viewUsrScore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ActivityAccountLog.open(ActivityScoreInfo.this,0);
            }
        });

        TextView textUsrScore = (TextView)header.findViewById(R.id.textUsrScore);
        textUsrScore.setText(detail.score);

        SimpleDraweeView usrLevelPic = (SimpleDraweeView)header.findViewById(R.id.usrLevelPic);
        ImageHelper.initImageUri(usrLevelPic,detail.levelpic,240,72);
        // The raw level value is turned into display text by CommonUtil.getLevelStr before it is
        // shown.
        String level = CommonUtil.getLevelStr(detail.level);
        TextView textUsrLevel = (TextView)header.findViewById(R.id.textUsrLevel);
        textUsrLevel.setText(level);
        TextView textUsrNotify = (TextView)header.findViewById(R.id.textUsrNotify);
        // Only the first notice's title is shown. With no notices the text view is removed from
        // the layout.
        if(detail.notices.size() > 0){
            ScoreDetail.Notice notice = detail.notices.get(0);
            textUsrNotify.setText(notice.title);
        }else{
            textUsrNotify.setVisibility(View.GONE);
        }

        this.pageAutoView = (PageAutoView)header.findViewById(R.id.pageAutoView);
        this.pageMarkView = (PageMarkView)header.findViewById(R.id.pageMarkView);
        // The pager reports each page change, and the listener forwards the page count and the
        // current position to the mark view.
        this.pageAutoView.setPositionListener(new PageAutoView.PositionListener(){
            @Override
            public void onPositionChange(int position,int pageSize){
                pageMarkView.setPageInfo(pageSize,position);
            }
        });

        // With 0 banners the pager is hidden and no timer starts. Otherwise each banner becomes
        // one page and auto-turning begins.
        if(detail.banners.size() <= 0){
            this.pageAutoView.setVisibility(View.GONE);
        }else{
            BannerAdapter adapter = new BannerAdapter(inflater,detail.banners);
            this.pageAutoView.setAdapter(adapter);
            this.pageAutoView.startTurnTimer();
        }

        // Page marks appear only for two or more banners. Example: 1 banner shows the pager with
        // its timer but no marks, while 3 banners show both.
        if(detail.banners.size() <= 1){
            pageMarkView.setVisibility(View.GONE);
        }

        this.turnControler = (TurnControler)header.findViewById(R.id.turnControler);
        // When there are no dynamics, the ticker's parent container is hidden, not just the
        // ticker, so any surrounding frame disappears too.
        if(detail.dynamics.size() <= 0){
            View parent = (View)this.turnControler.getParent();
            parent.setVisibility(View.GONE);
        }else{
            DynamicAdapter adapter = new DynamicAdapter(detail.dynamics);
            this.turnControler.setAdapter(adapter);
        }

        TextView recommend = (TextView)header.findViewById(R.id.recommend);
        recommend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Login state is checked at click time, so logging in after the list is built is
                // picked up without rebuilding it.
                LoginUser usr = App.getInstance().getLoginUser();
                if(usr == null){
                    Intent intent = new Intent(ActivityScoreInfo.this,ActivityUsrLogin.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(ActivityScoreInfo.this, UsrRecommend.class);
                    startActivity(intent);
                }
            }
        });

        TextView week_joy = (TextView)header.findViewById(R.id.week_joy);
        week_joy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                LoginUser usr = App.getInstance().getLoginUser();
                if(usr == null){
                    Intent intent = new Intent(ActivityScoreInfo.this,ActivityUsrLogin.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityWeekJoy.class);
                    startActivity(intent);
                }
            }
        });

        TextView usersign = (TextView)header.findViewById(R.id.usersign);
        usersign.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                LoginUser usr = App.getInstance().getLoginUser();
                if(usr == null){
                    Intent intent = new Intent(ActivityScoreInfo.this,ActivityUsrLogin.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(ActivityScoreInfo.this, ActivityUserSign.class);
                    startActivity(intent);
                }
            }
        });

        TextView feedback = (TextView)header.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(ActivityScoreInfo.this, ActivityFeedback.class);
                startActivity(intent);
            }
        });

        // The order of this list is the order on screen: the header first, then, for each group,
        // its category view followed by its goods grid.
        final List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
        adapters.add(new SingleAdapter(header,0));

        final int count = detail.groups.size();
        for(int i = 0; i < count; i++){
            final ScoreDetail.Group group = detail.groups.get(i);
            // The cast makes this float division. Example: 750 wide and 250 high gives 3.0, so the
            // image is drawn three times as wide as it is tall.
            final float aspect = (float)group.img_width / group.imgHeight;

            final View groupView = inflateView(R.layout.coin_category,this.recyclerView);
            TextView groupLable = (TextView)groupView.findViewById(R.id.groupLable);
            groupLable.setText(group.catname);
            // Final copies made per iteration, so each category view's listener opens its own
            // group's id and name.
            final String cateid = group.catid;
            final String catename = group.catname;
            groupView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ScoreCategory.open(ActivityScoreInfo.this,cateid,catename);
                }
            });

            SimpleDraweeView groupImage = (SimpleDraweeView)groupView.findViewById(R.id.groupImage);
            groupImage.setAspectRatio(aspect);
            ImageHelper.initImageUri(groupImage,group.catimage,180,180);

            // Category views get the values 2, 3, 4 and so on, by group index plus 2, while the
            // header was given 0.
            adapters.add(new SingleAdapter(groupView,i + 2));
            adapters.add(new GoodsAdapter(group.goods));
        }

        delegateAdapter.setAdapters(adapters);
        this.recyclerView.setAdapter(delegateAdapter);
    }

    /**
     * Shows two dynamics per ticker row, so a list of n items becomes ceil(n/2) rows.
     */
    private class DynamicAdapter extends BaseAdapter{
        private List<ScoreDetail.Dynamic> datalist;

        public DynamicAdapter(List<ScoreDetail.Dynamic> datalist){
            this.datalist = datalist;
        }

        @Override
        public int getCount(){
            int datasize = this.datalist.size();
            // Example: 4 items give 2 rows, and 5 items give 5/2 + 1 = 3 rows.
            return (datasize % 2 == 0) ? datasize / 2 : datasize / 2 + 1;
        }

        @Override
        public Object getItem(int position){
            return this.datalist.get(position);
        }

        @Override
        public long getItemId(int position){
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_score_news,parent,false);
            }

            TextView lable1 = (TextView)convertView.findViewById(R.id.lable1);
            TextView lable2 = (TextView)convertView.findViewById(R.id.lable2);

            // Row p shows items 2p and 2p+1. Any index past the end falls back to item 0. Example
            // with 5 items: row 2 gives indices 4 and 5, and 5 becomes 0, so the last row shows
            // item 4 and then item 0 again.
            int index1 = position * 2;
            if(index1 >= this.datalist.size()){
                index1 = 0;
            }

            int index2 = (position * 2) + 1;
            if(index2 >= this.datalist.size()){
                index2 = 0;
            }

            lable1.setText(this.datalist.get(index1).title);
            lable2.setText(this.datalist.get(index2).title);

            return convertView;
        }
    }

    /**
     * Supplies one pager page per banner and reuses convertView when the pager passes one back.
     */
    private class BannerAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private List<ScoreDetail.Banner> datalist;

        public BannerAdapter(LayoutInflater inflater,List<ScoreDetail.Banner> datalist){
            this.inflater = inflater;
            this.datalist = datalist;
        }

        @Override
        public int getCount(){
            return this.datalist.size();
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            if(convertView == null){
                // Inflated with no parent. The layout's root view is cast to SimpleDraweeView
                // below, so that root must be of that type.
                convertView = this.inflater.inflate(R.layout.coin_item_banner,null);
            }

            final ScoreDetail.Banner banner = this.datalist.get(position);
            final SimpleDraweeView image = (SimpleDraweeView)convertView;
            ImageHelper.initImageUri(image,banner.image,1080,480);

            // The listener is set again on every bind, so a reused page opens the href of the
            // banner it now shows, not the one it was created for.
            image.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ActivityWebView.open(ActivityScoreInfo.this,"疯狂买家",banner.href);
                }
            });

            return convertView;
        }
    }

    /**
     * Each group gets its own adapter and GridLayoutHelper, so each group's goods are laid out as
     * a separate three-column white block in the list.
     */
    private class GoodsAdapter extends DelegateAdapter.Adapter<GoodsHolder> {
        private List<ScoreDetail.Goods> datalist;
        private GridLayoutHelper gridHelper;

        public GoodsAdapter(List<ScoreDetail.Goods> datalist){
            this.datalist = datalist;
            this.gridHelper = new GridLayoutHelper(3);
            this.gridHelper.setBgColor(Color.parseColor("#ffffff"));
            this.gridHelper.setSpanSizeLookup(new GridLayoutHelper.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            // With auto-expand off, a short last row, for example 2 items in a group of 5, keeps
            // its items one column wide instead of stretching them across the row.
            this.gridHelper.setAutoExpand(false);
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return this.gridHelper;
        }

        @Override
        public int getItemViewType(int position) {
            // All goods cells use type 1. Because the DelegateAdapter keeps sub-adapter types as
            // they are, cells can be recycled between different groups' grids.
            return 1;
        }

        @Override
        public GoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_goodsview,parent,false);
            return new GoodsHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GoodsHolder holder, int position) {
            final ScoreDetail.Goods data = this.datalist.get(position);
            // The image is requested at 360 by 640, and the item's title and its score followed by
            // a fixed suffix fill the two labels.
            ImageHelper.initImageUri(holder.goodsImage,data.scoreimage,360,640);
            holder.goodsLable.setText(data.title);
            holder.goodsScore.setText(data.score + "积分");

            // The listener is rebound on each bind, so a recycled holder opens the goodsid of the
            // item it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ActivityGoodsInfo.open(ActivityScoreInfo.this,data.goodsid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.datalist.size();
        }
    }

    /**
     * Finds the image and the two labels once when the holder is created, so onBindViewHolder only
     * sets their content.
     */
    private class GoodsHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView goodsImage;
        private TextView goodsLable;
        private TextView goodsScore;

        public GoodsHolder(View itemView) {
            super(itemView);
            this.goodsImage = (SimpleDraweeView)itemView.findViewById(R.id.goodsImage);
            this.goodsLable = (TextView)itemView.findViewById(R.id.goodsLable);
            this.goodsScore = (TextView)itemView.findViewById(R.id.goodsScore);
        }
    }
}
