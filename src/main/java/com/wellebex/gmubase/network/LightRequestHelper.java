/*
 * Sends JSON POSTs, query-string GETs, single-file multipart uploads and downloads through one
 * shared OkHttp client held by a lazily created singleton. Each public request method resolves its
 * URL through buildUrl and HttpUrl.parse, and an unparsable URL is reported to the callback as
 * null with no network call. POST, GET and upload hand the built request to execute, which parses
 * the answer as JSON; download has its own callback that streams the body into a file. Both paths
 * end in deliver, which moves the result to the main thread. init reads or creates the device id
 * and stores it.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP to the backend gateways. URL = base + "/" + gateway + "/" + function, base from the config
 * "LightBaseUrl" (AppConfig first, then the main GMU config); a null gateway means function is
 * already a full URL. Calls run on OkHttp's threads; answers reach the callback on the main thread
 * as the parsed JSON, or null when the call failed.
 */
public class LightRequestHelper {
    private static final String TAG = "LightRequestHelper";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final String KEY_DEVICE_UUID = "device_uuid";
    /**
     * Created on the first getInstance call; sDeviceUUID caches the stored device id and is read
     * and written only under the class lock.
     */
    private static LightRequestHelper mInstance;
    private static String sDeviceUUID;

    /**
     * One client for all calls, so they share its connection pool and dispatcher threads; connect
     * times out after 15 seconds, reads after 30.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so deliver runs callbacks on the UI thread whichever OkHttp worker
     * finished the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized LightRequestHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LightRequestHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        // Called for its side effect: the id is loaded from AppConfig or generated and saved
        // before it is logged.
        getDeviceUUID();
        LogUtils.d(TAG, "init, base url=" + getBaseUrl() + ", uuid=" + sDeviceUUID);
    }

    /** A config value: AppConfig first, then the main GMU config's "config" object. */
    public static String readConfig(String key) {
        String value = AppConfig.getConfig(key);
        // A null or empty AppConfig value falls back to the main GMU config; with no main config
        // the value stays as AppConfig gave it, and the return below turns a null into "" so
        // callers can use string methods without a null check.
        if (TextUtils.isEmpty(value)) {
            GmuConfig main = GmuManager.getInstance().getMainGmuConfig();
            if (main != null && main.getConfig() != null) {
                value = main.getConfig().optString(key);
            }
        }
        return value == null ? "" : value;
    }

    public static String getBaseUrl() {
        String base = readConfig("LightBaseUrl");
        // Strips every trailing slash, e.g. "base/api//" becomes "base/api", so buildUrl can add
        // exactly one separator.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    public String getLightId() {
        return readConfig("LightId");
    }

    public static synchronized String getDeviceUUID() {
        // TextUtils.isEmpty covers both null and "", so an empty stored value also leads to a
        // fresh random id.
        if (TextUtils.isEmpty(sDeviceUUID)) {
            sDeviceUUID = AppConfig.getConfig(KEY_DEVICE_UUID);
            if (TextUtils.isEmpty(sDeviceUUID)) {
                // Goes through setDeviceUUID so the new id is both cached and written to
                // AppConfig, and later calls load the same id.
                setDeviceUUID(UUID.randomUUID().toString());
            }
        }
        return sDeviceUUID;
    }

    public static synchronized void setDeviceUUID(String uuid) {
        sDeviceUUID = uuid;
        AppConfig.setConfig(KEY_DEVICE_UUID, uuid);
    }

    private static String buildUrl(String gateway, String function) {
        if (gateway == null) {
            // The function is returned unchanged, so it must already be an absolute http or https
            // URL for HttpUrl.parse to accept it.
            return function;
        }
        // A slash is added only when the function lacks one: gateway "g" with "f" or "/f" both
        // give base + "/g/f". With an empty base the result is relative, which HttpUrl.parse
        // rejects.
        return getBaseUrl() + "/" + gateway + (function.startsWith("/") ? "" : "/") + function;
    }

    /** POST params as a JSON body. */
    public void request(String gateway, String function, JSONObject params, LightRequestCallback callback) {
        HttpUrl url = HttpUrl.parse(buildUrl(gateway, function));
        // Even this immediate failure reaches the callback through the main handler, just like a
        // failed network call.
        if (url == null) {
            deliver(callback, null);
            return;
        }
        // Null params send an empty JSON object as the body.
        RequestBody body = RequestBody.create(JSON_TYPE, params == null ? "{}" : params.toString());
        execute(new Request.Builder().url(url).post(body), callback);
    }

    /** GET with params as the query string. */
    public void requestGet(String gateway, String function, JSONObject params, LightRequestCallback callback) {
        HttpUrl url = HttpUrl.parse(buildUrl(gateway, function));
        if (url == null) {
            deliver(callback, null);
            return;
        }
        HttpUrl.Builder builder = url.newBuilder();
        if (params != null) {
            // Values go through optString, so numbers become their decimal text and nested objects
            // or arrays their JSON text.
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                builder.addQueryParameter(key, params.optString(key));
            }
        }
        execute(new Request.Builder().url(builder.build()).get(), callback);
    }

    /** Multipart POST of one file (part "file") plus params as form fields. */
    public void upload(String gateway, String function, String filePath, JSONObject params, LightRequestCallback callback) {
        HttpUrl url = HttpUrl.parse(buildUrl(gateway, function));
        // The file is checked before any call; a null path, a missing file or a directory reports
        // null at once.
        if (url == null || filePath == null || !new File(filePath).isFile()) {
            deliver(callback, null);
            return;
        }
        File file = new File(filePath);
        // The file goes as the form part "file", typed application/octet-stream and named after
        // the file.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                body.addFormDataPart(key, params.optString(key));
            }
        }
        execute(new Request.Builder().url(url).post(body.build()), callback);
    }

    /**
     * Saves the answer's body to filePath (GET, or POST of params as JSON when given). The callback
     * gets {"err_no":0,"filePath":...} on success.
     */
    public void download(String gateway, String url, final String filePath, JSONObject params,
                         final LightRequestCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(buildUrl(gateway, url));
        if (httpUrl == null) {
            deliver(callback, null);
            return;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        // Params turn the request from the builder's default GET into a POST.
        if (params != null) {
            builder.post(RequestBody.create(JSON_TYPE, params.toString()));
        }
        mClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "download failed: " + call.request().url() + " " + e.getMessage());
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject result = null;
                try {
                    // A non-2xx answer writes nothing and leaves result null.
                    if (response.isSuccessful()) {
                        File file = new File(filePath);
                        // Creates missing parent directories; if that fails, opening the
                        // FileOutputStream throws and the catch below reports null.
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        // The copy runs in 8 KiB chunks, so the body is never held whole in
                        // memory, and both streams are closed before the success JSON is built.
                        try (InputStream in = response.body().byteStream();
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                        result = new JSONObject().put("err_no", 0).put("filePath", filePath);
                    } else {
                        LogUtils.e(TAG, "download " + call.request().url() + " answered " + response.code());
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "download failed: " + e.getMessage());
                    result = null;
                } finally {
                    // Closing in finally releases the connection on success, on a non-2xx answer
                    // and after an exception.
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private void execute(Request.Builder builder, final LightRequestCallback callback) {
        mClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "request failed: " + call.request().url() + " " + e.getMessage());
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject result = null;
                try {
                    // The body is read before the status is checked, so an error answer is
                    // consumed as well; string() loads the whole body into memory.
                    String text = response.body().string();
                    if (response.isSuccessful()) {
                        // Text that is not a JSON object, such as an array or an HTML page, throws
                        // here and is caught, so the callback gets null.
                        result = new JSONObject(text);
                    } else {
                        LogUtils.e(TAG, call.request().url() + " answered " + response.code());
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "bad answer from " + call.request().url() + ": " + e.getMessage());
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private void deliver(final LightRequestCallback callback, final JSONObject result) {
        // With no callback the result is dropped and nothing is posted.
        if (callback == null) {
            return;
        }
        // Always posted, never called directly, so the callback never runs inside the caller's own
        // stack.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
