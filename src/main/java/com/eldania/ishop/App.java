/*
 * Sets up shared services only when running in the main process: it restores the saved login and
 * notice setting from preferences, fetches boot data and member info over HTTP, and keeps an
 * ordered list of live activities. Activities add and remove themselves, and the last one added is
 * treated as the top. VIP messages arrive on the EventBus, wait in a queue, and are shown one at a
 * time on the top activity, with retries and cooldowns run through mHandler. Login changes are
 * saved to preferences, refresh member info, rebind the socket and post Msg events.
 */
package com.eldania.ishop;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.animation.AnimationUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.activity.vip.ActivityVipTaste;
import com.eldania.ishop.dialog.DialogMoneyReturn;
import com.eldania.ishop.dialog.DialogTasteReturn;
import com.eldania.ishop.helper.SoundPoolHelper;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.SmpSocketTask;
import com.eldania.ishop.object.CrashHandler;
import com.eldania.ishop.object.ShareClass;
import com.eldania.ishop.object.SocketBander;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.object.VipMessage;
import com.eldania.ishop.parser.GoodsClass;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.parser.SystemBoot;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Preferences file name; NOTICE_KEY and LOGIN_NAME are keys inside it.
     */
    private static final String SHARE_NAME = "ishop";
    private static final String NOTICE_KEY = "notice_key";
    private static final String LOGIN_NAME = "login_name";

    /**
     * Ordered by appendActivity, so the last element is the top activity; created only in the main
     * process.
     */
    private List<AppBaseActivity> activities;
    private MemberInfo memberInfo;
    private LoginUser loginUser;
    private SystemBoot systemBoot;
    private List<ShareClass> shareClass;
    private List<GoodsClass> goodsClass;
    /**
     * Mirrors NOTICE_KEY in preferences, which reads as true when the key is absent.
     */
    private boolean noticOpen;
    /**
     * Assigned only in the main process's onCreate, so getInstance returns null in other
     * processes.
     */
    private static App app;
    /**
     * FIFO queue of pending VIP messages; the head is removed when it is shown.
     */
    private List<VipMessage> messageList;
    /**
     * Animation-clock time when the last message dialog was cancelled; tryShowMessage waits 20000
     * ms after it.
     */
    private long lastMsgTime;
    /**
     * True from the moment an effect starts until its dialog is cancelled, or until no activity is
     * left to show it on.
     */
    private boolean showMsgStat;
    private SocketBander sockBander;

    public static App getInstance() {
        return app;
    }

    @Override
    public Resources getResources() {
        // Resets the configuration to defaults on every call, so system settings such as font
        // scale do not change the returned resources.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Matches this pid against the running processes; returns an empty string when the list is
     * null or has no match, which makes onCreate skip all setup.
     */
    public String myProcessName() {
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        }
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String mainProcessName = this.getPackageName();
        String processName = myProcessName();
        // Only the process named after the package initializes; any other process leaves every
        // field unset.
        if (processName.equals(mainProcessName)){
            app = this;
            mHandler = new Handler();
            activities = new ArrayList<>();
            messageList = new ArrayList<>();
            HttpRequest.intialize(this);
            SoundPoolHelper.initialize(this);
            SoundPoolHelper.getInance().loadSource(R.raw.money_income);
            EventBus.getDefault().register(this);
            SmpSocketTask.getInstance().startWork();

            // Wraps the main thread's existing handler in a CrashHandler that receives the
            // previous one.
            Thread.UncaughtExceptionHandler system = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler(system));
            ToastHelper.init(this);

            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build();
            Fresco.initialize(this, config);

            // Boot result is stored and announced by BootCallBack.
            HttpRequest.newInstance()
                    .add("action", "systemboot")
                    .getbean(new BootCallBack(), -1);

            // Any failure while reading or parsing the saved login is swallowed, leaving loginUser
            // null; noticOpen is read first, so it is kept either way.
            try {
                SharedPreferences sf = getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
                noticOpen = sf.getBoolean(NOTICE_KEY, true);
                String saved = sf.getString(LOGIN_NAME, null);
                JSONObject json = new JSONObject(saved);
                String userid = json.optString("userid");
                String sessioncode = json.optString("sessioncode");
                String usernick = json.optString("usernick");
                String photo = json.optString("photo");
                String tel = json.optString("tel");
                loginUser = new LoginUser(userid, sessioncode, usernick, photo, tel);
            } catch (Exception e) {
            }
            // Sends nothing when no login was restored.
            reqMemeberInfo();
        }
    }

    public void reqMemeberInfo() {
        reqMemberInfo(0);
    }

    private HttpRequest infoRequest;
    private Handler mHandler;
    /**
     * Pending delayed request; removed on each call so only one is ever queued.
     */
    private Runnable infoRunnable;

    /**
     * Cancels any queued runnable and destroys the in-flight request before starting another, so
     * at most one refresh is live. A delay of zero or less requests at once; a positive delay
     * posts a runnable. InfoCallback calls this with 20000 for VIP members, giving a refresh every
     * 20 s while isvip stays true. With no login nothing is requested, but the earlier work is
     * still cancelled.
     */
    public void reqMemberInfo(long delayed) {
        mHandler.removeCallbacks(infoRunnable);
        if (infoRequest != null) {
            infoRequest.destroy();
        }
        if (loginUser != null) {
            if (delayed <= 0) {
                infoRequest = HttpRequest.newInstance().add("action", "usercenter").setDelayTime(delayed).getbean(
                        new InfoCallback(), -1);
            } else {
                infoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        infoRequest = HttpRequest.newInstance().add("action", "usercenter").getbean(
                                new InfoCallback(), -1);
                    }
                };
                mHandler.postDelayed(infoRunnable, delayed);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipMessage(VipMessage msg) {
        messageList.add(msg);
        tryShowMessage();
    }

    /**
     * Shows the head message on the top activity unless less than 20 s have passed since the last
     * dismissal, a message is already showing, or the top is ActivityVipTaste or ActivityVipOpen;
     * in those cases it retries in 5 s. Example: a dialog cancelled 8 s ago gives time 8000, so it
     * retries at 13 s and again at 18 s, then shows at 23 s.
     */
    public void tryShowMessage() {
        long time = AnimationUtils.currentAnimationTimeMillis() - lastMsgTime;
        int activitySize = activities.size();
        // No retry is scheduled here, so the next onVipMessage or dialog cancel restarts the
        // process.
        if (activitySize <= 0 || messageList.isEmpty()) {
            return;
        }
        AppBaseActivity activity = activities.get(activitySize - 1);
        boolean delay = false;
        if (time < 20000) {
            delay = true;
        } else if (showMsgStat) {
            delay = true;
        } else if (activity instanceof ActivityVipTaste) {
            delay = true;
        } else if (activity instanceof ActivityVipOpen) {
            delay = true;
        } else if (showMsgStat ) {
            delay = true;
        }

        // Removing first keeps exactly one retry pending.
        if (delay) {
            mHandler.removeCallbacks(goldRunnable);
            mHandler.postDelayed(goldRunnable, 5000);
        } else {
            mHandler.removeCallbacks(goldRunnable);
            // Removed from the queue before showing, so a retry cannot show it twice.
            final VipMessage msg = messageList.remove(0);
            showMsgStat = true;
            activity.showGoldEffect();
            // The dialog follows the gold effect after 1500 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onGoldDialog(msg);
                }
            }, 1500);
        }
    }

    /**
     * Held in a field so removeCallbacks can cancel the same instance.
     */
    private Runnable goldRunnable = new Runnable() {
        @Override
        public void run() {
            tryShowMessage();
        }
    };

    /**
     * Uses the top activity at dialog time, which may differ from the one that played the effect.
     * If none is left, the flag is cleared and the message is dropped. isvip selects the money or
     * the taste dialog. Only cancellation, by outside touch or back, restarts the cooldown and
     * shows the next message.
     */
    private void onGoldDialog(final VipMessage msg) {
        if (activities.isEmpty()) {
            showMsgStat = false;
            return;
        }
        int activitySize = activities.size();
        AppBaseActivity activity = activities.get(activitySize - 1);
        if (msg.isvip) {
            DialogMoneyReturn dialog = new DialogMoneyReturn(activity);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setLable(msg.title).setMoney(msg.price).show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    lastMsgTime = AnimationUtils.currentAnimationTimeMillis();
                    showMsgStat = false;
                    tryShowMessage();
                }
            });
        } else {
            DialogTasteReturn dialog = new DialogTasteReturn(activity);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setLable(msg.title).setMoney(msg.price).show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    lastMsgTime = AnimationUtils.currentAnimationTimeMillis();
                    showMsgStat = false;
                    tryShowMessage();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketBinder(SocketBander sockBander) {
        this.sockBander = sockBander;
        doBindSocket();
    }

    private HttpRequest sockRequest;

    /**
     * Drops any earlier bind request, then binds only when both a socket binder and a login exist,
     * sending the binder's fd as socketuid; only failure is reported, with a toast.
     */
    private void doBindSocket() {
        if (sockRequest != null) {
            sockRequest.destroy();
        }
        if (sockBander == null || loginUser == null || sockBander == null || loginUser == null) {
            return;
        }

        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onSuccess(IndexParser data) {

            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show("消息推送程序错误");
            }
        };
        sockRequest = HttpRequest.newInstance().add("socketuid", sockBander.fd)
                .add("action", "bindsocketuid").getbean(callback, -1);
    }

    /**
     * On success stores the member, schedules a 20 s refresh for VIP members, and posts
     * USERINFO_ACTION.
     */
    private class InfoCallback extends BeanCallback<MemberInfo> {

        @Override
        public MemberInfo create() {
            return new MemberInfo();
        }

        @Override
        public void onSuccess(MemberInfo data) {
            memberInfo = data;
            if (memberInfo.isvip) {
                reqMemberInfo(20000);
            }
            EventBus.getDefault().post(Msg.USERINFO_ACTION);
        }

        @Override
        public void onFailure(@Nullable MemberInfo data) {
            ToastHelper.show(data.getMessage());
        }
    }

    /**
     * Stores the boot data and its share and goods class lists, then posts SYSTEM_BOOT_DONE.
     */
    private class BootCallBack extends BeanCallback<SystemBoot> {

        @Override
        public SystemBoot create() {
            return new SystemBoot();
        }

        @Override
        public void onSuccess(SystemBoot data) {
            systemBoot = data;
            shareClass = data.shareClasses;
            goodsClass = data.goodsClasses;
            EventBus.getDefault().post(Msg.SYSTEM_BOOT_DONE);
        }

        @Override
        public void onFailure(@Nullable SystemBoot data) {
            ToastHelper.show(data.getMessage());
        }
    }

    public void appendActivity(AppBaseActivity target) {
        activities.add(target);
    }

    public void deleteActivity(AppBaseActivity target) {
        // Removes the first entry equal to target.
        activities.remove(target);
    }

    /**
     * Compares by reference with the last element; false when the list is empty.
     */
    public boolean isTopActivity(AppBaseActivity target) {
        boolean result;
        if (activities.size() > 0) {
            int size = activities.size();
            result = ((activities.get(size - 1) == target) ? true : false);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isNoticeOpen() {
        return noticOpen;
    }

    /**
     * commit writes synchronously before the field is updated.
     */
    public void setNoticeOpen(boolean open) {
        SharedPreferences sf = getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(NOTICE_KEY, open);
        editor.commit();
        noticOpen = open;
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public LoginUser getLoginUser() {
        return loginUser;
    }

    /**
     * A user is saved as JSON under LOGIN_NAME, which onCreate reads back, and triggers a member
     * refresh and socket bind. Null clears the key and memberInfo, stops the bind and posts
     * USERINFO_ACTION. After the commit, a login or logout event is posted.
     */
    public void setLoginUser(LoginUser usr) {
        loginUser = usr;
        SharedPreferences sf = getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        if (usr != null) {
            editor.putString(LOGIN_NAME, usr.getJsonText());
            reqMemeberInfo();
            doBindSocket();
        } else {
            editor.remove(LOGIN_NAME);
            memberInfo = null;
            // With loginUser now null, this only cancels queued or in-flight member requests.
            reqMemeberInfo();
            if (sockRequest != null) {
                sockRequest.destroy();
            }
            EventBus.getDefault().post(Msg.USERINFO_ACTION);
        }
        editor.commit();
        EventBus.getDefault().post((loginUser != null) ? Msg.USR_LOGIN_ACTION : Msg.LOGIN_OUT_ACTION);
    }

    public SystemBoot getSystemBoot() {
        return systemBoot;
    }

    public List<ShareClass> getShareClass() {
        return shareClass;
    }

    public List<GoodsClass> getGoodsClass() {
        return goodsClass;
    }
}
