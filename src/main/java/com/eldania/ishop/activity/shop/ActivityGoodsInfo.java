/*
 * Shows one product's detail screen for the goods id passed in the launching intent, and loads
 * that product's favourite state for the logged-in user. The page content is built and drawn by a
 * PageGoodsInfo object inside the swipe layout, and this activity forwards its create, resume,
 * pause and destroy calls to that page. The activity closes when the back image is tapped or when
 * the swipe layout reports a swipe-close. The favourite request result is not applied here: a
 * successful LikeExtras is posted on the default EventBus for any subscriber.
 */
package com.eldania.ishop.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.SwipeLayout;

import org.greenrobot.eventbus.EventBus;

public class ActivityGoodsInfo extends AppBaseActivity implements SwipeLayout.OnSwipeListener {

	/**
	 * Owns the screen's content; each lifecycle call of this activity is forwarded to it, and
	 * onDestroy recycles it last.
	 */
	private PageGoodsInfo pageDetail;
	private SwipeLayout rootLayout;
	private ImageView returnImage;
	private HttpRequest favRequest;
	
	/**
	 * Callers should start this screen through this method, because onCreate reads the "goodsid"
	 * extra and needs it to be present.
	 */
	public static void open(Activity caller, String goodsid) {
		Intent intent = new Intent(caller, ActivityGoodsInfo.class);
		intent.putExtra("goodsid", goodsid);
		caller.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_goodsinfo);
		
		//状态栏
		StatusBarCompat.translucentStatusBar(this, true);
		
		//控件初始化
		rootLayout = (SwipeLayout) findViewById(R.id.rootLayout);
		pageDetail = new PageGoodsInfo();
		// The page gets the whole extras bundle and the swipe layout as its container, so install
		// has to run before the page's onCreate and before setGoodsId.
		pageDetail.install(getIntent().getExtras(), this, rootLayout);
		pageDetail.onCreate(savedInstanceState);
		
		returnImage = (ImageView) findViewById(R.id.returnImage);
		StatusBarCompat.fitSystemWithMargin(this, returnImage);
		
		//初始化
		returnImage.setVisibility(View.VISIBLE);
		
		String goodsid = getIntent().getExtras().getString("goodsid");
		pageDetail.setGoodsId(goodsid);

		rootLayout.setOnSwipeListener(this);
		returnImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A delay of 0 sends the first favourite request straight away; only the network-failure
		// retry passes a positive delay.
		initFavorite(goodsid, 0);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		pageDetail.onResume();
	}
	
	@Override
	protected void onPause() {
		// The page is paused before the base activity, which is the reverse of onResume, where the
		// base runs first.
		pageDetail.onPause();
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		// The pending favourite request is destroyed before the page is torn down.
		if(favRequest != null) 
			favRequest.destroy();		
		
		pageDetail.onDestroy();
		pageDetail.recycle();
		super.onDestroy();
	}
	
	@Override
	public void onSwipeClose() {
		finish();
	}
	
	/**
	 * Without a logged-in user nothing is sent. Any request still in flight is destroyed first, so
	 * at most one favourite request is held in favRequest.
	 */
	public void initFavorite(final String goodsid, int delay) {
		final LoginUser usr = App.getInstance().getLoginUser();
		if(usr==null) 
			return;
		
		if(favRequest!=null) {
			favRequest.destroy();
			favRequest = null;
		}
		
		BeanCallback<LikeExtras> fvCallback = new BeanCallback<LikeExtras>() {
			@Override
			public LikeExtras create() {
				return new LikeExtras(goodsid);
			}

			@Override
			public void onFailure(@Nullable LikeExtras data) {
				// Only network failures are retried, each after 300 ms and with no limit on the
				// count; other failures are dropped without notice.
				if(data.netFailure()) {
					initFavorite(goodsid, 300);
				}
			}

			@Override
			public void onSuccess(LikeExtras data) {
				// The result is handed on by event and not applied to any view here.
				EventBus.getDefault().post(data);
			}
		};
		favRequest = HttpRequest.newInstance().add("userid", usr.userid)
				.add("goodsid", goodsid).add("taskid", 0).add("action", "getgoodsisfavandpost");
		
		if(delay>0) 
			favRequest.setDelayTime(delay);
		
		favRequest.getbean(fvCallback, -1);
	}
}
