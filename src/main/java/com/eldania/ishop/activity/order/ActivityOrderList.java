/*
 * Hosts a tabbed order list: each of the nine tabs maps by index to an action string in
 * STATIC_CONF, and the selected tab gets a fresh PageOrderView placed in the container. The
 * activity forwards its resume, pause, destroy and activity-result callbacks to the current page.
 * It tracks isResumed so that a page swapped in mid-session gets matching lifecycle calls.
 */
package com.eldania.ishop.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.TabBarViewer;

public class ActivityOrderList extends AppBaseActivity {

    /**
     * The tab loops and the STATIC_CONF lookup both rely on the tab bar having at least this many
     * children and STATIC_CONF having this many entries.
     */
    static final int TAB_COUNT = 9;
    static String STATIC_CONF[] = {"allorders", "posted", "postunget", "postget", "unsend", "waitget", "uncomment", "serviceorder", "unpayorder"};

    private TabBarViewer tabLayout;
    private FrameLayout container;

    private int mPosition;

    private PageOrderView orderView;
    private boolean isResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at -1 makes the first switchPage call build a page even for position 0.
        this.mPosition =  -1;

        setContentView(R.layout.activity_orderlist);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));

        tabLayout = (TabBarViewer) findViewById(R.id.tabLayout);
        container = (FrameLayout) findViewById(R.id.container);

        for (int i = 0; i < TAB_COUNT; i++) {
            final int index = i;
            final View child = tabLayout.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchPage(index);
                }
            });
        }

        // Without a "position" extra, the first tab, index 0 ("allorders"), is opened.
        int position = getIntent().getIntExtra("position", 0);
        switchPage(position);

        ImageView returnImage = (ImageView) findViewById(R.id.returnImage);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOrderList.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isResumed = true;
        if (this.orderView != null) orderView.onResume();
    }

    @Override
    public void onPause() {
        this.isResumed = false;
        if (this.orderView != null) orderView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.orderView != null) orderView.onDestroy();
        super.onDestroy();
    }

    public void switchPage(int position) {
        // Tapping the tab that is already selected does nothing.
        if (mPosition != position) {
            this.mPosition = position;

            tabLayout.scrollToCurrent(position);
            for (int i = 0; i < TAB_COUNT; i++) {
                tabLayout.getChildAt(i).setSelected(position == i);
            }

            // The old page is paused only if the activity is resumed, then destroyed and its views
            // removed before the new page is installed.
            if (this.orderView != null) {
                if (this.isResumed) orderView.onPause();
                orderView.onDestroy();
                container.removeAllViewsInLayout();
            }

            String action = STATIC_CONF[position];
            this.orderView = new PageOrderView(action);
            orderView.install(null, this, container);
            orderView.onCreate(null);
            // During onCreate isResumed is false, so the new page gets its onResume later from the
            // activity's own onResume.
            if (this.isResumed) orderView.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.orderView != null) {
            orderView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
