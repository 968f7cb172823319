/*
 * Downloads a page bundle with one shared OkHttp client and reports the result on the main thread.
 * sendRequest builds the request from task.url and enqueues it. The callback stores the status
 * code and body bytes in task.response, and then answer posts onSuccess or onError to the task's
 * listener. The same task object goes in and comes back, so callers read the result from it.
 */
package com.wellebex.jsnative.https;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 在后台线程下载 JSNative 页面的 bundle，在主线程通知 task.requestListener。
 */
public class WXHttpManager {

    private static final String TAG = "WXHttpManager";

    private static WXHttpManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized WXHttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new WXHttpManager();
        }
        return sInstance;
    }

    public void sendRequest(final WXHttpTask task) {
        Request request;
        try {
            request = new Request.Builder().url(task.url).build();
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "bad url " + task.url);
            answer(task, false);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "download failed " + task.url + ": " + e);
                answer(task, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                WXHttpTask.WXHttpResponse result = new WXHttpTask.WXHttpResponse();
                result.code = response.code();
                try {
                    // A missing body is stored as an empty array, so data is not null after a
                    // response that was read.
                    result.data = response.body() == null ? new byte[0] : response.body().bytes();
                } catch (IOException e) {
                    LogUtils.e(TAG, "read failed " + task.url + ": " + e);
                    answer(task, false);
                    return;
                } finally {
                    // The response is closed in every case, including when reading the body fails.
                    response.close();
                }
                task.response = result;
                // A non-2xx status still sets task.response, so onError can read the code and the
                // body.
                answer(task, response.isSuccessful());
            }
        });
    }

    private void answer(final WXHttpTask task, final boolean success) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task.requestListener == null) {
                    return;
                }
                if (success) {
                    task.requestListener.onSuccess(task);
                } else {
                    task.requestListener.onError(task);
                }
            }
        });
    }
}
