/*
 * Renders GoodsHoter items as rows of a home list. Each bind sizes the main image by the item's
 * own width and height, shows up to three dealer avatars and an optional user photo, sets the
 * price and count texts, and picks an offer icon by stock. Clicks on the row, and on the offer
 * icon only while stocks is above zero, go to OnClickAdapter.onClickChild with the bound position.
 */
package com.eldania.ishop.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.GoodsHoter;

import java.util.List;

public class HomeHoterAdapter extends OnClickAdapter<HomeHoterHolder> {
    private List<GoodsHoter> datalist;

    public HomeHoterAdapter(ClickListener listener, List<GoodsHoter> datalist) {
        super(listener);
        this.datalist = datalist;
    }

    @Override
    public HomeHoterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_home_hoter, parent, false);
        return new HomeHoterHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeHoterHolder holder, final int position) {
        int count = getItemCount();
        // The divider is hidden on the last row only; with 5 items, position 4 gives 5 < 5, which
        // is false, so the divider is GONE.
        holder.divider.setVisibility(position+1 < count ? View.VISIBLE : View.GONE);

        final GoodsHoter data = datalist.get(position);
        // Float division keeps the fraction, so 540 by 360 gives 1.5. A zero height yields
        // infinity or NaN rather than an exception.
        float aspect = (float) data.width/(float) data.height;
        holder.image.setAspectRatio(aspect);
        ImageHelper.initImageUri(holder.image, data.imageUrl,270,270);

        // Each of the three avatar slots is shown only when dealusr has an entry at that index and
        // is hidden otherwise, so a recycled row keeps no old avatar. Entries past the third are
        // ignored.
        String[] dealusr = data.dealusr;
        if(dealusr.length > 0){
            ImageHelper.initImageUri(holder.usrLogo1, dealusr[0],90,90);
            holder.usrLogo1.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo1.setVisibility(View.GONE);
        }
        if(dealusr.length > 1){
            ImageHelper.initImageUri(holder.usrLogo2, dealusr[1],90,90);
            holder.usrLogo2.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo2.setVisibility(View.GONE);
        }
        if(dealusr.length > 2){
            ImageHelper.initImageUri(holder.usrLogo3, dealusr[2],90,90);
            holder.usrLogo3.setVisibility(View.VISIBLE);
        } else {
            holder.usrLogo3.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(data.photo)){
            holder.usrImage.setVisibility(View.GONE);
        } else {
            holder.usrImage.setVisibility(View.VISIBLE);
            ImageHelper.initImageUri(holder.usrImage,data.photo,72,72);
        }
        holder.title.setText(data.title);
        holder.brief.setText(data.content);
        holder.saleprice.setText("￥"+data.saleprice);
        holder.postprice.setText("平均成交价:"+data.avgdealprice);
        holder.givescore.setText("收货送"+data.givescore+"蜂蜜");
        holder.dealcount.setText(data.dealcount+"人已抢购");

        // The icon choice and the icon's click rule both test stocks > 0, so the icon forwards
        // clicks only while the item is in stock.
        holder.offerIcon.setImageResource(data.stocks >0 ? R.drawable.home_index_ic02 : R.drawable.home_index_ic07);

        // Both listeners are set again on every bind, replacing those left from the item this
        // recycled holder showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickChild(position, view);
            }
        });
        holder.offerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(data.stocks >0){
                    onClickChild(position, view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
