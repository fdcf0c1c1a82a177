package com.eldania.ishop.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.VipConfig;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Banner images of the VIP purchase screen, one page per banner. Items and ids are not used; the
 * pager only asks for views.
 */
public class VipBannerAdapter extends BaseAdapter {
    private List<VipConfig.Banner> datalist;

    public VipBannerAdapter(List<VipConfig.Banner> banners) {
        this.datalist = banners;
    }

    @Override
    public int getCount() {
        return datalist.size();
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
        // The pager gives each page its full size, so a bare image view is the whole page.
        if (convertView == null) {
            convertView = new SimpleDraweeView(parent.getContext());
        }
        VipConfig.Banner banner = datalist.get(position);
        ImageHelper.initImageUri((SimpleDraweeView) convertView, banner.image, 1080, 1080);
        return convertView;
    }
}
