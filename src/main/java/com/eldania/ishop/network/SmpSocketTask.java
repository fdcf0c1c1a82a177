/*
 * Keeps one long-lived socket connection to the host named by the app's SystemBoot and turns the
 * JSON messages it receives into EventBus events. startWork launches a single reader thread. That
 * thread waits for SystemBoot, connects on port 8290, starts a ping thread on the same socket and
 * reads until an exception, then closes everything and connects again. Received bytes collect in a
 * pending buffer until whole messages can be split off, and each message is dispatched by its fd
 * key or its type field. Messages of type msg may be acknowledged back over HTTP.
 */
package com.eldania.ishop.network;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.eldania.ishop.App;
import com.eldania.ishop.object.SocketBander;
import com.eldania.ishop.object.SocketNotice;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.VipMessage;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.SystemBoot;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SmpSocketTask {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    static SmpSocketTask instance;

    public static SmpSocketTask getInstance() {
        if (instance==null){
            instance = new SmpSocketTask();
        }
        return instance;
    }

    private SmpSocketTask(){}

    private SmpSocketTread smpThread;

    /**
     * Only the first call starts the reader thread; later calls just return the instance.
     */
    public SmpSocketTask startWork(){
        if (smpThread==null){
            smpThread = new SmpSocketTread();
            smpThread.start();
        }
        return this;
    }

    class SmpSocketTread extends Thread{
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public void run() {
            // Each work call serves one connection and returns when it ends, so this loop
            // reconnects forever.
            while (true){
                work();
            }
        }

        public void work(){
            SystemBoot boot;
            // Polls every 300 ms until the app has a SystemBoot, which supplies the socket host.
            while (App.getInstance().getSystemBoot()==null){
                SystemClock.sleep(300);
            }
            boot = App.getInstance().getSystemBoot();
            Socket sc = null;
            OutputStream os=null;
            InputStream is=null;
            // Retries every 300 ms until a connection opens.
            while (sc==null){
                try {
                    sc = new Socket(boot.getSocketurl(),8290);
                    os=sc.getOutputStream();
                    is=sc.getInputStream();
                } catch (Exception e) {
                    SystemClock.sleep(300);
                    sc = null;
                }
            }
            Log.i("socketClient","init");
            // The ping thread closes the socket when a write fails, which makes the blocking read
            // below throw and end this connection.
            new TimePingThread(sc,os,is).start();
            final byte[] buf = new byte[10240];
            // Bytes left over from an earlier connection are dropped.
            pending.reset();
            while (true){
                try {
                    // Any exception from recv, including a JSON error during dispatch, ends this
                    // connection just as a socket error does.
                    recv(is,buf);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                is.close();
                os.close();
                sc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("socketClient","stop");
        }

        /**
         * Appends one read to pending, splits off every message that ends in the separator, and
         * keeps the rest for the next read unless it already ends in } and parses as JSON. For
         * example, pending holding {"a":1}, the separator, then {"b": yields {"a":1} and keeps
         * {"b":. A read of -1 throws EOFException, so work closes the connection.
         */
        public void recv(InputStream is,byte[] buffer)throws Exception{
            int read_len = is.read(buffer);
            if (read_len < 0) throw new EOFException();
            pending.write(buffer, 0, read_len);
            byte[] bytes = pending.toByteArray();
            // one read may carry several JSON messages joined by this separator
            final String split = "____aaabbbbccc____";
            byte[] sep = split.getBytes();
            List<String> array = new ArrayList<>();
            int start = 0;
            int idx;
            while ((idx = indexOf(bytes, sep, start)) >= 0){
                array.add(new String(bytes, start, idx - start));
                start = idx + sep.length;
            }
            String tail = new String(bytes, start, bytes.length - start);
            pending.reset();
            if (tail.trim().endsWith("}")){
                try {
                    new JSONObject(tail);
                    array.add(tail);
                } catch (JSONException e) {
                    pending.write(bytes, start, bytes.length - start);
                }
            } else {
                pending.write(bytes, start, bytes.length - start);
            }
            for (String string : array){
                // a message taken as a tail leaves its separator at the head of the next read
                if (string.isEmpty()) continue;
                JSONObject json = new JSONObject(string);
                String type = json.optString("type","");
                // Any message with an fd key is posted as a SocketBander, whatever its type.
                if (json.has("fd")){
                    String fd = json.getString("fd");
                    EventBus.getDefault().post(new SocketBander(fd));
                }else if (type.equals("msg")){
                    json = json.getJSONObject("datas");
                    VipMessage msg = new VipMessage(json);
                    EventBus.getDefault().post(msg);
                    SystemBoot boot = App.getInstance().getSystemBoot();
                    // When SystemBoot asks for it, each msg is acknowledged to the server by its
                    // msgid.
                    if (boot.socket_msg_need_reback == 1){
                        uploadReq(msg.msgid);
                    }
                }else if (type.equals("user_postprice")){
                    SocketPost data;
                    json = json.getJSONObject("datas");
                    String taskid = json.optString("taskid");
                    // needuser, postuser, isend and price are required, and a missing one throws
                    // and ends the connection; the optString fields default to empty strings.
                    int needuser = json.getInt("needuser");
                    int postuser = json.getInt("postuser");
                    int isend = json.getInt("isend");
                    String userid = json.optString("userid");
                    String usernick = json.optString("usernick");
                    String photo = json.optString("photo");
                    float price = (float)json.getDouble("price");
                    String title = json.optString("goodstitle");
                    String taskno = json.optString("taskno");
                    data = new SocketPost(taskid,needuser,postuser,isend,userid,usernick,photo,price,title,taskno);
                    EventBus.getDefault().post(data);
                }else if (type.equals("notice")){
                    json = json.getJSONObject("datas");
                    String noticeid = json.optString("noticeid","");
                    String remark = json.optString("remark","");
                    String photo = json.optString("photo","");
                    EventBus.getDefault().post(new SocketNotice(noticeid,remark,photo));
                }else {
                    Log.i("debug","debug");
                }
            }

        }

        /**
         * Returns the first position at or after from where pattern occurs in data, or -1; data
         * shorter than pattern gives -1.
         */
        private int indexOf(byte[] data, byte[] pattern, int from){
            outer:
            for (int i = from; i <= data.length - pattern.length; i++){
                for (int j = 0; j < pattern.length; j++){
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

    }

    /**
     * Shares the reader's socket and streams and writes a ping message every 60 seconds.
     */
    class TimePingThread extends Thread{
        private Socket sc;
        private OutputStream os;
        private InputStream is;

        public TimePingThread(Socket sc,OutputStream os,InputStream is) {
            this.sc=sc;
            this.os=os;
            this.is=is;
        }

        @Override
        public void run() {
            String pingstr = "{\"type\":\"ping\"}";
            while (true){
                try{
                    os.write(pingstr.getBytes());
                    os.flush();
                    Thread.sleep(60000);
                }catch (Exception e){
                    try {
                        os.close();
                        is.close();
                        sc.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }

            }
        }
    }

    /**
     * Sends socket_msg_deal with the message id through HttpRequest; both outcomes are ignored.
     */
    private void uploadReq(String msgid){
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
            }
        };
        HttpRequest.newInstance()
                .add("msgid",msgid)
                .add("action","socket_msg_deal")
                .getbean(callback,3);
    }

}
