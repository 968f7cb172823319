/*
 * Shows the splash screen, starts the hybrid framework, applies optional security settings, checks
 * the phone-state and storage permissions, and then opens either a one-time guide screen or the
 * first GMU page. onCreate may create an optional lifecycle listener by reflection. When the
 * activity is not the task root, it finishes unless the intent is ACTION_VIEW with data. It then
 * builds the layout, starts HybridCore and passes a callback to GmuManager.init. That callback
 * reads the appsecurity config. With a network connection it goes through checkNetwork and
 * checkLiveUpdate, and onLiveUpdateResult then calls openHomePage; with no connection it calls
 * openHomePage directly. openHomePage waits until the window is visible, checks permissions,
 * verifies the signing certificate in release builds and ends in enterMainPage.
 */
package com.wellebex.gmubase.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.badge.HsBadgeManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.AntiHijackingUtil;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.SignCheck;
import com.wellebex.update.ILiveUpdateCallback;
import com.wellebex.update.UpdateInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the live update callback, so the live update manager reports back through
 * customLiveUpdateDialog and onLiveUpdateResult.
 */
public class CommonSplashActivity extends AppCompatActivity implements
        ILiveUpdateCallback {

    private ProgressBar mProgressBar;
    private TextView mProgressTV;
    private ImageView imageView;
    /**
     * Written to the hidden progress bar; onInitPage resets it to 5 each time the page is set up.
     */
    private int mProgress = 5;
    /**
     * Read only in openHomePage, where true stores app_first_running as "false" in AppConfig.
     */
    private boolean mFirstRun = false;
    private AlertDialog mAlertDialog;
    /**
     * Loaded from shared preferences in onInitPage; once it is true, enterMainPage skips the guide
     * screen even if guide images exist.
     */
    private boolean hasLoading = false;
    /**
     * The same key is read in onInitPage and written in enterMainPage, so the guide flag survives
     * restarts.
     */
    private final String KEY_Guide_Has_Loading = "guide_has_loading";
    private ISplashListener mSplashListener = null;
    /**
     * The same object is handed to GmuManager.init; onDestroy clears this field.
     */
    private GmuManager.InitFinishback initFinishback=null;
    /**
     * Mirrors window focus; openHomePage keeps polling until it is true.
     */
    private boolean isshow=false;
    //防止进启动页后按back键
    private int count=0;


    /**
     * Optional lifecycle hooks; an instance is created only if the class
     * com.wellebex.splashlistener.MainClass exists and passes the check in
     * checkSplashListenerClass.
     */
    public interface ISplashListener {
        void beforeCreate();
        void afterCreate();
        void beforeDestroy();
        void afterDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any focus loss, for example to a dialog, sets isshow back to false, so a pending
        // openHomePage poll waits again.
        if(hasFocus) {
            isshow=true;
        }
        else isshow=false;
    }
    @Override
    protected void onDestroy() {

        // The listener hooks surround the teardown: beforeDestroy runs before super.onDestroy, and
        // afterDestroy runs after the dialog is dismissed.
        if(mSplashListener != null) {
            mSplashListener.beforeDestroy();
        }
        if(initFinishback!=null){
            //移除回调
            initFinishback=null;

        }
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving its activity window.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if(mSplashListener != null) {
            mSplashListener.afterDestroy();
        }
    }

    public void openHomePage(){
        // Needs both window focus and an on-screen background ImageView; otherwise the else branch
        // tries again later.
        if(isshow&&imageView.isShown()) {
            if (mFirstRun) {
                AppConfig.setConfig("app_first_running", "false");
            }

            /**
             * 在这里加入权限设置机制.
             * 主要包含:读取手机状态的权限
             *          读写内存卡的权限
             */
            try {
                // These are the same two permissions checkNetwork asks for, so on a connected
                // device they are checked twice.
                String[] permissions = new String[]{
					"android.permission.READ_PHONE_STATE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                };

                PermissionsHelper
                        .checkPermission(this, permissions, new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle data) {
                                onCheckPermissionSuccess();
                            }

                            @Override
                            public void onFailed(Bundle data) {
                                // On refusal, the toast is shown, and 3000 ms later the activity
                                // finishes and System.exit(0) ends the whole process.
                                Toast.makeText(CommonSplashActivity.this,
                                        "获取必要权限失败,退出应用!",
                                        Toast.LENGTH_LONG).show();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        System.exit(0);
                                    }
                                }, 3000);
                            }

                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Reposts itself on mProgressTV every 1000 ms with no limit, until the focus and
            // visibility conditions above both hold.
            mProgressTV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHomePage();
                }
            },1000);
        }
    }

    public void onCheckPermissionSuccess(){

        // Starts the services, the RPC client and push with the application context. Fetching the
        // log task id and the full offline package update each run only when their manager exists.
        GmuManager.initService(this);
        GmuManager.initRpcClient(this.getApplicationContext());
        AbstractPushManager.init(this.getApplicationContext());
        if(GmuManager.getInstance().getAppLogManager()!=null){
            GmuManager.getInstance().getAppLogManager().getLogTaskId();
        }
        if(GmuManager.getInstance().getOfflineUpdateManager()!=null){
            GmuManager.getInstance().getOfflineUpdateManager().fullPackUpdate(this);
        }
        // 证书验证
        boolean isDebug = BaseTool.isApkDebugable(this);
        // The signature check is skipped for debuggable APKs and when the manifest has no
        // SIGN_SHA1 meta-data. Only a failed check blocks enterMainPage: the app then shows a
        // toast and exits after 3000 ms.
        if(!isDebug) {
            String SHA1 = BaseTool.getApplicationMetaData(this, "SIGN_SHA1", "string");
            SignCheck check = new SignCheck(this, SHA1);
            if (SHA1 != null) {  //无配置就不检查
                if (!check.check()) {
                    Toast.makeText(getApplicationContext(),
                            "请在正规渠道上下载安装本应用!",
                            Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            System.exit(0);
                        }
                    }, 3000);
                }else {
                    enterMainPage();
                }
            }else{
                enterMainPage();
            }
        }else{
            enterMainPage();
        }
    }

    public void enterMainPage() {
        try {
            //应用文件目录下的引导页图片目录
            File guideLogoDir = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/data/splash");
            //判断如果文件夹存在图片
            boolean isSetLogo=false;
            // list() returns null when the splash directory is missing or is not a directory, and
            // the null test below handles that.
            String[] guideLogoFiles = guideLogoDir.list();

            //如果有引导页图片，显示引导页
            if(guideLogoFiles!=null&&guideLogoFiles.length>0){
                List<String> listFile= Arrays.asList(guideLogoFiles);
                // Images count only when one of these two file names is present; a directory
                // holding only other files leaves isSetLogo false.
                if(listFile.contains("0.png")||listFile.contains("750_1334_0.png")){
                    isSetLogo=true;
                }
            }
            // The guide is shown once: the flag is saved before CommonGuideActivity starts.
            // Example: on a first run with 0.png present, the guide opens; on the next launch
            // hasLoading is true and the main page opens.
            if (!hasLoading&&isSetLogo) {         // guide not shown yet
                SharedPreferencesManager.setPreferenceValue(
                        KEY_Guide_Has_Loading, true);
                Intent guideIntent = new Intent();
                guideIntent.setClass(getApplicationContext(),
                        CommonGuideActivity.class);
                startActivity(guideIntent);
                finish();
            } else {
                JSONObject params = new JSONObject();  //加入Fragment的自定义参数
                // Asks the opened GMU to keep the splash overlay above its webview until loading
                // finishes.
                params.put("splash_overlay_webview_till_load_finish", true);
                if (GmuManager.getInstance().getMainGmuConfig().getConfig() != null
                        &&GmuManager.getInstance().getMainGmuConfig().getConfig().has("firstPage")) {
                    try {
                        String gmuaction = GmuManager.getInstance().getMainGmuConfig()
                                .getConfig().getString("firstPage");
                        GmuManager.getInstance().openGmu(this, gmuaction, params, null);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.d("splash", "finish splash!");
                    GmuManager.getInstance().openGmu(this, "gmu://main", params, null);

                    //进主页后结束SplashActivity
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.currentThread().sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    CommonSplashActivity.this.finish();
                                }
                            }
                    ).start();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is consumed. For other keys false is returned and super.onKeyDown is never
        // called.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            backKeyPressOper();
            ret = true;
        }

        return ret;
    }

    /**
     * BACK键事件
     */
    private void backKeyPressOper() {
        // The first press shows a hint and sets count to 1; the second press finishes the
        // activity. count is never reset, so every later press in this instance finishes it too.
        if (count == 0) {// 监听第一次BACK键
            GmuUtils.showToast(this,
                    ResUtil.getString(this, "back_key_press_clew"));
            count++;
        } else if (count == 1) {// 监听第二次BACK键
            finish();
        }
    }

    private void checkSplashListenerClass() {
        try {
            // The hook class is looked up by name, so this module builds without it. A missing
            // class, a class of the wrong type or one that cannot be constructed only logs and
            // leaves mSplashListener null.
            Class<?> listenerClass = Class.forName("com.wellebex.splashlistener.MainClass");
            if (!ISplashListener.class.isAssignableFrom(listenerClass)) {
                LogUtils.d(CommonSplashActivity.class.getName(), "com.wellebex.splashlistener.MainClass hasn't implemented ISplashListener.");
            } else {
                // newInstance needs an accessible no-argument constructor; otherwise one of the
                // catches below runs.
                mSplashListener = ISplashListener.class.cast(listenerClass.newInstance());
            }
        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: ClassNotFoundException");
        } catch (InstantiationException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: InstantiationException.");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: IllegalAccessException.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The listener must exist before beforeCreate, which runs ahead of the window setup and
        // super.onCreate.
        checkSplashListenerClass();

        if(mSplashListener != null) {
            mSplashListener.beforeCreate();
        }
        // requestWindowFeature has to come before any content is set, so it and the fullscreen
        // flag are applied before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // When launched into an existing task, only an ACTION_VIEW intent carrying data goes on.
        // Anything else finishes at once so the running task is not restarted.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if(Intent.ACTION_VIEW.equals(action)){

                Uri uri = intent.getData();
                if(uri == null){

                    finish();

                    return;
                }
            } else {

                finish();

                return;
            }
        }

        try {
            // Optional file module setup by reflection; any failure, including a missing class, is
            // only printed and startup continues.
            Class<?> cls = Class.forName("com.wellebex.filegmu.FileUtiles");
            Method fun = cls.getMethod("init");
            fun.invoke(cls.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The layout is built in code rather than inflated; onInitPage finds its views by names
        // that ResUtil resolves to IDs.
        setContentView(new CommonSplashLayout(this));

        SystemBarSetting.setSystemBar(this, findViewById(android.R.id.content), 0);
        try {
            // If the hybrid framework fails to start, onCreate returns here, so onInitPage and
            // GmuManager.init never run and the splash stays on screen.
            HybridCore.initHybridFramework(getApplicationContext());
        } catch (HybridCore.InstantiationException ee) {
            ee.printStackTrace();
            return;
        }
        // init ui
        onInitPage();
        GmuManager.getInstance().closeAndroidPDialog();


        // Runs when GmuManager.init reports completion. result is not read, so startup continues
        // whether init succeeded or not.
        initFinishback=new GmuManager.InitFinishback() {
            @Override
            public void initResult(boolean result) {
                LogUtils.d("splash", "stop copy assets!");
                // 初始化安全配置

                GmuConfig appsecurity = GmuManager.getInstance().parseGmuConfig(
                        "gmu://appsecurity");
                // Security settings are optional. rootAlert only shows a warning.
                // simulatorEnable=false on an emulator exits after 3000 ms and returns before
                // analytics, the network steps and afterCreate. antiHijack=true turns on the
                // anti-hijack check.
                if (appsecurity != null) {
                    JSONObject config = appsecurity.getConfig();
                    if (config != null)
                        try {
                            if(config.has("rootAlert")
                                    &&config.getBoolean("rootAlert")
                                    &&BaseTool.isDeviceRoot()){
                                Toast.makeText(getApplicationContext(),
                                        "请勿在Root的设备上使用该应用!",
                                        Toast.LENGTH_LONG).show();
                            }
                            if(   config.has("simulatorEnable")
                                    &&!config.getBoolean("simulatorEnable")
                                    &&BaseTool.isRunInEmulator(CommonSplashActivity.this)){
                                Toast.makeText(getApplicationContext(),
                                        "请勿在模拟器上使用该应用!",
                                        Toast.LENGTH_LONG).show();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        System.exit(0);
                                    }
                                }, 3000);
                                return;
                            }
                            if (config.has("antiHijack")) {
                                if (config.getBoolean("antiHijack")) {
                                    AntiHijackingUtil.setEnable(true);
                                }
                            }
                        } catch (Exception e) {
                            // A JSON error stops the remaining security checks in this block but
                            // not the startup steps after it.
                            e.printStackTrace();
                        }
                }
                // 初始化统计
                GmuManager.initUMAnaly();
                // 初始化webview
                GmuManager.initJSN(getApplication());

                // When connected, the permission check with service init and live update runs,
                // along with the reflective connection manager setup; when offline, startup goes
                // straight to openHomePage.
                if (NetworkManager.getInstance().isNetworkConnected()) {
                    checkNetwork();
                    instanceConnectManager();
                } else {
                    openHomePage();
                }

                // afterCreate runs only after the home page flow has been started, and it is
                // skipped when the emulator check returns early.
                if(mSplashListener != null) {
                    mSplashListener.afterCreate();
                }
            }
        };

        // Starts initialization; everything after this happens inside initFinishback.
        GmuManager.getInstance().init(initFinishback);
    }

    protected void onInitPage() {
        // Views are found by resource name. The progress text, progress bar and version label are
        // all hidden; they are still filled in.
        mProgressTV = (TextView) findViewById(ResUtil.getID(this, "splash_text3"));
        mProgressTV.setVisibility(View.GONE);
        imageView=(ImageView) findViewById(ResUtil.getID(this, "qii_splash_bg_image"));
        mProgressBar = (ProgressBar) findViewById(ResUtil
                .getID(this, "progress"));
        mProgressBar.setVisibility(View.GONE);
        mProgress = 5;
        mProgressBar.setProgress(mProgress);
        mProgressTV.setText("程序正在进行初始化......");
        TextView versionTV = (TextView) findViewById(ResUtil.getID(this, "splash_version"));
        versionTV.setVisibility(View.GONE);
        if (versionTV != null) {
            versionTV.setText("当前版本:" + BaseTool.getAppVersionNumber(this));
        }

        HsBadgeManager.initBadgeManager(this);

        // Read here so that enterMainPage can decide whether the guide has already been shown.
        hasLoading = SharedPreferencesManager
                .getBooleanPreferenceSaveValue(KEY_Guide_Has_Loading);
        // The width is stored as text, for example 1080 pixels becomes "1080".
        int w = getResources().getDisplayMetrics().widthPixels; //获取宽度
        AppConfig.setConfig("screen_width",""+w);
    }

    private void instanceConnectManager() {
        try {
            // Looks up the static initConnectionManager(Context, String, String, String, String)
            // by name and calls it with this activity and four string arguments. Without the
            // quotation module, only a debug log is written.
            Class<?> srcClazz = Class.forName("com.wellebex.quotationbase.datacenter.ConnectionManager");
            Class<?>[] argsClass1 = new Class<?>[5];
            argsClass1[0] = Context.class;
            argsClass1[1] = String.class;
            argsClass1[2] = String.class;
            argsClass1[3] = String.class;
            argsClass1[4] = String.class;
            Method method1 = srcClazz.getMethod("initConnectionManager", argsClass1);

            Object[] args1 = new Object[5];
            args1[0] = this;
            args1[1] = "";
            args1[2] = "";
            args1[3] = "";
            args1[4] = "";
            method1.invoke(null, args1);
        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(),"instanceConnectManager: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(CommonSplashActivity.class.getName(),"instanceConnectManager: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(),"instanceConnectManager: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(CommonSplashActivity.class.getName(),"instanceConnectManager: InvocationTargetException");
        }
    }

    private void checkLiveUpdate() {
        // With a live update manager, this activity registers as its callback and
        // onLiveUpdateResult later opens the home page; without a manager, the home page opens at
        // once.
        if(GmuManager.getInstance().getLiveUpdateManager() != null) {
            GmuManager.getInstance().getLiveUpdateManager().setLiveUpdateCallback(this);
            GmuManager.getInstance().getLiveUpdateManager().checkLiveUpdateVersion(this);
        } else {
            openHomePage();
        }
    }

    private void checkNetwork() {
        String[] permissions = new String[] {
                "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };

        // Success here only starts the service and checks for a live update. The home page
        // permission check happens again in openHomePage.
        PermissionsHelper.checkPermission(this, permissions,
                new PermissionCallBack() {
                    @Override
                    public void onSucessed(Bundle data) {
                        // 先检查权限, 再初始化service
                        GmuManager.initService(CommonSplashActivity.this);
                        checkLiveUpdate();
                    }

                    @Override
                    public void onFailed(Bundle data) {
                        Toast.makeText(CommonSplashActivity.this, "获取必要权限失败,退出应用!",
                                Toast.LENGTH_LONG).show();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                System.exit(0);
                            }
                        }, 3000);
                    }
        });
    }
    @Override
    public boolean customLiveUpdateDialog(UpdateInfo updateInfo) {
        return false;
    }

    @Override
    public void onLiveUpdateResult(int resultCode) {
        openHomePage();
    }

    /**
     * 基带版本
     *
     * @return
     */
    public String getBaseband_Ver() {
        // Reads gsm.version.baseband through the hidden SystemProperties.get(key, default). An
        // IllegalAccessException returns the label "Android P", and any other failure returns the
        // initial value.
        String Version = "";
        try {
            @SuppressWarnings("rawtypes")
            Class cl = Class.forName("android.os.SystemProperties");
            Method m = cl.getMethod("get", new Class[] { String.class,
                    String.class });
            Object result = m.invoke(null, new Object[] {
                    "gsm.version.baseband", "" });
            Version = (String) result;
        } catch (Exception e) {
            if (e instanceof IllegalAccessException) {
                Version = "Android P";
            }
        }
        return Version;
    }

    protected void hideBottomUIMenu() {
        // Below 19, the navigation bar is hidden until the next touch; from 19 on, immersive flags
        // hide it.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏导航栏
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static boolean hasNavBar(Context context) {
        // Starts from the framework's config_showNavigationBar bool. A qemu.hw.mainkeys value of
        // "1" forces false and "0" forces true; for example, a resource value of true with
        // override "1" returns false. Without the resource, the answer is true when there is no
        // permanent menu key.
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool",
                "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    // check if qemu.hw.mainkeys property is overridden
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        // Below SDK 19, or when reflection throws, null is returned, which leaves hasNavBar's
        // resource value unchanged.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {

            }
        }
        return sNavBarOverride;
    }

    @Override
    protected void onStop() {
        // Runs on every stop, including the stop that follows finishing the splash, before
        // super.onStop.
        AntiHijackingUtil.getInstance().alertNoticeDelayed(this);
        super.onStop();
    }
}
