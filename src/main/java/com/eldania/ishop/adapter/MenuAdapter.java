/*
 * Feeds a RecyclerView from a list of MenuObject entries, inflating item_category rows through the
 * inflater passed in and writing each entry's label into a MenuHolder.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuHolder> {

    /**
     * Kept by reference, so the item count always follows the caller's list size.
     */
    private List<MenuObject> datalist;
    private LayoutInflater inflater;

    public MenuAdapter(LayoutInflater inflater, List<MenuObject> datalist) {
        this.inflater = inflater;
        this.datalist = datalist;
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_category, parent, false);
        return new MenuHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        // Position indexes straight into the list, and only the label text is bound for each row.
        MenuObject menu = datalist.get(position);
        holder.lable.setText(menu.lable);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
