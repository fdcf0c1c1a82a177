/*
 * Finds the four views of a week row once per holder; the fields are final and public, so
 * WeekAdapter sets the text and icon visibility directly.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;

public class WeekHolder extends RecyclerView.ViewHolder {

    public final TextView weekcode;
    public final TextView datetime;
    public final TextView weekstat;
    public final ImageView weekicon;

    public WeekHolder(View itemView) {
        super(itemView);
        weekcode = (TextView) itemView.findViewById(R.id.weekcode);
        datetime = (TextView) itemView.findViewById(R.id.datetime);
        weekstat = (TextView) itemView.findViewById(R.id.weekstat);
        weekicon = (ImageView) itemView.findViewById(R.id.weekicon);
    }
}
