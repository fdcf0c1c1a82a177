/*
 * Shows an invite-ranking screen with two tabs: a leaderboard of inviters and the logged-in user's
 * own invite stats, plus a button that shares the user's invite link. onCreate binds the views and
 * starts three independent requests (rank list, own stats, invite link), then selects the ranking
 * tab; each callback fills only its own views when its reply arrives. The first three leaderboard
 * entries go into fixed top-three views and the rest into a RecyclerView whose rows are numbered
 * from 4. The invite link is kept in myInviteUrl, which decides whether the share button opens the
 * dialog, and the link request is held so onDestroy can destroy it.
 */
package com.eldania.ishop.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.ShareMenuDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.InviteParser;
import com.eldania.ishop.parser.InviteRank;
import com.eldania.ishop.parser.InviteUser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ScrollLayout;
import com.eldania.ishop.widget.TabBarLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsrRecommend extends AppBaseActivity implements View.OnClickListener, ScrollLayout.OnScrollListener {
    private FrameLayout headerBar;
    private TabBarLayout tabBarLayout;
    private TextView tabbarRank, tabbarUser;
    private TextView inviteLable1, inviteLable2, inviteLable3;
    private TextView inviteCount1, inviteCount2, inviteCount3;
    private TextView inviteMoney1, inviteMoney2, inviteMoney3;
    private SimpleDraweeView inviteImage1, inviteImage2, inviteImage3;
    private RecyclerView rankRecycler;
    private SimpleDraweeView inviteImage;
    private TextView inviteLable, inviteCount, inviteMoney;
    private Button inviteBttn;
    private ShareMenuDialog shareDialog;
    private ImageView returnImage;
    /**
     * Latest invite-link request; reassigned on every retry, so onDestroy always reaches the most
     * recent one.
     */
    private HttpRequest linkRequest;
    /**
     * Stays null until the link request succeeds; onClick checks it before opening the share
     * dialog.
     */
    private String myInviteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usr_recommend);
        StatusBarCompat.translucentStatusBar(this, true);
        headerBar = (FrameLayout) findViewById(R.id.headerBar);
        StatusBarCompat.fistSystemWidthPadding(this, headerBar);
        ScrollLayout rootLayout = (ScrollLayout) findViewById(R.id.rootLayout);
        // Scroll events go to onScrollTo, which moves the header bar.
        rootLayout.setOnScrollListener(this);
        shareDialog = new ShareMenuDialog(this);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        inviteBttn = (Button) findViewById(R.id.inviteBttn);
        tabbarRank = (TextView) findViewById(R.id.tabbarRank);
        tabbarUser = (TextView) findViewById(R.id.tabbarUser);
        tabBarLayout = (TabBarLayout) findViewById(R.id.tabBarLayout);
        inviteImage1 = (SimpleDraweeView) findViewById(R.id.inviteImage1);
        inviteImage2 = (SimpleDraweeView) findViewById(R.id.inviteImage2);
        inviteImage3 = (SimpleDraweeView) findViewById(R.id.inviteImage3);

        inviteLable1 = (TextView) findViewById(R.id.inviteLable1);
        inviteLable2 = (TextView) findViewById(R.id.inviteLable2);
        inviteLable3 = (TextView) findViewById(R.id.inviteLable3);

        inviteCount1 = (TextView) findViewById(R.id.inviteCount1);
        inviteCount2 = (TextView) findViewById(R.id.inviteCount2);
        inviteCount3 = (TextView) findViewById(R.id.inviteCount3);

        inviteMoney1 = (TextView) findViewById(R.id.inviteMoney1);
        inviteMoney2 = (TextView) findViewById(R.id.inviteMoney2);
        inviteMoney3 = (TextView) findViewById(R.id.inviteMoney3);

        rankRecycler = (RecyclerView) findViewById(R.id.rankRecycler);
        inviteImage = (SimpleDraweeView) findViewById(R.id.inviteImage);
        inviteLable = (TextView) findViewById(R.id.inviteLable);
        inviteCount = (TextView) findViewById(R.id.inviteCount);
        inviteMoney = (TextView) findViewById(R.id.inviteMoney);
        rankRecycler.setLayoutManager(new LinearLayoutManager(this));

        returnImage.setOnClickListener(this);
        tabbarRank.setOnClickListener(this);
        tabbarUser.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        inviteBttn.setOnClickListener(this);
        // The three requests run asynchronously and in no fixed order; each writes to separate
        // views, so their replies can land in any sequence.
        reqRankList();
        reqMyInvite();
        // The first link request is sent with a delay of 300, while failed attempts retry with
        // 400.
        reqInviteUrl(300);
        // Sets the initial tab visibility right away, before any reply has filled the views.
        switchTab(0);
    }

    @Override
    protected void onDestroy() {
        if (linkRequest != null) {
            linkRequest.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.returnImage) {
            finish();
        } else if (id == R.id.tabbarRank) {
            switchTab(0);
        } else if (id == R.id.tabbarUser) {
            switchTab(1);
        } else if (id == R.id.inviteBttn) {
            // Until the link arrives, a toast is shown instead of the dialog.
            if (myInviteUrl == null) {
                ToastHelper.show("正在为您加载链接请稍后再试");
            } else {
                shareDialog.setShareInfo("", myInviteUrl);
                shareDialog.show();
            }
        }
    }

    /**
     * Index 0 shows the tab bar and leaderboard and hides the personal views; 1 does the reverse.
     * Any other value deselects both tabs and hides both groups.
     */
    public void switchTab(int inex) {
        tabbarRank.setSelected(inex == 0);
        tabbarUser.setSelected(inex == 1);
        tabBarLayout.setVisibility(inex == 0 ? View.VISIBLE : View.GONE);
        rankRecycler.setVisibility(inex == 0 ? View.VISIBLE : View.GONE);
        inviteImage.setVisibility(inex == 1 ? View.VISIBLE : View.GONE);
        inviteLable.setVisibility(inex == 1 ? View.VISIBLE : View.GONE);
        inviteCount.setVisibility(inex == 1 ? View.VISIBLE : View.GONE);
        inviteMoney.setVisibility(inex == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends the current time in milliseconds to type, or returns the time alone when type is
     * null; e.g. "img" at 1000 ms gives "img1000".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onScrollTo(int scrollX, int scrollY) {
        // The header is offset by exactly the reported scrollY, so it moves down by the same
        // amount the layout scrolled.
        headerBar.setTranslationY(scrollY);
    }

    /**
     * Requests page 1 of the ranking; array() pulls datas.ranklist out of the reply and create()
     * supplies one empty InviteRank per element to fill.
     */
    public void reqRankList() {
        ListCallback<InviteRank> callback = new ListCallback<InviteRank>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                JSONObject datas = rq.getJSONObject("datas");
                return datas.getJSONArray("ranklist");
            }

            @Override
            public InviteRank create() {
                return new InviteRank();
            }

            @Override
            public void onFailure(int errorCode) {
                ToastHelper.show(R.string.network_error);
            }

            // Each block removes the head of the list, so after up to three removals only the
            // remainder is left for the adapter. E.g. five entries fill slots 1 to 3 and the
            // adapter gets two rows, numbered 4 and 5. With three or fewer entries no adapter is
            // set and the list area stays empty.
            @Override
            public void onSuccess(List<InviteRank> list) {
                if (list.size() > 0) {
                    InviteRank rank = list.remove(0);
                    ImageHelper.initImageUri(inviteImage1, rank.photo, 300, 300);
                    inviteLable1.setText(rank.nickname);
                    inviteCount1.setText("邀请" + rank.friends + "好友");
                    inviteMoney1.setText("获得" + rank.scoreget + "元积分");
                }
                if (list.size() > 0) {
                    InviteRank rank = list.remove(0);
                    ImageHelper.initImageUri(inviteImage2, rank.photo, 300, 300);
                    inviteLable2.setText(rank.nickname);
                    inviteCount2.setText("邀请" + rank.friends + "好友");
                    inviteMoney2.setText("获得" + rank.scoreget + "元积分");
                }
                if (list.size() > 0) {
                    InviteRank rank = list.remove(0);
                    ImageHelper.initImageUri(inviteImage3, rank.photo, 300, 300);
                    inviteLable3.setText(rank.nickname);
                    inviteCount3.setText("邀请" + rank.friends + "好友");
                    inviteMoney3.setText("获得" + rank.scoreget + "元积分");
                }
                if (list.size() > 0) {
                    RankAdapter adapter = new RankAdapter(list);
                    rankRecycler.setAdapter(adapter);
                }
            }
        };
        HttpRequest.newInstance().postParams("page", "1").postParams("action", "inviterank").getlist(callback);
    }

    /**
     * Fetches the logged-in user's own invite count and points, using that user's userid and
     * sessioncode from App.
     */
    public void reqMyInvite() {
        BeanCallback<InviteUser> callback = new BeanCallback<InviteUser>() {

            @Override
            public InviteUser create() {
                return new InviteUser();
            }

            // On failure the server's message is shown as a toast; the personal views keep
            // whatever they held.
            @Override
            public void onFailure(@Nullable InviteUser data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(InviteUser data) {
                ImageHelper.initImageUri(inviteImage, data.photo, 300, 300);
                inviteLable.setText(data.nickname);
                inviteCount.setText("邀请" + data.friends + "名好友");
                inviteMoney.setText("获得" + data.scoreget + "元积分");
            }
        };
        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode).postParams("action", "myinviterank").getbean(callback);
    }

    /**
     * A delay above 0 is passed to setDelayTime; 0 or less sends the request at once.
     */
    public void reqInviteUrl(int delay) {
        BeanCallback<InviteParser> callback = new BeanCallback<InviteParser>() {

            @Override
            public InviteParser create() {
                return new InviteParser();
            }

            // Only a network failure triggers a retry, with delay 400; any other failure leaves
            // myInviteUrl null, so the share button keeps showing the toast.
            @Override
            public void onFailure(@Nullable InviteParser data) {
                if (data.netFailure()) {
                    reqInviteUrl(400);
                }
            }

            @Override
            public void onSuccess(InviteParser data) {
                // From here on onClick opens the share dialog with this link.
                myInviteUrl = data.link;
            }
        };
        LoginUser usr = App.getInstance().getLoginUser();
        // The field is set before sending so that onDestroy can destroy the request that is
        // currently pending.
        linkRequest = HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode).postParams("action", "myinvitelink");
        if(delay>0){
            linkRequest.setDelayTime(delay);
        }
        linkRequest.getbean(callback);
    }

    /**
     * Adapter for leaderboard rows after the top three; it keeps the list it is given, which is
     * the remainder left by reqRankList's removals.
     */
    static class RankAdapter extends RecyclerView.Adapter<RankHolder> {
        private List<InviteRank> datalist;

        public RankAdapter(List<InviteRank> datalist) {
            this.datalist = datalist;
        }


        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_rank, parent, false);
            return new RankHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RankHolder holder, int position) {
            // In the line below, 4 + position is added as integers before the string is joined, so
            // position 0 shows "4", not "40".
            InviteRank bean = datalist.get(position);
            // the first three ranks are shown separately above the list
            holder.index.setText(4 + position + "");
            ImageHelper.initImageUri(holder.image, bean.photo, 300, 300);
            holder.lable.setText(bean.nickname);
            holder.count.setText("邀请" + bean.friends + "名好友");
            holder.money.setText("获得价值" + bean.scoreget + "元积分");
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Holds the five views of one item_invite_rank row, looked up once here so onBindViewHolder
     * only sets their contents.
     */
    static class RankHolder extends RecyclerView.ViewHolder {
        private TextView index;
        private SimpleDraweeView image;
        private TextView lable;
        private TextView money;
        private TextView count;

        public RankHolder(View itemView) {
            super(itemView);
            index = (TextView) itemView.findViewById(R.id.index);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            lable = (TextView) itemView.findViewById(R.id.lable);
            money = (TextView) itemView.findViewById(R.id.money);
            count = (TextView) itemView.findViewById(R.id.count);
        }
    }
}
