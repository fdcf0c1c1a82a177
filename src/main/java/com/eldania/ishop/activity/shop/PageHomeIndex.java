/*
 * Shows the shop home page: a list of hot goods above a two-column staggered grid of goods, both
 * filled from one paged "index" request. Pull-to-refresh asks for page 1 and replaces both lists.
 * Load-more asks for the page after pageCurrent and appends only to the grid. Tab clicks change
 * sort_name/sort_type, and GoodsClass events on EventBus change class_id; either one clears the
 * grid and reloads page 1 while keeping the hot list. Only the latest HttpRequest stays alive,
 * because each new request destroys the one before it. homeLayout must be set before onCreate for
 * the page to register as a home listener.
 */
package com.eldania.ishop.activity.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.HomeInterface;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.adapter.HomeHoterAdapter;
import com.eldania.ishop.adapter.HomeIndexAdapter;
import com.eldania.ishop.adapter.OnClickAdapter;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.Constants;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.GoodsClass;
import com.eldania.ishop.parser.GoodsHoter;
import com.eldania.ishop.parser.GoodsIndex;
import com.eldania.ishop.simple.DefaultLinearDecoration;
import com.eldania.ishop.simple.DefaultStaggDecoration;
import com.eldania.ishop.simple.SecureLinearLayoutManager;
import com.eldania.ishop.simple.SecureStaggLayoutManager;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.HomeLayout;
import com.eldania.ishop.widget.OnScrollListener;
import com.eldania.ishop.widget.TabBarLayout;
import com.eldania.ishop.widget.helper.ClassicLoadingFooter;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
import com.eldania.ishop.widget.index.RecyclerPreLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageHomeIndex extends PageModel
        implements HomeInterface,HomeLayout.HomeListener,OnScrollListener,OnRefreshListener,OnLoadMoreListener,View.OnClickListener {

    /**
     * Values sent as sort_type; switchClickTab flips between them for the price tab.
     */
    static final String SORT_ASC ="asc";
    static final String SORT_DESC ="desc";
    /**
     * Server pages start at 1; a page-1 response replaces the grid instead of appending to it.
     */
    static final int PAGE_FIRST_NUMBER =1;

    private HomeLayout homeLayout;
    /**
     * Taken from the server's current page on each success and reset to 0 when sort or category
     * changes; load-more asks for pageCurrent+1.
     */
    private int pageCurrent;//当前页码
    private String sort_name="default";//排序字段
    private String sort_type=SORT_DESC;//降序
    /**
     * Null means the request carries no catid parameter.
     */
    private String class_id =null;//分类id
    /**
     * The request in flight, destroyed before another one is built.
     */
    private HttpRequest httpRequest;

    private TabBarLayout tabBarLayout;
    //数据源
    private List<GoodsHoter> hoterlist;
    private HomeHoterAdapter hoterAdapter;
    private RecyclerView hoterRecycle;
    private OnClickAdapter.ClickListener hoterListener;

    private List<GoodsIndex> indexlist;
    private HomeIndexAdapter indexAdpater;
    private RecyclerView indexRecycle;
    private OnClickAdapter.ClickListener indexListener;

    private ImageView ivClassOption;//分类面板开关

    private MaterialRefreshHeader refreshHeader;
    private ClassicLoadingFooter loadingFooter;


    @Override
    public void onCreate(Bundle savedIntanceState){
        super.onCreate(savedIntanceState);
        this.setContentView(R.layout.page_homeindex);
        hoterlist=new ArrayList<GoodsHoter>();
        indexlist=new ArrayList<GoodsIndex>();

        // The position indexes hoterlist; a tap on the offerIcon child opens price posting for the
        // item's taskid and id, and any other tap opens the goods detail page.
        hoterListener=new OnClickAdapter.ClickListener() {
            @Override
            public void onClickChild(int position, View v) {
                final GoodsHoter data=hoterlist.get(position);
                if(v.getId()==R.id.offerIcon){
                    ActivityPostPrice.open(getActivity(),data.taskid,data.id,true);
                }else{
                    ActivityGoodsInfo.open(getActivity(),data.id);
                }
            }
        };

        tabBarLayout= (TabBarLayout) this.findViewById(R.id.tabBarLayout);
        hoterRecycle= (RecyclerView) this.findViewById(R.id.hoterRecycle);
        indexRecycle= (RecyclerView) this.findViewById(R.id.indexRecycle);
        ivClassOption= (ImageView) this.findViewById(R.id.ivClassOption);

        refreshHeader= (MaterialRefreshHeader) this.findViewById(R.id.refreshHeader);
        loadingFooter= (ClassicLoadingFooter) this.findViewById(R.id.loadingFooter);

        hoterRecycle.addItemDecoration(new DefaultLinearDecoration());
        hoterRecycle.setLayoutManager(new SecureLinearLayoutManager(getApplicationContext()));

        // The phone goods id opens the phone-fee screen, but only for a logged-in user; without
        // one the login screen opens instead.
        indexListener=new OnClickAdapter.ClickListener() {
            @Override
            public void onClickChild(int position, View v) {
                final GoodsIndex data= indexlist.get(position);
                if(data.id.equals(Constants.PHONE_GOODS_ID)){
                    if(App.getInstance().getLoginUser()==null){
                        startActivity(ActivityUsrLogin.class);
                    }else{
                        ActivityPhoneFee.open(getActivity(),data.id);
                    }
                }else{
                    ActivityGoodsInfo.open(getActivity(),data.id);
                }
            }
        };

        indexRecycle.addItemDecoration(new DefaultStaggDecoration());
        // Two vertical columns; auto-measure lets the grid size itself to its content.
        StaggeredGridLayoutManager manager=new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setAutoMeasureEnabled(true);
        indexRecycle.setLayoutManager(manager);

        indexRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) indexRecycle.getLayoutManager();
                // Span assignments are dropped on every scroll, so the grid recomputes which
                // column each item goes in.
                layoutManager.invalidateSpanAssignments();
            }
        });

        loadingFooter.setMorePreLoader(new RecyclerPreLoader(indexRecycle,10));

        // Listeners are attached before autoRefresh so a refresh it triggers reaches onRefresh.
        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        final EasyScrollView uiScrollView= (EasyScrollView) this.findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(hoterRecycle,indexRecycle));
        uiScrollView.setOnScrollListener(this);
        ivClassOption.setOnClickListener(this);

        refreshHeader.autoRefresh();
        // If setHomeLayout was not called before onCreate, the page never receives onHomeChanged.
        if(homeLayout!=null){
            homeLayout.addHomeListener(this);
        }
        // Registration is needed for onGoodsClass; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        this.setupClickTab();
    }

    @Override
    public void onDestroy(){
        if(homeLayout!=null){
            homeLayout.removeHomeListener(this);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private View [] clickTabBars;
    /**
     * Every child except the last selects the tab at its own index, and the last child, the sort
     * icon, acts as the price tab (2). switchClickTab reads children 0 to 5 and casts child 5 to
     * ImageView, so the bar needs at least six children.
     */
    public void setupClickTab(){
        final int length=tabBarLayout.getChildCount();
        clickTabBars=new View[length];
        int i=0;
        for(i=0;i<length;i++){
            clickTabBars[i]=tabBarLayout.getChildAt(i);
        }
        for(i=0;i<length-1;i++){
            final int index=i;
            clickTabBars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchClickTab(index);
                }
            });
        }
        //最后一个子视图(排序图标)同样切换价格排序
        clickTabBars[length-1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchClickTab(2);
            }
        });
        // Matches the initial sort_name "default".
        clickTabBars[0].setSelected(true);
    }

    /**
     * index must be 0 to 4 because it indexes the name array. Price (2) reverses the current
     * sort_type, and every other tab uses ascending. Example: starting from default/desc, price
     * gives price/asc, and a second price tap gives price/desc. Tapping tab 0 at startup gives
     * default/asc, which differs from default/desc, so it still reloads.
     */
    public void switchClickTab(int index){
        clickTabBars[0].setSelected(index==0);
        clickTabBars[1].setSelected(index==1);
        clickTabBars[2].setSelected(index==2);
        clickTabBars[3].setSelected(index==3);
        clickTabBars[4].setSelected(index==4);
        final String listType;
        int resid;
        if(index==2){
            listType=sort_type.equals(SORT_DESC)?SORT_ASC:SORT_DESC;
            resid=listType.equals(SORT_ASC)?R.drawable.home_index_ic06:R.drawable.home_index_ic05;
        }else{
            listType=SORT_ASC;
            resid=R.drawable.home_index_ic04;
        }
        ImageView image= (ImageView) clickTabBars[5];
        image.setImageResource(resid);

        final String [] list={"default","sale","price", "recent","ispost"};
        final String listName=list[index];
        // Re-selecting the same name and direction changes only the highlight and icon, with no
        // reload.
        if(listName.equals(sort_name) && listType.equals(sort_type))
            return;
        sort_name=listName;
        sort_type=listType;

        indexlist.clear();
        // Dropping the adapter makes refreshViews build a new one from the first response. The
        // layout manager is also replaced so the new grid starts fresh.
        indexAdpater=null;
        indexRecycle.setAdapter(null);

        final StaggeredGridLayoutManager manager = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setAutoMeasureEnabled(true);
        indexRecycle.setLayoutManager(manager);
        pageCurrent=0;
        // keephot is true so the reload leaves the hot list untouched.
        exeHttpRq(PAGE_FIRST_NUMBER,true);
    }

    @Override
    public void onHomeChanged(boolean showPanel) {
        // The class button is hidden while the home panel is open.
        ivClassOption.setVisibility(showPanel?View.GONE:View.VISIBLE);
    }

    @Override
    public void setHomeLayout(HomeLayout homeLayout){
        this.homeLayout=homeLayout;
    }

    //选择商品分类
    @Subscribe
    public void onGoodsClass(GoodsClass data) {
        // data.id must be non-null. When isTypeNull is set, class_id becomes null, so no catid is
        // sent, and a later event with that same id still differs from null and reloads again.
        if (!data.id.equals(class_id)) {
            class_id = data.isTypeNull()? null : data.id;
            indexlist.clear();
            indexAdpater=null;
            indexRecycle.setAdapter(null);
            final StaggeredGridLayoutManager manager = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            manager.setAutoMeasureEnabled(true);
            indexRecycle.setLayoutManager(manager);
            pageCurrent=0;
            exeHttpRq(PAGE_FIRST_NUMBER,true);
        }
    }

    @Override
    public void onClick(View v) {
        // Uses homeLayout without a null check, so it expects setHomeLayout to have run.
        if(v.getId()==R.id.ivClassOption){
            if(homeLayout.isPanelShow()){
                homeLayout.hidePanel();
            }else {
                homeLayout.showPanel();
            }
        }
    }

    @Override
    public void onScrollChange(View v,int scrollX, int scrollY) {
        // m is the grid's top edge measured from the visible top, and the button shows once that
        // edge is within a third of the view height. Example: h=900 and grid top 1200 give m=300
        // at scrollY 900, so the button shows; at scrollY 800, m=400, so it is hidden.
        int m=(int)(indexRecycle.getTop()-scrollY);
        int h=v.getMeasuredHeight();
        if(m<=(h/3)){
            ivClassOption.setVisibility(View.VISIBLE);
        }else {
            ivClassOption.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // keephot false lets a page-1 response replace the hot list as well as the grid.
        exeHttpRq(PAGE_FIRST_NUMBER,false);
        loadingFooter.waiteForNetwork();
    }

    @Override
    public void onLoadMore() {
        // Appends the next page; the hot list is kept.
        exeHttpRq(pageCurrent+1,true);
        refreshHeader.waiteForNetwork();
    }

    public void exeHttpRq(final int page,final boolean keephot){
        if(httpRequest!=null) httpRequest.destroy();
        final BeanCallback<PageParser> httpCallback=new BeanCallback<PageParser>() {
            @Override
            public PageParser create() {
                return new PageParser();
            }
            @Override
            public void onFailure(@Nullable PageParser data) {
                // Both failure calls receive true, the same value success passes while pages
                // remain.
                ToastHelper.show("获取数据失败，下拉重新试试");
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(true);
            }
            @Override
            public void onSuccess(PageParser data) {
                refreshHeader.onRequestFinish();
                // Passes whether more pages remain: current 3 of 3 gives false, and 2 of 3 gives
                // true.
                loadingFooter.onRequestComplete(data.current<data.pageAll);
                pageCurrent=data.current;
                refreshViews(data,keephot);
            }
        };

        httpRequest=HttpRequest.newInstance().add("action", "index")
                .add("sort_name", sort_name)
                .add("sort_type", sort_type)
                .add("page", page);
        if(class_id!=null){
            httpRequest.add("catid",class_id);
        }
        // The callback updates state only through refreshViews and pageCurrent.
        httpRequest.getbean(httpCallback);
    }

    public void refreshViews(PageParser data,boolean keephot){
        // The tab bar is revealed by the first successful response.
        if(tabBarLayout.getVisibility()==View.GONE){
            tabBarLayout.setVisibility(View.VISIBLE);
        }
        int saveSize,listSize;
        // The first response fills the hot list whatever its page or keephot. After that, the hot
        // list changes only on a page-1 response with keephot false.
        if(hoterAdapter==null){
            hoterlist.addAll(data.hoterList);
            hoterAdapter=new HomeHoterAdapter(hoterListener,hoterlist);
            hoterRecycle.setAdapter(hoterAdapter);
        }else if(data.current==PAGE_FIRST_NUMBER && !keephot){
            saveSize=hoterlist.size();
            if(saveSize>0) {
                hoterlist.clear();
                // Removal is reported before insertion so the adapter's counts match the list at
                // each notify.
                hoterAdapter.notifyItemRangeRemoved(0,saveSize);
            }
            listSize=data.hoterList.size();
            if(listSize>0){
                saveSize=hoterlist.size();
                hoterlist.addAll(data.hoterList);
                hoterAdapter.notifyItemRangeInserted(saveSize,listSize);
            }
        }

        // A null adapter, first load or after a reset, adopts the response as-is. Otherwise page 1
        // replaces the list and later pages append. Example: with 20 items shown, a page-2
        // response of 10 inserts at position 20 with count 10.
        if(indexAdpater==null){
            indexlist.addAll(data.indexList);
            indexAdpater=new HomeIndexAdapter(indexListener,indexlist);
            indexRecycle.setAdapter(indexAdpater);
        }else{
            if(data.current==PAGE_FIRST_NUMBER){
                saveSize=indexlist.size();
                if(saveSize>0){
                    indexlist.clear();
                    indexAdpater.notifyItemRangeRemoved(0,saveSize);
                }
                listSize=data.indexList.size();
                if(listSize>0){
                    saveSize=indexlist.size();
                    indexlist.addAll(data.indexList);
                    indexAdpater.notifyItemRangeInserted(saveSize,data.indexList.size());
                }
            }else {
                listSize=data.indexList.size();
                if(listSize>0){
                    saveSize=indexlist.size();
                    indexlist.addAll(data.indexList);
                    indexAdpater.notifyItemRangeInserted(saveSize,data.indexList.size());
                }
            }
        }
    }

    /**
     * Parses one response into paging numbers and the two item lists.
     */
    static class PageParser extends ParseObject{
        private boolean islast;//最后一页
        private int current;//当前页码
        private int pageAll;//全部页码
        private List<GoodsHoter> hoterList=new ArrayList<>();
        private List<GoodsIndex> indexList=new ArrayList<>();
        public PageParser(){}

        @Override
        public void parseJson(JSONObject json) throws Exception{
            // page.current and page.all are required, and getInt throws if either is missing.
            // toplist and indexlist are optional, and an absent array yields an empty list.
            JSONObject jsonPage=json.getJSONObject("page");
            current=jsonPage.getInt("current");
            pageAll=jsonPage.getInt("all");

            JSONArray jsonArray;
            JSONObject jsonObject;
            int top_size=0;
            jsonArray=json.optJSONArray("toplist");
            if(jsonArray!=null) top_size=jsonArray.length();
            for(int i=0;i<top_size;i++){
                jsonObject=jsonArray.getJSONObject(i);
                GoodsHoter data=new GoodsHoter();
                // Each entry parses itself; an error from its parseJson propagates to the caller
                // of this method.
                data.parseJson(jsonObject);
                hoterList.add(data);
            }

            int type_size=0;
            jsonArray=json.optJSONArray("indexlist");
            if(jsonArray!=null){
                type_size=jsonArray.length();
            }
            for(int i=0;i<type_size;i++){
                jsonObject=jsonArray.getJSONObject(i);
                GoodsIndex data=new GoodsIndex();
                data.parseJson(jsonObject);
                indexList.add(data);
            }
        }

    }
}
