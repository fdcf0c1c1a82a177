/*
 * Shows an array of PhoneChage.Price options as selectable tiles, giving the tile at index
 * selected a different background. A tap only reports its position through onClickChild, so the
 * highlight moves only when setSelected is called.
 */
package com.eldania.ishop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.PhoneChage;

public class PhoneChargeAdapter extends OnClickAdapter<PhoneChargeHolder> {

    private PhoneChage.Price[] prices;
    /**
     * Index of the highlighted tile, starting at 0; a negative value matches no position, so no
     * tile is highlighted.
     */
    private int selected;

    public PhoneChargeAdapter(ClickListener listener,PhoneChage.Price[] price) {
        super(listener);
        this.prices = price;
        this.selected = 0;
    }

    /**
     * Rebinds only the old and new tiles; moving from 0 to 2 notifies items 0 and 2, while passing
     * -1 only refreshes the old one.
     */
    public void setSelected(int selected){
        int oldselect = this.selected;
        this.selected = selected;
        if(oldselect >=0){
            notifyItemChanged(oldselect);
        }
        if(this.selected >= 0){
            notifyItemChanged(this.selected);
        }
    }

    @Override
    public PhoneChargeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_phone_fee, parent, false);
        return new PhoneChargeHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneChargeHolder holder,  final int position) {
        // The background is chosen on every bind, so a recycled tile always reflects the current
        // selection.
        holder.itemView.setBackgroundResource(
                selected == position ? R.drawable.phone_charge_bg02 : R.drawable.phone_charge_bg01);

        PhoneChage.Price data = prices[position];
        holder.tvGoodPrice.setText(data.name);
        holder.tvSalePrice.setText("售价 "+data.price+"元");
        holder.tvVipPrice.setText("会员价 "+data.vipprice+"元");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickChild(position, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return prices.length;
    }

}
