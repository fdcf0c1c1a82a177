/*
 * Keeps one background thread that connects to the socket host given by the app's SystemBoot and
 * reads text frames split by a fixed separator. Each "user_postprice" JSON message becomes a
 * SocketPost posted on the default EventBus. Building the single instance in getInstance starts
 * the thread. RecvThread.run loops: rec connects and reads until an error or the stop flag, the
 * streams are closed, and unless stopped the thread waits one second and reconnects.
 */
package com.eldania.ishop.network;

import android.os.SystemClock;
import android.util.Log;

import com.eldania.ishop.App;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.parser.SystemBoot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
    /**
     * Volatile so the unlocked first null check in getInstance sees a fully built instance.
     */
    private static volatile SocketClient instance;
    private RecvThread recvTask = new RecvThread();

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    private SocketClient() {
        recvTask.start();
    }

    /**
     * Does nothing while a receive thread exists; recvTask only becomes null when a thread exits
     * after die(), so this resumes receiving.
     */
    public void start() {
        if (recvTask == null) {
            recvTask = new RecvThread();
            recvTask.start();
        }
    }

    private class RecvThread extends Thread {
        private Socket socket;
        private InputStream recvis;
        private boolean isstop;   //退出线程标志

        /**
         * The flag is set before closing so the blocked read in rec fails and run exits instead of
         * reconnecting.
         */
        public void die() {
            isstop = true;
            try {
                recvis.close();
                socket.close();
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    rec();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("SocketClient", "error happen");
                }
                // Releases the connection before any retry; close errors, including when rec
                // returned before connecting, are ignored.
                try {
                    recvis.close();
                    socket.close();
                } catch (Exception e) {
                }
                if (isstop) {
                    Log.i("SocketClient", "socket isstop");
                    // Clearing the field is what lets start() create and launch a new thread.
                    recvTask = null;
                    return;
                }
                SystemClock.sleep(1000);
            }
        }

        public void rec() throws Exception {
            SystemBoot system = App.getInstance().getSystemBoot();
            if (system == null) {
                Thread.sleep(300);
                return;
            }
            socket = new Socket(system.getSocketurl(), 8290);
            recvis = socket.getInputStream();
            InputStreamReader reader = new InputStreamReader(recvis);
            char b[] = new char[10240];
            String sep = "____aaabbbbccc____";
            String pending = "";
            // Reads may split or join messages, so leftover text is prepended before splitting.
            // Example: a read of '{A}' + sep + '{B' parses A and keeps '{B'; the next read '...}'
            // completes B.
            while (true) {
                int len = reader.read(b);
                String str = pending + new String(b, 0, len);
                pending = "";
                // split drops trailing empty pieces, so text ending in the separator yields only
                // whole messages; only a failing last piece is carried over, and failing middle
                // pieces are dropped.
                String[] rc = str.split(sep);
                for (int i = 0; i < rc.length; i++) {
                    String store = rc[i];
                    JSONObject js;
                    try {
                        js = new JSONObject(store);
                    } catch (JSONException e) {
                        // An unfinished last piece is kept and joined with the next read.
                        if (i == rc.length - 1) pending = store;
                        continue;
                    }
                    String type = js.optString("type", "");    //推送种类
                    if (type.equals("user_postprice")) {
                        JSONObject datas = js.getJSONObject("datas");    //推送内容
                        String taskid = datas.getString("taskid");   //订单id
                        int needuser = datas.getInt("needuser"); //需求人数
                        int postuser = datas.getInt("postuser"); //已经提交的人数
                        int isend = datas.getInt("isend");   //是否结束提交
                        String userid = datas.getString("userid");   //提交任务的用户id
                        String usernick = datas.getString("usernick");   //提交用户的昵称
                        String photo = datas.getString("photo");   //提交用户的图片
                        float price = (float) datas.getDouble("price");  //价格
                        String title = datas.getString("goodstitle");    //商品标题
                        String taskno = datas.getString("taskno");   //订单编号
                        SocketPost socketPost = new SocketPost(taskid, needuser, postuser, isend, userid, usernick, photo, price, title, taskno);
                        EventBus.getDefault().post(socketPost);
                    }
                }
                if (isstop) break;
            }
        }
    }
}
