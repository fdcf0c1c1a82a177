/*
 * Lists WeekHappy.WeekLucky records, one item_week_early row each, showing the order number, the
 * date, a status label and an icon.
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

public class WeekAdapter extends RecyclerView.Adapter<WeekHolder> {

    private List<WeekHappy.WeekLucky> datalist;

    public WeekAdapter(List<WeekHappy.WeekLucky> datalist) {
        this.datalist = datalist;
    }

    @Override
    public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week_early, parent, false);
        return new WeekHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WeekHolder holder, int position) {
        WeekHappy.WeekLucky data = datalist.get(position);
        holder.weekcode.setText(data.orderno);
        // addtime is in seconds; multiplying by 1000L gives milliseconds as a long, e.g.
        // 1500000000 becomes 1500000000000, formatted as year-month-day.
        holder.datetime.setText(CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy-MM-dd"));
        // A result of "0" picks the first label, "1" the second, and any other value the third.
        holder.weekstat.setText(data.result.equals("0") ? "未开奖" :
                (data.result.equals("1") ? "已中奖" : "未中奖"));
        // The icon shows only for result "1" and is set to GONE otherwise, so a recycled row never
        // keeps an old icon.
        boolean isvisible = data.result.equals("1");
        holder.weekicon.setVisibility(isvisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }
}
