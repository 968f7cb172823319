/*
 * Keeps one shared manager that loads GMU configuration files, turns gmu URLs into page-opening
 * requests, and opens the target page as a Fragment, an Activity or an IGMUAction. A call to
 * openGmu(context, url, …) substitutes "(#key)" placeholders, parses the URL into template, pageid
 * and args, and merges the args into the extra parameters. It then builds a GmuConfig from the
 * template's .gmu file, applies the login gate and cache/history flags, and dispatches to
 * openFragmentPage or openActivityPage. Configuration is read from a local directory when
 * mGmuFilePath is set and from an assets folder otherwise. The parsed "main" config, both paths
 * and the init flag are static and outlive any one instance. getInstance builds the instance, and
 * its constructor ends by parsing the main config, so the paths must be set before that parse
 * runs.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonStreamParser;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.Interface.IAppLogManager;
import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IOnlineUpdateManager;
import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.buryingPoint.BuryingPointTool;
import com.wellebex.gmubase.event.IGMUEvent;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.FullScreenFragmentWrapperActivity;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.WebViewContainerFactory;
import com.wellebex.gmubase.widget.WebViewFactory;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.hybrid.app.SingletonManagerApplication;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.GMU页面栈管理
 */
public class GmuManager {
    /**
     * Log tag used by loadGmuConfig and loadOriGmuConfig when a .gmu file cannot be read.
     */
    public static final String TAG = "GmuManager";
    /**
     * setPreviewStatus stores the preview flag under this key in the "preMode" preference group.
     */
    private final String KEY_PreMode = "isPreMode"; //预览模式Key
    private final String KEY_MINI_PROGRAM = "isMiniProgram"; //小程序模式Key

    /**
     * Message codes posted to mHandler by init(InitFinishback); only MSG_INIT_SUCCESS also sets
     * mInit.
     */
    private static final int MSG_INIT_SUCCESS = 1;
    private static final int MSG_INIT_FAIL = 2;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * GmuManager, so that thread needs a Looper, and init results are delivered on it. The static
     * initCallback declared below holds only the most recent callback passed to init, so a message
     * from an earlier call goes to whichever callback is stored when it is handled.
     */
    private final InitHandler mHandler = new InitHandler(this);

    // 初始化回调
    private static InitFinishback initCallback;

    /**
     * 初始化完成后回调
     */
    public interface InitFinishback {
        /**
         * Receives true when init has already succeeded or the background unpacking finished, and
         * false when that work threw.
         */
        void initResult(boolean isSuccess);
    }

    //gmu加载根目录
    private static String mGmuFilePath = null;
    //gmu配置文件目录
    private static String mGmuAssetsPath = "gmu";
    /**
     * Created lazily by getInstance and set back to null by destroyGmuManager, so the next
     * getInstance builds a fresh instance that reuses the static paths.
     */
    private static GmuManager mInstance = null;
    /**
     * Set only by InitHandler after a success message, so a later init(InitFinishback) reports
     * success at once without unpacking again. A failed run leaves it false, so the next call
     * retries.
     */
    private static boolean mInit = false;
    private static Context mAppContext;
    /**
     * The parsed "main" GMU. init() rebuilds it, and the reload methods set it to null so
     * getMainGmuConfig parses it again.
     */
    private static GmuConfig mMainGmuConfig = null;
    /**
     * Static guard so the open, client-info, close and crash hooks and the shutdown hook are
     * registered once per process, even when the instance is rebuilt after destroyGmuManager.
     */
    private static boolean isBuryingOver = false;
    private static boolean isPreLoadOver = false;
    public static int isAppBacked = -1;
    /**
     * The fragment that createFragmentGMUPage made most recently without pushing it onto the page
     * stack (a preload, or bundle_key_is_page false). A later push clears it.
     */
    private Fragment mOnlyCreatePage;
    /**
     * Holds the main config that was parsed from assets while reloadGMUfile has switched to a
     * local path. reloadGMUfile(null) restores it.
     */
    private static GmuConfig mMainGmuConfigBack = null;
    private boolean isPreviewMode = false;
    private boolean isMiniProgram = false;  //是否为小程序
    private static boolean mIsPermissionSuccess = false;

    /**
     * Per-instance listener list exposed through the getter and setter below. It starts empty in
     * the constructor.
     */
    private SparseArray<IAPPStateListener> APPStateListenerArray;
    //aar能力接口
    private HashMap<String, Object> mInterfaces = null;
    /**
     * A Hashtable rejects null keys and values, so setGMUCallback turns a null object into a
     * removal instead of a put.
     */
    private Hashtable<String, Object> mGmuCallbackMap;

    //apk初次运行标识
    private boolean mAppIsFirstRunning = false;

    public SparseArray<IAPPStateListener> getAPPStateListenerArray() {
        return APPStateListenerArray;
    }

    public void setAPPStateListenerArray(SparseArray<IAPPStateListener> APPStateListenerArray) {
        this.APPStateListenerArray = APPStateListenerArray;
    }

    static {
        // A static initializer runs when the class is first loaded, so these Encrypt3Des keys are
        // in place before the constructor or any static method of GmuManager executes.
        Encrypt3Des.sEncryptKey1 = "<encrypt-key-1>";
        Encrypt3Des.sEncryptKey2 = "<encrypt-key-2>";
    }

    /**
     * Reached only through getInstance. The order matters: the paths are assigned before the final
     * init(), because init() parses the main config and lists files from those paths.
     */
    private GmuManager(Context context) {
        APPStateListenerArray = new SparseArray<IAPPStateListener>();
        // Any stored value other than "false" (case-insensitive), including a missing one, counts
        // as a first run. The flag is written back at once, so only the first construction after
        // install sees true.
        String firstRun = AppConfig.getConfig("APP_FIRST_RUNNING");
        if (!"false".equalsIgnoreCase(firstRun)) {
            mAppIsFirstRunning = true;
            AppConfig.setConfig("APP_FIRST_RUNNING", "false");
        }

        //注册gmu页面实例
        TemplateList.getInstance().registeDefalutModules();
        mAppContext = context;
        // When this is null, loadGmuConfig reads only from assets and getGMUIconDirectory returns
        // asset-relative paths.
        mGmuFilePath = AppConfig.QII_LOCAL_FILE_PATH;
        mGmuCallbackMap = new Hashtable<String, Object>();
        // reloadGMU persists "assetspath", so a rebuilt instance keeps using the folder chosen
        // last. An empty value falls back to "gmu".
        mGmuAssetsPath = AppConfig.getConfig("assetspath");

        if (TextUtils.isEmpty(mGmuAssetsPath))
            mGmuAssetsPath = "gmu";

        try {
            // The guard is set before the hooks run, so if one of them throws, the remaining hooks
            // are not attempted again on a later construction.
            if (!isBuryingOver) {
                isBuryingOver = true;
                BuryingPointTool.getInstance().appOpenBuryingPoint(mAppContext);
                BuryingPointTool.getInstance().appClientInfoBuryingPoint(mAppContext);
                BuryingPointTool.getInstance().prepareAppCloseBuryingPointInfo(mAppContext);
                BuryingPointTool.getInstance().registerAppCrashExceptionHandler(mAppContext);
                // Registered inside the same one-time guard, so only one shutdown hook is added
                // per process.
                addShutdownHook();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last so the main config is parsed with the file and assets paths set just above.
        init();
    }


    /*
     * 初始化圈存文件
     */
    public boolean init(Activity activity) {
        // Synchronous counterpart of init(InitFinishback) that runs on the caller's thread. It
        // also binds the request service through initService. It neither sets mInit nor prepares
        // WebViews, and it returns false if any step throws.
        try {
            LogUtils.d("splash", "start initGmu!");
            initService(activity);

            //解压动态库
            if (getOfflineUpdateManager() != null && getOfflineUpdateManager().checkOfflinePack()) {
                if (!getOfflineUpdateManager().unzip()) {
                    GmuUtils.copyFilesFromAssets();
                }
            } else {
                GmuUtils.copyFilesFromAssets();
            }
            //解压H5 ZIP 资源
            if (getOfflineUpdateManager() != null)
                getOfflineUpdateManager().unzipStream();
            H5ResourceUpdateSessionManager.getInstance().copyTo3w();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 初始化uuid
     *
     * @param uuid
     */
    public static void setServiceUDID(String uuid) {
        // Sets the device id on LightRequestHelper first. It then tries to pass it to an optional
        // log collector through reflection; when that module is absent, the failure is only
        // logged.
        LightRequestHelper.setDeviceUUID(uuid);

        Map<String, String> params = new HashMap<String, String>();
        params.put("UDID", uuid);
        try {
            Class<?> clazz = Class.forName("com.wellebex.logcollector.LogCollector");

            // getMethod matches parameter types exactly, so the static setMap must be declared
            // with a HashMap parameter, not a Map.
            Class[] argsClass1 = new Class[]{HashMap.class};
            Method method1 = clazz.getMethod("setMap", argsClass1);

            Object[] args1 = new Object[]{params};
            // A null receiver works only because setMap is looked up as a static method.
            method1.invoke(null, args1);
        } catch (ClassNotFoundException e) {
            LogUtils.d(GmuManager.class.getName(), "LogCollector: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(GmuManager.class.getName(), "LogCollector: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(GmuManager.class.getName(), "LogCollector: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(GmuManager.class.getName(), "LogCollector: InvocationTargetException");
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                LogUtils.d(GmuManager.class.getName(), e.getMessage());
            }
        }
    }

    /*
     * 初始化圈存文件
     */
    public void init(InitFinishback callback) {

        // Each call replaces the stored callback, and the handler reads that field when a message
        // arrives.
        initCallback = callback;

        // 已经初始化过了
        if (mInit) {
            // The already-initialized result is posted rather than called directly, so the
            // callback always runs later on the handler's thread and never inside this call.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_INIT_SUCCESS;
            mHandler.sendMessage(msg);
            return;
        }

        //初始化WebView
        WebViewFactory.prepare(HybridCore.getInstance().getContext());
        // Both factories are prepared on the calling thread before the worker thread starts.
        WebViewContainerFactory.prepare(HybridCore.getInstance().getContext());
        // The worker repeats the unpack sequence of init(Activity) and reports through mHandler.
        // Success or failure is posted, never thrown to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d("splash", "start initGmu!");

                    // Forces LightRequestHelper to be created before any resources are unpacked.
                    LightRequestHelper.getInstance();
                    //解压动态库
                    if (getOfflineUpdateManager() != null && getOfflineUpdateManager().checkOfflinePack()) {
                        if (!getOfflineUpdateManager().unzip()) {
                            GmuUtils.copyFilesFromAssets();
                        }
                    } else {
                        GmuUtils.copyFilesFromAssets();
                    }
                    //解压H5 ZIP 资源
                    if (getOfflineUpdateManager() != null)
                        getOfflineUpdateManager().unzipStream();
                    H5ResourceUpdateSessionManager.getInstance().copyTo3w();

                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_INIT_SUCCESS;
                    mHandler.sendMessage(msg);
                } catch (Exception ex) {
                    // On failure mInit stays false, so a later init(InitFinishback) starts the
                    // whole sequence again.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_INIT_FAIL;
                    mHandler.sendMessage(msg);
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Static, holding only a weak reference, so a queued message does not keep the manager alive.
     * If the manager has been collected, the result is dropped and mInit is left unchanged.
     */
    static class InitHandler extends Handler {
        WeakReference<GmuManager> mWeakReference;

        private InitHandler(GmuManager manager) {
            mWeakReference = new WeakReference<GmuManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            GmuManager manager = mWeakReference.get();
            if (null == manager) {
                return;
            }
            switch (msg.what) {
                case MSG_INIT_SUCCESS:
                    if (initCallback != null) {
                        initCallback.initResult(true);
                    }
                    // mInit is set after the callback returns, so a callback that calls
                    // init(InitFinishback) again at once still starts a new background run.
                    mInit = true;
                    break;
                case MSG_INIT_FAIL:
                    if (initCallback != null) {
                        initCallback.initResult(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the instance lazily without locking. The first call runs the constructor, which also
     * parses the main config on the calling thread.
     */
    public static GmuManager getInstance() {
        if (mInstance == null) {
            HybridCore app = HybridCore.getInstance();
            mInstance = new GmuManager(app.getContext());
            if (null == mInstance) {
                throw new NullPointerException("Error: GmuManager is null, perhaps it be released because GC!");
            }
            // Registering with a SingletonManagerApplication gives the application a reference to
            // the instance as long as it keeps it.
            if (app.getContext() instanceof SingletonManagerApplication) {
                ((SingletonManagerApplication) app.getContext()).addSingleton(mInstance);
            }
        }
        return mInstance;
    }

    /**
     * 返回apk是否初次启动
     */
    public boolean isAppFirstRunning() {
        // Value decided once in the constructor; it stays true for the life of this instance, even
        // though the stored flag is already "false".
        return mAppIsFirstRunning;
    }


    //定义程序关闭的触发时的回调函数
    public static void addShutdownHook() {
        //获取当前运行时对象
        Runtime runtime = Runtime.getRuntime();
        //给运行时对象添加关闭钩子
        runtime.addShutdownHook(new Thread() { //创建关闭钩子
            @Override
            public void run() {
                try {
                    // The hook runs only when the runtime shuts down in an orderly way. Its
                    // exceptions are printed so they do not disturb shutdown.
                    BuryingPointTool.getInstance().appCloseBuryingPoint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the context given at construction, which getInstance takes from HybridCore.
     */
    public Context getContext() {
        return mAppContext;
    }

    /**
     * Parses the main GMU, resolves its "@" style references, rebuilds the list of local gmu
     * files, and recreates mInterfaces. Recreating mInterfaces drops the cached capability
     * managers, so they are looked up again after each reload.
     */
    public void init() {

        // 加载gmu配置文件，初始化config
        mMainGmuConfig = parseGmuConfig("main", null, null);
        //将引用合并进去
        if (mMainGmuConfig != null) {
            // mMainGmuConfig is assigned first, so getMainStandardStyle reads it here instead of
            // calling init() again.
            processStyleReference(mMainGmuConfig.getStyle());
        }
        WebResourceSpaceManager.spaceJudgeForH5ZipWidgetFlag = true;

        isPreLoadOver = true;
        if (mAppContext != null) {
            try {
                // The list is cleared before scanning. If the local directory is missing, it stays
                // null and openGmu skips the login checks.
                GmuUtils.setGmuFileNamesList(null);
                if (!TextUtils.isEmpty(mGmuFilePath)) {
                    File filepath = new File(mGmuFilePath);
                    if (filepath.exists() && filepath.isDirectory()) {  //是文件并且为文件夹
                        GmuUtils.listGmu(filepath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mInterfaces = new HashMap<String, Object>();
    }

    /**
     * 获取主配置对象
     *
     * @return
     */
    public GmuConfig getMainGmuConfig() {
        // Parses again lazily after a reload or destroy cleared the config. If main.gmu cannot be
        // read, every call re-runs init() and still returns null.
        if (mMainGmuConfig == null) {
            init();
        }
        return mMainGmuConfig;
    }

    /**
     * 给新增项目提供解密配置文件的新入口
     * 设置主配置对象
     *
     * @return
     */
    public void setMainGmuConfig(GmuConfig config) {
        // Replaces the main config as given. Unlike init(), no "@" references are resolved here.
        mMainGmuConfig = config;
    }

    /**
     * 读取给定的GMU名称的文件并转换为JSONObject
     *
     * @param gmuName GMU名称
     */
    public JSONObject loadGmuConfig(String gmuName) {
        // Only the first JSON value of the stream is parsed.
        try {
            // Lookup order: the local file, then assets. For example, with path "/data/app/" and
            // name "login", "/data/app/gmu/login.gmu" is tried first, then "gmu/login.gmu" in
            // assets. Both prefixes are joined without a separator, so the local path must end
            // with one. They are also part of the format string, so a '%' in either would be read
            // as a format specifier.
            InputStream fileInput = null;
            if (mGmuFilePath == null) {
                fileInput = mAppContext.getAssets().open(String.format(mGmuAssetsPath + "/%s.gmu", gmuName));
            } else {
                if (GmuUtils.fileIsExists(String.format(mGmuFilePath + "gmu/%s.gmu", gmuName))) {
                    FileInputStream fin = new FileInputStream(String.format(mGmuFilePath + "gmu/%s.gmu", gmuName));
                    fileInput = new BufferedInputStream(fin);
                } else {
                    fileInput = mAppContext.getAssets().open(String.format(mGmuAssetsPath + "/%s.gmu", gmuName));
                }
            }
            // The Gson element is serialized and parsed again by org.json so callers get a
            // JSONObject. A first value that is not an object makes that constructor throw, and
            // null is returned.
            if (fileInput != null) {
                JsonStreamParser parser = new JsonStreamParser(new InputStreamReader(fileInput));
                JsonElement element = parser.next();
                fileInput.close();
                return new JSONObject(element.toString());
            }
        } catch (Exception e) {
            // Any failure, whether a missing file or malformed JSON, is logged as a warning and
            // results in null.
            LogUtils.w(TAG, String.format("in loadGmuConfig,FileNotFoundException  gmu/%s.gmu", gmuName));
        }
        return null;
    }

    /**
     * 读取给定的GMU名称的文件并转换为JSONObject
     * 修改为读取Assets下的文件
     *
     * @param gmuName GMU名称
     */
    public JSONObject loadOriGmuConfig(String gmuName) {
        // Reads only the bundled assets copy and ignores mGmuFilePath. parseGmuConfig uses it when
        // "forceOriginalGmu" is true.
        try {
            InputStream fileInput = mAppContext.getAssets().open(String.format(mGmuAssetsPath + "/%s.gmu", gmuName));
            if (fileInput != null) {
                JsonStreamParser parser = new JsonStreamParser(new InputStreamReader(fileInput));
                JsonElement element = parser.next();
                fileInput.close();
                return new JSONObject(element.toString());
            }
        } catch (Exception e) {
            LogUtils.w(TAG, String.format("in loadOriGmuConfig,FileNotFoundException  " + mGmuAssetsPath + "/%s.gmu", gmuName));
        }
        return null;
    }

    public String getGmuFilePath() {
        return mGmuFilePath;
    }

    /**
     * Switches configuration between a local directory and assets. Switching from assets to a path
     * saves the asset-based main config in the backup; switching between two paths leaves the
     * backup alone; passing null restores the backup.
     */
    public void reloadGMUfile(String path) {
        if (path == null) {
            // With path null, this reference check is true exactly when a local path is currently
            // set.
            if (path != mGmuFilePath) {
                mGmuFilePath = path;
                // The backup is restored without calling init(), so neither the main config nor
                // the file list is parsed again here.
                mMainGmuConfig = mMainGmuConfigBack;
            }
        } else {
            if (mGmuFilePath == null) {
                mGmuFilePath = path;
                // Saved before clearing, so reloadGMUfile(null) can later return to the asset
                // configuration without parsing it.
                mMainGmuConfigBack = mMainGmuConfig;
                mMainGmuConfig = null;
                init();
            } else {
                // Passing the path already in use does nothing, so init() runs only on a real
                // change.
                if (!mGmuFilePath.equals(path)) {
                    mGmuFilePath = path;
                    mMainGmuConfig = null;
                    init();
                }
            }
        }
    }

    /**
     * Switches the assets folder used for .gmu files. It returns false for an empty name, for a
     * folder with no files, or when the folder cannot be listed. Passing the current folder
     * returns true and changes nothing.
     */
    public boolean reloadGMU(String assetspath) {
        if (TextUtils.isEmpty(assetspath))
            return false;

        try {

            // AssetManager.list returns an empty array for a folder that does not exist, so a
            // missing folder and an empty one are both rejected here.
            String[] files = mAppContext.getAssets().list(assetspath);
            if (files == null || files.length < 1)
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Persisting "assetspath" lets the next constructed instance pick up the same folder in
        // its constructor.
        if (!assetspath.equals(mGmuAssetsPath)) {
            mGmuAssetsPath = assetspath;
            AppConfig.setConfig("assetspath", mGmuAssetsPath);
            mMainGmuConfig = null;
            init();

            FragmentActivity context = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if (context != null) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing splash
                // instance in the task, restarting the app flow from there.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, CommonSplashActivity.class);
                context.startActivity(intent);
                HybridCore.getInstance().getPageManager().clearCachePages();
                HybridCore.getInstance().clearAllPages();
                // Destroying the manager last means the next getInstance builds a new one with the
                // new folder. When there is no current activity, none of the restart steps run and
                // this instance stays in use.
                destroyGmuManager();
            }

        }
        return true;
    }

    /**
     * copy属性
     *
     * @param src 源数据
     * @param dst 目标数据
     * @throws JSONException
     */
    public void CopyProperties(JSONObject src, JSONObject dst) throws JSONException {
        // Deep-merges src into dst in place: scalar and array values from src overwrite dst, and
        // nested objects are merged recursively. For example, src {"a":1,"s":{"x":2}} merged into
        // dst {"s":{"y":3}} gives dst {"s":{"y":3,"x":2},"a":1}. A null src or dst does nothing.
        if (src == null || dst == null) {
            return;
        }
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = src.opt(key);
            // opt returns Java null only for a missing key. JSON null values come back as
            // JSONObject.NULL and are copied like any other value.
            if (value == null) {
                continue;
            }
            // A nested object is merged into dst's object at the same key, which is created first
            // when absent, so existing sibling keys in dst survive.
            if (value instanceof JSONObject) {
                JSONObject p = (JSONObject) dst.opt(key);
                if (p == null) {
                    p = new JSONObject();
                    dst.put(key, p);
                }
                CopyProperties((JSONObject) value, p);
            } else {
                dst.put(key, value);
            }
        }

    }

    /**
     * 根据gmu url字符串解析GMU名称
     *
     * @param gumUrl
     * @return GMU名称
     */
    public String getGmuName(String gumUrl) {
        if (!TextUtils.isEmpty(gumUrl)) {
            gumUrl = gumUrl.trim();
        }
        URI uri = createUri(gumUrl);
        return uri == null ? "" : uri.getAuthority();
    }

    /** The URI of a gmu URL, or null when it can't be parsed. */
    private static URI createUri(String gumUrl) {
        // URI.create reports bad syntax as IllegalArgumentException, so catching it turns any
        // unparseable URL into null for the callers.
        try {
            return URI.create(gumUrl);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 解析gmu url，返回json对象
     */
    public JSONObject parseGmuUrl(String gumUrl) {
        if (!TextUtils.isEmpty(gumUrl)) {
            gumUrl = gumUrl.trim();
        }

        URI uri = createUri(gumUrl);
        if (uri == null)
            return null;
        JSONObject gmuProtocol = new JSONObject();
        try {
            // Any URL that starts with "http", including "https", is opened with the "web"
            // template, and the whole URL becomes args.startPage.
            if (gumUrl != null && gumUrl.startsWith("http")) {
                gmuProtocol.put("template", "web");
                gmuProtocol.put("pageid", "web");
                JSONObject params = new JSONObject();
                params.put("startPage", gumUrl);
                gmuProtocol.put("args", params);
            } else {
                String gmuName = uri.getAuthority();
                String gmuPageId = uri.getFragment();
                // Without a "#fragment", the pageid defaults to the template name; getMainMenus
                // relies on this to tell an explicit pageid apart.
                if (gmuPageId == null || TextUtils.isEmpty(gmuPageId))
                    gmuPageId = gmuName;
                gmuProtocol.put("template", gmuName);
                gmuProtocol.put("pageid", gmuPageId);
                // The raw query is split before decoding, so an encoded "&" or "=" inside a value
                // does not split it. Only values are decoded (a '+' becomes a space), keys are
                // not, and a repeated key keeps its last value.
                String queryString = uri.getRawQuery();
                if (!TextUtils.isEmpty(queryString)) {
                    String[] arr = queryString.split("&");
                    JSONObject params = new JSONObject();
                    for (String s : arr) {
                        // Splitting on every "=" keeps only the text between the first and second
                        // "=", so "a=b=c" yields a:"b". A segment with no "=" at all is stored
                        // with "" just like "key=".
                        String[] ps = s.split("=");
                        // queryKeyValue长度为为1的情况下, queryStr的格式一定是为"key="格式
                        if (ps.length > 1)
                            params.put(ps[0], URLDecoder.decode(ps[1]));
                        else
                            params.put(ps[0], "");

                    }
                    gmuProtocol.put("args", params);
                }
            }
        } catch (Exception e) {
            // After a JSON error, the partly filled object is still returned, not null.
            e.printStackTrace();
        }
        return gmuProtocol;
    }

    /**
     * Replaces each "(#key)" placeholder, where the key holds only word characters and dots, with
     * a URL-encoded value. The value is looked up first in the current page's outputParams, then
     * in memory config, then in stored config; a key found nowhere becomes "". For example,
     * "u=(#user.id)" with a stored "user.id" of "a b" becomes "u=a+b".
     */
    public String replaceParamsForString(String url) {

        Pattern p = Pattern.compile("\\(#[\\w.]*\\)");
        Matcher m = p.matcher(url);
        while (m.find()) {
            String oldStr = m.group();
            // Strips the leading "(#" and the trailing ")", so "(#user.id)" gives the key
            // "user.id".
            String newKey = oldStr.substring(2, oldStr.length() - 1);
            String newValue = null;
            // The current page is fetched for every match, so outputParams of the visible page
            // take priority over config values.
            Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
            if (currentPage != null && currentPage instanceof IHybridPage) {

                Map<String, String> outputParams = ((IHybridPage) currentPage).outputParams();
                if (outputParams != null) {
                    if (outputParams.containsKey(newKey))
                        newValue = outputParams.get(newKey);
                }
            }
            if (newValue == null)
                newValue = HybridCore.getInstance().readMemoryConfig(newKey);

            if (newValue == null)
                newValue = HybridCore.getInstance().readConfig(newKey);

            if (newValue != null) {
                try {
                    // Encoded as UTF-8 so the value is safe inside a query string. If encoding
                    // fails, the raw value is used.
                    newValue = URLEncoder.encode(newValue, "utf-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
            }
            if (newValue == null)
                newValue = "";
            // replace swaps every occurrence at once. Because the matcher still scans the original
            // string, later matches of the same placeholder find nothing left to change.
            url = url.replace(oldStr, newValue);
        }
        return url;
    }

    /**
     * @param context
     * @param gumUrl
     * @param extraParams
     * @param arguments
     * @return -10=gmuUrl格式非法，-9=gmu传递参数非法，
     * 其余返回值同openGmu(Context, String, String, JSONObject, Bundle)
     */
    public int openGmu(Context context, String gumUrl, JSONObject extraParams, Bundle arguments) {
        // Return codes: -10 for an unparseable URL, -9 when the args cannot be merged, otherwise
        // the result of the five-argument openGmu.
        JSONObject templateObj = parseGmuUrl(replaceParamsForString(gumUrl));
        if (templateObj == null)
            return -10; // gumURl格式非法

        // Args parsed from the URL are merged into extraParams, so URL values override keys the
        // caller passed, and the caller's object is changed in place.
        if (extraParams == null)
            extraParams = new JSONObject();
        try {
            CopyProperties(templateObj.optJSONObject("args"), extraParams);
        } catch (JSONException e) {
            e.printStackTrace();
            return -9; // gum传递参数非法
        }

        // For the "main" template with no local path, the current hybrid activity is finished
        // before the main page opens. context must then be an Activity, or the cast throws.
        if ("main".equals(templateObj.optString("template"))) {
            if (mGmuFilePath == null) {
                Activity activity = (Activity) context;
                if (activity instanceof IHybridPage) {
                    activity.finish();
                }
            }
        }

        // The original, unsubstituted URL is recorded so the opened page can see how it was
        // reached.
        if (arguments == null) {
            arguments = new Bundle();
        }
        if (!TextUtils.isEmpty(gumUrl)) {
            arguments.putString("bundle_key_origin_gmu_url", gumUrl);
        }

        // Cache and history flags are read first from the query of args.startPage. For example,
        // "…?cache=true&history=false" sets need_cache true and pop_history true.
        String startPage = extraParams.optString("startPage");
        try {
            String queryString = URI.create(startPage).getRawQuery();
            if (!TextUtils.isEmpty(queryString)) {
                String[] arr = queryString.split("&");
                for (String s : arr) {
                    String[] ps = s.split("=");
                    if (ps.length > 1) {
                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // text means false.
                        if ("cache".equals(ps[0])) {
                            arguments.putBoolean("bundle_key_need_cache", Boolean.valueOf(ps[1]));
                        } else if ("history".equals(ps[0])) {
                            // The flag is inverted: history=false asks for the opener to be
                            // popped, while history=true keeps it.
                            arguments.putBoolean("bundle_key_pop_history", !Boolean.valueOf(ps[1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Flags in the gmu URL's own args are applied after the startPage ones, so they win when
        // both are given.
        if (templateObj.has("args")) {
            JSONObject jst = templateObj.optJSONObject("args");
            if (jst != null && jst.has("cache")) {
                String tmp = jst.optString("cache");
                if (!TextUtils.isEmpty(tmp)) {
                    arguments.putBoolean("bundle_key_need_cache", Boolean.parseBoolean(tmp));
                }
            }

            if (jst != null && jst.has("history")) {
                String tmp = jst.optString("history");
                if (!TextUtils.isEmpty(tmp)) {
                    arguments.putBoolean("bundle_key_pop_history", !Boolean.parseBoolean(tmp));
                }
            }
        }

        return openGmu(context, templateObj.optString("template"), templateObj.optString("pageid"), extraParams, arguments);
    }

    /**
     * @param context
     * @param gumUrl
     * @return 同openGmu(Context, String, JSONObject, Bundle)
     */
    public int openGmu(Context context, String gumUrl) {
        // Convenience form with no extra parameters and no arguments; both are created empty
        // further down.
        return openGmu(context, gumUrl, null, null);
    }

    /**
     * 合并src和dest的样式属性
     *
     * @param src
     * @param dest
     */
    public void applyStyle(GmuConfig src, GmuConfig dest) {
        // Builds a new style from src's style and then overlays dest's, so dest keys win. For
        // example, src {"c":1,"d":2} and dest {"c":9} give {"c":9,"d":2}, which becomes dest's
        // style.
        if (src == null || dest == null) {
            return;
        }
        try {
            JSONObject style = new JSONObject();
            CopyProperties(src.getStyle(), style);
            CopyProperties(dest.getStyle(), style);
            dest.setValue("style", style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将主GMU中的样式属性合并入dest
     *
     * @param dest
     */
    public void applyMainStyle(GmuConfig dest) {
        // Builds the base style from main: menu, standard and navigationbar are kept as nested
        // objects, the keys of main's "content" are merged flat at the top level, and dest's own
        // style overlays all of them. If the main config is null, the exception is caught and dest
        // is left as it was.
        if (dest == null) {
            return;
        }
        try {
            GmuConfig mainConfig = getMainGmuConfig();
            JSONObject style = new JSONObject();
            JSONObject menuStyle = new JSONObject();
            JSONObject standardStyle = new JSONObject();
            JSONObject navigationStyle = new JSONObject();
            CopyProperties(mainConfig.getJsonValue("style", "menu"), menuStyle);
            CopyProperties(mainConfig.getJsonValue("style", "standard"), standardStyle);
            CopyProperties(mainConfig.getJsonValue("style", "navigationbar"), navigationStyle);
            style.put("menu", menuStyle);
            style.put("standard", standardStyle);
            style.put("navigationbar", navigationStyle);
            CopyProperties(mainConfig.getJsonValue("style", "content"), style);
            CopyProperties(dest.getStyle(), style);
            dest.setValue("style", style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns main style.standard[key], or "" when the key, the standard block or the main config
     * is missing.
     */
    private String getMainStandardStyle(String key) {
        GmuConfig mainConfig = getMainGmuConfig();
        try {
            JSONObject style = mainConfig.getStyle().optJSONObject("standard");
            if (style != null) {
                return style.optString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
     * 替换引用
     */
    private void processStyleReference(JSONObject style) {
        // Resolves "@name" strings in place, at any depth, to main's style.standard values. For
        // example, {"title":{"color":"@brand"}} with standard {"brand":"#f00"} becomes color
        // "#f00". Every "@" is removed from the name, and a name with no match becomes "".
        if (style == null) {
            return;
        }
        Iterator<String> it = style.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = style.opt(key);
            if (value == null) {
                continue;
            }
            if (value instanceof JSONObject) {
                processStyleReference((JSONObject) value);
            } else if (value instanceof String) {
                try {
                    String src = (String) value;
                    if (src.startsWith("@")) {
                        style.put(key, getMainStandardStyle(src.replace("@", "")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * gmu页面打开方式
     * 0=成功打开
     * -1=未实现IGMUAction接口的GMU action类型不支持
     * -2=在主gmu配置文件中不存在指定模版名称的东西
     *
     * @param context
     * @param gmuName
     * @param pageId
     * @param extraParams
     * @param arguments
     * @return
     */
    public int openGmu(Context context, String gmuName, String pageId, JSONObject extraParams, Bundle arguments) {

        // Return codes: 0 opened, -1 the class is neither an IHybridPage nor an IGMUAction that
        // can be instantiated, -2 no template or no such class, and -12 redirected to the login
        // GMU. For an IHybridPage, 0 is returned whatever openCommonPage reports.
        TemplateItem page = HybridCore.getInstance().getTemplateParser().getTemplate(gmuName);
        if (page == null)
            return -2;
        String className;
        // The "web" template uses the configured activity class unless the caller passed a
        // containerId, which keeps the template's own class so the page can be embedded as a
        // fragment.
        if ("web".equals(gmuName) && !TextUtils.isEmpty(mWebGmuActivityClass) && (extraParams == null || !extraParams.has("containerId"))) {
            className = mWebGmuActivityClass;
        } else {
            className = page.getClassname();
        }
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return -2;
        }
        // May be null when the template has no .gmu file; the fallbacks below cover that case.
        GmuConfig gmuConfig = parseGmuConfig(gmuName, pageId, extraParams);

        //新增需求
        //如果target中已有gmuconfig传入
        //则读取放入参数增加extraParams参数
        //然后重新放入gmuconfig中在后续gmu页面间进行传递
        if (gmuConfig == null || (arguments != null && arguments.containsKey("bundle_key_gmu_config"))) {
            if (arguments != null && arguments.containsKey("bundle_key_gmu_config")) {
                GmuConfig preGmuConfig = arguments.getParcelable("bundle_key_gmu_config");
                JSONObject gmuConfigJson = preGmuConfig.getRawValue();
                try {
                    if (gmuConfigJson.has("inputParams")) {
                        CopyProperties(extraParams, gmuConfigJson.getJSONObject("inputParams"));
                        gmuConfigJson.getJSONObject("inputParams");
                    } else {
                        gmuConfigJson.put("inputParams", extraParams);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                gmuConfig = new GmuConfig(gmuConfigJson);
                arguments.putParcelable("bundle_key_gmu_config", gmuConfig);
            } else if (gmuConfig == null) {
                // Fallback for classes whose config is stored under another name: the class's
                // static getGMUName() supplies the name to parse. A class without that method is
                // skipped quietly.
                if (IHybridPage.class.isAssignableFrom(clazz) || IGMUAction.class.isAssignableFrom(clazz)) {
                    try {
                        Method method = clazz.getMethod("getGMUName");
                        Object result = method.invoke(null);
                        if (result != null && result instanceof String) {
                            gmuConfig = parseGmuConfig((String) result, pageId, extraParams);
                        }
                    } catch (NoSuchMethodException e) {
                        // 未实现GMUName方法
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getTargetException();
                        t.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Last resort: a config holding only the inputParams and main's content style, so every
        // path below has a non-null config.
        if (gmuConfig == null) {
            JSONObject gmuConfigJson = new JSONObject();
            try {
                gmuConfigJson.put("inputParams", extraParams);
                if (mMainGmuConfig != null) {
                    gmuConfigJson.put("style", mMainGmuConfig.getJsonValue("style", "content"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gmuConfig = new GmuConfig(gmuConfigJson);
        }
        // Resolves "@" references again, since the config may have come from the arguments or the
        // fallback instead of parseGmuConfig.
        processStyleReference(gmuConfig.getStyle());
        if (arguments == null) {
            arguments = new Bundle();
        }

        JSONObject gmuParams = new JSONObject();
        if (gmuConfig != null) {

            //gmuconfig不为空且存在登录gmu时，才进行登录状态的判断
            {
                try {
                    // The login gate runs only when a main config exists and a login.gmu was found
                    // in one of the two listed locations.
                    if (getInstance().getMainGmuConfig() != null && getInstance().getMainGmuConfig().getConfig() != null
                            && GmuUtils.getGmuFileNamesList() != null && GmuUtils.getGmuFileNamesList().size() > 0 && (GmuUtils.getGmuFileNamesList().contains("gmu/login.gmu") || GmuUtils.getGmuFileNamesList().contains("lightIn/App/Resource/gmu/login.gmu"))) {
                        // A page whose own config sets requireLogin true opens the "login" GMU
                        // instead, and returns -12. The target bundle keeps the name, page id,
                        // parameters and arguments needed to reopen the page after login.
                        if (gmuConfig.getConfig() != null && gmuConfig.getConfig().has("requireLogin") && gmuConfig.getConfig().getBoolean("requireLogin") && !UserManager.userHasLogin()) {
                            Bundle targetBundle = new Bundle();
                            if (extraParams != null) {
                                targetBundle.putString("targetExtraParams", extraParams.toString());
                            }
                            if (gmuName != null) {
                                targetBundle.putString("targetGmuName", gmuName);
                            }
                            if (pageId != null) {
                                targetBundle.putString("targetPageId", pageId);
                            }
                            if (arguments != null) {
                                targetBundle.putBundle("targetArguments", arguments);
                            }
                            openGmu(context, "login", null, new JSONObject(), targetBundle);
                            // Entries in main's requireLoginGmuArray are matched against the name
                            // by substring. Only the first matching redirect runs, and once the
                            // user is logged in no branch redirects.
                            return -12;
                        } else if (getInstance().getMainGmuConfig().getConfig().has("requireLoginGmuArray") && getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray") != null && getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").length() > 0) {
                            for (int i = 0; i < getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").length(); i++) {
                                if (getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").get(i).toString().contains(gmuName) && !UserManager.userHasLogin()) {
                                    // An entry must equal the name or contain "name#pageId". For
                                    // ["trade#buy"], opening trade/buy redirects, but trade/sell
                                    // matches "trade" here, fails this test, and skips the other
                                    // branches for that entry.
                                    if (getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").get(i).toString().equals(gmuName) || getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").get(i).toString().contains(gmuName + "#" + pageId)) {
                                        Bundle targetBundle = new Bundle();
                                        if (extraParams != null) {
                                            targetBundle.putString("targetExtraParams", extraParams.toString());
                                        }
                                        if (gmuName != null) {
                                            targetBundle.putString("targetGmuName", gmuName);
                                        }
                                        if (pageId != null) {
                                            targetBundle.putString("targetPageId", pageId);
                                        }
                                        if (arguments != null) {
                                            targetBundle.putBundle("targetArguments", arguments);
                                        }
                                        openGmu(context, "login", null, new JSONObject(), targetBundle);
                                        return -12;
                                    }
                                } else if (getInstance().getMainGmuConfig().getMainMenus() != null && getInstance().getMainGmuConfig().getMainMenus().getJSONObject(0).getString("action").contains(getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").get(i).toString()) && gmuConfig.getConfig() != null && gmuConfig.getConfig().has("requireLoginGmuArray") && !UserManager.userHasLogin()) {
                                    // Second case: the entry appears in the action of main's first
                                    // menu and the page's own config also declares
                                    // requireLoginGmuArray.
                                    Bundle targetBundle = new Bundle();
                                    if (extraParams != null) {
                                        targetBundle.putString("targetExtraParams", extraParams.toString());
                                    }
                                    if (gmuName != null) {
                                        targetBundle.putString("targetGmuName", gmuName);
                                    }
                                    if (pageId != null) {
                                        targetBundle.putString("targetPageId", pageId);
                                    }
                                    if (arguments != null) {
                                        targetBundle.putBundle("targetArguments", arguments);
                                    }
                                    openGmu(context, "login", null, new JSONObject(), targetBundle);
                                    return -12;
                                } else if (getInstance().getMainGmuConfig().getConfig().getJSONArray("requireLoginGmuArray").get(i).toString().contains("homepage")) {
                                    // Third case: an entry mentioning "homepage" redirects any
                                    // page whose config has a homepage action.
                                    if (gmuConfig.getMainHomepage() != null && gmuConfig.getMainHomepage().has("action") && !UserManager.userHasLogin()) {
                                        Bundle targetBundle = new Bundle();
                                        if (extraParams != null) {
                                            targetBundle.putString("targetExtraParams", extraParams.toString());
                                        }
                                        if (gmuName != null) {
                                            targetBundle.putString("targetGmuName", gmuName);
                                        }
                                        if (pageId != null) {
                                            targetBundle.putString("targetPageId", pageId);
                                        }
                                        if (arguments != null) {
                                            targetBundle.putBundle("targetArguments", arguments);
                                        }
                                        openGmu(context, "login", null, new JSONObject(), targetBundle);
                                        return -12;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A config already present from the arguments is kept, since it was rebuilt above with
            // the merged inputParams.
            if (!arguments.containsKey("bundle_key_gmu_config")) {
                arguments.putParcelable("bundle_key_gmu_config", gmuConfig);
            }

            // From here on, the config's inputParams, not extraParams, are what the page receives.
            gmuParams = gmuConfig.getInputParams();
            // Flags in the config are applied after the URL ones, so they win. optBoolean also
            // accepts the strings "true" and "false".
            if (gmuParams != null && gmuParams.has("cache")) {
                boolean tmp = gmuParams.optBoolean("cache");
                if (!tmp) {
                    arguments.putBoolean("bundle_key_need_cache", false);
                }else
                {
                    arguments.putBoolean("bundle_key_need_cache", true);
                }
            }

            // As with the URL flag, history false in the config sets pop_history true.
            if (gmuParams != null && gmuParams.has("history")) {
                boolean tmp = gmuParams.optBoolean("history");
                if (tmp) {
                    arguments.putBoolean("bundle_key_pop_history", false);
                }else
                {
                    arguments.putBoolean("bundle_key_pop_history", true);
                }
            }

            // Web and jsnative pages flagged isXUI whose startPage contains the virtual host
            // marker get slide-from-bottom animations, but only for the first page of that domain
            // on the stack.
            if (gmuParams != null && ("web".equals(gmuName) || "jsnative".equals(gmuName))) {
                if (gmuParams.optBoolean("isXUI") || gmuParams.optString("isXUI").equals("true")) {
                    String url = gmuParams.optString("startPage");
                    if (!TextUtils.isEmpty(url) && url.contains("vhost.light.com")) {
                        // The domain key is the start of the URL up to and including the marker,
                        // so scheme and host prefix are part of it.
                        String domain = url.substring(0, url.indexOf("vhost.light.com") + "vhost.light.com".length());
                        if (isFirstXUI(domain)) {
                            try {
                                gmuParams.put("anim_in", "hlgb_slide_in_bottom");
                                gmuParams.put("anim_out", "hlgb_slide_out_bottom");
                                gmuParams.put("nextpage_anim_in", "hlgb_slide_out_null");
                                gmuParams.put("prepage_anim_out", "hlgb_slide_out_null");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // IHybridPage is checked first, so a class implementing both interfaces is opened as a
        // page.
        if (IHybridPage.class.isAssignableFrom(clazz)) {
            openCommonPage(clazz, context, gmuParams, arguments);
            return 0;
        }
        // IGMUAction classes need a public no-argument constructor. An instantiation failure falls
        // through to -1.
        if (IGMUAction.class.isAssignableFrom(clazz)) {
            try {
                IGMUAction action = (IGMUAction) clazz.newInstance();
                action.execute(context, gmuParams, arguments);
                return 0;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Walks page indices from getPageCount() down to 1 and looks for a PageBaseActivity, other
     * than a GMUActivity, whose startPage contains the domain. When none is found, entryNewXUI(0)
     * is called as a side effect before true is returned.
     */
    public boolean isFirstXUI(String domain) {
        boolean isFirst = true;
        for (int i = HybridCore.getInstance().getPageManager().getPageCount(); i > 0; i--) {
            Object page = HybridCore.getInstance().getPageManager().getPageAt(i);
            if (page instanceof PageBaseActivity && !(page instanceof GMUActivity)) {
                PageBaseActivity activity = (PageBaseActivity) page;
                try {
                    String startPage = activity.getGMUInputParam().optString("startPage");
                    if (!TextUtils.isEmpty(startPage) && startPage.contains(domain)) {
                        isFirst = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (isFirst) {
            HybridCore.getInstance().getPageManager().entryNewXUI(0);
        }
        return isFirst;
    }

    /**
     * Fragments go to openFragmentPage and activities to openActivityPage. -11 means the class is
     * neither, or the open returned false.
     */
    protected int openCommonPage(Class<?> pageClass, Context context, JSONObject jsonObject, Bundle bundle) {
        boolean result = false;
        if (Fragment.class.isAssignableFrom(pageClass))    //是fragment的派生
        {
            result = openFragmentPage((Class<Fragment>) pageClass, context, jsonObject, bundle);
        } else if (Activity.class.isAssignableFrom(pageClass))   //如果是activity
        {
            result = openActivityPage((Class<Activity>) pageClass, context, jsonObject, bundle);
        }

        return result ? 0 : -11;
    }

    /**
     * context must be a FragmentActivity and bundle non-null (openGmu guarantees that). Returns
     * false only for null parameters. The preload branch stores a page without showing it; the
     * normal branch hides or detaches the current page, then shows the new one in place or in a
     * wrapper activity.
     */
    protected boolean openFragmentPage(Class<Fragment> pageClass, Context context, JSONObject jsonObject, Bundle bundle) {
        if (jsonObject == null)
            return false;
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();

        // containerId 0 (or absent) means host the fragment in a new FragmentWrapperActivity; 1 is
        // the preload default and means no container view yet; any other value is a view id
        // in the current activity.
        int containerId = jsonObject.optInt("containerId");
        String pageId = jsonObject.optString("pageid");
        // Defaults: a new page is not cached and counts as a page unless the bundle says
        // otherwise.
        boolean isNewPageNeedCached = false;
        boolean isOldPageNeedCached = false;
        boolean isNewPageispage = true;
        if (bundle.containsKey("bundle_key_need_cache")) {
            isNewPageNeedCached = bundle.getBoolean("bundle_key_need_cache");
        }

        if (bundle.containsKey("bundle_key_is_page")) {
            isNewPageispage = bundle.getBoolean("bundle_key_is_page");
        }

        if (bundle.containsKey("bundle_key_preload") && bundle.getBoolean("bundle_key_preload")) {
            //如果是预加载 创建并存储页面，不切换当前页面
            Fragment fragment = createFragmentGMUPage(pageClass, context, jsonObject, bundle);
            if (fragment != null && fragment instanceof IHybridPage) {
                ((IHybridPage) fragment).setCached(isNewPageNeedCached);
            }
            // preLoadGmuPage defaults containerId to 1, so createFragmentGMUPage returns a
            // fragment here for stores made through that path.
            HybridCore.getInstance().getPageManager().storePage(fragment, pageId, isNewPageNeedCached);
            if (!fragment.isAdded()) {
                // A non-page fragment is only created and stored; it is never added to a
                // container.
                if (!isNewPageispage)
                    return true;
                // Without a container (containerId 1) the page is only created and stored: added
                // without one, its view could never be shown in a container when it is opened.
                if (containerId == 1 || containerId == 0)
                    return true;
                else
                    trans.add(containerId, fragment, pageId);
                // commitAllowingStateLoss does not throw when state has already been saved, but
                // this transaction may then be lost if the activity is recreated.
                trans.commitAllowingStateLoss();
            }
        } else {
            // Only a current page that is a Fragment is handled; the cast below assumes every such
            // fragment implements IHybridPage.
            Object curPage = pageManager.getCurrentPage();
            if (curPage != null && curPage instanceof Fragment) {
                //获取当前页面的缓存状态
                isOldPageNeedCached = pageManager.isCachedPage(curPage);
                //如果当前页面是page 按缓存状态隐藏或分离当前页面
                if (((IHybridPage) curPage).isPage()) {
                    // PageManager is told about the hide whenever the new page is to be cached.
                    // That bookkeeping is separate from the fragment transaction.
                    if (isNewPageNeedCached) {
                        HybridCore.getInstance().getPageManager().hidePage(curPage);
                    }
                    // A cached old page is only hidden so its view survives; an uncached one is
                    // detached, which destroys its view but keeps the fragment.
                    if (isNewPageispage) {
                        if (isOldPageNeedCached) {
                            trans.hide((Fragment) curPage);
                        } else {
                            trans.detach((Fragment) curPage);
                        }
                    }
                }
            }


            // containerId 0 hosts the fragment in a new wrapper activity that receives the class
            // name and the arguments. One ad fragment class gets the full-screen wrapper.
            if (containerId == 0) {
                Intent intent = new Intent();
                if (pageClass != null && pageClass.getName().equalsIgnoreCase("com.wellebex.ad.fragment.AdWebGmuFragment")) {
                    intent.setClass(activity, FullScreenFragmentWrapperActivity.class);
                } else {
                    intent.setClass(activity, FragmentWrapperActivity.class);
                }
                bundle.putString("bundle_key_fragment_class", pageClass.getName());
                intent.putExtras(bundle);
                // Any value under bundle_key_request_result_code asks for a result, always with
                // request code 0.
                if (bundle.get("bundle_key_request_result_code") != null) {
                    activity.startActivityForResult(intent, 0);
                } else {
                    activity.startActivity(intent);
                }
                // Without pop_history, an uncached opener activity is finished. With pop_history
                // true, it is finished whether cached or not and the current page is popped; with
                // false, the opener stays.
                if (activity instanceof IHybridPage) {
                    if (!bundle.containsKey("bundle_key_pop_history")) {
                        if (!((IHybridPage) activity).isCached()) {
                            activity.finish();
                        }
                    } else {
                        if (bundle.getBoolean("bundle_key_pop_history")) {
                            activity.finish();
                            HybridCore.getInstance().getPageManager().popPage(curPage);
                        }
                    }
                }
            } else {
                // containerId 1, the preload default, reaches this branch as well when a preloaded
                // page is opened normally.
                Fragment fragment = createFragmentGMUPage(pageClass, context, jsonObject, bundle);    //2.2获得fragment
                if (fragment != null && fragment instanceof IHybridPage) {
                    ((IHybridPage) fragment).setCached(isNewPageNeedCached);
                    ((IHybridPage) fragment).setPreLoad(false);
                }
                // When the old page was kept, the new fragment is added beside it only if not yet
                // added, so a reused cached page is shown without being recreated.
                if (isOldPageNeedCached) {
                    if (!fragment.isAdded()) {
                        trans.add(containerId, fragment, pageId);
                    }

                    trans.show(fragment);
                    // A reused page that was left uncached is detached: attach it again.
                    trans.attach(fragment);
                } else {
                    // replace removes every fragment currently added to containerId before adding
                    // this one. That is used only when the outgoing page is not kept.
                    trans.replace(containerId, fragment, pageId);
                    // 2.3 让fragment显示出来
                    trans.show(fragment);
                    // 2.4 创建了就显示啊
                    trans.attach(fragment);
                }
                trans.commitAllowingStateLoss();
            }
        }

        return true;

    }

    /**
     * The JSON parameters travel as a string under GMU_JSON_OBJECT_PARAM. bundle must be non-null.
     * Unlike the fragment path, pop_history is ignored, and the opener is finished only when it is
     * a hybrid page that is not cached.
     */
    protected boolean openActivityPage(Class<Activity> pageClass, Context context, JSONObject jsonObject, Bundle bundle) {
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        intent.setClass(activity, pageClass);

        if (jsonObject != null)
            bundle.putSerializable("GMU_JSON_OBJECT_PARAM", jsonObject.toString());

        intent.putExtras(bundle);
        if (bundle.get("bundle_key_request_result_code") != null) {
            activity.startActivityForResult(intent, 0);
        } else {
            activity.startActivity(intent);
        }
        if (activity instanceof IHybridPage) {
            if (!((IHybridPage) activity).isCached())
                activity.finish();
        }
        return true;
    }


    /**
     * 创建一个GMU页面
     */
    public Fragment createFragmentGMUPage(Class<Fragment> pageClass, Context context, JSONObject jsonObject, Bundle bundle) {
        // Returns a reused or new fragment for jsonObject's pageid, or null when containerId is 0
        // or instantiation fails. It is pushed onto the page stack unless this is a preload or
        // bundle_key_is_page is false, in which case it is only remembered in mOnlyCreatePage.
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int containerId = jsonObject.optInt("containerId");
        String pageId = jsonObject.optString("pageid");
        boolean isCurPageNeedCached = false;

        if (bundle != null && bundle.containsKey("bundle_key_need_cache")) {
            isCurPageNeedCached = bundle.getBoolean("bundle_key_need_cache");
        }
        // With containerId 0 the wrapper activity creates the fragment itself, so nothing is
        // created or pushed here.
        if (containerId == 0) {
            // 不在当前Activity中创建Fragment
            return null;
        }
        Fragment fragment = null;
        //pageid是否已创建
        Object page = pageManager.pageIsCreated(pageId, pageClass);
        // 3.2 在当前Activity容器的Fragment中根据PageId判断是否有符合的fragment
        if (page != null && checkFragment(activity, containerId, (Fragment) page)) {
            // A page already known to PageManager is reused only if checkFragment accepts its
            // container. The preload flag is not checked on this path, so a reused page is pushed
            // unless is_page is false.
            fragment = (Fragment) page;
            if (bundle.containsKey("bundle_key_is_page")) {
                if (bundle.getBoolean("bundle_key_is_page")) {
                    pageManager.pushPage(fragment, pageId, isCurPageNeedCached);
                } else {
                    mOnlyCreatePage = fragment;
                }
            } else {
                pageManager.pushPage(fragment, pageId, isCurPageNeedCached);
            }
        } else {
            // Fallback: a fragment with this tag in the FragmentManager but shown in another
            // container is removed from both PageManager and the FragmentManager, and then
            // recreated.
            fragment = fragmentManager.findFragmentByTag(pageId);
            if (fragment != null && !checkFragment(activity, containerId, fragment)) {
                //如果fragmentManager 中存在 该fragment 但是FragmentManager 矛盾
                HybridCore.getInstance().getPageManager().removePage(fragment);
                FragmentTransaction trans = fragmentManager.beginTransaction();
                if (fragment.isAdded()) {
                    trans.remove(fragment).detach(fragment).commitAllowingStateLoss();
                }
                fragment = null;
            }
            // 3.3 需要实例化一个fragment
            if (fragment == null) {
                try {
                    // Fragments need a public no-argument constructor; a failure returns null and
                    // pushes nothing.
                    fragment = pageClass.newInstance();
                    if (fragment == null) {
                        return null;
                    } else {
                        // 3.3.2 将参数传入fragment
                        bundle.putSerializable("bundle_key_gmu_input_params", jsonObject.toString());
                        // The bundle carries the JSON parameters as a string under
                        // bundle_key_gmu_input_params, and the page id is set so PageManager can
                        // find the fragment by pageid later.
                        fragment.setArguments(bundle);

                        if (fragment instanceof IHybridPage) {
                            ((IHybridPage) fragment).setPageId(pageId);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // A preloaded fragment is only remembered, not pushed; openFragmentPage stores it
            // through storePage instead.
            if (bundle.containsKey("bundle_key_preload") && bundle.getBoolean("bundle_key_preload")) {
                mOnlyCreatePage = fragment;
            } else {
                if (bundle.containsKey("bundle_key_is_page")) {
                    if (bundle.getBoolean("bundle_key_is_page")) {
                        mOnlyCreatePage = null;
                        pageManager.pushPage(fragment, pageId, isCurPageNeedCached);
                    } else {
                        mOnlyCreatePage = fragment;
                    }
                } else {
                    mOnlyCreatePage = null;
                    pageManager.pushPage(fragment, pageId, isCurPageNeedCached);
                }
            }
        }

        return fragment;
    }

    /**
     * Returns false only when the fragment's view has a parent whose id differs from containerid.
     * A null fragment, a fragment without a view, or a detached view all pass, so such fragments
     * can be reused in any container.
     */
    private boolean checkFragment(FragmentActivity activity, int containerid, Fragment fragment) {
        activity.getSupportFragmentManager();
        if (fragment != null) {
            View fragview = fragment.getView();
            if (fragview != null) {
                ViewGroup fragparent = (ViewGroup) fragview.getParent();
                if (fragparent != null) {
                    int fragparentid = fragparent.getId();
                    if (fragparentid != containerid) {
                        //如果当前id 与 fragment 的父容器id不同
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Lets a caller collect the fragment that createFragmentGMUPage created without pushing, for
     * example after a preload.
     */
    public Fragment getOnlyCreatePage() {
        return mOnlyCreatePage;
    }

    /**
     * 根据传递进来的gmuUrl返回Bundle对象
     * 该Bundle中包含了gmu对象
     */
    public Bundle getGmuBundle(String gmuUrl) {
        // Records the URL, template name, class name and parsed config for the gmu URL. Unlike
        // openGmu, no "(#key)" placeholders are substituted, and the URL is parsed again inside
        // parseGmuConfig.
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_gmu_url", gmuUrl);
        JSONObject gmu = parseGmuUrl(gmuUrl);
        String tpl = gmu.optString("template");

        TemplateItem page = HybridCore.getInstance().getTemplateParser().getTemplate(tpl);
        if (page != null) {
            bundle.putString("bundle_key_gmu_class", page.getClassname());
        }
        bundle.putString("bundle_key_gmu_name", tpl);

        //添加gmuconfig解析
        GmuConfig gmuConfig = parseGmuConfig(gmuUrl);
        // The config is stored only when the template's .gmu file could be read.
        if (gmuConfig != null) {
            bundle.putParcelable("bundle_key_gmu_config", gmuConfig);
        }
        return bundle;
    }

    /**
     * Looks up the live instance of the template's page class in PageManager and returns it only
     * when it implements IGMUEvent; any other outcome returns null.
     */
    public IGMUEvent getGMUEventInterface(String gmuName) {
        if (gmuName == null || TextUtils.isEmpty(gmuName))
            return null;
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        TemplateItem page = HybridCore.getInstance().getTemplateParser().getTemplate(gmuName);
        if (page == null)
            return null;
        Class<?> clazz = null;
        try {
            clazz = Class.forName(page.getClassname());
        } catch (ClassNotFoundException e) {
            return null;
        }
        Object object = pageManager.getPageInstance(clazz);
        if (object == null)
            return null;
        if (object instanceof IGMUEvent) {
            return (IGMUEvent) object;
        }

        return null;
    }

    /**
     * Registers one callback object per GMU name; a new object for the same name replaces the
     * earlier one.
     */
    public void setGMUCallback(String gmuName, Object object) {
        if (gmuName == null || TextUtils.isEmpty(gmuName))
            return;

        // Passing null unregisters, since the Hashtable cannot hold a null value.
        if (object == null) {
            mGmuCallbackMap.remove(gmuName);
            return;
        }
        mGmuCallbackMap.put(gmuName, object);
    }

    public Object getGMUCallback(String gmuName) {
        if (gmuName == null || TextUtils.isEmpty(gmuName))
            return null;
        return mGmuCallbackMap.get(gmuName);
    }

    /**
     * 解析gmuUrl为GmuConfig对象
     */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        // The URL's args become the extra parameters, and its pageid selects the page entry. No
        // placeholders are substituted first.
        JSONObject templateObj = parseGmuUrl(gmuUrl);
        if (templateObj == null)
            return null;
        return parseGmuConfig(templateObj.optString("template"), templateObj.optString("pageid"), templateObj.optJSONObject("args"));
    }

    /**
     * 解析GMU,返回GMUConfig
     *
     * @param gmuName     GMU类别名
     * @param pageId      页面ID
     * @param extraParams 跳转参数
     * @return
     */
    public GmuConfig parseGmuConfig(String gmuName, String pageId, JSONObject extraParams) {
        // "forceOriginalGmu" reads from assets only. A value that is neither a boolean nor
        // "true"/"false" throws, is printed, and leaves the flag false.
        boolean isForceOriGmu = false;
        if (extraParams != null && extraParams.has("forceOriginalGmu")) {
            try {
                isForceOriGmu = extraParams.getBoolean("forceOriginalGmu");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // 读取GMU
        JSONObject gmuConfig = null;
        if (isForceOriGmu) {
            gmuConfig = loadOriGmuConfig(gmuName);
        } else {
            gmuConfig = loadGmuConfig(gmuName);
        }

        if (gmuConfig == null) {
            return null;
        }
        try {
            // get pages content
            JSONArray pages = null;
            if (gmuConfig.has("pages"))
                pages = gmuConfig.getJSONArray("pages");

            if (pages != null) {
                // The page list is removed so that only the selected page's entries, merged below,
                // reach the config a page receives.
                gmuConfig.remove("pages");
            }

            // get pages content
            if (!TextUtils.isEmpty(pageId) && pages != null) {
                // Each entry whose pageid equals pageId is merged over the top level, so page keys
                // win. For {"config":{"a":1},"pages":[{"pageid":"p1","config":{"b":2}}]} and "p1"
                // the result is {"config":{"a":1,"b":2},"pageid":"p1"}. If several entries match,
                // later ones win.
                int length = pages.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = pages.optJSONObject(i);
                    if (item != null && item.opt("pageid") != null && pageId.equals(item.getString("pageid"))) {
                        CopyProperties(item, gmuConfig);
                    }
                }
            }

            // 设置参数
            if (extraParams != null) {
                // When the file already declares inputParams, the caller's values are merged over
                // them; otherwise extraParams become the inputParams as given.
                JSONObject inputParams = gmuConfig.optJSONObject("inputParams");
                if (inputParams == null) {
                    gmuConfig.put("inputParams", extraParams);
                } else {
                    CopyProperties(extraParams, inputParams);
                }
            }
            GmuConfig result = new GmuConfig(gmuConfig);

            // Main is skipped because init() resolves main's references itself, and applying
            // main's style to main would merge it into itself.
            if (!"main".equals(gmuName)) {
                applyMainStyle(result);
                //将引用合并进去
                processStyleReference(result.getStyle());
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getGMUIconDirectory(String iconName) {
        if (mGmuFilePath != null) {
            // In preview mode with a local path, the path is returned without checking that the
            // file exists.
            if (getInstance().getPreviewStatus())
                return mGmuFilePath + String.format("gmu/gmu_icon/%s@2x.png", iconName);
            else {
                File filepath = new File(AppConfig.QII_LOCAL_GMU_PATH);
                if (filepath.exists())
                    return mGmuFilePath + String.format("gmu/gmu_icon/%s.png", iconName);
                else
                    return String.format((mGmuAssetsPath + "/gmu_icon/%s.png"), iconName);
            }
        } else {
            if (getInstance().getPreviewStatus())
                return String.format((mGmuAssetsPath + "/gmu_icon/%s@2x.png"), iconName);
            else
                return String.format((mGmuAssetsPath + "/gmu_icon/%s.png"), iconName);
        }
    }

    /**
     * Drops the shared instance and the main config. The static paths and mInit survive, so the
     * next instance reuses the paths and init(InitFinishback) reports success at once. System.gc
     * only requests a collection.
     */
    public void destroyGmuManager() {
        mInstance = null;
        mMainGmuConfig = null;
        mGmuCallbackMap.clear();
        mGmuCallbackMap = null;
        System.gc();
    }

    /**
     * Only the process named after the package is checked, so secondary processes are ignored.
     */
    public static boolean isAppForeground(Activity activity) {
        // Returns false for a null activity. Only a process whose importance is
        // IMPORTANCE_FOREGROUND counts, so a merely visible app does not.
        if (activity != null) {
            String packageName = activity.getPackageName();
            ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list.size() != 0) {
                for (ActivityManager.RunningAppProcessInfo process : list) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取离线圈存能力接口
     *
     * @return
     */
    public IOfflineUpdateManager getOfflineUpdateManager() {
        // 如果对象有保存则返回
        if (mInterfaces != null && mInterfaces.containsKey("offline"))
            return (IOfflineUpdateManager) (mInterfaces.get("offline"));

        // 读取对象
        IOfflineUpdateManager instance = null;
        // Looks up the optional offline module through its static getInstance and caches it under
        // "offline" in mInterfaces, which init() recreates. When the module is missing, nothing is
        // cached, so each call repeats the reflection and returns null.
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.OfflineUpdateManager");
            if (clazz != null) {
                Method method = clazz.getMethod("getInstance");
                Object result = method.invoke(null);
                if (result instanceof IOfflineUpdateManager) {
                    instance = (IOfflineUpdateManager) result;
                    mInterfaces.put("offline", instance);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return instance;
    }

    /**
     * 获取在线圈存能力接口
     *
     * @return
     */
    public ILiveUpdateManager getLiveUpdateManager() {
        // 如果对象有保存则返回
        if (mInterfaces != null && mInterfaces.containsKey("liveup"))
            return (ILiveUpdateManager) (mInterfaces.get("liveup"));

        // Same reflective lookup as the offline manager, cached under "liveup"; the result is null
        // when the module is absent.
        ILiveUpdateManager instance = null;
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.LiveUpdateManager");
            if (clazz != null) {
                Method method = clazz.getMethod("getInstance");
                Object result = method.invoke(null);
                if (result instanceof ILiveUpdateManager) {
                    instance = (ILiveUpdateManager) result;
                    mInterfaces.put("liveup", instance);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return instance;
    }

    /**
     * 获取RPC调用能力接口（jsnative、ui_jtrade_confirm_operator中使用该能力）
     */
    public IRpcMananger getRpcManager() {
        // 如果对象有保存则返回
        if (mInterfaces != null && mInterfaces.containsKey("mgw_rpc"))
            return (IRpcMananger) (mInterfaces.get("mgw_rpc"));

        // Same lookup pattern, cached under "mgw_rpc". initRpcClient uses the same class but calls
        // its static initClient instead.
        IRpcMananger instance = null;
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.RpcManager");
            if (clazz != null) {
                Method method = clazz.getMethod("getInstance");
                Object result = method.invoke(null);
                if (result instanceof IRpcMananger) {
                    instance = (IRpcMananger) result;
                    mInterfaces.put("mgw_rpc", instance);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return instance;
    }

    /**
     * 获取在线更新接口
     */
    public IOnlineUpdateManager getOnlineUpdateManager() {
        // 如果对象有保存则返回
        if (mInterfaces != null && mInterfaces.containsKey("online"))
            return (IOnlineUpdateManager) (mInterfaces.get("online"));

        // 读取对象
        IOnlineUpdateManager instance = null;
        // Same lookup pattern, cached under "online"; the result is null when the module or
        // getInstance is missing.
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.OnlineUpdateManager");
            if (clazz != null) {
                Method method = clazz.getMethod("getInstance");
                Object result = method.invoke(null);
                if (result instanceof IOnlineUpdateManager) {
                    instance = (IOnlineUpdateManager) result;
                    mInterfaces.put("online", instance);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return instance;
    }

    /**
     * 获取应用行为日志接口
     */
    public IAppLogManager getAppLogManager() {
        // 如果对象有保存则返回
        if (mInterfaces != null && mInterfaces.containsKey("applog"))
            return (IAppLogManager) (mInterfaces.get("applog"));

        // 读取对象
        IAppLogManager instance = null;
        // Same lookup pattern, cached under "applog"; a missing module is not an error here, only
        // a null result.
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.AppLogManager");
            if (clazz != null) {
                Method method = clazz.getMethod("getInstance");
                Object result = method.invoke(null);
                if (result instanceof IAppLogManager) {
                    instance = (IAppLogManager) result;
                    mInterfaces.put("applog", instance);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return instance;
    }

    /**
     * 获取主菜单
     *
     * @return
     */
    public JSONArray getMainMenus() {
        // Unlike getMainGmuConfig, this never parses the main config again; it returns null while
        // the config is unloaded.
        if (mMainGmuConfig == null)
            return null;

        JSONArray menus = null;
        // 如果action中指向新的menu容器，则读取新的容器
        if (mMainGmuConfig.getMainHomepage() != null && mMainGmuConfig.getMainHomepage().has("action")) {
            // A homepage action that names menu_tab selects a tab page from the menu_tab GMU. Any
            // other action becomes a single menu item, and with no homepage action the main
            // config's own menus are returned.
            String action = mMainGmuConfig.getMainHomepage().optString("action");
            // 如果跳转是至某个tabitem，而不是单个的menupage，则将action默认为menu_tab的homepage
            if (action.contains("menu_tab")) {
                // loadGmuConfig reads and parses the file on every call, so this check and the
                // read below each open menu_tab.gmu again.
                if (getInstance().loadGmuConfig("menu_tab") == null || !getInstance().loadGmuConfig("menu_tab").has("pages") || !getInstance().loadGmuConfig("menu_tab").has("pages"))
                    return null;

                try {
                    JSONArray pages = getInstance().loadGmuConfig("menu_tab").getJSONArray("pages");
                    int length = pages.length();

                    // An action with an explicit "#pageid" selects that page; without one,
                    // parseGmuUrl's default equals the template name and "homepage" is used
                    // instead.
                    JSONObject jsonObject = getInstance().parseGmuUrl(action);
                    String pageid = null;
                    // parseGmuUrl gives a URL without "#pageid" its template name as pageid
                    if (jsonObject != null && !TextUtils.isEmpty(jsonObject.optString("pageid", ""))
                            && !jsonObject.optString("pageid").equals(jsonObject.optString("template")))
                        pageid = jsonObject.optString("pageid", "");

                    if (!TextUtils.isEmpty(pageid)) {
                        for (int i = 0; i < length; i++) {
                            JSONObject item = pages.optJSONObject(i);
                            // The tab array comes from config.tab of the matching page. If several
                            // pages share the pageid, the last one wins.
                            if (item.getString("pageid").equals(pageid)) {
                                menus = item.getJSONObject("config").getJSONArray("tab");
                            }
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            JSONObject item = pages.optJSONObject(i);
                            if (item.getString("pageid").equals("homepage")) {
                                menus = item.getJSONObject("config").getJSONArray("tab");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 返回menu中的action和title
                menus = new JSONArray();
                // The single item has an empty title and the homepage action, so callers can treat
                // both cases as a menu array.
                JSONObject menuitem = new JSONObject();
                try {
                    menuitem.put("title", "");
                    menuitem.put("action", action);
                    menus.put(0, menuitem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            menus = mMainGmuConfig.getMainMenus();
        }
        return menus;
    }


    /**
     * 预加载模板页面
     *
     * @param context
     * @param gumUrl
     * @param extraParams 未指定containerId时默认为1
     * @param arguments   传入的参数
     */
    public void preLoadGmuPage(Context context, String gumUrl, JSONObject extraParams, Bundle arguments) {
        // Works on copies: new Bundle(arguments) copies the mappings, and the JSON is copied by
        // serializing it, so the caller's objects are left as they were.
        Bundle arg = new Bundle();
        JSONObject extra = new JSONObject();
        if (arguments != null) {
            arg = new Bundle(arguments);
        }
        // The preload flag makes openFragmentPage create and store the page without switching to
        // it.
        arg.putBoolean("bundle_key_preload", true);

        if (extraParams != null) {
            try {
                extra = new JSONObject(extraParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // containerId 1 keeps creation in the current activity without adding the fragment to
            // a view. 0 would instead launch a wrapper activity. openGmu's return code is
            // discarded.
            if (!extra.has("containerId")) {
                extra.put("containerId", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openGmu(context, gumUrl, extra, arg);
    }

    public String getGMUVersion() {
        return ModuleVersion.version;
    }

    /**
     * The flag is saved to preferences, but the field starts false in each new instance and the
     * constructor does not read the saved value.
     */
    public void setPreviewStatus(boolean ispreview) {
        isPreviewMode = ispreview;
        SharedPreferencesManager.setPreferenceValue("preMode", KEY_PreMode, ispreview);
    }

    public boolean getPreviewStatus() {
        return isPreviewMode;
    }

    public boolean getMiniProgramStatus() {
        return isMiniProgram;
    }

    /**
     * Saved under KEY_MINI_PROGRAM in the same preference group as the preview flag; the in-memory
     * field is what getMiniProgramStatus returns.
     */
    public void setMiniProgramStatus(boolean isMP) {
        isMiniProgram = isMP;
        SharedPreferencesManager.setPreferenceValue("preMode", KEY_MINI_PROGRAM, isMiniProgram);
    }


    //入口方法

    /**
     * 初始化绑定服务
     */
    public static void initService(final Activity activity) {
        // init(Activity) calls this before unpacking, so the request helper is bound to that
        // activity.
        LightRequestHelper.getInstance().init(activity);
    }

    /**
     * 初始化jsn
     *
     * @param application
     */
    public static void initJSN(Application application) {
        // Calls the optional JS-native module's getInstance and then its init(Application) by
        // reflection. Failures are only logged, including exceptions thrown inside init, which
        // arrive as InvocationTargetException.
        Class<?> clazz;
        try {

            clazz = Class.forName("com.wellebex.jsnative.JsNativeManager");
            Method instancemethod = clazz.getMethod("getInstance");
            Object JsNativeManager = instancemethod.invoke(null);
            Class[] argsClass1 = new Class[]{Application.class};
            Method method1 = clazz.getMethod("init", argsClass1);

            Object[] args1 = new Object[]{application};
            method1.invoke(JsNativeManager, args1);

        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: InvocationTargetException");
        }

    }

    /**
     * 初始化RPC客户端
     */
    public static boolean initRpcClient(Context context) {
        // Calls the RPC module's static initClient(Context). It returns true only when that call
        // completed; any failure is logged and false is returned.
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.RpcManager");

            Class[] argsClass1 = new Class[]{Context.class};
            Method method1 = clazz.getMethod("initClient", argsClass1);

            Object[] args1 = new Object[]{context};
            method1.invoke(null, args1);

            return true;
        } catch (ClassNotFoundException e) {
            LogUtils.d(GmuManager.class.getName(), "initRpcClient: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(GmuManager.class.getName(), "initRpcClient: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(GmuManager.class.getName(), "initRpcClient: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(GmuManager.class.getName(), "initRpcClient: InvocationTargetException");
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                LogUtils.d(GmuManager.class.getName(), e.getMessage());
            }
        }
        return false;

    }

    /**
     * 初始化分析插件umeng
     */
    public static void initAnaly(Context context) {
        // Reads config.UM_Android_AppKey from the "analytics" GMU. Only when it is non-empty is
        // the collector's getInstance called, followed by init(Context, String, Map).
        try {
            JSONObject analyticsjsonObject = GmuManager.getInstance().loadGmuConfig("analytics");
            if (analyticsjsonObject != null && analyticsjsonObject.has("config")) {
                String umengAppkey = analyticsjsonObject.getJSONObject("config").optString("UM_Android_AppKey", "");
                if (!TextUtils.isEmpty(umengAppkey)) {
                    Class<?> clazz;

                    clazz = Class.forName("com.wellebex.analyticsumgmu.umeng.service.UBASInformationCollectionImpl");
                    Method instancemethod = clazz.getMethod("getInstance");
                    Object collectionImpl = instancemethod.invoke(null);
                    Class[] argsClass1 = new Class[]{Context.class, String.class, Map.class};
                    Method method1 = clazz.getMethod("init", argsClass1);

                    // Fixed options passed to the collector: a 30 interval, channel "DEV", debug
                    // off and an empty consumer id.
                    HashMap<Object, Object> map = new HashMap<Object, Object>();
                    map.put("intervalTime", 30);
                    map.put("channel", "DEV");
                    map.put("isDebug", false);
                    map.put("consumeId", "");  //消费者id作为采集监控指标
                    Object[] args1 = new Object[]{context, umengAppkey, map};
                    method1.invoke(collectionImpl, args1);
                }
            }

        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "init: InvocationTargetException");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化UM 分析插件
     */

    public static void initUMAnaly() {
        // Uses the same "analytics" key check as initAnaly, but only invokes the other collector's
        // static getInstance; no key or options are passed.
        try {
            JSONObject analyticsjsonObject = GmuManager.getInstance().loadGmuConfig("analytics");
            if (analyticsjsonObject != null && analyticsjsonObject.has("config")) {
                String umengAppkey = analyticsjsonObject.getJSONObject("config").optString("UM_Android_AppKey", "");
                if (!TextUtils.isEmpty(umengAppkey)) {
                    Class<?> clazz;

                    try {
                        clazz = Class.forName("com.wellebex.analyticsumgmu.umeng.service.UMengInformationCollectionImpl");
                        Method getInstanceMethod = clazz.getMethod("getInstance");
                        getInstanceMethod.invoke(null);

                    } catch (NoSuchMethodException e) {
                        LogUtils.e("initUMAnaly", ": NoSuchMethodException");
                    } catch (IllegalAccessException e) {
                        LogUtils.e("initUMAnaly", ": IllegalAccessException");
                    } catch (InvocationTargetException e) {
                        // The cause of an InvocationTargetException is the exception thrown inside
                        // getInstance, so it is printed and logged along with it.
                        Throwable t = e.getCause();
                        t.printStackTrace();
                        LogUtils.e("initUMAnaly", "Throwable" + t.toString());
                        LogUtils.e("initUMAnaly", ": InvocationTargetException");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 关闭Android 9.0弹窗拦截功能
     */
    public void closeAndroidPDialog() {
        // Only on API level 28 or higher; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                // Each reflective step has its own try, so a failure here does not prevent the
                // ActivityThread step below.
                Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
                aClass.getDeclaredConstructor(String.class).setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //反射获取mHiddenApiWarningShown变量并且设置为true
            try {
                // Sets the current ActivityThread's private mHiddenApiWarningShown field to true,
                // so the platform treats its hidden-API warning dialog as already shown.
                Class<?> aClass = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                Object activityThread = currentActivityThread.invoke(null);
                Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // web模板使用的Activity类名
    private static String mWebGmuActivityClass = null;

    /**
     * When set, openGmu uses this class for the "web" template instead of the template's class,
     * unless the caller supplies a containerId.
     */
    public static void setWebGmuActivityClass(String className) {
        mWebGmuActivityClass = className;
    }

    public static String getWebGmuActivityClass() {
        return mWebGmuActivityClass;
    }

}
