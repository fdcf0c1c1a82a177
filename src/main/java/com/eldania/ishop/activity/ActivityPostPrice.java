/*
 * Shows one price-bidding task for a goods item, opened through open() with a task id and a goods
 * id. onCreate starts three independent requests: task details into post_goods, the bidder list
 * into postRecord, and the favorite and own-bid status into postExtras. Each callback fills its
 * own part of the screen, and click handling checks that the data it needs has arrived.
 * socketPostExt applies pushed bid events to that same state, so the bid label, bidder count and
 * finish overlay change without another request. The request handles are kept in fields so
 * onResume and onDestroy can destroy pending requests.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PostUserDialog;
import com.eldania.ishop.dialog.SeekPriceDialog;
import com.eldania.ishop.dialog.ShareMenuDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PostExtras;
import com.eldania.ishop.parser.PostGoods;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.parser.PostRecord;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PostUserView;

public class ActivityPostPrice extends AppBaseActivity implements View.OnClickListener {

    private FrameLayout finishView;
    private ImageView large_circle;
    private TextView textTaskNo;
    private PostUserView usrLayout;
    private ImageView closeIcon;
    private TextView goodlable;
    private TextView goodSource;
    private TextView goodprice;
    private TextView circle_lable;

    private TextView goodcount;
    private ImageView ivFavorite;
    private TextView shareImage;
    private SimpleDraweeView goodsImage;

    private PostUserDialog postDialog;
    private SeekPriceDialog priceDialog;
    private ShareMenuDialog shareDialog;
    private HttpRequest listRequest;
    private HttpRequest favoRequest;
    /**
     * Read from the intent in onCreate and sent as request parameters by every request this screen
     * makes.
     */
    private String postTaskId;
    private String postGoodId;
    /**
     * Latest bidder list; replaced on each successful reqPostList and updated in place by
     * socketPostExt.
     */
    private PostRecord postRecord;
    /**
     * Stays null until the favorite/bid status request succeeds, and also when no user is logged
     * in, because initFavorite then sends nothing.
     */
    private PostExtras postExtras;
    /**
     * Null until task details load; until then the bid, share, favorite and count clicks do
     * nothing or show a wait message.
     */
    private PostGoods post_goods;

    private HttpRequest httpRequest;
    private LoadingDialog loadDialog;

    /**
     * The extra keys "taskid" and "goodid" must match the keys read back in onCreate.
     */
    public static void open(Activity caller, String taskid, String goodid) {
        Intent intent = new Intent(caller, ActivityPostPrice.class);
        intent.putExtra("taskid", taskid);
        intent.putExtra("goodid", goodid);
        caller.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is read without a check, so this screen expects to be started through
        // open().
        postTaskId = getIntent().getExtras().getString("taskid");
        postGoodId = getIntent().getExtras().getString("goodid");
        setContentView(R.layout.activity_postprice);
        usrLayout = (PostUserView) findViewById(R.id.usrLayout);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this, usrLayout);

        closeIcon = (ImageView) findViewById(R.id.closeIcon);
        goodsImage = (SimpleDraweeView) findViewById(R.id.goodsImage);
        goodlable = (TextView) findViewById(R.id.goodlable);
        goodprice = (TextView) findViewById(R.id.goodprice);
        goodSource = (TextView) findViewById(R.id.goodSource);
        goodcount = (TextView) findViewById(R.id.goodcount);

        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        shareImage = (TextView) findViewById(R.id.shareImage);
        finishView = (FrameLayout) findViewById(R.id.finishView);
        textTaskNo = (TextView) findViewById(R.id.textTaskNo);
        large_circle = (ImageView) findViewById(R.id.large_circle);
        circle_lable = (TextView) findViewById(R.id.circle_lable);

        large_circle = (ImageView) findViewById(R.id.large_circle);

        loadDialog = new LoadingDialog(this);
        postDialog = new PostUserDialog(this);
        priceDialog = new SeekPriceDialog(this);
        // usrLayout gets this activity as its count listener, so its clicks also go through
        // onClick; the R.id.post_count case handles them.
        usrLayout.setCountListener(this);
        closeIcon.setOnClickListener(this);
        ivFavorite.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        large_circle.setOnClickListener(this);

        // A delay of 0 sets no delay; only the retry paths pass a positive value.
        initTaskData(0);
        initFavorite(0);
        reqPostList(postTaskId, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this repeats the reqPostList call from onCreate. The earlier request is
        // destroyed first, so onDestroy only needs to destroy the latest one.
        if (listRequest != null) {
            listRequest.destroy();
        }
        reqPostList(postTaskId, 0);
    }

    @Override
    public void onDestroy() {
        if (listRequest != null) {
            listRequest.destroy();
        }
        if (favoRequest != null) {
            favoRequest.destroy();
        }
        httpRequest.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_count:
                if (post_goods != null) {
                    postDialog.setTaskId(post_goods.id);
                    postDialog.show();
                }
                break;
            case R.id.closeIcon:
                finish();
                break;
            case R.id.large_circle:
                // The own-bid check comes first, so a second bid is refused even when the goods
                // data is loaded. If postExtras is null, as when nobody is logged in, the price
                // dialog opens as soon as post_goods is present.
                if (postExtras != null && postExtras.havepost) {
                    ToastHelper.show("您已经出过价了");
                } else if (post_goods != null) {
                    priceDialog.setGoodsTask(post_goods);
                    priceDialog.show();
                } else {
                    ToastHelper.show("正在获取数据请稍后");
                }
                break;
            case R.id.ivFavorite:
                if (post_goods != null) {
                    addFavorite(post_goods);
                }
                break;
            case R.id.shareImage:
                // Created on first use and reused for later share clicks.
                if (shareDialog == null) {
                    shareDialog = new ShareMenuDialog(this);
                }
                if (post_goods != null) {
                    shareDialog.setShareInfo(post_goods.sharetitle, post_goods.shareUrl);
                    shareDialog.show();
                }

                break;
        }
    }

    @Override
    public void socketPostExt(SocketPost data) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null && postExtras != null) {
            if (usr.userid.equals(data.userid) && postExtras.taskid.equals(data.taskid)) {
                postExtras.havepost = true;
                postExtras.postPrice = data.price;
                // The cast to int drops any fractional part of the price, so 12.9 is shown as 12.
                int value = (int) postExtras.postPrice;
                circle_lable.setText("" + value);
            }
        }

        if (postRecord != null && postRecord.taskid.equals(data.taskid)) {

            PostPerson person = new PostPerson(data.userid, data.photo, data.usernick);
            // This check runs before showPartAnim, so a repeat bidder is animated but not counted
            // again.
            if (!usrLayout.contains(person)) {
                postRecord.postuser += 1;
            }
            usrLayout.showPartAnim(person);
            usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
            goodcount.setText("出   价: " + postRecord.postuser + "/" + postRecord.needuser);
            // The overlay appears once the bid count reaches the required count: 5/5 shows it and
            // 4/5 hides it.
            finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requests the task details with the logged-in user's id and session code. When the failure
     * reports response 0, the request runs again with a delay of 666. Any other failure shows the
     * server message.
     */
    public void initTaskData(int delay) {
        BeanCallback<PostGoods> callback = new BeanCallback<PostGoods>() {

            @Override
            public PostGoods create() {
                return new PostGoods();
            }

            @Override
            public void onFailure(@Nullable PostGoods data) {
                if (data.getResponse() == 0) {
                    initTaskData(666);
                } else {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(PostGoods data) {
                post_goods = data;
                ImageHelper.initImageUri(goodsImage, post_goods.listimage, 1080, 1920);
                goodlable.setText("宝   贝: " + post_goods.title);
                goodprice.setText("市场价: " + post_goods.marketprice);
                goodSource.setText("货源：" + post_goods.source);
                textTaskNo.setText(post_goods.taskno + "期");

            }
        };
        LoginUser usr = App.getInstance().getLoginUser();
        // The field is replaced on each call, retries included, so onDestroy only reaches the most
        // recent request.
        httpRequest = HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("taskid", postTaskId).postParams("action", "gettaskinfo");
        if (delay > 0) {
            httpRequest.setDelayTime(delay);
        }
        httpRequest.getbean(callback);
    }

    /**
     * Fetches the bidder list for a task without user parameters. Every failure schedules another
     * call with a delay of 200, so it keeps retrying until one succeeds. Each retry replaces
     * listRequest, so onResume and onDestroy always destroy the latest pending request.
     */
    public void reqPostList(final String taskid, int delayed) {

        BeanCallback<PostRecord> callback = new BeanCallback<PostRecord>() {
            @Override
            public PostRecord create() {
                return new PostRecord(taskid);
            }

            @Override
            public void onFailure(@Nullable PostRecord data) {
                reqPostList(taskid, 200);
            }

            @Override
            public void onSuccess(PostRecord data) {
                postRecord = data;
                // The whole list and the counts come from the response, replacing any changes made
                // by earlier socket events.
                usrLayout.setArrayList(postRecord.users);
                usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
                goodcount.setText("出   价: " + postRecord.postuser + "/" + postRecord.needuser);
                finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
            }
        };
        listRequest = HttpRequest.newInstance().postParams("taskid", taskid).postParams("action", "getpostinfo");
        if (delayed > 0) {
            listRequest.setDelayTime(delayed);
        }
        listRequest.getbean(callback);
    }

    /**
     * Fetches whether the goods is a favorite and whether this user has already bid on the task.
     * Nothing is sent when no user is logged in. A failure with response 0 retries with a delay of
     * 666, and other failures are ignored.
     */
    public void initFavorite(int delay) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null) {
            BeanCallback<PostExtras> callback = new BeanCallback<PostExtras>() {
                @Override
                public PostExtras create() {
                    return new PostExtras(postGoodId, postTaskId);
                }

                @Override
                public void onFailure(@Nullable PostExtras data) {
                    if (data.getResponse() == 0) {
                        initFavorite(666);
                    }
                }

                @Override
                public void onSuccess(PostExtras data) {
                    ivFavorite.setSelected(data.favorite);
                    postExtras = data;
                    // The label shows the user's own bid as a whole number, or the default bid
                    // text if there is no bid yet.
                    if (postExtras.havepost) {
                        int value = (int) postExtras.postPrice;
                        circle_lable.setText("" + value);
                    } else {
                        circle_lable.setText("出价");
                    }
                }
            };
            favoRequest = HttpRequest.newInstance().postParams("userid", usr.userid)
                    .postParams("goodsid", postGoodId).postParams("taskid", postTaskId)
                    .postParams("action", "getgoodsisfavandpost");
            if (delay > 0) {
                favoRequest.setDelayTime(delay);
            }
            favoRequest.getbean(callback);
        }
    }

    /**
     * Sends the favorite request after a delay of 1000 while the loading dialog is shown. Both
     * callbacks dismiss the dialog.
     */
    public void addFavorite(PostGoods post) {
        loadDialog.show();
        LoginUser usr = App.getInstance().getLoginUser();

        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                ToastHelper.show(data.getMessage());
                if (postExtras != null) {
                    // Flips the local flag and the icon rather than reading the new state from the
                    // response. If the status was never loaded, the icon stays as it is.
                    postExtras.favorite = !postExtras.favorite;
                    ivFavorite.setSelected(postExtras.favorite);
                }
            }
        };
        HttpRequest.newInstance().setDelayTime(1000L).postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("goodsid", post.goodsid).postParams("action", "addtofavorite").getbean(callback);
    }
}
