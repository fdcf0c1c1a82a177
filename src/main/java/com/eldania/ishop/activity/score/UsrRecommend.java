/*
 * Shows an invite leaderboard and the current user's own invite standing, and lets the user share
 * a personal invite link. onCreate binds the views and starts three independent requests. The
 * leaderboard response fills three fixed podium slots from the head of the list and hands any
 * remainder to RankAdapter. The personal stats response fills the inviteWrapper section. The
 * invite link request stores its result in myInviteUrl, which the invite button needs before it
 * can open the share dialog. switchTab decides which of the two sections is visible, and onDestroy
 * tears down the link request.
 */
package com.eldania.ishop.activity.score;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.ShareMenuDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.InviteParser;
import com.eldania.ishop.parser.InviteRank;
import com.eldania.ishop.parser.InviteUser;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.TabBarLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsrRecommend extends AppBaseActivity implements View.OnClickListener{


    /**
     * Caches the row views of one leaderboard entry so binding does not repeat the findViewById
     * lookups.
     */
    static class RankHolder extends RecyclerView.ViewHolder {
        private TextView index;
        private SimpleDraweeView image;
        private TextView lable,money,count;

        public RankHolder(View itemView) {
            super(itemView);
            index = itemView.findViewById(R.id.index);
            image = itemView.findViewById(R.id.image);
            lable = itemView.findViewById(R.id.lable);
            money = itemView.findViewById(R.id.money);
            count = itemView.findViewById(R.id.count);
        }
    }


    /**
     * Adapts only the entries below the podium, because reqRankList has already removed the top
     * three from the list it passes in.
     */
    static class RankAdapter extends RecyclerView.Adapter<RankHolder>{
        private List<InviteRank> datalist;

        public RankAdapter(List<InviteRank> datalist) {
            this.datalist = datalist;
        }

        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_invite_rank,parent,false);
            return new RankHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RankHolder holder, int position) {
            InviteRank data = datalist.get(position);
            // The shown rank is offset by 4 because the first three entries were taken off the
            // list, so adapter position 0 is overall rank 4 and position 2 is rank 6.
            holder.index.setText(""+(position+4));
            ImageHelper.initImageUri(holder.image,data.photo,300,300);
            holder.lable.setText(data.nickname);
            holder.count.setText("邀请"+data.friends+"名好友");
            holder.money.setText("获得价值"+data.scoreget+"元蜂蜜");
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Holds the most recent invite link request so onDestroy can destroy it; each retry in
     * reqInviteUrl replaces this reference.
     */
    private HttpRequest linkRequest;

    private ImageView returnImage; //返回图片
    private TextView tabbarRank; //显示排行列表
    private TextView tabbarUser; //用户自己的邀请好友
    private TabBarLayout tabBarLayout; //标签选项
    private RecyclerView rankRecycler;
    private SimpleDraweeView inviteImage,inviteImage1,inviteImage2,inviteImage3;
    private TextView inviteLable,inviteLable1,inviteLable2,inviteLable3;
    private TextView inviteCount,inviteCount1,inviteCount2,inviteCount3;
    private TextView inviteMoney,inviteMoney1,inviteMoney2,inviteMoney3;
    //inviteImage 本人头像 inviteImage1,inviteImage2,inviteImage3 第一，第二，第三名头像
    private LinearLayout inviteWrapper;//个人邀请好友部分
    private Button inviteBttn;
    private ShareMenuDialog shareDialog;
    /**
     * Stays null until the invite link request succeeds, and onClick checks it before sharing.
     */
    private String myInviteUrl; //邀请链接


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usr_recommend);


        returnImage = findViewById(R.id.returnImage);
        //透明状态栏
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this,returnImage);
        shareDialog = new ShareMenuDialog(UsrRecommend.this);
        inviteBttn = findViewById(R.id.inviteBttn);
        tabbarRank = findViewById(R.id.tabbarRank);
        tabbarUser = findViewById(R.id.tabbarUser);
        tabBarLayout = findViewById(R.id.tabBarLayout);
        inviteImage1 = findViewById(R.id.inviteImage1);
        inviteImage2 = findViewById(R.id.inviteImage2);
        inviteImage3 = findViewById(R.id.inviteImage3);
        inviteLable1 = findViewById(R.id.inviteLable1);
        inviteLable2 = findViewById(R.id.inviteLable2);
        inviteLable3 = findViewById(R.id.inviteLable3);
        inviteCount1 = findViewById(R.id.inviteCount1);
        inviteCount2 = findViewById(R.id.inviteCount2);
        inviteCount3 = findViewById(R.id.inviteCount3);
        inviteMoney1 = findViewById(R.id.inviteMoney1);
        inviteMoney2 = findViewById(R.id.inviteMoney2);
        inviteMoney3 = findViewById(R.id.inviteMoney3);
        rankRecycler = findViewById(R.id.rankRecycler);
        inviteWrapper = findViewById(R.id.inviteWrapper);
        inviteImage = findViewById(R.id.inviteImage);
        inviteLable = findViewById(R.id.inviteLable);
        inviteCount = findViewById(R.id.inviteCount);
        inviteMoney = findViewById(R.id.inviteMoney);

        // The scroll view is looked up here but not used again in this method.
        EasyScrollView scrollView = findViewById(R.id.rootLayout);
        rankRecycler.setLayoutManager(new LinearLayoutManager(this));

        returnImage.setOnClickListener(this);
        tabbarRank.setOnClickListener(this);
        tabbarUser.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        inviteBttn.setOnClickListener(this);


        // The three requests are independent, and their callbacks may arrive in any order, because
        // each one writes only to its own views or fields.
        reqRankList();//排行榜接口
        reqMyInvite();//个人邀请接口
        reqInviteUrl(300);//获取邀请链接接口
        // Starts on the leaderboard tab; the personal section stays hidden until the user picks
        // tab 1.
        switchTab(0);
    }

    @Override
    protected void onDestroy() {
        // Null only if onDestroy runs before reqInviteUrl has assigned a request.
        if(linkRequest != null){
            linkRequest.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.returnImage){     //返回
            finish();
        }else
        if(id == R.id.tabbarRank){      //排行列表
            switchTab(0);
        }else
        if(id == R.id.tabbarUser){      //用户的邀请
            switchTab(1);
        }else
        if(id == R.id.inviteBttn){      //邀请好友
            // A null link means the link request has not succeeded yet, so the user gets a toast
            // instead of a share dialog with no URL.
            if(myInviteUrl == null){
                ToastHelper.show("正在为您加载链接请稍后再试");
            }else{
                shareDialog.setShareInfo("",myInviteUrl);
                shareDialog.show();
            }
        }
    }

    /**
     * Index 0 shows the tab bar and the leaderboard list, index 1 shows the personal invite
     * section, and the selected state of both tab labels follows the same index. Any other value
     * hides all three areas and deselects both tabs.
     */
    public void switchTab(int inex){
        tabbarRank.setSelected(inex == 0);
        tabbarUser.setSelected(inex == 1);
        tabBarLayout.setVisibility(inex == 0 ? View.VISIBLE : View.GONE);
        rankRecycler.setVisibility(inex == 0 ? View.VISIBLE : View.GONE);
        inviteWrapper.setVisibility(inex == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the first page of the "inviterank" action and reads the entries from
     * datas.ranklist.
     */
    public void reqRankList(){ //排行榜
        ListCallback<InviteRank> callback = new ListCallback<InviteRank>() {

            @Override //获取json数据
            public JSONArray array(JSONObject rq) throws Exception {
                return rq.getJSONObject("datas").getJSONArray("ranklist");
            }

            @Override //创建数据bean类结构
            public InviteRank create() {
                return new InviteRank();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
            }

            @Override
            public void onSuccess(List<InviteRank> list) {

            // Each block takes the current head of the list, so the three blocks fill the first,
            // second and third slots in order. Example: a 5-entry list fills all three slots and
            // leaves 2 entries, which become ranks 4 and 5 in the adapter.
            if(list.size() > 0){
                InviteRank rank = list.remove(0);
                ImageHelper.initImageUri(inviteImage1,rank.photo,300,300);
                inviteLable1.setText(rank.nickname);
                inviteCount1.setText("邀请"+rank.friends+"好友");
                inviteMoney1.setText("获得"+rank.scoreget+"元蜂蜜");
            }

            if(list.size() > 0){
                InviteRank rank = list.remove(0);
                ImageHelper.initImageUri(inviteImage2,rank.photo,300,300);
                inviteLable2.setText(rank.nickname);
                inviteCount2.setText("邀请"+rank.friends+"好友");
                inviteMoney2.setText("获得"+rank.scoreget+"元蜂蜜");
            }
            if(list.size() > 0){
                InviteRank rank = list.remove(0);
                ImageHelper.initImageUri(inviteImage3,rank.photo,300,300);
                inviteLable3.setText(rank.nickname);
                inviteCount3.setText("邀请"+rank.friends+"好友");
                inviteMoney3.setText("获得"+rank.scoreget+"元蜂蜜");
            }

            // The adapter is attached only when entries remain after the podium, so with three or
            // fewer entries the recycler keeps whatever adapter it had, if any.
            if(list.size() > 0){
                RankAdapter adapter = new RankAdapter(list);
                rankRecycler.setAdapter(adapter);
            }
            }
        };
        HttpRequest.newInstance().add("page","1").add("action","inviterank").getlist(callback);
    }

    /**
     * Loads the current user's own invite count and reward through the "myinviterank" action.
     */
    public void reqMyInvite(){ //本人
        BeanCallback<InviteUser> callback = new BeanCallback<InviteUser>() {
            @Override
            public InviteUser create() {
                return new InviteUser();
            }

            @Override
            public void onFailure(@Nullable InviteUser data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(InviteUser data) {
                ImageHelper.initImageUri(inviteImage,data.photo,300,300);
                inviteLable.setText(data.nickname);
                inviteCount.setText("邀请"+data.friends+"名好友");
                inviteMoney.setText("获得"+data.scoreget+"元蜂蜜");
            }
        };
        HttpRequest.newInstance().add("action","myinviterank").getbean(callback);
    }

    /**
     * Requests the invite link and applies delay to the request when it is positive.
     */
    public void reqInviteUrl(int delay){
        BeanCallback<InviteParser> callback = new BeanCallback<InviteParser>() {
            @Override
            public InviteParser create() {
                return new InviteParser();
            }

            @Override
            public void onFailure(@Nullable InviteParser data) {
                // Only a network failure triggers another attempt, with a delay of 400. Other
                // failures leave myInviteUrl null without a retry, so the invite button keeps
                // showing the loading toast.
                if(data.netFailure()){
                    reqInviteUrl(400);
                }
            }

            @Override
            public void onSuccess(InviteParser data) {
                myInviteUrl = data.link;
            }
        };
        linkRequest = HttpRequest.newInstance().add("action","myinvitelink");
        if(delay > 0){
            linkRequest.setDelayTime(delay);
        }
        linkRequest.getbean(callback);
    }
}
