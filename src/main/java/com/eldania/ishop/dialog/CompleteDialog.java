/*
 * Result dialog for a finished round. setPostList finds the winning entry and the logged-in user's
 * entry in a GoodsRank list and shows the winner's name, price and photo. It also notes when
 * several bids share the winner's price, and lists the remaining bids in a vertical RecyclerView
 * through the nested RankAdapter and RankHolder. The constructor sets up the views that
 * setPostList fills, and setPostList returns the dialog for chaining.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.GoodsRank;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.List;

public class CompleteDialog extends Dialog {

    private TextView textSample;
    private TextView textReturn;
    private TextView postTaskNo;
    private TextView goodsTitle;
    private TextView winerTitle;
    private TextView login_rank;
    private SimpleDraweeView winerImage;
    private Button closeButton;
    private RecyclerView recyclerView;

    public CompleteDialog(@NonNull Context context) {
        this(context, R.style.ishop_dialog);
    }

    public CompleteDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.complete_dialog);

        StatusBarCompat.translucentStatusBar(this, true);

        textSample = (TextView) findViewById(R.id.textSample);
        textReturn = (TextView) findViewById(R.id.textReturn);
        postTaskNo = (TextView) findViewById(R.id.postTaskNo);
        goodsTitle = (TextView) findViewById(R.id.goodsTitle);
        winerTitle = (TextView) findViewById(R.id.winerTitle);
        login_rank = (TextView) findViewById(R.id.login_rank);
        winerImage = (SimpleDraweeView) findViewById(R.id.winerImage);
        closeButton = (Button) findViewById(R.id.closeButton);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public CompleteDialog setPostList(List<GoodsRank> list, String title, String taskNo) {
        // Reads the logged-in user from App, so a user must be set before this is called.
        LoginUser usr = App.getInstance().getLoginUser();
        postTaskNo.setText(taskNo);
        goodsTitle.setText(title);
        GoodsRank winer = null;
        GoodsRank login = null;
        int datasize = list.size();
        // A single pass finds both entries; if several match, the last one is kept, e.g. two
        // entries with isget 1 leave the later one as winner.
        for (int i = 0; i < datasize; i++) {
            GoodsRank rank = list.get(i);
            if (rank.isget == 1) {
                winer = rank;
            }
            if (rank.userid.equals(usr.userid)) {
                login = rank;
            }
        }

        // Without a winner, the winner title, photo and both notes keep whatever the layout or an
        // earlier call left in them.
        if (winer != null) {
            winerTitle.setText(winer.nickname + ",出价" + winer.price + "元");
            ImageHelper.initImageUri(winerImage, winer.photo, 300, 300);
            // remove
            list.remove(winer);

            // The winner has already been removed from the caller's list, so this is 1 for the
            // winner plus each remaining entry at the same price: a winner at 10 with two others
            // at 10 gives 3.
            int count = 1;
            for (GoodsRank rank : list) {
                if (rank.price == winer.price) {
                    count++;
                }
            }
            // The tie note appears only when the count is above 1 and is hidden otherwise, so a
            // reused dialog won't show an old note.
            if (count > 1) {
                textSample.setText("本期有" + count + "位买家出价不谋而合,先出价的买家将成为得主!");
                textSample.setVisibility(View.VISIBLE);
            } else {
                textSample.setVisibility(View.GONE);
            }
            // The return note is hidden only when the logged-in user is the winner.
            if (login != null && login.userid.equals(winer.userid)) {
                textReturn.setVisibility(View.GONE);
            } else {
                textReturn.setVisibility(View.VISIBLE);
            }
        }
        // Shown only when the user's own entry is in the list; the rank comes from that entry as
        // received.
        if (login != null) {
            login_rank.setText("您的出价" + login.price + "元，排位第" + login.rank + "名");
        }
        // show post list
        RankAdapter adapter = new RankAdapter(list);
        // The adapter shares the same list, now without the winner, so the winner appears only in
        // the header.
        recyclerView.setAdapter(adapter);
        return this;
    }

    /**
     * Binds each GoodsRank to an item_complete_rank row with photo, rank, nickname and price.
     */
    static class RankAdapter extends RecyclerView.Adapter<RankHolder> {

        private List<GoodsRank> datalist;

        public RankAdapter(List<GoodsRank> datalist) {
            this.datalist = datalist;
        }

        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_complete_rank, parent, false);
            return new RankHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RankHolder holder, int position) {
            GoodsRank data = datalist.get(position);
            ImageHelper.initImageUri(holder.userLogo, data.photo, 300, 300);
            // e.g. rank 3 is shown as "3.".
            holder.rankText.setText(data.rank + ".");
            holder.nickName.setText(data.nickname);
            holder.priceText.setText("出价：" + data.price + "元");
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Holds the four row views, found once per holder.
     */
    static class RankHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView userLogo;
        private TextView rankText;
        private TextView nickName;
        private TextView priceText;

        public RankHolder(View itemView) {
            super(itemView);
            userLogo = (SimpleDraweeView) itemView.findViewById(R.id.userLogo);
            rankText = (TextView) itemView.findViewById(R.id.rankText);
            nickName = (TextView) itemView.findViewById(R.id.nickName);
            priceText = (TextView) itemView.findViewById(R.id.priceText);
        }
    }
}
