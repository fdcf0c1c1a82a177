/*
 * Renders GoodsIndex items as rows of a home index list, filling the title, image, sale price and
 * follower count. For each item it shows either a VIP price label or a score label. Up to three
 * follower avatars come from favusr, and a tap anywhere on the row is forwarded with its position
 * through onClickChild.
 */
package com.eldania.ishop.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.GoodsIndex;

import java.util.List;

public class HomeIndexAdapter extends OnClickAdapter<HomeIndexHolder> {

    private List<GoodsIndex> datalist;

    public HomeIndexAdapter(ClickListener listener, List<GoodsIndex> datalist) {
        super(listener);
        this.datalist = datalist;
    }

    @Override
    public HomeIndexHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_home_index, parent, false);
        return new HomeIndexHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeIndexHolder holder, final int position) {
        GoodsIndex data = datalist.get(position);
        holder.title.setText(data.title);
        ImageHelper.initImageUri(holder.image, data.imageUrl,270,270);

        // The bonus line is hidden when givescore is null, empty or the text "0", so a zero bonus
        // shows nothing.
        if(TextUtils.isEmpty(data.givescore) || data.givescore.equals("0")){
            holder.sendHoney.setVisibility(View.GONE);
        } else {
            holder.sendHoney.setVisibility(View.VISIBLE);
            holder.sendHoney.setText("收货送"+data.givescore+"蜂蜜");
        }

        // Slot i shows favusr[i] when that entry exists and is hidden otherwise, which also clears
        // avatars left from a recycled row.
        String[] favusr = data.favusr;
        if(favusr.length > 0){
            ImageHelper.initImageUri(holder.usrLogo1, favusr[0],90,90);
            holder.usrLogo1.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo1.setVisibility(View.GONE);
        }
        if(favusr.length > 1){
            ImageHelper.initImageUri(holder.usrLogo2, favusr[1],90,90);
            holder.usrLogo2.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo2.setVisibility(View.GONE);
        }
        if(favusr.length > 2){
            ImageHelper.initImageUri(holder.usrLogo3, favusr[2],90,90);
            holder.usrLogo3.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo3.setVisibility(View.GONE);
        }
        holder.saleLable.setText("￥"+data.saleprice);

        // The count text is always set, but the whole group is hidden when favcount is zero or
        // below.
        holder.favcount.setText("等"+data.favcount+"人关注");
        holder.likeGroup.setVisibility(data.favcount > 0 ? View.VISIBLE : View.GONE);

        // A priceshowtype of 1 shows the VIP price and hides the score; any other value shows the
        // score instead. Both labels get an explicit visibility on each bind, so a recycled row
        // never shows both.
        if(data.priceshowtype == 1){
            holder.priceLable.setText("￥"+data.vipprice);
            holder.priceLable.setVisibility(View.VISIBLE);
            holder.scoreLable.setVisibility(View.GONE);
        } else {
            holder.scoreLable.setText(data.score);
            holder.priceLable.setVisibility(View.GONE);
            holder.scoreLable.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickChild(position, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
