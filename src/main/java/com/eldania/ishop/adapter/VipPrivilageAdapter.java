/*
 * Shows VipConfig.Icon images in rows whose height is half of a parent height supplied from
 * outside. Taps are passed on with their position to the BaseClickListener, when one is set. The
 * caller passes the container's height to setParentHeight, which triggers a rebind so every row
 * picks up the new size.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.VipConfig;

import java.util.List;

public class VipPrivilageAdapter extends RecyclerView.Adapter<VipPrivilageHolder> {
    /**
     * Stays 0 until setParentHeight is called, so rows bound before then get a height of 0.
     */
    private int parentHeight;

    private BaseClickListener listener;

    private List<VipConfig.Icon> datalist;

    public VipPrivilageAdapter(BaseClickListener listener, List<VipConfig.Icon> data) {
        this.listener = listener;
        this.datalist = data;
    }

    /**
     * Skips the rebind when the height is unchanged, so calling this again with the same value
     * causes no full refresh.
     */
    public void setParentHeight(int height) {
        if (parentHeight != height) {
            parentHeight = height;
            notifyDataSetChanged();
        }
    }

    @Override
    public VipPrivilageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_privilage, parent, false);
        VipPrivilageHolder holder = new VipPrivilageHolder(contentView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final VipPrivilageHolder holder, final int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Uses integer division: a parent of 601 pixels gives rows of 300, so two rows fit within
        // the parent's height.
        lp.height = parentHeight / 2;
        VipConfig.Icon icon = datalist.get(position);
        ImageHelper.initImageUri(holder.image, icon.image, 180, 180);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickItem(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
