/*
 * Binds VipOption.Intro entries into item_vipopen_intros rows, filling in the name, the remark and
 * a price that is shown only when it is positive.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.VipOption;

import java.util.List;

public class VipIntrosAdapter extends RecyclerView.Adapter<VipIntrosHolder> {
    private List<VipOption.Intro> datalist;

    public VipIntrosAdapter(List<VipOption.Intro> data) {
        this.datalist = data;
    }

    @Override
    public VipIntrosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vipopen_intros, parent, false);
        VipIntrosHolder holder = new VipIntrosHolder(contentView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final VipIntrosHolder holder, int position) {
        VipOption.Intro data = datalist.get(position);
        holder.lable.setText(data.name);
        holder.remark.setText(data.remark);
        // The price string must parse as a float, or parseFloat throws. A value of 0 or below,
        // such as "0", leaves the price blank, while "19.9" shows as 19.9元.
        if (Float.parseFloat(data.price) > 0) {
            holder.price.setText(data.price + "元");
        } else {
            // Holders are recycled, so the text is cleared here on purpose; otherwise a reused row
            // could still show an earlier row's price.
            holder.price.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
