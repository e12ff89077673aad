/*
 * Runs one background thread whose Handler handles numbered messages in arrival order: code 1
 * posts the in-memory event batch, code 2 is the timer tick, code 3 resends rows saved in the
 * message database, code 4 posts the user profile, and code 5 downloads a share image. Most public
 * methods only enqueue a message, so the work happens on this thread. A failed live upload stores
 * its batch in the database, and a successful one queues code 3 so stored rows get resent. Codes 1
 * and 3 restart the code-2 tick. Every message is dropped while the service config reports the SDK
 * inactive.
 */
package com.lorvirex;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lorvirex.analytics.domain.trackEvent.EventsProxy;
import com.lorvirex.common.db.MessageUtils;
import com.lorvirex.common.db.MsgModel;
import com.lorvirex.common.http.HttpFactory;
import com.lorvirex.common.util.CrashHandler;
import com.lorvirex.common.util.DebugLog;
import com.lorvirex.common.util.DeviceInfoUtils;
import com.lorvirex.common.util.DownloadImage;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.common.util.Util;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvirex.share.domain.ShareData;
import com.lorvirex.share.listener.DataListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventManager extends HandlerThread implements Handler.Callback {
    /**
     * Pending events, read as one JSON string; upload and insertEventByMsg clear it after reading.
     */
    private static EventsProxy eventsProxy;
    /**
     * Message code for the share download; codes 1 to 4 are written as plain literals.
     */
    private final int GET_SHARE_DATA = 5;
    private SPHelper spHelper;
    private static volatile EventManager defaultInstance;

    private Handler handler;

    /**
     * start() must come before getLooper(), which waits until the thread's looper exists; the
     * handler then runs handleMessage on this thread.
     */
    private EventManager(){
        super("MW EventManager");
        start();
        handler = new Handler(getLooper(), this);
        eventsProxy = EventsProxy.create();
        spHelper = SPHelper.create();
    }

    public static EventManager create() {
        // The null check sits inside the lock, so only one instance and one thread are made; later
        // calls return that same object.
        synchronized (EventManager.class) {
            if(defaultInstance == null){
                defaultInstance = new EventManager();
            }
        }
        return defaultInstance;
    }

    /**
     * Queues code 3, which resends stored rows and restarts the timer; upload's success callback
     * also calls this.
     */
    public void uploadMsgDB() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    public void sendUploadMsg() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * The profile is saved to preferences before queuing, so it is stored even if the message is
     * later dropped while the SDK is inactive.
     */
    public void sendUserProfileMsg(String result) {
        Message msg = new Message();
        msg.what = 4;
        Bundle bundle = new Bundle();
        bundle.putString("msg_user_profile_bundle", result);
        spHelper.setUserProfile(result);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Only the send policy 1 keeps a timer; under any other policy nothing is scheduled. The delay
     * is in milliseconds. A pending tick is replaced, so one chain runs at a time.
     */
    private void sendUploadMsgDelayed(long delayMillis) {
        if (spHelper.isSendPolicyEqual(1)) {
            handler.removeMessages(2);
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public void getShareData(DataListener listener, ShareData shareData) {
        // The message carries its own listener, so each call reports to its own.
        Message msg = Message.obtain(handler, GET_SHARE_DATA, new Object[]{listener, shareData});
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(Thread.currentThread().isInterrupted()){
            return false;
        }
        // A dropped message arms no new tick, so the timer chain stops until a code 1 or 3 message
        // is handled while active.
        boolean mwActive = ServiceConfigHelper.currentServiceConfig().isMWActive(MWConfiguration.getContext());
        if(!mwActive){
            return false;
        }
        switch (msg.what) {
            case 1:
                if (eventsProxy != null && !TextUtils.isEmpty(eventsProxy.getJsonString()))
                    upload(eventsProxy.getJsonString());
                // Send delay is in seconds, so 30 becomes a 30000 ms tick. Each code-1 or code-3
                // message restarts the one tick.
                sendUploadMsgDelayed(1000 * spHelper.getSendDelay());
                break;
            case 2:
                // The policy can change between arming and firing; if it is no longer 1, the tick
                // ends without re-arming.
                if (spHelper.isSendPolicyEqual(1)) {
                    int delay = spHelper.getSendDelay();
                    long curTime = Util.getCurrentTimeSecond();
                    long lastSendTime = spHelper.getLastSendTime();
                    // Example: delay 30, last send at 1000, now 1031 gives 31 > 30, so the batch
                    // is sent; at 1030 it waits for the next tick. upload records the send time,
                    // so a recent code-1 send holds off this one.
                    if(curTime - lastSendTime > delay) {
                        if (eventsProxy != null && !TextUtils.isEmpty(eventsProxy.getJsonString()))
                            upload(eventsProxy.getJsonString());
                    }
                    sendUploadMsgDelayed(1000 * delay);
                }
                break;
            case 3:
                uploadDb();
                sendUploadMsgDelayed(1000 * spHelper.getSendDelay());
                break;
            case 4:
                String userProfileJsonStr = msg.getData().getString("msg_user_profile_bundle");
                uploadUserProfile(userProfileJsonStr);
                break;
            case GET_SHARE_DATA:
                // getShareData packs the array as {listener, shareData}; these casts depend on
                // that order.
                Object[] call = (Object[]) msg.obj;
                updateShareData((DataListener) call[0], (ShareData) call[1]);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * initSDK calls this on each call until the SDK first reports active.
     */
    void onError() {
        CrashHandler.getInstance().init();
    }

    /**
     * 保存未上传的数据
     */
    public void saveCrash() {
        // Runs directly on the caller's thread, not through the handler.
        TrackAgent.currentEvent().launchEvent();
        spHelper.setSessionTime();  //触发了异常Crash则重置sessionTime
        // With the crash switch off, the buffer is not written to the database.
        if (spHelper.getCrashOnOff()) {
            insertEventByMsg();
        }
    }

    /**
     * The buffer is emptied right after being stored, so the same events are not also sent by the
     * next upload.
     */
    void insertEventByMsg() {
        insertEventByMsg(eventsProxy.getJsonString());
        eventsProxy.clearEvents();
    }

    private void insertEventByMsg(String msg) {
        MessageUtils.insertMsg(MWConfiguration.getContext(), msg);
    }

    /**
     * Shares this instance's lock with uploadDb. The send time and buffer reset come before the
     * empty check, so they apply even when data is empty; data keeps its content because Java
     * strings are immutable.
     */
    private synchronized void upload(final String data) {
        long curTime = Util.getCurrentTimeSecond();
        spHelper.setLastSendTime(curTime);
        eventsProxy.clearEvents();
        DeviceInfoUtils.setFirstTag();
        if (TextUtils.isEmpty(data)) {
            return;
        }

        String TRACK_URL = "http://stats.sdk.example/tracking/v2";
        JsonObjectRequest event = new JsonObjectRequest(
                Request.Method.POST,
                TRACK_URL, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each successful live upload queues code 3, so batches stored after
                        // earlier failures get resent.
                        uploadMsgDB();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.e(error.getMessage(), error);
                        // The buffer was already cleared, so storing the batch here is what keeps
                        // it for a later code-3 resend.
                        insertEventByMsg(data);
                    }
                });
        HttpFactory.create(MWConfiguration.getContext()).addToRequestQueue(event);
    }

    private synchronized void uploadDb() {
        long curTime = Util.getCurrentTimeSecond();
        spHelper.setLastSendTime(curTime);
        // The id and data lists are read in parallel by index.
        MsgModel msgModel = MessageUtils.getEventMsgLimit(MWConfiguration.getContext(), -1L);
        // The send time was already updated, so an empty database still counts as a send for the
        // code-2 check.
        if (msgModel == null || msgModel.getDataList().size() <= 0)
            return;
        for (int i = 0; i < msgModel.getIdList().size(); i++) {
            String TRACK_URL = "http://stats.sdk.example/tracking/v2";
            final String data = msgModel.getDataList().get(i);
            final String id = msgModel.getIdList().get(i);
            // Empty rows are skipped but not deleted, so they stay in the database.
            if (TextUtils.isEmpty(data)) {
                continue;
            }
            JsonObjectRequest event = new JsonObjectRequest(
                    Request.Method.POST,
                    TRACK_URL, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A row is deleted only after its own request succeeds; failed rows
                            // stay for the next code-3 run.
                            MessageUtils.deleteMsgByID(MWConfiguration.getContext(), id);
                            DeviceInfoUtils.setFirstTag();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DebugLog.e(error.getMessage(), error);
                        }
                    });
            HttpFactory.create(MWConfiguration.getContext()).addToRequestQueue(event);
        }
    }

    /**
     * 上传用户画像
     *
     * @param userProfileJsonStr 用户画像
     */
    private void uploadUserProfile(String userProfileJsonStr) {
        // An empty profile sends nothing.
        if (TextUtils.isEmpty(userProfileJsonStr)) {
            return;
        }
        String TRACK_URL = "http://stats.sdk.example/profile";
        JsonObjectRequest event = new JsonObjectRequest(
                Request.Method.POST,
                TRACK_URL, userProfileJsonStr,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("sdkdev", response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("sdkdev", error.getMessage(), error);

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("uid", SPHelper.create().getUserMd5());
                return headers;
            }
        };
        HttpFactory.create(MWConfiguration.getContext()).addToRequestQueue(event);
    }

    /**
     * Runs on the handler thread, so queued uploads and ticks wait until the download returns.
     */
    private void updateShareData(DataListener listener, ShareData shareData) {
        String shareImgUrl = shareData.getImageUrl();
        if (TextUtils.isEmpty(shareImgUrl)) {
            if (listener != null) {
                listener.onError("获取分享内容失败,请检查分享的网络地址和网络连接情况...");
            }
            return;
        }
        // 去掉查询参数，取最后一段作为文件名
        if (shareImgUrl.matches(".*\\?.*")) {
            shareImgUrl = shareImgUrl.substring(0, shareImgUrl.lastIndexOf("?"));
        }
        String shareImgName = shareImgUrl.substring(shareImgUrl.lastIndexOf("/") + 1, shareImgUrl.length());
        String path = null;
        try {
            // The download uses the full URL, query included; only the file name comes from the
            // stripped form.
            path = DownloadImage.down_file(shareData.getImageUrl(), "/bmshare/", shareImgName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image path is set before the result is checked, so it is set on failure too.
        shareData.setImagePath(Environment.getExternalStorageDirectory() + "/bmshare/" + shareImgName);
        // Only the status string "SUCCESS", in any case, counts as success.
        if (path == null || !path.equalsIgnoreCase("SUCCESS")) {
            if (listener != null) {
                listener.onError("获取分享内容失败,请检查分享的网络地址和网络连接情况...");
            }
        } else {
            if (listener != null) {
                listener.onSuccess(shareData);
            }
        }
    }
}
