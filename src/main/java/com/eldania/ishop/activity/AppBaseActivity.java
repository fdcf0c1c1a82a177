/*
 * Base activity for the app's screens, which wraps each subclass layout in a shared frame with
 * overlay views. It registers every instance with App's activity list and with EventBus, and
 * undoes both on destroy. When a socket post says a task has ended, only the top activity fetches
 * the ranking and shows the user's own result dialog. Socket notices slide a banner across the
 * screen, and showGoldEffect plays a coin animation followed by a sound. Subclasses must call
 * super.onCreate before setContentView, because the container is only found there.
 */
package com.eldania.ishop.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.PostAchieveDialog;
import com.eldania.ishop.dialog.PostFinishedDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.helper.SoundPoolHelper;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SocketNotice;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsRank;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.simple.DefaultAnimListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppBaseActivity extends AppCompatActivity
{
    private FrameLayout container;
    private LinearLayout flyScreen;
    private TextView flyPrompt;
    private SimpleDraweeView flyPicture;
    private PromptDialog dialog;
    private ImageView ivAnimation;
    static Handler mHandler;

    // keep text size independent of the system font scale
    @Override
    public Resources getResources()
    {
        Resources res=super.getResources();
        Configuration config=res.getConfiguration();
        config.fontScale=1.0f;
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.getInstance().appendActivity(this);
        // Calls the superclass version directly because the overridden setContentView below needs
        // the container that this base layout provides.
        super.setContentView(R.layout.activity_baseview);

        container=(FrameLayout)findViewById(R.id.baseContainer);
        flyScreen=(LinearLayout)findViewById(R.id.flyScreen);
        flyPrompt=(TextView)findViewById(R.id.flyPrompt);
        flyPicture=(SimpleDraweeView)findViewById(R.id.flyPicture);
        ivAnimation=(ImageView)findViewById(R.id.ivAnimation);

        // Registration succeeds for every subclass because this class declares @Subscribe methods;
        // onDestroy unregisters so the bus keeps no reference to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    // subclass layouts are placed inside the base container, below the overlay views
    @Override
    public void setContentView(int layoutId) {
        // Inserting at index 0 places the subclass content beneath the base views already in the
        // container, so the banner and gold animation draw on top. Inflating with the container as
        // parent but attach=false keeps the layout params from the subclass XML.
        LayoutInflater inflater=getLayoutInflater();
        View content=inflater.inflate(layoutId,container,false);
        container.addView(content,0);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        App.getInstance().deleteActivity(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        App.getInstance().deleteActivity(this);
        super.finish();
    }

    public void showAlert(String msg){
        // Creates one dialog lazily and reuses it, so repeated alerts only replace the message.
        if (dialog==null){
            dialog=new PromptDialog(this);
        }
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * Hook for subclasses, called for every socket post before the end-of-task check; the base
     * version does nothing.
     */
    public void socketPostExt(SocketPost data){

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketPost(SocketPost post)
    {
         socketPostExt(post);
         LoginUser usr=App.getInstance().getLoginUser();
         if (post.isend==1 && usr!=null){
             // Every live activity is subscribed, so the top-activity check keeps the ranking
             // request and dialog to a single screen.
             if (App.getInstance().isTopActivity(this)) reqRankResult(post,0);
         }
    }

    /**
     * Requests the post list for the task and passes it to onRankResult on success; a failure
     * shows the error text as a toast. A delayTime of zero or less sends the request with no
     * delay.
     */
    public void reqRankResult(final SocketPost post,long delayTime)
    {
        HttpRequest request=HttpRequest.newInstance()
                .add("taskid",post.taskid)
                .add("action","getpostlist");

        ListCallback<GoodsRank> callback=new ListCallback<GoodsRank>()
        {
            @Override
            public JSONArray array(JSONObject rq) throws Exception
            {
                 return rq.getJSONArray("datas");
            }

            @Override
            public GoodsRank create() {
                return new GoodsRank();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
            }

            @Override
            public void onSuccess(List<GoodsRank> list)
            {
                // The response can arrive after the user has left this screen, and showing a
                // dialog on a finishing activity is skipped.
                if (AppBaseActivity.this.isFinishing()) return;
                onRankResult(list,post);
            }
        };
        if (delayTime>0){
            request.setDelayTime(delayTime);
        }
        request.getlist(callback);
    }

    /**
     * Looks for the logged-in user's own entry by userid. isget==1 shows the achievement dialog
     * and any other value the finished dialog. When the user is not in the list, nothing is shown.
     */
    public void onRankResult(List<GoodsRank> list,SocketPost post)
    {
        GoodsRank rankSelf=null;
        LoginUser usr=App.getInstance().getLoginUser();
        for (GoodsRank rank:list){
            if (rank.userid.equals(usr.userid)){
                rankSelf=rank;
                break;
            }
        }
        if (rankSelf!=null){
            if (rankSelf.isget==1){
                new PostAchieveDialog(this).setPostList(list,post.title,post.taskno).show();
            }else{
                new PostFinishedDialog(this).setPostList(list,post.title,post.taskno).show();
            }
        }
    }

    /**
     * Blocks overlapping banners: notices that arrive while one is animating are dropped, not
     * queued.
     */
    private boolean animating;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketNotice(SocketNotice notice)
    {
        boolean noticeOpen=App.getInstance().isNoticeOpen();
        if (animating==false && noticeOpen==true){
            ImageHelper.initImageUri(flyPicture,notice.photo,72,72);
            flyPrompt.setText(notice.remark);

            // The banner slides from just past the container's right edge to x=0 over 3000 ms. The
            // fade starts 4000 ms after launch and lasts 500 ms, so it rests about one second,
            // finishing around 4500 ms.
            int startX=container.getMeasuredWidth();
            int finalX=0;
            animating=true;
            int movetime=3000;

            Animator movement=ObjectAnimator.ofFloat(flyScreen,"translationX",startX,finalX).setDuration(movetime);
            movement.addListener(new DefaultAnimListener(){
                 @Override
                 public void onAnimationStart(Animator animation) {
                     flyScreen.setVisibility(View.VISIBLE);
                     flyScreen.setAlpha(1f);
                 }
            });
            movement.start();

            Animator animator=ObjectAnimator.ofFloat(flyScreen,"alpha",1,0.0f).setDuration(500);
            animator.addListener(new DefaultAnimListener(){
                @Override
                public void onAnimationEnd(Animator animation) {
                     // INVISIBLE keeps the banner's layout space; the flag is cleared only here,
                     // so the next notice waits until the fade has fully ended.
                     flyScreen.setVisibility(View.INVISIBLE);
                     animating=false;
                }
            });
            animator.setStartDelay(4000);
            animator.start();
        }
    }

    public void showGoldEffect()
    {
        // Each call loads a new AnimationDrawable into the overlay ImageView and starts its
        // frames.
        AnimationDrawable drawable= (AnimationDrawable) ContextCompat.getDrawable(getApplication(), R.drawable.gold_display);
        ivAnimation.setImageDrawable(drawable);
        drawable.start();

        Runnable action=new Runnable(){
            @Override
            public void run() {
                ivAnimation.setImageDrawable(null);
                SoundPoolHelper.getInance().playSounce(R.raw.money_income);
            }
        };
        // After 1500 ms the frames are removed and the income sound plays, so the sound follows
        // the animation rather than starting with it.
        ivAnimation.postDelayed(action,1500);
    }
}
