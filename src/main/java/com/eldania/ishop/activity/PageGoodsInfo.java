/*
 * Shows one product's detail page: it requests the detail record for a goods id and builds a
 * RecyclerView from three vlayout delegate adapters. The first is a header with a banner carousel,
 * prices and stock; the second is a sticky bar holding the comments link; the third lists the
 * detail images. setGoodsId calls refreshData, which clears the old content and cancels the
 * previous request and banner timer before posting a new request; its success callback stores
 * goods_info and calls freshContent. The bottom bar handles share, favorite, bid and purchase, and
 * EventBus LikeExtras events keep the favorite state in step.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.adapter.SingleAdapter;
import com.eldania.ishop.adapter.StickyAdapter;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.ShareMenuDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CloudImage;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsDetail;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PageAutoView;
import com.eldania.ishop.widget.PageMarkView;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商品详情界面
 */

public class PageGoodsInfo extends PageModel implements View.OnClickListener {

    private FrameLayout shareMenuBar;
    private FrameLayout likesMenuBar;
    private FrameLayout postMenuBar;
    private FrameLayout saleMenuBar;

    /**
     * Two-element buffer reused for every getLocationInWindow call; index 1 holds the y
     * coordinate.
     */
    private int[] viewLocation; //用于判断显示悬停标题
    /**
     * Floating strip shown only while the sticky header sits within status-bar height below the
     * list's top edge.
     */
    private View statusFloat;

    private PageAutoView pageAutoView; //商品轮播广告
    private PageMarkView pageMarkView; //广告索引
    /**
     * Null until freshContent builds the content and set to null again by refreshData; the scroll
     * listener checks it before measuring.
     */
    private FrameLayout stickyHeader; //悬停的标题
    private RecyclerView recyclerView;
    private DetailsAdapter detailsAdapter;
    private LinearLayout bottomLayout;
    private LoadingDialog loadDialog;
    private String goodsid;
    /**
     * Null between refreshData and a successful detail response.
     */
    private GoodsDetail goods_info;
    /**
     * Favorite state for the current goods, set only by onLikeExtras; reqFavoriate will not toggle
     * while this is null.
     */
    private LikeExtras likeExtras;
    /**
     * Handle to the most recent detail request, kept so a new refresh or onDestroy can destroy it.
     */
    private HttpRequest currentThread;
    private ShareMenuDialog shareDialog;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.page_goodsinfo);

        viewLocation = new int[2];
        loadDialog = new LoadingDialog( getActivity() );

        statusFloat = findViewById(R.id.statusFloat);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        shareMenuBar = (FrameLayout) findViewById( R.id.shareMenuBar );
        likesMenuBar = (FrameLayout) findViewById( R.id.likesMenuBar );
        postMenuBar = (FrameLayout) findViewById( R.id.postMenuBar );
        saleMenuBar = (FrameLayout) findViewById( R.id.saleMenuBar );
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener( new ScrollListener() );

        shareMenuBar.setOnClickListener( this );
        postMenuBar.setOnClickListener( this );
        likesMenuBar.setOnClickListener( this );
        saleMenuBar.setOnClickListener( this );
        // Registers for LikeExtras events delivered to onLikeExtras; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register( this );
    }

    public void setGoodsId( String goodsid ) {
        // Stored before refreshData runs because refreshData compares likeExtras against this
        // field, not against its parameter.
        this.goodsid = goodsid;
        refreshData( goodsid );
    }

    /**
     * Delivered on the main thread because it updates the favorite button. Events for other goods
     * are ignored, and the event that reqFavoriate posts also arrives here and re-applies the same
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeExtras( LikeExtras data ) {
        if ( data.goodsid.equals(goodsid) ) {
            likesMenuBar.setSelected( data.favorite );
            likeExtras = data;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The banner timer, the pending request and the bus registration are stopped here so none
        // reaches the page after it is destroyed.
        if ( pageAutoView != null )
            pageAutoView.abortTurnTimer();
        if ( currentThread != null )
            currentThread.destroy();
        EventBus.getDefault().unregister( this );
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; textComment belongs to the sticky header that freshContent
        // inflates and wires to this listener.
        int id = v.getId();
        if ( id == R.id.textComment ) {
            GoodsComments.open(getActivity(), goodsid );
        } else if ( id == R.id.likesMenuBar ) {
            reqFavoriate();
        } else if ( id == R.id.shareMenuBar ) {
            // The share dialog is created once, on first use, and reused for later taps.
            if ( shareDialog == null )
                shareDialog = new ShareMenuDialog( getActivity() );
            shareDialog.setShareInfo( goods_info.sharetitle, goods_info.shareUrl );
            shareDialog.show();
        } else if ( id == R.id.postMenuBar ) {
            LoginUser usr = App.getInstance().getLoginUser();
            // Bidding requires a logged-in user; otherwise the login screen opens instead.
            if ( usr == null ) {
                Intent intent = new Intent(getActivity(), ActivityUsrLogin.class );
                startActivity( intent );
            } else {
                // The same ispost flag also colours the bid bar in freshContent.
                if ( goods_info.ispost ) {
                    Intent intent = new Intent(getActivity(), ActivityPostPrice.class );
                    intent.putExtra( "taskid", goods_info.taskid );
                    intent.putExtra( "goodid", goods_info.id );
                    startActivity( intent );
                } else {
                    ToastHelper.show( "该商品暂不支持出价" );
                }
            }
        } else if ( id == R.id.saleMenuBar ) {
            // Purchase needs only the goods id, so it can open before the details have loaded.
            if ( goodsid != null ) {
                Intent intent = new Intent(getActivity(), ActivityOrderForm.class );
                intent.putExtra( "goodsid", goodsid );
                startActivity( intent );
            }
        }
    }

    public void refreshData( String goodsid ) {
        goods_info = null;
        // Favorite state survives a refresh only when it belongs to the current goods id.
        if ( likeExtras != null && !likeExtras.goodsid.equals( this.goodsid ) )
            likeExtras = null;
        stickyHeader = null;
        statusFloat.setVisibility( View.GONE );
        bottomLayout.setVisibility( View.GONE );
        // The old adapter, layout manager and view pool are detached so freshContent can install
        // new ones for the new record.
        recyclerView.setAdapter( null );
        recyclerView.setLayoutManager( null );
        recyclerView.setRecycledViewPool( null );

        // The previous banner timer is stopped and the previous request is destroyed before a new
        // one starts.
        if ( pageAutoView != null )
            pageAutoView.abortTurnTimer();
        if ( currentThread != null )
            currentThread.destroy();

        BeanCallback<GoodsDetail> callback = new BeanCallback<GoodsDetail>() {
            @Override
            public GoodsDetail create() { return new GoodsDetail(); }

            @Override
            public void onFailure(GoodsDetail data) { ToastHelper.show( data.getMessage() ); }

            @Override
            public void onSuccess(GoodsDetail data) {
                goods_info = data;
                freshContent();
            }
        };
        // Anonymous users send an empty userid and sessioncode.
        String userid = "";
        LoginUser usr = App.getInstance().getLoginUser();
        if ( usr != null ) userid = usr.userid;

        String s = "";
        if ( usr != null ) s = usr.sessioncode;
        // The returned request is kept in currentThread so the next refresh or onDestroy can
        // destroy it.
        currentThread = HttpRequest.newInstance()
                .postParams( "goodsid", goodsid )
                .postParams( "action", "getgoodsinfo" )
                .postParams( "userid", userid )
                .postParams( "sessioncode", s )
                .getbean( callback );
    }

    /**
     * Requires goods_info to be set, which the success callback of refreshData does just before
     * calling this.
     */
    public void freshContent() {
        VirtualLayoutManager layoutManager = new VirtualLayoutManager( App.getInstance() );
        DelegateAdapter delegateAdapter = new DelegateAdapter( layoutManager, true );
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        // Allows up to 20 recycled views of view type 0 in the new pool.
        viewPool.setMaxRecycledViews(0, 20 );
        recyclerView.setRecycledViewPool( viewPool );
        recyclerView.setLayoutManager( layoutManager );

        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate( R.layout.details_headerview, recyclerView, false );
        // Prices always show two decimals, for example 12.5 becomes "12.50".
        DecimalFormat format = new DecimalFormat("0.00");

        TextView dealcount = (TextView) header.findViewById( R.id.dealcount );
        dealcount.setText( "成交" + goods_info.dealcount + "笔" );
        TextView textTitle = (TextView) header.findViewById( R.id.textTitle );
        textTitle.setText( goods_info.title );
        TextView salePrice = (TextView) header.findViewById( R.id.salePrice );
        salePrice.setText( "￥ " + format.format( goods_info.saleprice ) );
        TextView markPrice = (TextView) header.findViewById( R.id.markPrice );
        markPrice.setText( "￥ " + format.format( goods_info.marketprice ) + "元 " );
        markPrice.getPaint().setAntiAlias(true);
        // setFlags replaces the whole flag set, so strike-through and anti-alias are given
        // together here.
        markPrice.getPaint().setFlags( Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );
        TextView textScore = (TextView) header.findViewById( R.id.textScore );
        textScore.setText( goods_info.score + "分" );

        TextView textSource = (TextView) header.findViewById( R.id.textSource );
        textSource.setText( "货源：" + goods_info.source );
        TextView textStock = (TextView) header.findViewById( R.id.textStock );

        textStock.setText( "仅剩" + goods_info.stocks + "件" );
        pageAutoView = (PageAutoView) header.findViewById( R.id.pageAutoView );
        pageMarkView = (PageMarkView) header.findViewById( R.id.pageMarkView );
        // The page indicator is shown only when there is more than one banner; with a single image
        // it stays hidden.
        pageMarkView.setVisibility( (goods_info.bannerlist.size() > 1) ? View.VISIBLE : View.GONE );

        // The carousel reports each page change so the indicator can highlight the matching dot.
        pageAutoView.setPositionListener(new PageAutoView.PositionListener() {
            @Override
            public void onPositionChange(int position, int pageSize ) {
                PageGoodsInfo.this.pageMarkView.setPageInfo( pageSize, position );
            }
        });
        BannersAdapter adapter = new BannersAdapter( goods_info.bannerlist );
        pageAutoView.setAdapter(adapter );
        // The timer started here is stopped again in refreshData and onDestroy.
        pageAutoView.startTurnTimer();

        // The adapter order sets the row order: header first, then the sticky bar, then the detail
        // images.
        List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
        adapters.add(new SingleAdapter( header,0 ) );

        stickyHeader = (FrameLayout) inflater.inflate( R.layout.details_header_sticky, recyclerView, false );
        TextView textComment = (TextView) stickyHeader.findViewById( R.id.textComment );
        textComment.setOnClickListener( this);

        adapters.add(new StickyAdapter( stickyHeader, 1 ) );
        textComment.setText( "商品评价" + goods_info.commentime );

        detailsAdapter = new DetailsAdapter( goods_info.imagelist );
        adapters.add( detailsAdapter );
        delegateAdapter.setAdapters( adapters );
        recyclerView.setAdapter(delegateAdapter );

        // The bid bar is yellow when bidding is allowed and grey otherwise.
        postMenuBar.setBackgroundColor( Color.parseColor( goods_info.ispost ? "#f2d321" : "#dddddd" ) );
        // The bottom bar appears only once content exists; refreshData hides it again.
        bottomLayout.setVisibility(View.VISIBLE);
    }

    //收藏商品
    public void reqFavoriate() {
        LoginUser usr = App.getInstance().getLoginUser();
        // Favoriting requires a login; anonymous users are sent to the login screen.
        if ( usr == null ) {
            Intent intent = new Intent(getActivity(), ActivityUsrLogin.class );
            startActivity( intent );
        } else {
            // Without a LikeExtras event the current favorite state is unknown, so the toggle is
            // refused with a toast.
            if ( likeExtras == null ) {
                ToastHelper.show( "网络状态不好稍后再试" );
                return;
            }
            // The loading dialog stays up until one of the callbacks dismisses it.
            loadDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() { return new IndexParser(); }

                @Override
                public void onFailure( @Nullable IndexParser data) {
                    ToastHelper.show( data.getMessage() );
                    loadDialog.dismiss();
                }

                @Override
                public void onSuccess(IndexParser data) {
                    loadDialog.dismiss();
                    // On success the local state is flipped rather than read from the response,
                    // then posted so other subscribers and this page's own onLikeExtras see the
                    // new value.
                    likeExtras.favorite = !likeExtras.favorite;
                    likesMenuBar.setSelected( likeExtras.favorite );
                    EventBus.getDefault().post( likeExtras );
                    ToastHelper.show( data.getMessage() );
                }
            };
            HttpRequest.newInstance()
                    .setDelayTime( 1000L )
                    .postParams( "userid", usr.userid )
                    .postParams( "sessioncode", usr.sessioncode )
                    .postParams( "goodsid", goodsid )
                    .postParams( "action", "addtofavorite" )
                    .getbean( callback );
        }
    }

    /**
     * Decides whether the floating status strip should cover the sticky header on each scroll.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int statusHeight = StatusBarCompat.statusBarHeight( getActivity() );
            if ( stickyHeader != null ) {
                // The same buffer is used for both reads, so the list's y is saved in top before
                // the sticky header's position overwrites it.
                recyclerView.getLocationInWindow( viewLocation );
                int top = viewLocation[1];
                stickyHeader.getLocationInWindow( viewLocation );
                top = viewLocation[1] - top;
                // Example with a status bar of 75: list top at 200 and sticky header at 260 gives
                // 60, so the strip shows; header at 300 gives 100 and the strip hides, and 0 or
                // less hides it too.
                if ( top <= statusHeight && top > 0 ) {
                    statusFloat.setVisibility( View.VISIBLE );
                } else {
                    statusFloat.setVisibility( View.GONE );
                }
            } else {
                statusFloat.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Supplies one row per detail image, laid out linearly by vlayout.
     */
    private class DetailsAdapter extends DelegateAdapter.Adapter<DetailsHolder> {

        private List<CloudImage> imageslit;
        private boolean showContent;
        private LinearLayoutHelper layoutHelper;

        public DetailsAdapter( List<CloudImage> imageslist ) {
            this.imageslit = imageslist;
            layoutHelper = new LinearLayoutHelper();
            showContent = true;
        }

        @Override
        public int getItemViewType(int position) { return 2; }

        @Override
        public LayoutHelper onCreateLayoutHelper() { return layoutHelper; }

        @Override
        public DetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from( parent.getContext() ).inflate(
                    R.layout.item_details_view, parent, false );
            return new DetailsHolder( itemView );
        }

        @Override
        public void onBindViewHolder(DetailsHolder holder, int position) {
            CloudImage info = imageslit.get( position );
            // Float division gives width over height, for example 1080 by 540 gives 2.0, so the
            // image is drawn half as tall as it is wide.
            float value = (float) info.width / (float) info.height;
            holder.image.setAspectRatio( value );
            // Each image is requested for a 1080 by 1920 target size.
            ImageHelper.initImageUri( holder.image, info.url, 1080, 1920 );
        }

        @Override
        public int getItemCount() {
            // Returns the full image count while showContent is true, which the constructor sets.
            return showContent ? imageslit.size() : 0;
        }
    }

    /**
     * Caches the image view so binding does not search the row layout again.
     */
    private class DetailsHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;
        public DetailsHolder( View itemView ) {
            super( itemView );
            image = (SimpleDraweeView) itemView.findViewById( R.id.image );
        }
    }

    /**
     * Feeds the banner carousel one view per banner image; getItem and getItemId return fixed
     * values.
     */
    public class BannersAdapter extends BaseAdapter {

        private List<CloudImage> bannerlist;

        public BannersAdapter( List<CloudImage> bannerlist ) {
            this.bannerlist = bannerlist;
        }

        @Override
        public int getCount() { return bannerlist.size(); }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and a new one is inflated only when none is passed in.
            if ( convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate( R.layout.item_bannerview, parent, false );
            }

            CloudImage info = bannerlist.get( position );
            SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById( R.id.image );
            // Banner images are requested at a square 1080 by 1080 target.
            ImageHelper.initImageUri( image, info.url, 1080, 1080 );
            return convertView;
        }
    }
}
