/*
 * A full-screen dialog that summarises a finished round. setPostList scans the rank list for the
 * winning entry (isget == 1) and for the logged-in user's entry. It fills in the winner header, a
 * tie notice, a second notice and the user's own rank. It then removes the winner from the list
 * and hands what is left to RankAdapter, which shows it in a vertical RecyclerView. The caller's
 * list is changed in place and then shared with the adapter.
 */
package com.eldania.ishop.dialog;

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

import java.util.List;

public class PostFinishedDialog extends BaseMatchDialog {
    private TextView textSample;
    private TextView textReturn;
    private TextView postTaskNo;
    private TextView goodsTitle;
    private TextView winerTitle;
    private TextView login_rank;
    private SimpleDraweeView winerImage;
    private Button closeButton;
    private RecyclerView recyclerView;

    public PostFinishedDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PostFinishedDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.dialog_postfinish);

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

    public PostFinishedDialog setPostList(List<GoodsRank> list, String title, String taskNo) {
        // The logged-in user comes from the App singleton. Its userid is compared against each
        // entry's userid, so every entry needs a non-null userid.
        LoginUser usr = App.getInstance().getLoginUser();
        postTaskNo.setText(taskNo);
        goodsTitle.setText(title);

        GoodsRank winer = null;
        GoodsRank login = null;

        // Each match overwrites the last, so if several entries have isget == 1, or the user
        // appears twice, the later entry is the one kept.
        for (int i = 0, datasize = list.size(); i < datasize; i++) {
            GoodsRank rank = list.get(i);

            if (rank.isget == 1) {
                winer = rank;
            }

            if (rank.userid.equals(usr.userid)) {
                login = rank;
            }
        }

        // With no winner, the winner name and image, textSample and textReturn all keep their
        // layout defaults, and the list is shown unchanged.
        if (winer != null) {
            winerTitle.setText(winer.nickname + ",还价" + winer.price + "元");
            ImageHelper.initImageUri(winerImage, winer.photo, 300, 300);
            // The winner is removed so the ranking below lists only the other bidders. The
            // caller's list object sees this removal too.
            list.remove(winer);

            // The count starts at 1 for the winner, and each remaining entry with the same price
            // adds one. For example, a winner at price 8 with two others also at 8 gives a count
            // of 3 and shows the tie notice.
            int count = 1;
            for (GoodsRank rank : list) {
                if (rank.price == winer.price) {
                    count++;
                }
            }

            if (count > 1) {
                textSample.setText("本期有" + count + "位买家还价不谋而合,先还价的买家将成为得主!");
                textSample.setVisibility(View.VISIBLE);
            } else {
                textSample.setVisibility(View.GONE);
            }

            // textReturn is hidden only when the logged-in user is the winner. It is shown when
            // the user has no entry or someone else won.
            if (login == null || !login.userid.equals(winer.userid)) {
                textReturn.setVisibility(View.VISIBLE);
            } else {
                textReturn.setVisibility(View.GONE);
            }
        }

        // The user's line is set only when they appear in the list. Its rank is the entry's own
        // rank field, not the user's position in the list.
        if (login != null) {
            login_rank.setText("您的还价" + login.price + "元，排位第" + login.rank + "名");
        }

        RankAdapter adapter = new RankAdapter(list);
        recyclerView.setAdapter(adapter);
        return this;
    }

    /**
     * The holder caches the four row views once, so binding does no view lookups.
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
            // Each row shows the rank field from its data rather than its adapter position, so the
            // numbering left after the winner was removed is kept.
            holder.rankText.setText(data.rank + ".");
            holder.nickName.setText(data.nickname);
            holder.priceText.setText("还价：" + data.price + "元");
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
}
