/*
 * Shows VipOption.Intro entries in a RecyclerView as item_vip_details rows, each giving the
 * entry's name and a yuan-prefixed price. Rows are inflated here and bound through
 * VipDetailsHolder's cached text fields. The adapter keeps the caller's list by reference, so
 * changes to that list appear only after the adapter is notified.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.VipOption;

import java.util.List;

public class VipDetailsAdapter extends RecyclerView.Adapter<VipDetailsHolder> {
    private List<VipOption.Intro> datalist;

    public VipDetailsAdapter(List<VipOption.Intro> data) {
        this.datalist = data;
    }

    @Override
    public VipDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_details, parent, false);
        VipDetailsHolder holder = new VipDetailsHolder(contentView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final VipDetailsHolder holder, int position) {
        VipOption.Intro data = datalist.get(position);
        holder.lable.setText(data.name);
        // The price string is shown exactly as given after the ￥ sign, with no number formatting.
        holder.price.setText("￥" + data.price);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
