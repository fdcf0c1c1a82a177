/*
 * Hosts two tabs, the goods feed page and the category page, under a header bar with a search
 * button. installPages passes each tab's label view and page to PageTabset. Every tab selection
 * stores its index under "position" as an OK result. The search button opens ActivityOnSearch.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageTabset;
import com.eldania.ishop.activity.page.TabConfig;
import com.eldania.ishop.activity.page.TabDisplay;
import com.eldania.ishop.status.StatusBarCompat;

public class GoodsTabGroup extends PageTabset implements View.OnClickListener {
    private TextView menu_home;
    private TextView menuWhole;
    private ImageView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_tabgroup);
        View topView = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(getActivity(), topView);

        menu_home = (TextView) findViewById(R.id.menu_home);
        menuWhole = (TextView) findViewById(R.id.menuWhole);
        searchView = (ImageView) findViewById(R.id.searchView);
        searchView.setOnClickListener(this);
        // This order is the order in which the tabs are passed to installPages.
        TabConfig[] sources = {
                new TabConfig(menu_home, new GoodsPostPage(), this),
                new TabConfig(menuWhole, new GoodsCategory(), this),
        };
        installPages(sources);
    }

    @Override
    public TabDisplay getTabDisplay() {
        // Looks the view up again on every call.
        return (TabDisplay) findViewById(R.id.tabDisplay);
    }

    @Override
    public void onPageSelected(int pager) {
        super.onPageSelected(pager);
        Bundle bundle = new Bundle();
        bundle.putInt("position", pager);
        // Each selection overwrites the result, so the latest selected index is the one returned.
        setResult(Activity.RESULT_OK, bundle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.searchView:
                Intent intent = new Intent(getActivity(), ActivityOnSearch.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
