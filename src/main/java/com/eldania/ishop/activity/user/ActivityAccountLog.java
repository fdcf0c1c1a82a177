/*
 * Shows an account log screen with three tabs, each backed by a PageAccountLog page and tied to
 * one header label through installPages. The starting tab comes from the "position" extra. Pages
 * report totals back through onPagementResult, which fills the three summary fields in the header.
 */
package com.eldania.ishop.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.pager.TabActivity;
import com.eldania.ishop.pager.TabConfig;
import com.eldania.ishop.pager.TabDisplay;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityAccountLog extends TabActivity {

    private ImageView returnImage;
    private TextView menuScore;
    private TextView menuTotal;
    private TextView menuMoney;
    private TextView assetTotal;
    private TextView scoreTotal;
    private TextView moneyTotal;


    /**
     * Opens the screen on tab 1, the middle label, menuTotal.
     */
    public static void open(Activity calller) {
        open(calller, 1);
    }

    public static void open(Activity caller, int position) {
        Intent intent = new Intent(caller, ActivityAccountLog.class);
        intent.putExtra("position", position);
        caller.startActivity(intent);
    }

    @Override
    public TabDisplay getTabDisplay() {
        return (TabDisplay) findViewById(R.id.tabDisplay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountlog);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));
        returnImage = (ImageView) findViewById(R.id.returnImage);
        menuScore = (TextView) findViewById(R.id.menuScore);
        menuTotal = (TextView) findViewById(R.id.menuTotal);
        menuMoney = (TextView) findViewById(R.id.menuMoney);
        assetTotal = (TextView) findViewById(R.id.assetTotal);
        scoreTotal = (TextView) findViewById(R.id.scoreTotal);
        moneyTotal = (TextView) findViewById(R.id.moneyTotal);


        // Array order matters: positions 0, 1 and 2 map to menuScore, menuTotal and menuMoney, the
        // same indices displayIndex checks. The string passed to each page and the request codes 1
        // to 3 follow their own numbering.
        TabConfig[] configs = new TabConfig[]{
                new TabConfig(menuScore, new PageAccountLog("2"), this).setRequestCode(1),
                new TabConfig(menuTotal, new PageAccountLog("0"), this).setRequestCode(2),
                new TabConfig(menuMoney, new PageAccountLog("1"), this).setRequestCode(3),
        };
        installPages(configs);

        // Falls back to 1 when there are no extras or no "position" key, so a plain launch also
        // lands on menuTotal.
        int index = 1;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("position")) {
            index = bundle.getInt("position");
        }
        switchCurrent(index);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Ignores tab and state, so whichever page reports overwrites all three header totals. The
     * values come from the bundle's "all", "score" and "balance" strings, and the currency suffix
     * is appended to the two money values.
     */
    @Override
    public void onPagementResult(int tab, int state, Bundle bundle) {
        assetTotal.setText(bundle.getString("all") + "元");
        scoreTotal.setText(bundle.getString("score"));
        moneyTotal.setText(bundle.getString("balance") + "元");
    }

    /**
     * Selects exactly one label for an index of 0, 1 or 2; any other index clears all three.
     */
    public void displayIndex(int index) {
        menuScore.setSelected(index == 0);
        menuTotal.setSelected(index == 1);
        menuMoney.setSelected(index == 2);
    }
}
