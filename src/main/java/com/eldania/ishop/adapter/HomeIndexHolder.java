/*
 * Holds the views of one item_home_index row, looked up once at creation so HomeIndexAdapter only
 * sets text, images and visibility when binding.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class HomeIndexHolder extends RecyclerView.ViewHolder{

    public final SimpleDraweeView image;
    public final TextView title;

    /**
     * Bonus text, hidden when the item gives no score.
     */
    public final TextView sendHoney;
    public final TextView saleLable;

    /**
     * Exactly one of these two labels is visible per row, chosen by the item's priceshowtype.
     */
    public final TextView priceLable;
    public final TextView scoreLable;

    public final TextView favcount;
    /**
     * Wraps the follower count and avatars, which are hidden together when favcount is zero or
     * less.
     */
    public final LinearLayout likeGroup;
    public final SimpleDraweeView usrLogo1;
    public final SimpleDraweeView usrLogo2;
    public final SimpleDraweeView usrLogo3;

    public HomeIndexHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        title = (TextView) itemView.findViewById(R.id.title);
        favcount = (TextView) itemView.findViewById(R.id.favcount);
        sendHoney = (TextView) itemView.findViewById(R.id.sendHoney);
        saleLable = (TextView) itemView.findViewById(R.id.saleLable);
        priceLable = (TextView) itemView.findViewById(R.id.priceLable);
        scoreLable = (TextView) itemView.findViewById(R.id.scoreLable);

        likeGroup = (LinearLayout) itemView.findViewById(R.id.likeGroup);
        usrLogo1 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo1);
        usrLogo2 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo2);
        usrLogo3 = (SimpleDraweeView) itemView.findViewById(R.id.usrLogo3);
    }
}
