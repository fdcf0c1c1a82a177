package com.eldania.ishop.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.widget.FreshAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Pages of the bargain carousel: one goods image per page. The screen shows the current goods'
 * title, prices and bidders itself; the list is the screen's own, read on every call.
 */
public class HomeOfferAdpter extends FreshAdapter {
    private Activity activity;
    private List<GoodsPost> datalist;

    public HomeOfferAdpter(Activity activity, List<GoodsPost> datalist) {
        this.activity = activity;
        this.datalist = datalist;
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The pager sizes every page to itself, so a bare image view is the whole page.
        if (convertView == null) {
            convertView = new SimpleDraweeView(activity);
        }
        GoodsPost data = datalist.get(position);
        ImageHelper.initImageUri((SimpleDraweeView) convertView, data.listimage, 1080, 1080);
        return convertView;
    }
}
