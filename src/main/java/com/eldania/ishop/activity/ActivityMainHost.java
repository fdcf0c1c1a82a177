/*
 * Hosts the three bottom-tab pages (home group, found view, user center) through TabActivity. It
 * also manages a draggable HomeLayout that holds a category list and an embedded goods-detail
 * page. Selection and network results arrive as events: a GoodsClass from the category list, a
 * GoodsPost that rebuilds the detail page and starts an initFavorite lookup, and Msg values for
 * boot, login, logout and home-tab changes. The fields mainPosition, homePosition, postExtras and
 * circleIsShow are shared by onPageSelected, onGlobalMsg, setCircleView and setHomeLayout.
 * Together they decide the centre button's label, whether it is raised or dropped, and which panel
 * content is visible.
 */
package com.eldania.ishop.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.activity.found.PageFoundView;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.shop.HomeTabGroup;
import com.eldania.ishop.activity.shop.PageGoodsInfo;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.user.PageUsrCenter;
import com.eldania.ishop.activity.vip.ActivityVipTaste;
import com.eldania.ishop.activity.vip.helper.VipTasteTimer;
import com.eldania.ishop.adapter.DefaultMenuHolder;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.HomeLoginDialog;
import com.eldania.ishop.dialog.SeekPriceDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.TabActivity;
import com.eldania.ishop.pager.TabConfig;
import com.eldania.ishop.pager.TabDisplay;
import com.eldania.ishop.parser.GoodsClass;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PostExtras;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.HomeLayout;
import com.eldania.ishop.widget.TabBarLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityMainHost extends TabActivity implements View.OnClickListener{
    private TabBarLayout tabBarLayout;
    private TextView circle_lable;
    private RecyclerView classRecycle;
    private ImageView offerImage,shareImage;
    private HomeLayout homeLayout;
    private FrameLayout goodsContent;
    /**
     * Time of the last Back press that showed the exit toast. It is compared in onBackPressed to
     * detect a second press.
     */
    private long mLastPressed;
    /**
     * These request codes are handed to the TabConfig of each page in onCreate.
     */
    public final static int REQUEST_START_CODE = 1;
    public final static int REQUEST_FIND_CODE  = 1;
    public final static int REQUEST_USER_CODE  = 1;
    public final static int REQUEST_COIN_CODE  = 1;
    /**
     * Holds the single in-flight extras lookup; initFavorite destroys the previous one before
     * replacing it, and onDestroy destroys whatever remains.
     */
    private HttpRequest currRequest;
    private ConfirmDialog upgradeDialog;
    private HomeLoginDialog loginDialog;
    /**
     * Last goods task received; its goodsid and id are reused to refresh postExtras on resume and
     * after login.
     */
    private GoodsPost        mGoodsTask;
    /**
     * Bid and favorite state for mGoodsTask; it is reset to null for each new task, so the label
     * reads "..." until the lookup answers.
     */
    private PostExtras       postExtras;
    private PageGoodsInfo    pageDetails;
    private SeekPriceDialog  priceDialog;
    /**
     * Selected bottom tab; -1 until the first onPageSelected call.
     */
    private int mainPosition;
    /**
     * Inner tab of the home group taken from HOME_TAB_CHANGE; -1 until that message arrives.
     */
    private int homePosition;
    private final Handler mHandler = new Handler();

    @Override
    public TabDisplay getTabDisplay() {
        return (TabDisplay) findViewById(R.id.tabDisplay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainhost);
        // Any button dismisses the upgrade dialog; only the confirm button opens the download
        // address from the boot data.
        upgradeDialog =new ConfirmDialog(this);
        upgradeDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(i==ConfirmDialog.BUTTON_CONFIRM_ID){
                    SystemBoot systemBoot= App.getInstance().getSystemBoot();
                    openWebBrowser(systemBoot.androidUrl);
                }
            }
        });
        upgradeDialog.setConfirmText("去下载");

        priceDialog=new SeekPriceDialog(this);

        // With -1, setCircleView leaves the label untouched and setHomeLayout falls through to its
        // default branch (goods content visible).
        mainPosition=-1;
        homePosition=-1;
        homeLayout= (HomeLayout)findViewById(R.id.homeLayout);
        goodsContent= (FrameLayout)findViewById(R.id.goodsContent);
        offerImage = (ImageView)findViewById(R.id.offerImage);
        shareImage = (ImageView)findViewById(R.id.shareImage);
        circle_lable = (TextView) findViewById(R.id.circle_lable);
        classRecycle= (RecyclerView)  findViewById(R.id.classRecycle);
        tabBarLayout = (TabBarLayout)findViewById(R.id.tabBarLayout);

        StatusBarCompat.translucentStatusBar(this, true);

        final int space=getResources().getDimensionPixelSize(R.dimen.category_space);
        classRecycle.setLayoutManager( new LinearLayoutManager(this));
        // Adds category_space pixels under every category row.
        classRecycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom=space;
            }
        });
        List<GoodsClass> datalist= App.getInstance().getGoodsClass();
        if(datalist!=null&&datalist.size()>0){
            ClassAdapter classAdapter = new ClassAdapter(datalist);
            classRecycle.setAdapter(classAdapter);

            // Posting the first category gives listeners a starting selection, while the adapter's
            // selected index stays -1, so no row is highlighted yet.
            EventBus.getDefault().post(datalist.get(0));
        }

        findViewById(R.id.tabCoin).setOnClickListener(this);
        offerImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);

        View tabHome = findViewById(R.id.tabHome);
        View tabFind = findViewById(R.id.tabFind);
        View tabUser = findViewById(R.id.tabUser);

        HomeTabGroup pageHome = new HomeTabGroup();
        PageFoundView pageFind  = new PageFoundView();
        PageUsrCenter pageUser= new PageUsrCenter();

        pageHome.setHomeLayout(homeLayout);

        // onPageSelected and interceptTab compare positions against 0, 1 and 2 for these three
        // pages.
        TabConfig<HomeTabGroup> config0 = new TabConfig<HomeTabGroup>(tabHome, pageHome,this).
                setRequestCode(REQUEST_START_CODE);
        TabConfig<PageFoundView> config1 = new TabConfig<PageFoundView>(tabFind, pageFind,this).
                setRequestCode(REQUEST_FIND_CODE);
        TabConfig<PageUsrCenter> config2 = new TabConfig<PageUsrCenter>(tabUser, pageUser,this).
                setRequestCode(REQUEST_USER_CODE);
        installPages(config0,config1,config2);

        // checkUpgrade dereferences the boot data, so here it runs only when that data already
        // exists; otherwise SYSTEM_BOOT_DONE triggers it later.
        if(App.getInstance().getSystemBoot()!=null){
            checkUpgrade();
        }

        // dispareCicle reads child bounds and measured heights, which are only valid after layout.
        // The flag makes it run on the first layout pass only, even though the listener keeps
        // being called afterwards.
        offerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	boolean isFirst = true;
			@Override
			public void onGlobalLayout() {
				if (isFirst) {
					dispareCicle();
					isFirst = false;
				}
			}
		});

        //首次登陆時判斷
        Runnable r=new Runnable() {
            // Runs ten seconds after creation and prompts for login only if nobody has logged in
            // by then. onDestroy removes it if the activity goes away first.
            @Override
            public void run() {
                LoginUser loginUser=App.getInstance().getLoginUser();
                if(loginUser==null){
                    loginDialog=new HomeLoginDialog(ActivityMainHost.this);
                    loginDialog.show();
                }
            }
        };
        mHandler.postDelayed(r, 10*1000);
    }

    /**
     * Builds a fresh detail page inside goodsContent and drives its lifecycle by hand (create,
     * then resume). It needs mGoodsTask to be set, which OnPostGoods does before calling it. The
     * page's return image uses this activity as click listener, which closes the panel.
     */
    public void installDetails(){
        pageDetails=new PageGoodsInfo();
        pageDetails.install(null,this,goodsContent);
        pageDetails.onCreate(null);
        pageDetails.setGoodsId(mGoodsTask.goodsid);
        pageDetails.onResume();
        ImageView imageView=(ImageView)pageDetails.findViewById(R.id.returnImage);
        StatusBarCompat.fitSystemWithMargin(this,imageView);
        imageView.setOnClickListener(this);
    }
    /**
     * Pauses only a resumed page, then destroys and recycles it. Setting the field to null makes
     * onResume and onPause skip it afterwards.
     */
    public void destroyDetails(){
        if(pageDetails!=null){
            if(pageDetails.isResume())pageDetails.onPause();
            pageDetails.onDestroy();
            pageDetails.recycle();
            pageDetails=null;
        }
    }
    /**
     * Forwards resume to the embedded page and refreshes the bid state, because login status may
     * have changed in another activity.
     */
    public void onResume() {
        super.onResume();
        if(pageDetails!=null){
            pageDetails.onResume();
        }
        if(mGoodsTask!=null){
            initFavorite(mGoodsTask.goodsid,mGoodsTask.id);
        }
    }
    /**
     * The embedded page is paused before the activity's own pause.
     */
    public void onPause() {
        if(pageDetails!=null){
            pageDetails.onPause();
        }
        super.onPause();
    }
    /**
     * Tears down the detail page, cancels the pending lookup and drops all delayed runnables
     * (login prompt, VIP taste) before the activity is destroyed.
     */
    public void onDestroy() {
        destroyDetails();
        if (currRequest != null) currRequest.destroy();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * A new goods task replaces the detail page. Clearing postExtras first makes the label show
     * the placeholder until initFavorite answers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPostGoods(GoodsPost ev){
        mGoodsTask=ev;
        postExtras=null;
        destroyDetails();
        installDetails();
        setCircleView();
        initFavorite(ev.goodsid,ev.id);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Return image of the embedded detail page.
            case R.id.returnImage: {
                homeLayout.hidePanel();
            } break;
            // A logged-out user is sent to login. A logged-in user gets nothing while postExtras
            // is still null, a toast if already bid, and otherwise the price dialog for the
            // current task.
            case R.id.offerImage: {
                LoginUser loginUser=App.getInstance().getLoginUser();
                if(loginUser==null){
                    Intent intent = new Intent(this,ActivityUsrLogin.class);
                    startActivity(intent);
                }else{
                    if(postExtras!=null){
                        if(postExtras.havepost){
                            ToastHelper.show("您已经出过价了");
                        }else{
                            priceDialog.setGoodsTask(mGoodsTask);
                            priceDialog.show();
                        }
                    }
                }
            } break;
            case R.id.shareImage: {
                LoginUser loginUser=App.getInstance().getLoginUser();
                if(loginUser==null){
                    Intent intent = new Intent(this,ActivityUsrLogin.class);
                    startActivity(intent);
                }else{
                    //分享
                    Intent intent = new Intent(this,ActivityNewFound.class);
                    startActivity(intent);
                }
            } break;
            case R.id.tabCoin: {
                LoginUser usr = App.getInstance().getLoginUser();
                // The score screen opens only for a logged-in user; otherwise the login screen
                // opens instead.
                Class<?> aClass =usr!=null? ActivityScoreInfo.class : ActivityUsrLogin.class;
                Intent intent = new Intent(this,aClass);
                startActivity(intent);
            } break;
        }
    }
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        mainPosition=position;
        if(mainPosition==0){
            if(homePosition==0){
                if(circleIsShow){
                    dispareCicle();
                }
            }
            if(homePosition==1){
                if(!circleIsShow){
                    appearCircle();
                }
            }
        }else if(mainPosition==1){
            if(!circleIsShow){
                appearCircle();
            }
        }else{
            if(circleIsShow){
                dispareCicle();
            }
        }
        // The offer image shows only on the home tab and the share image only on the found tab.
        offerImage.setVisibility(mainPosition==0?View.VISIBLE:View.GONE);
        shareImage.setVisibility(mainPosition==1?View.VISIBLE:View.GONE);

        setCircleView();
        setHomeLayout();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalMsg(Msg ev) {
        if(ev.getType()==Msg.SYSTEM_BOOT_DONE.getType()){
            List<GoodsClass> datalist= App.getInstance().getGoodsClass();
            // Once boot data is ready, a new adapter replaces the category list.
            ClassAdapter classAdapter = new ClassAdapter(datalist);
            classRecycle.setAdapter(classAdapter);
            checkUpgrade();
        }else if(ev.getType()==Msg.ONEXPIRED_ACTION.getType()){
            //过期
            Intent intent = new Intent(ActivityMainHost.this, ActivityUsrLogin.class);
            startActivity(intent);
        }else if(ev.getType()==Msg.USR_LOGIN_ACTION.getType()){
            // When vipexp is 1, the taste screen opens after ten seconds, and VipTasteTimer is
            // given the same 10 000 ms delay.
            if(App.getInstance().getLoginUser().vipexp==1){
                //显示体验页
                Runnable r=new Runnable() {
                    @Override public void run() {
                        Intent intent = new Intent(ActivityMainHost.this, ActivityVipTaste.class);
                        startActivity(intent);
                    }
                };
                mHandler.postDelayed(r,10*1000);
                new VipTasteTimer().requestTasteReturn(10*1000);
            }
            if(mGoodsTask!=null) {
                initFavorite(mGoodsTask.goodsid, mGoodsTask.id);
            }
            if(loginDialog!=null) {
                loginDialog.dismiss();
            }
        }else if(ev.getType()==Msg.LOGIN_OUT_ACTION.getType()){
            // After logout, switches back to the first tab.
            switchCurrent(0);
        }else if(ev.getType()==Msg.SYSTEM_BOOT_DONE.getType()){
            //檢查升級
            checkUpgrade();
        } else if (ev.getType() == Msg.HOME_TAB_CHANGE.getType()) {
            // The message's int carries the home group's inner tab index, which drives the same
            // raise and drop rules as onPageSelected.
            homePosition = ev.getInt();
            if (homePosition == 0) {
                if (circleIsShow) {
                    dispareCicle();
                }
            }
            if (homePosition == 1) {
                if (!circleIsShow) {
                    appearCircle();
                }
            }
            setCircleView();
            setHomeLayout();
        }
    }
    @Override
    public void socketPostExt(SocketPost ev) {
        LoginUser loginUser=App.getInstance().getLoginUser();
        if(loginUser!=null&&postExtras!=null){
            if(loginUser.userid.equals(ev.userid)&&postExtras.taskid.equals(ev.taskid)){
                postExtras.havepost=true;
                postExtras.postPrice=ev.price;
                setCircleView();
            }
        }
    }
    /**
     * Sets the label only on tabs 0 and 1. Tab 0 shows the bid price truncated to an int (for
     * example 99.9 shows "99"), the placeholder while loading, or the bid prompt.
     */
    public void setCircleView() {
        if(mainPosition==0){
            if(App.getInstance().getLoginUser()==null){
                circle_lable.setText("还价");
            }else if(postExtras==null){
                circle_lable.setText("...");
            }else if(postExtras.havepost){
                int val=(int)postExtras.postPrice;
                circle_lable.setText(val+"");
            }else{
                circle_lable.setText("还价");
            }
        }else if(mainPosition==1){
            circle_lable.setText("分享");
        }
    }
    /**
     * Chooses one of three states. On tabs after home, the drag size is 0 and both contents are
     * hidden. On home inner tab 0, the panel drags by category_width and shows the category list.
     * In every other case, goods content shows with drag size -1. Dragging is enabled only for
     * home inner tab 1, and the panel is closed on every change.
     */
    public void setHomeLayout() {
        int dragSize=-1;
        int classVisibility=View.GONE;
        int goodsVisibility=View.VISIBLE;
        if(mainPosition >0){
            dragSize=0;
            classVisibility=View.GONE;
            goodsVisibility=View.GONE;
        }else if(homePosition==0){
            dragSize=getResources().getDimensionPixelSize(R.dimen.category_width);
            classVisibility=View.VISIBLE;
            goodsVisibility=View.GONE;
        }

        homeLayout.setDragSize(dragSize);
        homeLayout.hidePanel();
        classRecycle.setVisibility(classVisibility);
        goodsContent.setVisibility(goodsVisibility);
        homeLayout.setDragable(mainPosition==0&&homePosition==1);
    }
    @Override
    public boolean interceptTab(int position) {
        if(position==2&&App.getInstance().getLoginUser()==null){
            Intent intent = new Intent(this,ActivityUsrLogin.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * True when the centre button sits at rest. It starts false, but the first layout pass calls
     * dispareCicle so that the flag matches the view.
     */
    private boolean circleIsShow=false;
    /**
     * Drops child 2 by twice its height and slides children 1 and 3 so that the four remaining
     * centres are evenly spaced. Example: centres 50, 150, 350 and 450 give dw = 133, xr1 = 183
     * and xr3 = 317. Child 1 then moves by +33 and child 3 by -33.
     */
    public void dispareCicle() {
		View tar0 = tabBarLayout.getChildAt(0);
		View tar1 = tabBarLayout.getChildAt(1);
		View tar2 = tabBarLayout.getChildAt(2);
		View tar3 = tabBarLayout.getChildAt(3);
		View tar4 = tabBarLayout.getChildAt(4);

		int duration=480;
		int height = 2 * tar2.getMeasuredHeight();
		int left0=(tar0.getLeft()+tar0.getRight())/2;
		int left1=(tar1.getLeft()+tar1.getRight())/2;
		int left3=(tar3.getLeft()+tar3.getRight())/2;
		int left4=(tar4.getLeft()+tar4.getRight())/2;
		int dw   =(left4-left0)/3;
		int xr1  =left0+dw;
		int xr3  =left4-dw;

		Animator ra1 = ObjectAnimator.ofFloat(tar1, "translationX", 0,xr1-left1).setDuration(duration);
		Animator ra2 = ObjectAnimator.ofFloat(tar2, "translationY", 0, height).setDuration(duration);
		Animator ra3 = ObjectAnimator.ofFloat(tar3, "translationX", 0,xr3-left3).setDuration(duration);

		AnimatorSet as1 = new AnimatorSet();
		as1.playTogether(ra1,ra2,ra3);
		as1.start();
        circleIsShow=false;
	}
    /**
     * Animates from the current translations back to 0, so it also reverses a drop that is still
     * running.
     */
    public void appearCircle(){
        View tar1 = tabBarLayout.getChildAt(1);
        View tar2 = tabBarLayout.getChildAt(2);
        View tar3 = tabBarLayout.getChildAt(3);
        float tx1 = tar1.getTranslationX();
        float ty2 = tar2.getTranslationY();
        float tx3 = tar3.getTranslationX();

        int duration=480;
        Animator ra1 = ObjectAnimator.ofFloat(tar1, "translationX", tx1,0).setDuration(duration);
        Animator ra2 = ObjectAnimator.ofFloat(tar2, "translationY", ty2, 0).setDuration(duration);
        Animator ra3 = ObjectAnimator.ofFloat(tar3, "translationX", tx3,0).setDuration(duration);

        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(ra1,ra2,ra3);
        as1.start();
        circleIsShow=true;
    }

    /**
     * Tracks one selected row. Clicking a different row recolours all rows, closes the panel and
     * posts that GoodsClass; clicking the selected row again does nothing.
     */
    public class ClassAdapter extends RecyclerView.Adapter<DefaultMenuHolder> {
        private List<GoodsClass> datalist;
        private int selected=-1;
        public ClassAdapter(List<GoodsClass> datalist){
            this.datalist=datalist;
        }
        @Override
        public DefaultMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_category, parent, false);
            return new DefaultMenuHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DefaultMenuHolder holder, final int position) {
            final GoodsClass data=datalist.get(position);
            ImageHelper.initImageUri(holder.image, data.icon, 240, 240);
            holder.lable.setText(data.catname);

            // The selected row gets one colour for both its icon tint and its text; all other rows
            // get the other colour.
            int color=position==selected?	Color.parseColor("#ffc600"):Color.parseColor("#666666");
            holder.image.setColorFilter(color);
            holder.lable.setTextColor(color);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(position!= selected){
                        selected=position;
                        notifyDataSetChanged();
                        homeLayout.hidePanel();
                        EventBus.getDefault().post(data);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return datalist.size();
        }
	}
    @Override
    public void onBackPressed() {
        // Back first closes the open panel. Otherwise two presses within 2000 ms exit. Example:
        // presses at 5000 and 6500 differ by 1500, so the activity finishes.
        if(homeLayout.isPanelShow()){
            //關閉左面板
            homeLayout.hidePanel();
        }else{
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            if (currentTime - mLastPressed < 2000) {
                finish();
            } else {
                mLastPressed = currentTime;
                ToastHelper.show("再点一次退出程序");
            }
        }
    }

    /**
     * Does nothing when logged out. Destroying the previous request keeps an older task's answer
     * from overwriting newer state. On success it posts a LikeExtras carrying the favorite flag
     * for other listeners, then stores the extras and refreshes the label.
     */
    public void initFavorite(final String goodsid,final String taskid) {
        LoginUser loginUser=App.getInstance().getLoginUser();
        if(loginUser!=null){
            if(currRequest!=null)currRequest.destroy();
            BeanCallback<PostExtras> callback = new BeanCallback<PostExtras>() {
                @Override
                public PostExtras create() {
                    return new PostExtras(goodsid,taskid);
                }

                @Override
                public void onFailure(@Nullable PostExtras data) {
                    ToastHelper.show(data.getMessage());
                }

                @Override
                public void onSuccess(PostExtras data) {
                    LikeExtras likeExtras = new LikeExtras(data.goodsid);
                    likeExtras.favorite=data.favorite;
                    EventBus.getDefault().post(likeExtras);
                    postExtras=data;
                    setCircleView();
                }
            };
            currRequest = HttpRequest.newInstance()
                    .add("userid" , loginUser.userid)
                    .add("goodsid", goodsid)
                    .add("taskid" , taskid)
                    .add("action","getgoodsisfavandpost");
            currRequest.getbean(callback,-1);
        }
    }
    public void checkUpgrade(){
        // The installed version falls back to 1 if the package lookup fails. The dialog shows when
        // the server's androidVersion is higher, for example 12 against an installed 10.
        SystemBoot systemBoot= App.getInstance().getSystemBoot();
        //获取当前版本信息
        int versioncode=1;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versioncode=packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(systemBoot.androidVersion>versioncode){
            upgradeDialog.setMessage(systemBoot.androidUpdatecon);
            upgradeDialog.setMessageGravity(Gravity.LEFT);
            upgradeDialog.show();
        }
    }
    public void openWebBrowser(String url){
        // Opens the address with ACTION_VIEW; any exception, such as no app able to handle it, is
        // printed instead of crashing the activity.
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
