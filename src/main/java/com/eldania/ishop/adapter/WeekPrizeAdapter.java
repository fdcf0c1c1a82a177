/*
 * Lists WeekHappy.WeekLucky records in item_week_early rows, showing the order number, date and
 * draw status, with an icon only on winning entries.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.WeekHappy;

import java.util.List;

public class WeekPrizeAdapter extends RecyclerView.Adapter<WeekPrizeHolder> {
    private List<WeekHappy.WeekLucky> datalist;

    public WeekPrizeAdapter(List<WeekHappy.WeekLucky> data) {
        this.datalist = data;
    }

    @Override
    public WeekPrizeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week_early, parent, false);
        WeekPrizeHolder holder = new WeekPrizeHolder(contentView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final WeekPrizeHolder holder, int position) {
        WeekHappy.WeekLucky data = datalist.get(position);
        holder.weekcode.setText(data.orderno);
        // addtime is in seconds. The L suffix makes the multiplication long, so 1500000000 becomes
        // 1500000000000 ms without int overflow, and the result is then formatted as a
        // year-month-day date.
        holder.datetime.setText(CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy-MM-dd"));
        // A result of "0" shows as not yet drawn, "1" shows as won, and any other value shows as
        // not won.
        holder.weekstat.setText(data.result.equals("0") ? "未开奖" : (data.result.equals("1") ? "已中奖" : "未中奖"));
        holder.weekicon.setVisibility(data.result.equals("1") ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
