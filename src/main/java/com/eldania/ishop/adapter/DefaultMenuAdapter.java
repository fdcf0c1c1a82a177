/*
 * Binds a list of MenuObject entries to RecyclerView rows inflated from item_category. Only each
 * row's label text is set; the holder's image view is left untouched.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;

import java.util.List;

public class DefaultMenuAdapter extends RecyclerView.Adapter<DefaultMenuHolder> {
    private LayoutInflater inflater;
    /**
     * The list is stored by reference, not copied. Its current size is the item count, so caller
     * changes show after a notify call.
     */
    private List<MenuObject> datalist;

    public DefaultMenuAdapter(LayoutInflater inflater,List<MenuObject> datalist) {
        this.inflater = inflater;
        this.datalist = datalist;
    }

    @Override
    public DefaultMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.item_category, parent,false);
        return new DefaultMenuHolder(view);
    }

    @Override
    public void onBindViewHolder(DefaultMenuHolder holder, int position) {
        MenuObject menu = datalist.get(position);
        holder.lable.setText(menu.lable);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
