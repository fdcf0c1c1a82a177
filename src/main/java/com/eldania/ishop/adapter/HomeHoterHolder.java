/*
 * Holds the views of one item_home_hoter row, looked up once when the holder is created so
 * HomeHoterAdapter can fill them on each bind.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class HomeHoterHolder extends RecyclerView.ViewHolder{

    /**
     * Main goods image; the adapter sets its aspect ratio per item.
     */
    public final SimpleDraweeView image;
    public final TextView title;
    public final TextView brief;
    /**
     * A plain View used as a separator, which the adapter hides on the last row.
     */
    public final View divider;

    public final TextView saleprice;
    public final TextView postprice;
    public final TextView givescore;
    public final TextView dealcount;

    /**
     * Icon whose drawable and click forwarding both depend on the item's stock.
     */
    public final ImageView offerIcon;

    /**
     * Optional user photo, hidden when the item has no photo value.
     */
    public final SimpleDraweeView usrImage;
    /**
     * Three fixed avatar slots filled in order from the dealusr array; unused slots are set to
     * GONE.
     */
    public final SimpleDraweeView usrLogo1;
    public final SimpleDraweeView usrLogo2;
    public final SimpleDraweeView usrLogo3;

    public HomeHoterHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        title = (TextView) itemView.findViewById(R.id.title);
        brief = (TextView) itemView.findViewById(R.id.brief);
        divider = itemView.findViewById(R.id.divider);
        saleprice = (TextView) itemView.findViewById(R.id.saleprice);
        postprice = (TextView) itemView.findViewById(R.id.postprice);
        givescore = (TextView) itemView.findViewById(R.id.givescore);
        dealcount = (TextView) itemView.findViewById(R.id.dealcount);
        offerIcon = (ImageView) itemView.findViewById(R.id.offerIcon);

        usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
        usrLogo1 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo1);
        usrLogo2 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo2);
        usrLogo3 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo3);
    }
}
