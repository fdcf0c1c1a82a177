/*
 * Builds a two-tab page set. The menu_home text view is paired with a PageHomeIndex page and
 * menuWhole with a PagePostPrice page, installed in that order so they take positions 0 and 1. The
 * header's search and question icons open ActivityOnSearch and ActivityUseHelper. Every page
 * change is posted on the default EventBus with the new position. The HomeLayout handed in through
 * setHomeLayout reaches both pages only during onCreate, so it has to be set before onCreate runs.
 */
package com.eldania.ishop.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityUseHelper;
import com.eldania.ishop.activity.HomeInterface;
import com.eldania.ishop.pager.PageTabset;
import com.eldania.ishop.pager.TabConfig;
import com.eldania.ishop.pager.TabDisplay;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.HomeLayout;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ConstantConditions")
public class HomeTabGroup extends PageTabset implements HomeInterface , View.OnClickListener {

    private TextView menu_home ;
    private TextView menuWhole ;
    private ImageView searchView ;
    private ImageView ivQuestion;
    private HomeLayout homeLayout ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tabgroup);
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fistSystemWidthPadding(getActivity() , headerBar);
        menu_home = (TextView) findViewById(R.id.menu_home);
        menuWhole = (TextView) findViewById(R.id.menuWhole);
        searchView = (ImageView) findViewById(R.id.searchView);
        ivQuestion = (ImageView) findViewById(R.id.ivQuestion);
        searchView.setOnClickListener(this);
        ivQuestion.setOnClickListener(this);
        PageHomeIndex homeIndex = new PageHomeIndex();
        PagePostPrice goodsPost = new PagePostPrice();
        homeIndex.setHomeLayout(homeLayout);
        goodsPost.setHomeLayout(homeLayout);
        TabConfig config1 = new TabConfig(menu_home , homeIndex , this);
        TabConfig config2 = new TabConfig(menuWhole , goodsPost , this);
        installPages(config1 , config2);
    }

    @Override
    public TabDisplay getTabDisplay() {
        // The tab strip is looked up on each call rather than cached.
        return (TabDisplay) findViewById(R.id.tabDisplay);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Posts HOME_TAB_CHANGE with the position after the superclass has handled the change: 0
        // for PageHomeIndex, 1 for PagePostPrice.
        EventBus.getDefault().post(Msg.HOME_TAB_CHANGE.setInt(position));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.searchView) {
            Intent intent = new Intent(getActivity(), ActivityOnSearch.class);
            startActivity(intent);
        } else if (id == R.id.ivQuestion) {
            Intent intent = new Intent(getActivity(), ActivityUseHelper.class);
            startActivity(intent);
        }
    }

    @Override
    public void setHomeLayout(HomeLayout homeLayout) {
        // Only stores the reference; pages created in onCreate received whatever the field held
        // then and are not updated here.
        this.homeLayout = homeLayout ;
    }
}
