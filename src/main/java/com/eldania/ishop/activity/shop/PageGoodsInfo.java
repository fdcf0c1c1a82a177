/*
 * Shows one product's detail page. setGoodsId stores the id and requests the product from the
 * server 200 ms later. The reply is kept in mGoodsInfo, and freshContent fills the header texts,
 * the banner pager, the ad banner and a RecyclerView of detail images, one of which may carry a
 * pulsing red-packet button. Scrolling the outer EasyScrollView and user-info messages on EventBus
 * both feed updateBarState, which toggles the back-to-top and open-VIP buttons. The bottom bar
 * dispatches through onClick, and several of its actions need mGoodsInfo to be loaded first.
 */
package com.eldania.ishop.activity.shop;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.order.ActivityOrderForm;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.OpenPacketDialog;
import com.eldania.ishop.dialog.ShareGoodDialog;
import com.eldania.ishop.helper.BreatheInterpolator;
import com.eldania.ishop.helper.SoundPoolHelper;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CloudImage;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.GetRedBag;
import com.eldania.ishop.parser.GoodsDetail;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.widget.EasyPagerView;
import com.eldania.ishop.widget.EasyPagerView.OnTurnListener;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.OnScrollListener;
import com.eldania.ishop.widget.PageMarkView;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商品页面
 */
public class PageGoodsInfo extends PageModel implements OnClickListener,
    OnScrollListener {

  private ShareGoodDialog shareDialog;
  private EasyScrollView uiScrollView;
  private ImageView ivBackTop, ivOpenVip;
  private TextView shareMenuBar, likesMenuBar, postMenuBar, saleMenuBar;
  private RecyclerView recyclerView;

  private SimpleDraweeView ivAdBanner;
  private DetailsAdapter detailsAdapter;
  private PageMarkView pageMarkView;
  private EasyPagerView pageAutoView;
  /**
   * Favorite state for the current goodsid, set only by onLikeExtras; reqFavoriate refuses to run
   * while it is null and flips its favorite flag on success.
   */
  private LikeExtras likeExtras;
  /**
   * datRequest holds the product-detail request and bagRequest the red-packet request, so
   * onDestroy can destroy whichever is still pending.
   */
  private HttpRequest datRequest, bagRequest;
  private LoadingDialog loadDialog;
  /**
   * Null until a detail reply arrives, and reset to null at the start of each reqGoodsInfo; click
   * handlers test it before using product data.
   */
  private GoodsDetail mGoodsInfo;
  private String goodsid;
  private ImageView postImageBg;
  /**
   * Animated overlay shown while details load; freshContent detaches it from its parent 300 ms
   * after filling the page.
   */
  private ImageView loadingImage;

  @Override
  public void onCreate(Bundle savedIntanceState) {
    super.onCreate(savedIntanceState);
    setContentView(R.layout.page_goodsinfo);
    loadDialog = new LoadingDialog(getActivity());

    shareMenuBar = (TextView) findViewById(R.id.shareMenuBar);
    likesMenuBar = (TextView) findViewById(R.id.likesMenuBar);
    postMenuBar = (TextView) findViewById(R.id.postMenuBar);
    saleMenuBar = (TextView) findViewById(R.id.saleMenuBar);
    postImageBg = (ImageView) findViewById(R.id.postImageBg);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

    pageAutoView = (EasyPagerView) findViewById(R.id.pageAutoView);
    pageMarkView = (PageMarkView) findViewById(R.id.pageMarkView);
    ivAdBanner = (SimpleDraweeView) findViewById(R.id.ivAdBanner);

    ivOpenVip = (ImageView) findViewById(R.id.ivOpenVip);
    ivBackTop = (ImageView) findViewById(R.id.ivBackTop);

    loadingImage = (ImageView) findViewById(R.id.loadingImage);
    uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
    // Scroll events are routed through a FlowScrollDispatcher built on the detail list, and each
    // scroll change calls back into onScrollChange.
    uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
    uiScrollView.setOnScrollListener(this);

    ivOpenVip.setOnClickListener(this);
    ivBackTop.setOnClickListener(this);
    shareMenuBar.setOnClickListener(this);
    postMenuBar.setOnClickListener(this);
    likesMenuBar.setOnClickListener(this);
    saleMenuBar.setOnClickListener(this);
    // 配置加载的动画
    AnimationDrawable drawable = (AnimationDrawable) loadingImage.getDrawable();
    // The drawable is cast to AnimationDrawable, so the layout must give loadingImage a frame
    // animation; started here, it runs until the overlay is removed.
    drawable.start();
    loadingImage.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // Stops the parent from intercepting the gesture, and returning true consumes every
          // touch event, so content under the overlay gets no touches while it is shown.
          v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
      }

    });
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Registers for Msg and LikeExtras events; onDestroy unregisters, so the two calls must stay
    // paired.
    EventBus.getDefault().register(this);
  }

  public void setGoodsId(String goodsid) {
    this.goodsid = goodsid;
    Runnable action1 = new Runnable() {
      @Override
      public void run() {
        reqGoodsInfo(goodsid);
      }
    };
    // The request runs 200 ms later on the view's queue, while goodsid is stored at once, so
    // LikeExtras events that arrive before the reply are already matched against it.
    postDelayed(action1, 200);
  }

  public void updateBarState() {
    // adHeight is the top of the banner's parent within its own parent, and backTopHeight is how
    // far that row still lies below the scroll position. For example, top 900 and scrollY 950 give
    // -50, so the row has scrolled past and the floating buttons are shown.
    View vadView = (View) ivAdBanner.getParent();
    int adHeight = vadView.getTop();
    int scrollY = uiScrollView.getScrollY();
    int backTopHeight = adHeight - scrollY;
    if (backTopHeight <= 0) {
      // Visibility is set only when it differs, so the frequent scroll callbacks make no redundant
      // changes.
      if (ivBackTop.getVisibility() != View.VISIBLE) {
        ivBackTop.setVisibility(View.VISIBLE);
      }
      App appLication = App.getInstance();
      MemberInfo memberInfo = appLication.getMemberInfo();
      // The open-VIP button is offered when member info is missing or not VIP; VIP members never
      // see it.
      if (memberInfo == null || !memberInfo.isvip) {
        if (ivOpenVip.getVisibility() != View.VISIBLE) {
          ivOpenVip.setVisibility(View.VISIBLE);
        }
      } else if (ivOpenVip.getVisibility() != View.GONE) {
        ivOpenVip.setVisibility(View.GONE);
      }
    } else {
      if (ivBackTop.getVisibility() != View.GONE) {
        ivBackTop.setVisibility(View.GONE);
      }
      if (ivOpenVip.getVisibility() != View.GONE) {
        ivOpenVip.setVisibility(View.GONE);
      }
    }
    // This runs on every scroll and user-info change, so the ad banner follows the current VIP
    // state: VIP members get usrbanner and others get vipbanner, the same choice freshContent
    // makes.
    if (mGoodsInfo != null) {
      App appLication = App.getInstance();
      MemberInfo memberInfo = appLication.getMemberInfo();
      if (memberInfo != null && memberInfo.isvip) {
        ImageHelper.initImageUri(ivAdBanner, mGoodsInfo.usrbanner, 1080, 162);
      } else {
        ImageHelper.initImageUri(ivAdBanner, mGoodsInfo.vipbanner, 1080, 162);
      }
    }
  }

  @Override
  public void onScrollChange(View scrollView, int x, int y) {
    // Every scroll position change re-evaluates the floating buttons and the ad banner.
    updateBarState();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGlobalMsg(Msg msg) {
    // Only the user-info message type is handled, since it may change login or VIP state.
    if (msg.getType() == Msg.USERINFO_ACTION.getType()) {
      updateBarState();
    }
  }

  /**
   * 获取商品的收藏状态
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLikeExtras(LikeExtras event) {
    // Events for other products are ignored; the stored event object is the one reqFavoriate later
    // mutates and reposts.
    if (event.goodsid.equals(goodsid)) {
      likesMenuBar.setSelected(event.favorite);
      this.likeExtras = event;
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
    // Only the two requests kept in fields are destroyed and cleared here; the unregister pairs
    // with the register in onCreate.
    if (datRequest != null) {
      datRequest.destroy();
      datRequest = null;
    }
    if (bagRequest != null) {
      bagRequest.destroy();
      bagRequest = null;
    }
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    // Login is checked first: without a user the login screen opens, otherwise the VIP purchase
    // screen opens.
    if (v.getId() == R.id.ivOpenVip) {
      App appLication = App.getInstance();
      LoginUser loginUser = appLication.getLoginUser();
      if (loginUser == null) {
        startActivity(ActivityUsrLogin.class);
      } else {
        startActivity(ActivityVipOpen.class);
      }
    } else if(v.getId()==R.id.ivBackTop) {
      // Both the inner list and the outer scroll view are reset, since the page scrolls in two
      // layers.
      recyclerView.scrollToPosition(0);
      uiScrollView.scrollTo(0, 0);
    } else if(v.getId() == R.id.likesMenuBar) {
      reqFavoriate();
    } else if(v.getId() == R.id.shareMenuBar) {
      // Sharing needs the loaded product for its id, title and URL; the dialog is created once and
      // reused, with fresh share info set each time.
      if (mGoodsInfo == null) {
        ToastHelper.show("未获取到商品信息");
      } else {
        if (shareDialog == null) {
          shareDialog = new ShareGoodDialog(getActivity());
        }
        shareDialog.setShareInfo(mGoodsInfo.id, mGoodsInfo.sharetitle,mGoodsInfo.shareUrl);
        shareDialog.show();
      }
    } else if(v.getId() ==R.id.postMenuBar) {
      App appLication = App.getInstance();
      LoginUser loginUser = appLication.getLoginUser();
      // Checks run in order: login, then loaded product, then ispost. A postable product opens
      // ActivityPostPrice with its task id and product id; otherwise sendCountLog sends a request
      // for this product.
      if (loginUser == null) {
        Intent intent = new Intent(getActivity(), ActivityUsrLogin.class);
        startActivity(intent);
      } else if (mGoodsInfo == null) {
        ToastHelper.show("未获取到商品信息");
      } else if (mGoodsInfo.ispost) {
        Intent intent = new Intent(getActivity(), ActivityPostPrice.class);
        intent.putExtra("taskid", mGoodsInfo.taskid);
        intent.putExtra("goodid", mGoodsInfo.id);
        startActivity(intent);
      } else {
        sendCountLog(goodsid);
      }
    } else if(v.getId() ==R.id.ivAdBanner) {
      // This branch can only fire after freshContent, which is where the banner gets its click
      // listener. A logged-in VIP goes through the same stock and canbuy checks as saleMenuBar, a
      // non-VIP is sent to open VIP, and missing member info only shows a toast.
      App appLication = App.getInstance();
      MemberInfo memberInfo = appLication.getMemberInfo();
      LoginUser loginUser = appLication.getLoginUser();
      if (loginUser == null) {
        startActivity(ActivityUsrLogin.class);
      } else {
        if (memberInfo == null) {
          ToastHelper.show("网络延迟了");
        } else if (memberInfo.isvip) {
          if (mGoodsInfo != null) {
            if (mGoodsInfo.stocks <= 0) {
              ToastHelper.show("宝贝已售空");
            } else if (mGoodsInfo.canbuy) {
              Intent intent = new Intent(getActivity(), ActivityOrderForm.class);
              intent.putExtra("goodsid", goodsid);
              startActivity(intent);
            } else {
              AppBaseActivity activity = (AppBaseActivity) getActivity();
              activity.showAlert("该商品暂不支持购买");
            }
          }
        } else {
          startActivity(ActivityVipOpen.class);
        }
      }
    } else if(v.getId()==R.id.saleMenuBar) {
      // Does nothing until details load; zero or negative stock is reported as sold out before
      // canbuy is checked, so a sold-out item never reaches the order form.
      if (mGoodsInfo != null) {
        if (mGoodsInfo.stocks <= 0) {
          ToastHelper.show("宝贝已售空");
        } else if (mGoodsInfo.canbuy) {
          Intent intent = new Intent(getActivity(), ActivityOrderForm.class);
          intent.putExtra("goodsid", goodsid);
          startActivity(intent);
        } else {
          AppBaseActivity activity = (AppBaseActivity) getActivity();
          activity.showAlert("该商品暂不支持购买");
        }
      }
    }
  }

  /**
   * 提交发布任务
   */
  public void sendCountLog(String goodsid) {
    // The server's message is shown in an alert on both success and failure; the parsed
    // IndexParser is used only for that message.
    BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

      @Override
      public IndexParser create() {
        return new IndexParser();
      }

      @Override
      public void onFailure(@Nullable IndexParser parser) {
        AppBaseActivity activity = (AppBaseActivity) getActivity();
        activity.showAlert(parser.getMessage());
      }

      @Override
      public void onSuccess(IndexParser parser) {
        AppBaseActivity activity = (AppBaseActivity) getActivity();
        activity.showAlert(parser.getMessage());
      }
    };
    // Sends action wantpostgoods with the given id rather than the goodsid field.
    HttpRequest jsonRequest = HttpRequest.newInstance();
    jsonRequest.add("goodsid", goodsid);
    jsonRequest.add("action", "wantpostgoods");
    jsonRequest.getbean(callback);
  }

  public void reqGoodsInfo(String goodsid) {
    // Clearing the old product first makes click handlers treat the page as unloaded until the new
    // reply arrives, and any earlier detail request is destroyed before the new one replaces it in
    // datRequest.
    mGoodsInfo = null;
    if (datRequest != null) {
      datRequest.destroy();
    }
    BeanCallback<GoodsDetail> callback = new BeanCallback<GoodsDetail>() {

      @Override
      public GoodsDetail create() {
        return new GoodsDetail();
      }

      @Override
      public void onFailure(GoodsDetail parser) {
        ToastHelper.show(parser.getMessage());
      }

      @Override
      public void onSuccess(GoodsDetail parser) {
        // The reply becomes the current product, and the whole page is filled from it.
        mGoodsInfo = parser;
        freshContent();
      }
    };
    HttpRequest jsonRequest = HttpRequest.newInstance();
    jsonRequest.add("goodsid", goodsid);
    jsonRequest.add("action", "getgoodsinfo");
    datRequest = jsonRequest.getbean(callback, -1);
  }

  public void freshContent() {
    // Two fixed decimals, so 12.5 prints as 12.50.
    DecimalFormat df = new DecimalFormat("0.00");
    TextView ivDiscount = (TextView) findViewById(R.id.ivDiscount);
    ivDiscount.setText(mGoodsInfo.percent + "折");
    // The discount is shown as a number followed by 折, and is hidden when it is 0 or less or 100
    // or more; nothing in this method makes it visible again.
    if (mGoodsInfo.percent <= 0 || mGoodsInfo.percent >= 100) {
      ivDiscount.setVisibility(View.GONE);
    }
    TextView dealcount = (TextView) findViewById(R.id.dealcount);
    dealcount.setText("成交" + mGoodsInfo.dealcount + "笔");
    TextView textTitle = (TextView) findViewById(R.id.textTitle);
    textTitle.setText(mGoodsInfo.title);
    TextView salePrice = (TextView) findViewById(R.id.salePrice);
    salePrice.setText("￥ " + df.format(mGoodsInfo.saleprice));
    TextView markPrice = (TextView) findViewById(R.id.markPrice);
    markPrice.setText("￥ " + df.format(mGoodsInfo.marketprice) + "元 ");
    markPrice.getPaint().setAntiAlias(true);// 抗锯齿
    // setFlags replaces all paint flags with strike-through plus anti-aliasing, which crosses out
    // the market price.
    markPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    TextView textScore = (TextView) findViewById(R.id.textScore);
    textScore.setText(mGoodsInfo.score + "蜂蜜");
    TextView textSource = (TextView) findViewById(R.id.textSource);
    textSource.setText("货源：" + mGoodsInfo.source);
    TextView textStock = (TextView) findViewById(R.id.textStock);
    textStock.setText("仅剩" + mGoodsInfo.stocks + "件");
    App appLication = App.getInstance();
    MemberInfo memberInfo = appLication.getMemberInfo();
    // Same VIP-based banner choice as updateBarState.
    if (memberInfo != null && memberInfo.isvip) {
      ImageHelper.initImageUri(ivAdBanner, mGoodsInfo.usrbanner, 1080, 162);
    } else {
      ImageHelper.initImageUri(ivAdBanner, mGoodsInfo.vipbanner, 1080, 162);
    }
    // The ad banner becomes clickable only here, after mGoodsInfo is set.
    ivAdBanner.setOnClickListener(this);
    TextView tvUsrHoney = (TextView) findViewById(R.id.tvUsrHoney);
    TextView tvVipHoney = (TextView) findViewById(R.id.tvVipHoney);
    tvUsrHoney.setText("" + mGoodsInfo.givescore);
    tvVipHoney.setText("" + mGoodsInfo.givevipscore);
    final View honeyView = (View)tvUsrHoney.getParent();
    ViewTreeObserver vto = honeyView.getViewTreeObserver();
    // The honey box is placed relative to its FrameLayout parent once sizes are known; a 1000 by
    // 400 parent gives leftMargin 200 and topMargin 52. The listener removes itself after one
    // pass, because setLayoutParams triggers another layout that would call it again.
    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        FrameLayout parent = ((FrameLayout)honeyView.getParent());
        int parentWidth = parent.getMeasuredWidth();
        int parentHeght  = parent.getMeasuredHeight();
        int leftMargin = (int)(0.20f*parentWidth);
        int topMargin = (int)(0.13f*parentHeght);
        FrameLayout.LayoutParams lp = (LayoutParams) honeyView.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        honeyView.setLayoutParams(lp);
        ViewTreeObserver vto = honeyView.getViewTreeObserver(); 
        vto.removeOnGlobalLayoutListener(this);
      }
    });
    // The comment block is filled and shown only when the product has a comment; otherwise it
    // stays as laid out.
    if (mGoodsInfo.comments != null) {
      SimpleDraweeView ivUsrImage = (SimpleDraweeView) findViewById(R.id.ivUsrImage);
      ImageHelper.initImageUri(ivUsrImage, mGoodsInfo.comments.photo, 90, 90);
      TextView tvUsrLable = (TextView) findViewById(R.id.tvUsrLable);
      tvUsrLable.setText(mGoodsInfo.comments.usernick);
      TextView tvJobLable = (TextView) findViewById(R.id.tvJobLable);
      tvJobLable.setText(mGoodsInfo.comments.job);
      View parent = (View) ivUsrImage.getParent();
      parent.setVisibility(View.VISIBLE);
      TextView tvContents = (TextView) findViewById(R.id.tvContents);
      tvContents.setText(mGoodsInfo.comments.content);
      tvContents.setVisibility(View.VISIBLE);
    }
    int favsize = mGoodsInfo.favusr.size();
    // At most eight avatars are shown. They fill children 1 onward of lrFavourite, leaving child 0
    // untouched, so the layout must hold at least favsize plus one children.
    favsize = Math.min(favsize, 8);
    if (favsize > 0) {
      LinearLayout frFavourite = (LinearLayout) findViewById(R.id.lrFavourite);
      frFavourite.setVisibility(View.VISIBLE);
      for (int i = 0; i < favsize; i++) {
        String url = mGoodsInfo.favusr.get(i);
        SimpleDraweeView image = (SimpleDraweeView) frFavourite.getChildAt(i + 1);
        ImageHelper.initImageUri(image, url, 72, 72);
      }
    }
    // 初始化广告图片
    pageMarkView.setVisibility(mGoodsInfo.bannerlist.size() > 1 ? View.VISIBLE : View.GONE);
    // The page marker shows only when there is more than one banner, and each turn passes max
    // before page to setPageInfo.
    pageAutoView.setOnTurnListener(new OnTurnListener() {
      @Override
      public void onTurnPage(int page, int max) {
        pageMarkView.setPageInfo(max, page);
      }
    });
    BannersAdapter adapter = new BannersAdapter(mGoodsInfo.bannerlist);
    pageAutoView.setAdapter(adapter);
    List<CloudImage> imagelist = mGoodsInfo.imagelist;
    // A red packet is placed only when redStatus is 1 and there are images. The index is uniform
    // from 0 to size minus 1, so 5 images give 0 to 4; -1 means no row shows it.
    if (mGoodsInfo.redStatus == 1 && imagelist.size() > 0) {
      int datasize = imagelist.size();
      Random random = new Random();
      int bagIndex = random.nextInt(datasize);
      detailsAdapter = new DetailsAdapter(imagelist, bagIndex);
    } else {
      detailsAdapter = new DetailsAdapter(imagelist, -1);
    }
    recyclerView.setAdapter(detailsAdapter);
    // The post and buy buttons get a grey background when their action is unavailable; both colors
    // are opaque ARGB values.
    postImageBg.setBackgroundColor(mGoodsInfo.ispost ? 0xfff2d321 : 0xffdedede);
    ImageView saleMenBg = (ImageView) findViewById(R.id.saleMenBg);
    if (!mGoodsInfo.canbuy) {
      saleMenBg.setBackgroundColor(0xffdedede);
    }
    // The overlay is detached 300 ms after content is filled, which ends the touch blocking set up
    // in onCreate.
    loadingImage.postDelayed(new Runnable() {

      @Override
      public void run() {
        ViewGroup uiScrollView = (ViewGroup)loadingImage.getParent();
        uiScrollView.removeView(loadingImage);
      }
    }, 300);
  }

  public void reqFavoriate() {
    App appLication = App.getInstance();
    LoginUser loginUser = appLication.getLoginUser();
    // Favoriting needs a logged-in user and a LikeExtras already received for this product; the
    // loading dialog appears only once the request is about to be sent.
    if (loginUser == null) {
      Intent intent = new Intent(getActivity(), ActivityUsrLogin.class);
      startActivity(intent);
    } else if (likeExtras == null) {
      ToastHelper.show("网络状态不好稍后再试");
    } else {
      loadDialog.show();
      BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
        @Override
        public IndexParser create() {
          return new IndexParser();
        }

        @Override
        public void onFailure(@Nullable IndexParser obj) {
          ToastHelper.show(obj.getMessage());
          loadDialog.dismiss();
        }

        @Override
        public void onSuccess(IndexParser obj) {
          loadDialog.dismiss();
          // The flag is flipped locally instead of read from the reply. The same object is posted
          // so other subscribers see the new state, and this page also receives it and sets the
          // same selection again.
          likeExtras.favorite = !likeExtras.favorite;
          likesMenuBar.setSelected(likeExtras.favorite);
          EventBus bus = EventBus.getDefault();
          bus.post(likeExtras);
          ToastHelper.show(obj.getMessage());
        }
      };
      HttpRequest jsonRequest = HttpRequest.newInstance();
      jsonRequest.setDelayTime(1000);
      jsonRequest.add("goodsid", goodsid);
      jsonRequest.add("action", "addtofavorite");
      jsonRequest.getbean(callback);
    }
  }

  public void handleRedBag() {
    LoginUser loginUser = App.getInstance().getLoginUser();
    if (loginUser == null) {
      startActivity(ActivityUsrLogin.class);
    } else {
      // Only login is checked here; the request sends mGoodsInfo.redToken, so it relies on details
      // having been loaded by freshContent.
      loadDialog.show();
      BeanCallback<GetRedBag> callback = new BeanCallback<GetRedBag>() {
        @Override
        public GetRedBag create() {
          return new GetRedBag();
        }

        @Override
        public void onFailure(@Nullable GetRedBag obj) {
          ToastHelper.show(obj.getMessage());
          loadDialog.dismiss();
        }

        @Override
        public void onSuccess(GetRedBag obj) {
          loadDialog.dismiss();
          // After a successful claim the packet is removed from the list, a sound plays, and the
          // opened-packet dialog shows the reply.
          detailsAdapter.hiddenBagIndex();
          SoundPoolHelper.getInance().playSounce(R.raw.money_income);
          OpenPacketDialog dialog = new OpenPacketDialog(getActivity());
          dialog.setBagData(obj).show();
        }
      };
      HttpRequest jsonRequest = HttpRequest.newInstance();
      jsonRequest.add("token", mGoodsInfo.redToken);
      jsonRequest.add("action", "getredbag");
      bagRequest = jsonRequest.getbean(callback);
    }
  }

  /**
   * Binds detail images to list rows and shows a red-packet button on the row at bagIndex, or on
   * no row when bagIndex is -1. randomX is drawn once per adapter and clamped to 0.3 to 0.7, so
   * every row created by this adapter puts the button at the same horizontal spot.
   */
  private class DetailsAdapter extends Adapter<DetailsHolder> {
    private List<CloudImage> imageslit;
    private int bagIndex;
    private double randomX;

    public DetailsAdapter(List<CloudImage> imageslist, int bagIndex) {
      this.imageslit = imageslist;
      this.bagIndex = bagIndex;
      randomX  = Math.random();
      // For example, 0.12 becomes 0.3 and 0.91 becomes 0.7, while values in between stay as drawn.
      if(randomX < 0.3f ) {
        randomX = 0.3f;
      }
      if(randomX > 0.7f) {
        randomX = 0.7f;
      }
    }

    /**
     * Setting -1 matches no position, and rebinding every row hides the button wherever it was.
     */
    public void hiddenBagIndex() {
      this.bagIndex = -1;
      notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
      // Every row uses the same view type, so any holder can be reused for any position.
      return 0x02;
    }

    @Override
    public DetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      final View itemView = inflater.inflate(R.layout.item_details_view, parent, false);
      final DetailsHolder holder = new DetailsHolder(itemView);
      ViewTreeObserver vto = itemView.getViewTreeObserver();
      // Runs once after the row is first measured. A fraction up to 0.5 becomes a left margin and
      // anything above becomes a right margin; randomX 0.62 on a 1080 px row gives rightMargin
      // 669. The cast requires redBag's parent to be a FrameLayout.
      vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          int parentWidth = itemView.getMeasuredWidth();
          FrameLayout.LayoutParams lp = (LayoutParams) holder.redBag.getLayoutParams();
          if(randomX <= 0.5d) {
            int leftMargin = (int)(randomX*parentWidth);
            lp.leftMargin = leftMargin;
          } else {
            int rightMargin = (int)(randomX*parentWidth);
            lp.rightMargin = rightMargin;
          }
          holder.redBag.setLayoutParams(lp);
          ViewTreeObserver vto = itemView.getViewTreeObserver();
          vto.removeOnGlobalLayoutListener(this);
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(DetailsHolder holder, int position) {
      CloudImage info  = imageslit.get(position);
      // The aspect ratio is width over height, so a 1080 by 1620 image gives about 0.667 and the
      // row height follows the image.
      float value = (float) info.width / (float) info.height;
      holder.image.setAspectRatio(value);
      ImageHelper.initImageUri(holder.image, info.url, 1080, 1920);
      // Holders are recycled, so any pulse animation from a previous binding is cancelled before
      // deciding whether this row shows the packet.
      if (holder.breathSet != null) {
        holder.breathSet.cancel();
        holder.breathSet = null;
      }
      if (position == bagIndex) {
        holder.redBag.setVisibility(View.VISIBLE);
        int duration = 2000;
        // Scale X, scale Y and alpha each run from 0.8 to 1.0 over 2000 ms with a repeat count of
        // -1, which repeats indefinitely, and they play together as one pulse.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(holder.redBag, "scaleX", 0.8f, 1.0f);
        a1.setDuration(duration);
        a1.setInterpolator(new BreatheInterpolator());
        a1.setRepeatCount(-1);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(holder.redBag, "scaleY", 0.8f, 1.0f);
        a2.setDuration(duration);
        a2.setInterpolator(new BreatheInterpolator());
        a2.setRepeatCount(-1);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(holder.redBag, "alpha", 0.8f, 1.0f);
        a3.setDuration(duration);
        a3.setInterpolator(new BreatheInterpolator());
        a3.setRepeatCount(-1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(a1, a2, a3);
        set.start();
        holder.breathSet = set;
      } else {
        holder.redBag.setVisibility(View.GONE);
      }
      // The listener is set on every bind, but it only matters on the row where the button is
      // visible.
      holder.redBag.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          handleRedBag();
        }
      });
    }

    @Override
    public int getItemCount() {
      return imageslit.size();
    }
  }

  /**
   * breathSet holds the running pulse animation so a later bind can cancel it.
   */
  private class DetailsHolder extends ViewHolder {
    private SimpleDraweeView image;
    private ImageView redBag;
    private AnimatorSet breathSet;

    public DetailsHolder(View itemView) {
      super(itemView);
      image = (SimpleDraweeView) itemView.findViewById(R.id.image);
      redBag = (ImageView) itemView.findViewById(R.id.redBag);
    }
  }

  /**
   * Supplies one banner image per list entry to the pager; getView inflates a row only when no
   * convertView is given and reuses it otherwise.
   */
  public class BannersAdapter extends BaseAdapter {
    private List<CloudImage> bannerlist;

    public BannersAdapter(List<CloudImage> bannerlist) {
      this.bannerlist = bannerlist;
    }

    @Override
    public int getCount() {
      return bannerlist.size();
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
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        convertView = layoutInflater.inflate(R.layout.item_bannerview, parent, false);
      }
      CloudImage info = bannerlist.get(position);
      SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.image);
      ImageHelper.initImageUri(image, info.url, 1080, 1080);
      return convertView;
    }
  }
}
