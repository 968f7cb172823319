/*
 * Keeps at most one websocket open to a debug server and turns its messages into Handler messages
 * for the page. connect closes any previous socket before opening a new one. A "refresh" text
 * posts HOT_REFRESH_REFRESH, and a bad URL or a socket failure posts HOT_REFRESH_CONNECT_ERROR;
 * each message carries the URL as obj. Messages sent while no handler is set are dropped.
 */
package com.wellebex.jsnative.https;

import android.os.Handler;

import com.wellebex.gmubase.utils.LogUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 与调试服务器的 websocket 连接（热刷新）：服务器发来 "refresh" 时向页面的 Handler 发 275（重新加载），
 * 连接失败时发 276。
 */
public class HotRefreshManager {

    private static final String TAG = "HotRefreshManager";

    public static final int HOT_REFRESH_REFRESH = 275;
    public static final int HOT_REFRESH_CONNECT_ERROR = 276;

    private static HotRefreshManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private WebSocket mWebSocket;
    private Handler mHandler;

    public static synchronized HotRefreshManager getInstance() {
        if (sInstance == null) {
            sInstance = new HotRefreshManager();
        }
        return sInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized boolean connect(final String url) {
        disConnect();
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "bad url " + url);
            send(HOT_REFRESH_CONNECT_ERROR, url);
            return false;
        }
        // The listener runs on OkHttp's threads, so it only posts to the Handler; text other than
        // "refresh" is ignored.
        mWebSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if ("refresh".equals(text)) {
                    send(HOT_REFRESH_REFRESH, url);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LogUtils.w(TAG, "connect " + url + " failed: " + t);
                send(HOT_REFRESH_CONNECT_ERROR, url);
            }
        });
        return true;
    }

    public synchronized boolean disConnect() {
        if (mWebSocket != null) {
            // 1000 is the websocket protocol's normal-closure code.
            mWebSocket.close(1000, "page closed");
            mWebSocket = null;
        }
        return true;
    }

    private void send(int what, String url) {
        // Read once into a local, so a concurrent setHandler(null) cannot clear it between the
        // check and the send.
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what, 0, 0, url).sendToTarget();
        }
    }
}
