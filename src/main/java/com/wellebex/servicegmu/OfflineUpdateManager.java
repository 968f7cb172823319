/*
 * Downloads and installs offline web-app packages: a full pack that replaces the gmu and data
 * folders, and per-app stream packs kept under stream/<h5AppId>/<version>. fullPackUpdate and
 * syncPackUpdate post app and device details to the deploy gateway, and their callbacks turn each
 * response entry into an OfflinePackBean. Each bean is recorded in the current offline widget map,
 * which is also saved to preferences as a ^- and '-separated string, and a download starts when
 * the pack's network rule allows it. Downloads run in AsyncTasks that write zips into streamzip or
 * fullpack.zip; unzipStream extracts a stream zip into a temp folder and then moves it into place.
 * A lock-guarded set of domains marks stream downloads in flight, and results reach listeners as
 * OFFLINE_PACK_UPDATE local broadcasts.
 */
package com.wellebex.servicegmu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.update.H5OfflinePackManager;
import com.wellebex.update.IOfflinePackUpdateCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton. Its instance fields are touched from the request callbacks,
 * the AsyncTask callbacks and the main-thread handler, and only processedUpdatePacks is guarded by
 * a lock.
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

    /**
     * Preference key under which transMapToString saves CurrentOfflineWidgetMap after every change
     * to it.
     */
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    /**
     * Endpoint used by syncPackUpdate. Its response "data" is an object keyed by h5AppId, not the
     * array that the full-update endpoint returns.
     */
    private static final String FUCTION_APPPKG_LIST = "/as/v2/build/apppkg/list";
    private static final String TAG = OfflineUpdateManager.class.getSimpleName();
    private static List<String> mMenuStreamDomains;
    /**
     * Names of the entries under the assets folder "stream", filled once by the constructor.
     */
    private static List<String> mPresetStreamDomains;
    /**
     * A weak reference, so the singleton does not keep the activity alive between a request and
     * its callback. The callbacks read it to check whether the device is on wifi.
     */
    private WeakReference<Activity> mActivityRef;
    private IOfflinePackUpdateCallback mPackUpdateCallback;
    /**
     * Refreshed from LightRequestHelper on every request and sent as bizAppId.
     */
    private String BIZAPPID = "";
    private List<String> mStreamFolderDomains;
    /**
     * Static, so the map is shared by every instance; getUpdateFinishedWidget hands this same
     * object to callers.
     */
    private static Map<String, String> mUpdateFinishWidget = new HashMap<>();
    /**
     * Version of the last full pack, read from the "offline_version" preference. The response
     * callback compares it with type "2" entries and overwrites it when the version differs;
     * applyFullPack saves it back once the download finishes.
     */
    private String VERSION = "";
    /**
     * Maps a virtual domain to the JSON of its OfflinePackBean. Each response reloads it from
     * H5OfflinePackManager, and every change is pushed back there and saved under
     * OFFLINE_WIDGETS_MAP so the three copies stay equal.
     */
    private Map<String, String> CurrentOfflineWidgetMap = new HashMap<>();
    private static final String tag = "jyj";
    /**
     * Virtual domains whose stream download is running. applyStreamPack and applyStreamPackSync
     * add a domain before starting a task and remove it in onPostExecute, and syncPackUpdate skips
     * a domain found here.
     */
    private Set<String> processedUpdatePacks = new HashSet<>();
    /**
     * Guards processedUpdatePacks, because the set is read on the caller's thread and changed in
     * AsyncTask callbacks.
     */
    private Object lock = new Object();

    /**
     * Returns true while a stream download for this virtual domain is in flight.
     */
    public boolean isProcessedPackUpdate(String domain) {
        synchronized (lock) {
            return processedUpdatePacks.contains(domain);
        }
    }

    /**
     * Called on the caller's thread before the download task is started, so a second sync request
     * that arrives meanwhile is already filtered out.
     */
    private void addProcessedPackUpdate(String domain) {
        synchronized (lock) {
            processedUpdatePacks.add(domain);
            LogUtils.d(TAG, "离线包" + domain + " 被加入更新列表");
        }
    }

    /**
     * Removing a domain that is absent leaves the set unchanged.
     */
    public void deleteProcessedPackUpdate(String domain) {
        synchronized (lock) {
            if (processedUpdatePacks.contains(domain)) {
                processedUpdatePacks.remove(domain);
            }
        }
    }

    /**
     * Returns the shared static map itself, so callers see later changes and any change they make
     * affects every reader.
     */
    @Override
    public Map<String, String> getUpdateFinishedWidget() {
        return mUpdateFinishWidget;
    }

    /**
     * 设置离线包更新状态回调
     *
     * @param callback IOfflinePackUpdateCallback
     */
    @Override
    public void setOfflinePackUpdateCallback(IOfflinePackUpdateCallback callback) {
        // OfflineUpdateHandler calls this callback without checking it for null, so it has to be
        // set before any message reaches the handler.
        mPackUpdateCallback = callback;
    }

    /**
     * Returns null when the asset listing throws an IOException; the stack trace is printed and no
     * exception reaches the caller.
     */
    private static String[] getfilesFromAssets(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }


    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static OfflineUpdateManager mInstance = null;

    /**
     * These paths are computed when the class loads, from HybridCore's context, so that context
     * must exist before the class is first used. Extracted stream packs live in
     * stream/<h5AppId>/<version>, and each pack is unpacked first into its own
     * streamtemp_<h5AppId>_<version> folder.
     */
    private static final String StreamDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/stream";
    private static final String StreamTempDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/streamtemp";
    /**
     * Root of the app's files folder, which holds fullpack.zip, gmu/, data/ and stream/.
     * Downloaded stream zips wait in streamzip/<h5AppId>-<version>.zip until they are extracted.
     */
    private static final String OFFLINE_PATH = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile().getPath();
    private static final String StreamZipDirectory = OFFLINE_PATH + "/streamzip";

    private static final String API_BUILD_BASE = "/as/v2/build";
    private static final String FUCTION_APPPKG = "/apppkg";
    /**
     * Result codes sent as the extra value in the OFFLINE_PACK_UPDATE broadcasts and used by the
     * handler: -1 for failure, 1 for finished.
     */
    public static final int MSG_RESULT_FAILED = -1;
    public static final int MSG_RESULT_FINISH = 1;
    public static final String MSG_FINISH = "offline.finish";
    /**
     * Bound to the main looper, so the result callback always runs on the UI thread.
     */
    private final OfflineUpdateHandler mHandler = new OfflineUpdateHandler(this);
    /**
     * Delivers {domain, result} JSONObjects to mPackUpdateCallback. It holds the manager only
     * weakly, and it drops a message silently once the manager has been collected.
     */
    static class OfflineUpdateHandler extends Handler {

        WeakReference<OfflineUpdateManager> mWeakReference;

        private OfflineUpdateHandler(OfflineUpdateManager manager) {
            super(Looper.getMainLooper());
            mWeakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineUpdateManager manager = mWeakReference.get();
            if (manager != null) {
                LogUtils.d(TAG, "OfflineUpdateHandler handleMessage resp");
                // Any message whose obj is missing or is not a JSONObject is reported as a failure
                // with an empty domain.
                if (msg.obj != null && msg.obj instanceof JSONObject) {
                    JSONObject retObj = (JSONObject) msg.obj;
                    if (retObj == null) {
                        if (manager != null) manager.mPackUpdateCallback.onOfflinePackUpdateResult("", MSG_RESULT_FAILED);
                        LogUtils.e(TAG, "OfflineUpdateHandler handleMessage error");
                    } else {
                        String domain = retObj.optString("domain");
                        // optInt yields 0 when "result" is absent, and 0 matches neither
                        // MSG_RESULT_FINISH nor MSG_RESULT_FAILED.
                        int result = retObj.optInt("result");
                        manager.mPackUpdateCallback.onOfflinePackUpdateResult(domain, result);
                        LogUtils.i(TAG, "OfflineUpdateHandler onOfflinePackUpdateResult " + "domain:" + domain + "result:" + result);
                    }

                } else {
                    LogUtils.e(TAG, "OfflineUpdateHandler handleMessage error");
                    manager.mPackUpdateCallback.onOfflinePackUpdateResult("", MSG_RESULT_FAILED);
                }
            }
        }
    }


    /**
     * Private, so instances come only from getInstance. It loads the saved full-pack version and
     * the preset stream folders from assets.
     */
    private OfflineUpdateManager() {
        VERSION = SharedPreferencesManager.getStringPreferenceSaveValue("offline_version");
        mPresetStreamDomains = Arrays.asList(getfilesFromAssets(HybridCore.getInstance().getContext(), "stream"));
    }


    /**
     * Creates the instance on the first call and returns that same object from then on.
     */
    public static OfflineUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new OfflineUpdateManager();
        }
        return mInstance;

    }

    /**
     * 获取更新地址
     *
     * @param activity
     */
    @Override
    public void fullPackUpdate(Activity activity) {
        // Starts the full update check. The response goes to mRequestCallback, which may download
        // the full pack and any non-sync stream packs that are missing on disk.
        mActivityRef = new WeakReference<>(activity);
        JSONObject param = new JSONObject();
        // Joins the two constants into "/as/v2/build/apppkg".
        String function = String.format("%s%s", API_BUILD_BASE, FUCTION_APPPKG);
        BIZAPPID = LightRequestHelper.getInstance().getLightId();
        try {
            param.put("appId", AppConfig.getAppId());
            param.put("platform", "android");
            param.put("bizAppId", BIZAPPID);
            // mActivityRef now points at the activity just passed in, so get() returns it here.
            param.put("appVersion", AppConfig.getAppVersionNumber(mActivityRef.get()));
            param.put("breakout", BaseTool.isDeviceRoot());
            param.put("network", NetworkManager.getInstance().isWifi(mActivityRef.get()) ? "wifi" : "wwan");
            param.put("model", BaseTool.getDeviceBrand());
            param.put("sysInfo", AppConfig.getSysVersionInfo());
            param.put("userId", UserManager.getUid());
            param.put("userName", UserManager.getNickname());
            param.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            param.put("deviceId", LightRequestHelper.getDeviceUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("OfflineUpdateManager", "fullPackUpdate: offline,request param=" + param.toString() + ",version=" + VERSION);
        // "deploygw" names the gateway service passed to the helper. The shared mRequestCallback
        // handles every full-update response.
        LightRequestHelper.getInstance().request("deploygw", function, param, mRequestCallback);
    }

    /**
     * The domain or widget id is the extra's key and the result code is its value. For example,
     * domain "shop.host" finishing sends an extra "shop.host" → 1, so a receiver must already know
     * the domain to read the result.
     */
    private void sentDownloadFinishBroadcast(String widgetId, int resultCode) {
        Intent intent = new Intent("OFFLINE_PACK_UPDATE");
        intent.putExtra(widgetId, resultCode);
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
    }

    @Override
    public void syncPackUpdate(Activity activity, final String domain) {
        mActivityRef = new WeakReference<>(activity);
        if (!isProcessedPackUpdate(domain)) {
            JSONObject param = new JSONObject();
            String function = FUCTION_APPPKG_LIST;
            // The request body matches fullPackUpdate's, plus an h5AppIds array naming only this
            // app.
            BIZAPPID = LightRequestHelper.getInstance().getLightId();
            try {
                param.put("appId", AppConfig.getAppId());
                param.put("platform", "android");
                param.put("bizAppId", BIZAPPID);
                param.put("appVersion", AppConfig.getAppVersionNumber(mActivityRef.get()));
                param.put("breakout", BaseTool.isDeviceRoot());
                param.put("network", NetworkManager.getInstance().isWifi(mActivityRef.get()) ? "wifi" : "wwan");
                param.put("model", BaseTool.getDeviceBrand());
                param.put("sysInfo", AppConfig.getSysVersionInfo());
                param.put("userId", UserManager.getUid());
                param.put("userName", UserManager.getNickname());
                param.put("fwVersion", GmuManager.getInstance().getGMUVersion());
                param.put("deviceId", LightRequestHelper.getDeviceUUID());
                JSONArray h5AppIds = new JSONArray();
                if (!TextUtils.isEmpty(domain)) {
                    // The h5AppId is the text before the first dot: "shop.host" gives "shop". The
                    // domain must contain a dot, otherwise substring(0, -1) throws.
                    h5AppIds.put(domain.substring(0, domain.indexOf(".")));
                }
                param.put("h5AppIds", h5AppIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.d("OfflineUpdateManager", "fullPackUpdate: offline,request param=" + param.toString() + ",version=" + VERSION);
            LightRequestHelper.getInstance().request("deploygw", function, param, new LightRequestCallback() {
                @Override
                public void onResult(JSONObject param) {
                    try {
                        // Reloaded from H5OfflinePackManager so that the edits below start from
                        // its current state.
                        CurrentOfflineWidgetMap = H5OfflinePackManager.getCurrentOfflineWidgetMap();
                        if (param != null && param.has("data")) {
                            boolean isUpdating = false;
                            LogUtils.d(tag, "offline,response param=" + param.toString());
                            JSONObject data = param.optJSONObject("data");
                            String h5AppId = "";
                            if (!TextUtils.isEmpty(domain)) {
                                h5AppId = domain.substring(0, domain.indexOf("."));
                            }
                            // A response that has no entry for this app is reported as a failure.
                            if (!TextUtils.isEmpty(h5AppId) && data != null && data.has(h5AppId)) {
                                JSONObject dataObj = data.optJSONObject(h5AppId);
                                if (dataObj != null) {
                                    OfflinePackBean packBean = new OfflinePackBean();
                                    packBean.setVirtualDomain(dataObj.optString("virtualDomain"));
                                    // An absent strategy defaults to "0"; only "1" marks a sync
                                    // pack, which is downloaded during this request.
                                    String update_strategy = dataObj.optString("update_strategy", "0");
                                    packBean.setSync("1".equals(update_strategy));
                                    packBean.setType(dataObj.optString("type"));
                                    packBean.setUrl(dataObj.optString("url"));
                                    packBean.setVersion(dataObj.optString("version"));
                                    packBean.setNetwork(dataObj.optString("network"));
                                    packBean.setFailbackUrl(dataObj.optString("failbackUrl"));
                                    packBean.setH5AppId(dataObj.optString("h5AppId"));
                                    String virtualDomain = packBean.getVirtualDomain();
                                    // The entry is used only when the server's virtual domain
                                    // equals the requested one. Otherwise nothing changes on disk
                                    // and the request ends with a FINISH broadcast.
                                    if (domain.equals(virtualDomain)) {
                                        if ("1".equals(packBean.getType())) {
                                            LogUtils.d(tag, "offline,response version=" + packBean.getVersion());
                                            // The folder stream/<h5AppId>/<version> exists only
                                            // after a successful unzipStream, so its presence
                                            // means this version is already installed.
                                            File oldFile = new File(StreamDirectory + "/" + packBean.getH5AppId() + "/" + packBean.getVersion());
                                            // 离线包文件夹已存存在
                                            if (oldFile.exists()) {
                                                // Already installed: only the stored metadata is
                                                // refreshed to the server's entry.
                                                CurrentOfflineWidgetMap.remove(packBean.getVirtualDomain());
                                                CurrentOfflineWidgetMap.put(packBean.getVirtualDomain(), packBean.toJSON().toString());
                                                H5OfflinePackManager.setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                            } else if (!packBean.isSync()) {//远端包非同步包
                                                // 仅更新versionInfo
                                                CurrentOfflineWidgetMap.remove(packBean.getVirtualDomain());
                                                // Non-sync pack not yet on disk: only the metadata
                                                // is recorded here, and fullPackUpdate's callback
                                                // starts its download.
                                                CurrentOfflineWidgetMap.put(packBean.getVirtualDomain(), packBean.toJSON().toString());
                                                H5OfflinePackManager.setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                            } else {// 远端包为同步包，更新网络wifi或者网络环境支持远端网络环境，开始更新
                                                // "wifi,wwan" allows any network; any other value
                                                // allows the download only on wifi.
                                                if ("wifi,wwan".equals(packBean.getNetwork()) || NetworkManager.getInstance().isWifi(mActivityRef.get())) {
                                                    isUpdating = true;
                                                    // applyStreamPackSync sends its own broadcast when
                                                    // it finishes, so isUpdating keeps the FINISH below
                                                    // from being sent early.
                                                    applyStreamPackSync(packBean);
                                                }
                                            }
                                        } else if ("2".equals(packBean.getType())) {

                                        }
                                    }
                                }
                                // Reached for every case except a started download, including a
                                // domain mismatch and an unknown type, and each of them reports
                                // finished.
                                if (!isUpdating) {
                                    sentDownloadFinishBroadcast(domain, MSG_RESULT_FINISH);
                                }
                            } else {
                                sentDownloadFinishBroadcast(domain, MSG_RESULT_FAILED);
                            }

                        } else {
                            // A response with no "data" is treated as nothing to update rather
                            // than as a failure.
                            sentDownloadFinishBroadcast(domain, MSG_RESULT_FINISH);
                        }
                    } catch (Exception exe) {
                        exe.printStackTrace();
                        sentDownloadFinishBroadcast(domain, MSG_RESULT_FAILED);
                    }
                }
            });
        }
    }

    @Override
    public boolean checkOfflinePack() {
        // True while a downloaded full pack is waiting on disk; unzip deletes the file after a
        // successful extraction.
        File file = new File(OFFLINE_PATH + "/fullpack.zip");
        return file.exists();
    }

    @Override
    public boolean checkOfflinePack(String[] strings) {
        // Returns false for any argument.
        return false;
    }

    @Override
    public void applyFullPack(String url) {
        if (!TextUtils.isEmpty(url)) {
            new AsyncTask<Object, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Object... params) {
                    String url = (String) params[0];
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;
                    InputStream is = null;
                    JSONObject jresult = new JSONObject();
                    try {
                        URLWrapper urlWrapper = new URLWrapper(url);
                        HttpURLConnection conn = urlWrapper
                                .openConnection(null, 5000, null, null,
                                        null, true, null, null, null);
                        is = conn.getInputStream();
                        // Creates the files folder if it is missing, then overwrites any earlier
                        // fullpack.zip.
                        File destinationDirectoryFile = new File(OFFLINE_PATH);
                        //创建文件路径
                        if (!destinationDirectoryFile.exists()) {
                            destinationDirectoryFile.mkdirs();
                        }
                        File file = new File(destinationDirectoryFile, "fullpack.zip");
                        fos = new FileOutputStream(file);
                        bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);

                        }
                        jresult.put("filepath", file.getAbsolutePath());
                        // VERSION was set by the response callback before this download began, so
                        // saving it here records that this version has arrived. A later response
                        // naming the same version is then skipped.
                        SharedPreferencesManager.setPreferenceValue("offline_version", VERSION);
                        LogUtils.d("jyj", "filepath=" + jresult.optString("filepath") + ",VERSION=" + VERSION);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A download cut short leaves no fullpack.zip for checkOfflinePack and unzip.
                        if (fos != null) {
                            // fos is non-null only once the file was opened, so a file is deleted
                            // only after this task started writing it.
                            new File(OFFLINE_PATH + "/fullpack.zip").delete();
                        }
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    } finally {
                        // The streams are closed in the finally block whether the copy succeeded
                        // or failed.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return jresult;
                }

                @Override
                protected void onPostExecute(JSONObject taskResult) {
                    super.onPostExecute(taskResult);

                }
            }.execute(url);
        }
    }

    @Override
    public boolean unzip() {
        File fullpack = new File(OFFLINE_PATH + "/fullpack.zip");
        if (fullpack.exists()) {
            // A truncated or corrupt pack has no readable zip directory: keep the current folders.
            try {
                // Opening a ZipFile reads the archive's central directory, so a truncated download
                // throws here, before any folder is touched.
                new ZipFile(fullpack).close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The old folders are removed first so that files dropped from the new pack do not
            // remain. If extraction then fails, these folders are left only partly filled.
            File gmu = new File(OFFLINE_PATH + "/gmu/");
            deleteFile(gmu);

            File data = new File(OFFLINE_PATH + "/data/");
            deleteFile(data);
            // Entries are written straight into their final folders; there is no temp copy as with
            // stream packs.
            boolean unzipped = unzip(OFFLINE_PATH + "/fullpack.zip");
            if (unzipped) {
                fullpack.delete();
            }
            return unzipped;
        }
        return false;
    }

    /**
     * Maps each entry by its prefix: "www/" goes to data/, "stream/" to stream/, and anything else
     * under the files root. For example, "www/index.html" becomes files/data/index.html and
     * "stream/shop/2/a.js" becomes files/stream/shop/2/a.js.
     */
    private boolean unzip(String path) {
        try {
            InputStream is = new FileInputStream(path);
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File entryBase;
                File entryTarget;
                if (filename.startsWith("www/")) {
                    entryBase = new File(OFFLINE_PATH + "/data/");
                    entryTarget = new File(OFFLINE_PATH + "/data/" + filename.substring(4));
                } else if (filename.startsWith("stream/")) {
                    entryBase = new File(OFFLINE_PATH + "/stream/");
                    entryTarget = new File(OFFLINE_PATH + "/stream/" + filename.substring(7));
                } else {
                    entryBase = new File(OFFLINE_PATH);
                    entryTarget = new File(OFFLINE_PATH + "/" + filename);
                }
                // Rejects entries whose canonical path leaves their base folder, such as
                // "www/../../x". The exception is caught below, so the method returns false and
                // keeps the files already written.
                if (!isInsideDirectory(entryBase, entryTarget)) {
                    zis.close();
                    throw new IOException("Zip entry outside of target directory: " + filename);
                }
                // Directory entries only create folders; they have no data to copy.
                if (ze.isDirectory()) {
                    File fmd;
                    if (filename.startsWith("www/")) {
                        fmd = new File(OFFLINE_PATH + "/data/" + filename.substring(4));
                    } else if (filename.startsWith("stream/")) {
                        fmd = new File(OFFLINE_PATH + "/stream/" + filename.substring(7));
                    } else {
                        fmd = new File(OFFLINE_PATH + "/" + filename);
                    }
                    if (!fmd.exists()) {
                        fmd.mkdirs();
                    }
                    continue;
                }
                // File entries do not create their parent folders, so each folder must appear as
                // an earlier directory entry. Otherwise the FileOutputStream throws and the whole
                // unzip returns false.
                FileOutputStream fout;
                if (filename.startsWith("www/")) {
                    fout = new FileOutputStream(OFFLINE_PATH + "/data/" + filename.substring(4));
                } else if (filename.startsWith("stream/")) {
                    LogUtils.d(tag, "get resource:" + OFFLINE_PATH + "/stream/" + filename.substring(7));
                    fout = new FileOutputStream(OFFLINE_PATH + "/stream/" + filename.substring(7));
                } else {
                    fout = new FileOutputStream(OFFLINE_PATH + "/" + filename);

                }
                if (fout != null) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    @Override
    public void unzipStream() {
        File streamFoder = new File(StreamZipDirectory);
        if (streamFoder.exists() && streamFoder.isDirectory()) {
            File[] files = streamFoder.listFiles();
            for (File f : files
            ) {
                unzipStream(f.getAbsolutePath());
            }
        }
    }

    /**
     * Example: "shop-1.2.0.zip" gives widgetId "shop" and version "1.2.0", is unpacked into
     * streamtemp_shop_1.2.0 and moved to stream/shop/1.2.0. A name without "-" throws, the error
     * is caught below and false is returned. A name with more dashes keeps only the second part:
     * "shop-1-beta.zip" gives version "1".
     */
    public boolean unzipStream(String widget) {
        boolean result = false;
        try {
            File pack = new File(widget);
            if (pack.exists()) {
                LogUtils.d("OfflineUpdateManager", "unzipStream: 开始解压缩 " + widget);
                String tempName = pack.getName().substring(0, pack.getName().lastIndexOf("."));
                String widgetId = tempName.split("-")[0];
                String version = tempName.split("-")[1];
                String target = StreamDirectory + "/" + widgetId + "/" + version;
                String tempTarget = StreamTempDirectory + "_" + widgetId + "_" + version;
                File streamTempWidget = new File(tempTarget);
                LogUtils.d(TAG, "离线包 unzipStream: 清空缓存文件夹 " + tempTarget);
                // Clears leftovers of an earlier failed run so that they are not moved along with
                // this pack.
                GmuUtils.deleteFile(streamTempWidget);
                if (!streamTempWidget.exists()) {
                    streamTempWidget.mkdirs();
                }
                try {
                    LogUtils.d(TAG, "离线包 " + pack.getAbsolutePath() + "开始解压缩到缓存目录 " + tempTarget);
                    unzipFiles(pack, tempTarget);
                    LogUtils.d(TAG, "离线包 " + pack.getAbsolutePath() + "解压缩到缓存目录 " + tempTarget + " 成功");
                    LogUtils.d(TAG, "离线包 " + "从缓存目录 " + tempTarget + "移动到正式目录 " + target);
                    // moveDirectory returns true only when the emptied temp folder could be
                    // deleted, which means every entry was moved.
                    boolean isMove = moveDirectory(tempTarget, target);
                    LogUtils.d(TAG, "离线包 " + "从缓存目录 " + tempTarget + "移动到正式目录 " + target + (isMove ? " 成功" : " 失败"));
                    // On a failed move, or on an IOException during extraction, both the target
                    // folder and the zip are removed. Retrying therefore needs a new download.
                    if (!isMove) {
                        LogUtils.d(TAG, "离线包 " + "清空正式目录 " + target);
                        GmuUtils.deleteFile(new File(target));
                        pack.delete();
                    }
                    result = isMove;
                } catch (IOException exc) {
                    LogUtils.e("OfflineUpdateManager", "解压缩zip文件：" + tempTarget + "失败！ err:" + exc.getMessage());
                    LogUtils.d(TAG, "离线包 " + "清空正式目录 " + target);
                    GmuUtils.deleteFile(new File(target));
                    pack.delete();
                }
                // On success the zip is removed as well, so any zip still found in streamzip has
                // not yet been installed.
                if (result) {
                    LogUtils.d(TAG, "离线包 " + widgetId + "更新完成...");
                    pack.delete();
                }
            }
        } catch (Exception exe) {
            exe.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Deletes depth-first, so each folder is empty before its own delete. A path that does not
     * exist is left alone.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) {//判断是否是文件夹
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {//遍历文件夹里的文件
                File f = files[i];
                deleteFile(f);//递归删除每一个文件
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator keeps a sibling from counting as inside: with base "/f/data", "/f/data2/x" fails
     * while "/f/data/x" passes.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
    }

    /**
     * Keeps each entry's relative path under destDir and creates every parent folder per entry, so
     * entry order does not matter. An existing file with the same name is overwritten.
     */
    public static void unzipFiles(File srcZipFile, String destDir) throws IOException {
        String prefixion = destDir;
        if (!destDir.endsWith("/")) {
            prefixion = prefixion + "/";
        }
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(srcZipFile));
        ZipEntry currentZipEntry;
        while (true) {
            currentZipEntry = zipInput.getNextEntry();
            if (currentZipEntry == null) {
                break;
            }
            String fileName = currentZipEntry.getName();
            File tempFile = new File(prefixion + fileName);
            // Same containment rule as in unzip; here the exception reaches the caller, and
            // unzipStream then deletes the pack.
            if (!isInsideDirectory(new File(destDir), tempFile)) {
                zipInput.close();
                throw new IOException("Zip entry outside of target directory: " + fileName);
            }
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            if (currentZipEntry.isDirectory()) {
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                continue;
            } else {
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
            }

            FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int hasRead;
            // Copies until read returns -1 at the end of the entry; read returns 0 only for an
            // empty buffer, which the 1024-byte buffer never is.
            while ((hasRead = zipInput.read(buffer)) > 0) {
                tempOutputStream.write(buffer, 0, hasRead);
            }
            tempOutputStream.flush();
            tempOutputStream.close();
        }
        zipInput.close();
    }

    @Override
    public void applyStreamPack(final String url, final String version, final String h5AppId) {
        if (!TextUtils.isEmpty(url)) {
            // The domain is built as h5AppId plus a fixed host suffix. syncPackUpdate sees this
            // mark only when that string equals the virtual domain it is asked about.
            addProcessedPackUpdate(h5AppId + ".vhost.light.com");
            new AsyncTask<Object, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Object... params) {

                    // Removes any older zip for the same app and version before downloading it
                    // again.
                    File zipFile = new File(StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip");
                    if (zipFile.exists()) {
                        deleteFile(zipFile);
                    }

                    String url = (String) params[0];
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;
                    InputStream is = null;
                    JSONObject jresult = new JSONObject();
                    try {
                        URLWrapper urlWrapper = new URLWrapper(url);
                        HttpURLConnection conn = urlWrapper
                                .openConnection(null, 5000, null, null,
                                        null, true, null, null, null);

                        is = conn.getInputStream();
                        File destinationDirectoryFile = new File(StreamZipDirectory);
                        //创建文件路径
                        if (!destinationDirectoryFile.exists()) {
                            destinationDirectoryFile.mkdirs();
                        }
                        File file = new File(destinationDirectoryFile, h5AppId + "-" + version + ".zip");
                        if (file.exists()) {
                            deleteFile(file);
                        }
                        LogUtils.d(TAG, "applyStreamPack: 开始zip下载到 " + file.getAbsolutePath());
                        fos = new FileOutputStream(file);
                        bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        // Closed before the unzip thread starts so that the whole file is on disk.
                        // The finally block closes it again, which FileOutputStream tolerates.
                        fos.close();
                        LogUtils.d(TAG, "applyStreamPack: zip下载成功! " + file.getAbsolutePath());
                        final String filePath = StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip";
                        // A plain thread, so the unzip does not hold the AsyncTask thread; its
                        // result is not reported anywhere.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                unzipStream(filePath);
                            }
                        }).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A zip cut short is not left for unzipStream at the next start.
                        zipFile.delete();
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return jresult;
                }

                @Override
                protected void onPostExecute(JSONObject taskResult) {
                    super.onPostExecute(taskResult);
                    // 此处要把离线包从更新中的列表移出
                    deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
                    LogUtils.d(TAG, "离线包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
                }
            }.execute(url);
        }
    }

    /**
     * Returns false when the source is missing or is not a regular file. Otherwise it returns
     * renameTo's result for destDir/<same name>, creating destDir first if needed.
     */
    public boolean moveFile(String srcFileName, String destDirName) {
        File srcFile = new File(srcFileName);
        if (!srcFile.exists() || !srcFile.isFile()) {
            return false;
        }

        File destDir = new File(destDirName);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        return srcFile.renameTo(new File(destDirName + File.separator
                + srcFile.getName()));
    }

    /*
     * 移动目录 @param srcDirName 源目录完整路径 @param destDirName
     * 目的目录完整路径 @return 目录移动成功返回true，否则返回false
     */
    public boolean moveDirectory(String srcDirName, String destDirName) {
        File srcDir = new File(srcDirName);
        if (!srcDir.exists() || !srcDir.isDirectory())
            return false;

        File destDir = new File(destDirName);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        File[] sourceFiles = srcDir.listFiles();
        for (File sourceFile : sourceFiles) {
            if (sourceFile.isFile())
                moveFile(sourceFile.getAbsolutePath(),
                        destDir.getAbsolutePath());
            else if (sourceFile.isDirectory())
                moveDirectory(sourceFile.getAbsolutePath(),
                        destDir.getAbsolutePath() + File.separator
                                + sourceFile.getName());
        }

        return srcDir.delete();
    }

    /**
     * Downloads and installs one sync pack in the background and reports the outcome with a
     * broadcast. A bean missing its url, version or h5AppId is reported as finished without any
     * download.
     */
    public void applyStreamPackSync(final OfflinePackBean packBean) {

        if (packBean != null && !TextUtils.isEmpty(packBean.getUrl()) && !TextUtils.isEmpty(packBean.getVersion())
                && !TextUtils.isEmpty(packBean.getH5AppId())) {
            // File.delete removes a file or an empty folder only, so this step has no effect on a
            // folder that still has content.
            String tempDirectory = AppConfig.QII_LOCAL_FILE_PATH + "/streamTemp" + packBean.getH5AppId();
            File destinationTempDirectoryFile = new File(tempDirectory);
            if (destinationTempDirectoryFile.exists()) {
                destinationTempDirectoryFile.delete();
            }

            // Marked before the task starts, so a repeated syncPackUpdate for this domain is
            // ignored until onPostExecute.
            addProcessedPackUpdate(packBean.getVirtualDomain());
            LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + " 开始后台下载...");
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    String url = (String) params[0];
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;
                    InputStream is = null;
                    JSONObject jresult = new JSONObject();
                    Boolean isSucc = false;
                    // Deleting the old zip first ensures that a failed download cannot leave an
                    // older file under the same name for the unzip below.
                    File tFile = new File(StreamZipDirectory + "/" + packBean.getH5AppId() + "-" + packBean.getVersion() + ".zip");
                    if (tFile.exists()) {
                        tFile.delete();
                    }
                    try {
                        URLWrapper urlWrapper = new URLWrapper(url);
                        HttpURLConnection conn = urlWrapper.openConnection(null, 5000, null, null,
                                null, true, null, null, null);
                        is = conn.getInputStream();
                        File destinationDirectoryFile = new File(StreamZipDirectory);
                        //创建文件路径
                        if (!destinationDirectoryFile.exists()) {
                            destinationDirectoryFile.mkdirs();
                        }
                        File file = new File(destinationDirectoryFile, packBean.getH5AppId() + "-" + packBean.getVersion() + ".zip");
                        fos = new FileOutputStream(file);
                        bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A zip cut short is not unzipped below: the update reports a failure.
                        tFile.delete();
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "下载完成...");
                        // Runs in the finally block on the same background thread, so the task's
                        // result is the unzip result whatever the download did.
                        isSucc = unzipStream(StreamZipDirectory + "/" + packBean.getH5AppId() + "-" + packBean.getVersion() + ".zip");
                    }
                    return isSucc;
                }

                @Override
                protected void onPostExecute(Boolean taskResult) {
                    super.onPostExecute(taskResult);
                    // 此处要把离线包从更新中的列表移出
                    if (taskResult) {
                        try {
                            String oldInfoString = CurrentOfflineWidgetMap.get(packBean.getVirtualDomain());
                            // A domain the map does not list yet has no earlier version.
                            JSONObject oldInfoObj = oldInfoString == null ? new JSONObject() : new JSONObject(oldInfoString);
                            String currentVersion = oldInfoObj.optString("version");
                            packBean.setRecentVer(currentVersion);
                            CurrentOfflineWidgetMap.remove(packBean.getVirtualDomain());
                            CurrentOfflineWidgetMap.put(packBean.getVirtualDomain(), packBean.toJSON().toString());
                            H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                        } catch (JSONException e) {
                            // If the stored entry is not valid JSON, the new bean is saved without
                            // recentVer.
                            CurrentOfflineWidgetMap.remove(packBean.getVirtualDomain());
                            CurrentOfflineWidgetMap.put(packBean.getVirtualDomain(), packBean.toJSON().toString());
                            H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                        }
                        sentDownloadFinishBroadcast(packBean.getVirtualDomain(), MSG_RESULT_FINISH);
                    } else {
                        sentDownloadFinishBroadcast(packBean.getVirtualDomain(), MSG_RESULT_FAILED);
                    }
                    deleteProcessedPackUpdate(packBean.getVirtualDomain());
                    LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                }
            }.execute(packBean.getUrl());
        }else{
            String domain = "";
            if (packBean != null) {
                domain = packBean.getVirtualDomain();
            }
            sentDownloadFinishBroadcast(domain, MSG_RESULT_FINISH);
        }
    }

    // Serializes the map as key'value pairs separated by ^
    public static String transMapToString(Map map) {
        java.util.Map.Entry entry;
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            entry = (java.util.Map.Entry) iterator.next();
            sb.append(entry.getKey().toString()).append("'").append(null == entry.getValue() ? "" :
                    entry.getValue().toString()).append(iterator.hasNext() ? "^" : "");
        }
        return sb.toString();
    }

    /**
     * StringTokenizer skips empty tokens, so an empty string gives an empty map. A pair such as
     * "k'" or "k" gives key k with a null value; a null mapString throws.
     */
    public static Map transStringToMap(String mapString) {
        Map map = new HashMap();
        java.util.StringTokenizer entrys = new StringTokenizer(mapString, "^");
        while (entrys.hasMoreTokens()) {
            java.util.StringTokenizer items = new StringTokenizer(entrys.nextToken(), "'");
            map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : null);
        }
        return map;
    }

    /**
     * Handles the full-update response, whose "data" is an array of packs. Type "1" entries are
     * stream packs and are recorded in the widget map; type "2" entries are full packs. Stream
     * downloads start only after every entry has been processed.
     */
    private LightRequestCallback mRequestCallback = new LightRequestCallback() {
        @Override
        public void onResult(JSONObject param) {
            try {
                if (param != null && param.has("data")) {
                    LogUtils.d(tag, "offline,response param=" + param.toString());

                    JSONArray data = param.optJSONArray("data");
                    if (data != null && data.length() != 0) {
                        List<OfflinePackBean> needUpdateList = new ArrayList<>();
                        String network;
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject dataObj = data.getJSONObject(i);
                            String url = dataObj.optString("url");
                            String version = dataObj.optString("version");
                            network = dataObj.optString("network");
                            String type = dataObj.optString("type");
                            String virtualDomain = dataObj.optString("virtualDomain");
                            String failbackUrl = dataObj.optString("failbackUrl");
                            String h5AppId = dataObj.optString("h5AppId");
                            String update_strategy = dataObj.optString("update_strategy", "0");
                            OfflinePackBean packBean = new OfflinePackBean();
                            packBean.setVirtualDomain(virtualDomain);
                            packBean.setSync("1".equals(update_strategy));
                            packBean.setType(type);
                            packBean.setUrl(url);
                            packBean.setVersion(version);
                            packBean.setNetwork(network);
                            packBean.setFailbackUrl(failbackUrl);
                            packBean.setH5AppId(h5AppId);
                            if ("1".equals(type)) {
                                // Reloaded for each entry; a null map from H5OfflinePackManager is
                                // replaced by an empty one.
                                CurrentOfflineWidgetMap = H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
                                if (CurrentOfflineWidgetMap == null) {
                                    CurrentOfflineWidgetMap = new HashMap<>();
                                }
                                // A changed version replaces the entry and records the old version
                                // as recentVer. For example, stored "3" with new "4" gives
                                // recentVer "3". An unchanged version leaves the entry as it is.
                                if (CurrentOfflineWidgetMap.containsKey(virtualDomain)) {
                                    try {
                                        JSONObject oldData = new JSONObject(CurrentOfflineWidgetMap.get(virtualDomain));
                                        String oldVersion = oldData.optString("version", "");
                                        if (!oldVersion.equals(version)) {
                                            CurrentOfflineWidgetMap.remove(virtualDomain);
                                            packBean.setRecentVer(oldVersion);
                                            CurrentOfflineWidgetMap.put(virtualDomain, packBean.toJSON().toString());
                                            H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                        }
                                    } catch (JSONException e) {
                                        CurrentOfflineWidgetMap.remove(virtualDomain);
                                        CurrentOfflineWidgetMap.put(virtualDomain, packBean.toJSON().toString());
                                        H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                        LogUtils.e("OfflineUpdataManager ", e.getMessage());
                                    }
                                } else {
                                    CurrentOfflineWidgetMap.put(virtualDomain, packBean.toJSON().toString());
                                    H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                    SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                }

                                LogUtils.d(tag, "offline,response version=" + version);
                                // Only non-sync packs whose version folder is missing are queued.
                                // Sync packs are downloaded by syncPackUpdate when their domain is
                                // requested.
                                File oldFile = new File(StreamDirectory + "/" + h5AppId + "/" + version);
                                if (!packBean.isSync() && !oldFile.exists()) {
                                    if ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(mActivityRef.get())) {
                                        needUpdateList.add(packBean);
                                    }
                                }
                            } else if ("2".equals(type)) {
                                LogUtils.d(tag, "offline,response version=" + version);
                                // The same full-pack version as last time clears the saved
                                // offline_url and skips the entry. A new version is adopted at
                                // once, so a download blocked by the network rule is not tried
                                // again for that version.
                                if (VERSION.equals(version)) {
                                    SharedPreferencesManager.setPreferenceValue("offline_url", "");
                                    continue;
                                } else {
                                    VERSION = version;
                                    SharedPreferencesManager.setPreferenceValue("offline_url", url);
                                }
                                if ("wifi,wwan".equals(network) ||
                                        NetworkManager.getInstance().isWifi(mActivityRef.get())) {
                                    applyFullPack(url);
                                }
                            }
                        }
                        // Each queued pack gets its own download task, started after the loop, so
                        // every map update is saved before any download begins.
                        for (int i = 0; i < needUpdateList.size(); i++) {
                            OfflinePackBean bean = needUpdateList.get(i);
                            applyStreamPack(bean.getUrl(), bean.getVersion(), bean.getH5AppId());
                        }
                    }
                } else {
                    if (param != null) {
                        int errNo = param.optInt("err_no");
                        String errInfo = param.optString("err_info");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    private class TaskResult {
        public JSONObject result;
        public IApplyCallback callback;
    }

    public interface IApplyCallback {
        void onFinish(String msg);
    }
}
