/*
 * Lists VipCardNo entries as single-select rows whose root view is a TextView showing the card
 * number. A tap first moves the selection through updateSelected and then notifies the optional
 * BaseClickListener, so the highlight changes even when there is no listener.
 */
package com.eldania.ishop.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.VipCardNo;

import java.util.List;

public class VipAccountAdapter extends RecyclerView.Adapter<VipAccountHolder>{

    private BaseClickListener callback;
    private List<VipCardNo> datalist;
    /**
     * Starts at 0, so the first card is selected by default; a negative value selects no row.
     */
    private int selected;

    public VipAccountAdapter(List<VipCardNo> datalist, BaseClickListener callback) {
        this.callback = callback;
        this.datalist = datalist;
        this.selected = 0;
    }
    /**
     * Notifies the old and new positions so that only those two rows rebind and refresh their
     * selected state.
     */
    public void updateSelected(int selected){
        int preselect = this.selected;
        this.selected = selected;
        if(preselect >= 0){
            notifyItemChanged(preselect);
        }
        if(this.selected >= 0){
            notifyItemChanged(this.selected);
        }
    }

    @Override
    public VipAccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_vip_account, parent, false);
        return new VipAccountHolder(view);
    }

    @Override
    public void onBindViewHolder(VipAccountHolder holder,  final int position) {
        VipCardNo card = datalist.get(position);
        // The selection is shown through View.setSelected, which changes the row's drawable state
        // rather than its text.
        holder.itemView.setSelected(position == selected);
        // This cast works only if the root view of item_vip_account is a TextView.
        TextView lable = (TextView) holder.itemView;
        lable.setText(card.cardno);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelected(position);
                if(callback != null){
                    callback.onClickItem(view,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
