/*
 * Lists VipOption entries as selectable rows, each with a bold price label and a discount image,
 * and keeps one row marked as selected. A tap goes to the row's click listener, which records the
 * new selection and redraws every row. It then passes the view and position to the
 * BaseClickListener, when one is set.
 */
package com.eldania.ishop.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.VipOption;

import java.util.List;

public class VipOptionAdapter extends RecyclerView.Adapter<VipOptionHolder> {
    private BaseClickListener callback;

    private List<VipOption> datalist;

    /**
     * Index of the highlighted row. It starts at 0, so the first row is selected until
     * updateSelected or a tap changes it.
     */
    private int selected;

    public VipOptionAdapter(List<VipOption> data, BaseClickListener callback) {
        this.datalist = data;
        this.callback = callback;
    }

    /**
     * Rebinds every row rather than only the old and new ones, so the previously selected row
     * loses its selected state.
     */
    public void updateSelected(int index) {
        this.selected = index;
        notifyDataSetChanged();
    }

    @Override
    public VipOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_option, parent, false);
        VipOptionHolder holder = new VipOptionHolder(contentView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final VipOptionHolder holder, final int position) {
        VipOption data = datalist.get(position);
        String content = "￥" + data.price + " " + data.name;
        SpannableString lable = new SpannableString(content);
        // For a price of "30", the text is "￥30 " followed by the name, and the span runs from 0
        // to 3, covering "￥30" but not the space.
        StyleSpan boldspan = new StyleSpan(Typeface.BOLD);
        // bold the currency sign and the price
        lable.setSpan(boldspan, 0, data.price.length()+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.lable.setText(lable);
        ImageHelper.initImageUri(holder.image, data.discount, 60, 60);
        // Selected state is set on every bind, so a recycled view never keeps an earlier row's
        // highlight.
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is updated before the callback runs, so the callback already sees
                // the new row highlighted.
                VipOptionAdapter.this.updateSelected(position);
                if (callback != null) {
                    callback.onClickItem(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
