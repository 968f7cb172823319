/*
 * Hosts one Weex page inside the hybrid page framework. It takes a start address from the input
 * parameters, picks where the script comes from (a download, a matched local file, an offline pack
 * or a bundled path), renders it into a container view, and forwards lifecycle, permission and
 * activity results to the WXSDKInstance. geturl must fill mUri and mConfigMap before
 * onCreateContentView chooses a loader, and every render receives mConfigMap so the script can
 * read inputParam and bundleUrl. A Handler bound to this fragment carries hot-refresh and
 * offline-pack-update messages, and one broadcast receiver triggers reloads for framework reload,
 * logout and login. Header buttons set from script lead either to a navigation action string or to
 * a kept-alive JS callback, each with its own red-point badge slot.
 */
package com.wellebex.jsnative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.RedPointerManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.NavigationFragment;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.jsnative.https.HotRefreshManager;
import com.wellebex.jsnative.https.WXHttpManager;
import com.wellebex.jsnative.https.WXHttpTask;
import com.wellebex.jsnative.https.WXRequestListener;
import com.wellebex.plugin.ClassManager;
import com.wellebex.update.H5OfflinePackManager;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;
import com.taobao.weex.utils.WXFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 公共的JS加载页面。
 * 配置项：disableBack / disableSwipeGestureBack 可选值:true|false，true 时屏蔽返回键
 */
public class CommonJsNativeFragment extends PageBaseFragment implements IWXRenderListener, Handler.Callback, WXSDKInstance.NestedInstanceInterceptor {
    private static final int INIT_SUCCESS = 0x11122233;
    /**
     * Message code that RefreshBroadcastReceiver posts for an OFFLINE_PACK_UPDATE broadcast.
     * handleMessage uses it to end the synchronous-update wait, and isSyncFinish makes sure that
     * happens only once.
     */
    private static final int OFFLINE_PACK_UPDATE_FINISH = 0x11122244;
    private static final String TAG = "CommonJsNativeFragment";

    /**
     * Options passed to every render call. geturl stores a fastjson copy of the input parameters
     * under inputParam and the page address under bundleUrl. The loaders then overwrite bundleUrl
     * with the address they actually rendered.
     */
    private HashMap mConfigMap = new HashMap();
    public static final String WXPAGE = "wxpage";
    /**
     * Current render instance. loadWXfromService replaces it every time, while loadWXfromLocal
     * replaces it only on reload, so callbacks and listeners should read the field fresh rather
     * than keep their own copy.
     */
    protected WXSDKInstance mInstance;
    /**
     * Container from the inflated layout. It holds the render container, the rendered view or the
     * error page, and onDestroy sets it to null.
     */
    private ViewGroup mContainer;
    /**
     * Starts white. initUIAndData may change it, and the value is applied to both the container
     * and each new instance.
     */
    private int viewGroupBackgroundColor = Color.WHITE;
    private Handler mWXHandler;
    private Boolean observeScreenShot = false;
    private ScreenShotListenManager mScreenShotListenManager = null;
    /**
     * Set when the page is shown while preloaded, or by a logout broadcast when the config allows
     * it. needref reads it on the next onVisible and always clears it.
     */
    private Boolean needrefresh = false;
    private String callbackUrl = null;
    /**
     * Comes from the fragment arguments. When more than two pages are open, it turns the back key
     * into the press-twice-to-exit flow.
     */
    private Boolean mCanNotBack = false;
    /**
     * True when disableBack or disableSwipeGestureBack is true, either in the input params or in
     * the start page query. The key listener then swallows every back press.
     */
    private Boolean mDisableBack = false;
    /**
     * isSync records whether the page's virtual domain updates synchronously. isSyncFinish becomes
     * true once the update result arrives, which makes needSyncLoad return false afterwards.
     */
    private boolean isSync = false;
    private boolean isSyncFinish = false;
    /**
     * Guards processPageStartedAnimation so a second call cannot stack another indicator before
     * processPageFinishedAnimation resets it.
     */
    private Boolean loadingAnimationShown = false;
    /**
     * Set once Weex hands over the root view. onVisible calls onViewAppear only after this, so the
     * appear event is not sent before the view exists.
     */
    private Boolean isDomCreated = false;

    /**
     * 当前页面地址
     */
    public Uri mUri;
    /**
     * Becomes true on the first successful render. After that, exceptions without a typed code no
     * longer cover the page with the error view.
     */
    private boolean mIsFirstSuccess;

    /**
     * Switches window fullscreen flags with orientation: portrait clears fullscreen and forces
     * non-fullscreen, and landscape does the reverse.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When an orientation was requested through the JS API, a change to landscape leaves the
        // window flags unchanged; every other case reaches the switch.
        if ((getActivity() != null && screenOrientationFromJSAPI == null) || newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getActivity(). getWindow(). addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered with the activity in onVisible. Before each tab change it sends an onTabBarClick
     * global event carrying the index of the tab being left, and it returns false in every case.
     */
    FragmentGroup.ITabBarCallback mTabBarCallback = new FragmentGroup.ITabBarCallback() {
        @Override
        public boolean beforeTabChange(int lastId, int currentId) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("index", lastId);
            if (mInstance != null) {
                mInstance.fireGlobalEventCallback("onTabBarClick", data);
            }
            return false;
        }

        @Override
        public void afterTabChanged(FragmentGroup fragmentGroup) {

        }
    };

    /**
     * Display density used to turn dp sizes into pixels for the error page. For example, 20 dp on
     * a density 3.0 screen gives 60 px.
     */
    float dp;
    @Override
    protected void onInitPage() {
        dp = getResources().getDisplayMetrics().density;
    }
    /**
     * 是否使用同步加载
     *
     * @return
     */
    private boolean needSyncLoad() {
        // Finds the virtual domain of startPage and asks the offline pack manager whether that
        // domain needs a synchronous update.
        String url = mGmuConfig.getInputParams().optString("startPage");
        String domain = H5OfflinePackManager.getInstance().getVirtualDomain(url);
        isSync = H5OfflinePackManager.isSync(domain);
        // Returns true only while that update is still pending. Once the update message sets
        // isSyncFinish, the method returns false even if the domain is still marked synchronous.
        return isSync && !isSyncFinish;
    }

    /**
     * 创建页面内容视图
     */
    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates first so initUIAndData can find the container. The hosting activity is also
        // stored in the static wxPageActivityInstance, which onDestroy clears only if it still
        // points to this activity.
        View view = View.inflate(getActivity(), R.layout.activity_wxpage, null);
        wxPageActivityInstance = getActivity();
        // Installs a navigation bar setter whose methods all return false. The header is instead
        // driven by this fragment's own button methods.
        WXSDKEngine.setActivityNavBarSetter(new NavigatorAdapter());
        mCanNotBack = getArguments().getBoolean("mCanNotBack");
        // Four badge slots: 0 and 1 belong to the first and second right buttons, and 2 and 3 to
        // the first and second left buttons, as addRightButton and addLeftButton use them.
        mRedPointView = new BadgeRedView[4];
        jsnRedPointManager = new RedPointerManager();
        jsnRedPointManager.register(getActivity(), getHeader(), mRedPointView);
        // Must run before the scheme checks below, because it fills mUri, mBundleUrl and
        // mConfigMap from the input params.
        geturl();
        // In this case the method returns a null view after the toast, and no receiver or listener
        // is registered.
        if (mUri == null) {
            Toast.makeText(getActivity(), "the uri is empty!", Toast.LENGTH_SHORT).show();
            view= null;
        } else {
            initUIAndData(view);
            // The fallback template address that geturl assigns has nothing to load, so the error
            // page is shown and the method returns before any instance is created. The error
            // page's refresh button also ignores this address.
            if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js".equals(mUri.toString())) {
                dp = getResources().getDisplayMetrics().density;
                View errPage = createErrorPage();
                if (mContainer != null) {
                    mContainer.addView(errPage);
                    return view;
                }
            }
            if (WXPAGE.equals(mUri.getScheme())) {
                mUri = mUri.buildUpon().scheme("http").build();
                loadWXfromService(mUri.toString());
                startHotRefresh();
            } else if (TextUtils.equals("http", mUri.getScheme()) || TextUtils.equals("https", mUri.getScheme())) {
                String url = mUri.toString();
                String loclUrl = getLocalUrl(url);
                if (loclUrl == null) {
                    loadWXfromService(url);
                    startHotRefresh();
                } else {
                    mUri = Uri.parse("file://" + loclUrl + getUrlExtraParam(url));
                    loadWXfromLocal(false);
                }

            } else if (mUri.toString().contains("vhost.light.com")) {
                //是否是同步资源
                if (needSyncLoad()) {
               /* 如果同步更新标签，调用强制更新接口，页面信息在回调中填充 */
                    String pageUrl = mGmuConfig.getInputParams().optString("startPage");
                    // The synchronous branch shows a loading indicator, starts the forced update
                    // and returns early. The receiver must be registered so the update broadcast
                    // can reach handleMessage, which loads the pack later. No instance exists yet,
                    // so the lifecycle calls below are skipped.
                    String domain = H5OfflinePackManager.getInstance().getVirtualDomain(pageUrl);
                    processPageStartedAnimation();
                    GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(getActivity(), domain);
                    registerBroadcastReceiver();
                    loadGmuConfig();
                    return view;
                }
                // Virtual-host pages that do not need a synchronous update resolve through the
                // offline pack right away.
                loadOfflinePack();
            } else {
                // Any other scheme, or a relative path, is treated as a file or bundled path.
                loadWXfromLocal(false);
            }
            // Each branch that reaches this point has already created mInstance. After the create
            // callback, the receivers and the app-state listener are registered and
            // observeScreenShot is read from the config.
            mInstance.onActivityCreate();
            registerBroadcastReceiver();
          setAPPStateListener();
            loadGmuConfig();
        }
        return view;
    }

    /**
     * Reads observeScreenShot from the page config, defaulting to false. If the config is absent,
     * the field keeps its previous value.
     */
    private void loadGmuConfig() {
        if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
            if (mGmuConfig.getConfig().optBoolean("observeScreenShot", false)){
                observeScreenShot = true;
            }else{
                observeScreenShot = false;
            }
        }
    }

    /**
     * Asks the H5 resource manager whether a widget covers this script address. When a widget
     * matches, an update task for it starts whether or not a local file exists. The local path is
     * returned only if one was found; otherwise null tells the caller to download.
     */
    private String getLocalUrl(String url) {
        String pattern = ".js";
        String jsUrl = url.split("\\" + pattern)[0]+".js";
        String widgetID =H5ResourceUpdateSessionManager.getInstance().getWidgetIDFromMatchedURI(jsUrl);
        if (!TextUtils.isEmpty(widgetID)){
            String matchedUrlFromLoaclFiles = H5ResourceUpdateSessionManager.getInstance().getMatchedUrlFromLoaclFiles(widgetID, jsUrl);
            if (!TextUtils.isEmpty(matchedUrlFromLoaclFiles)){
                H5ResourceUpdateSessionManager.getInstance().startH5ResourceUpdateTask(widgetID);

                return matchedUrlFromLoaclFiles;
            }else{
                H5ResourceUpdateSessionManager.getInstance().startH5ResourceUpdateTask(widgetID);
            }
        }

     return null;
    }

    private String getUrlExtraParam(String url) {
        String extraParams = "";
        if (url.contains("?") || url.contains("#")) {
            int firstHtmlTagPosition = url.indexOf(".js");
            if (firstHtmlTagPosition != -1) {
                extraParams = url.substring(firstHtmlTagPosition+3, url.length());
            }
        }
        return extraParams;
    }

    /**
     * Copies the URI's query parameters into the inputParam map in mConfigMap, URL-decoding each
     * value. The query runs from the first ? to the first #, or to the end of the string. If
     * inputParam is absent, the exception is caught and printed and nothing is copied.
     */
    private void parseUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                int start = url.indexOf("?");
                int endHur = url.indexOf("#");
                int end;
                if (endHur < 0) {
                    end = url.length();
                } else {
                    end = url.indexOf("#");
                }
                // A missing ?, or a # that comes before the ?, leaves the params unchanged.
                if (start < 0 || end <= start) {

                } else {
                    String queryString = url.substring(start + 1, end);
                    // For a.js?x=1&y#f this writes x as 1 and y as an empty string. Only the text
                    // between the first and second = is kept as the value.
                    JSONObject inputParam = (JSONObject) mConfigMap.get("inputParam");
                    if (!TextUtils.isEmpty(queryString)) {
                        String[] pairs = queryString.split("&");

                        for (String pair : pairs) {
                            String[] keyAndValue = pair.split("=");
                            if (keyAndValue.length > 1) {
                                inputParam.put(keyAndValue[0], URLDecoder.decode(keyAndValue[1]));
                            } else {
                                inputParam.put(keyAndValue[0], "");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Nested instances get no extra setup from this fragment.
     */
    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {

    }


    /**
     * JsNativeManager is initialised with the application before the base fragment's own onCreate
     * runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        JsNativeManager.getInstance().init(getActivity().getApplication());
        super.onCreate(savedInstanceState);
    }

    // 按两次返回退出程序
    private int mBackKeyPressedTimes = 0;

    /**
     * Static reference to the activity of the page created most recently. onDestroy clears it only
     * if it still matches, so the activity of a newer page is kept.
     */
    public static Activity wxPageActivityInstance = null;

    /**
     * Set from the bundleUrl input param. When present, it replaces the start page as mUri.
     */
    public String mBundleUrl;

    /**
     * Builds mUri and mConfigMap from mInputParam in a fixed order: startPage (also scanned for
     * disable-back flags), landscape, bundleUrl and the disable-back keys, then a fastjson copy of
     * all params. The URI's own query is then merged into inputParam, and the navigation bar
     * config is adjusted from those params.
     */
    public void geturl() {
        String url = null;
        String bundleUrl = null;
        if (mInputParam != null) {
            try {
                if (mInputParam.has("startPage")) {
                    url = mInputParam.getString("startPage");
                    parseParam(url);
                }
                if (mInputParam.has("landscape")) {
                    boolean landscape = mInputParam.getBoolean("landscape");
                    if (landscape) {
                        // A landscape request makes every instance created later force landscape,
                        // and it changes the condition in onConfigurationChanged.
                        screenOrientationFromJSAPI = "landscape_right";
                    }
                }

                if (mInputParam.has("bundleUrl")) {
                    bundleUrl = mInputParam.getString("bundleUrl");
                }

                if (mInputParam.has("disableBack") && mInputParam.optBoolean("disableBack")) {
                    mDisableBack = true;
                }
                if (mInputParam.has("disableSwipeGestureBack") && mInputParam.optBoolean("disableSwipeGestureBack")) {
                    mDisableBack = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stocktype is also copied under codeType, so a page reading either key gets the same
            // value.
            JSONObject inputParam = JSON.parseObject(mInputParam.toString());
            if (inputParam.containsKey("stocktype")) {
                inputParam.put("codeType", inputParam.getString("stocktype"));
            }
            mConfigMap.put("inputParam", inputParam);
        }
        if (null != url) {
            mUri = Uri.parse(url);
        }
        if (mUri == null && bundleUrl == null) {
        }
        if (null != bundleUrl) {
            mBundleUrl = bundleUrl;
        } else {
            mBundleUrl = null;
        }

        // Used when neither startPage nor bundleUrl was given. onCreateContentView, the refresh
        // paths and the reload paths compare against this exact string and skip loading it.
        if (null == mUri && null == mBundleUrl) {
            mUri = Uri.parse("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js");
        }


        // bundleUrl wins over startPage for both mUri and the bundleUrl entry in mConfigMap.
        if (mBundleUrl != null) {
            mConfigMap.put("bundleUrl", mBundleUrl);
            mUri = Uri.parse(mBundleUrl);
        } else if (mUri != null) {
            mConfigMap.put("bundleUrl", mUri.toString());
        }

        // Query parameters in the final URI overwrite input params with the same name, because
        // they are written after the copy.
        parseUrl(mUri.toString());
        JSONObject params = (JSONObject) mConfigMap.get("inputParam");

        try {
            // Only the first matching rule applies: navBarType, then any of headHidden,
            // statusBarOnly or the config's statusBarOnly (hide the bar without immersive mode),
            // then navigationBarShow (false hides the bar and turns immersive mode on). When
            // navBarType is set, onVisible ignores show and immersiveMode.
            if (params.containsKey("navBarType")) {
                // An empty navigationbar object is created first so the write below has somewhere
                // to go.
                if (mGmuConfig.getNavigationBar() == null) {
                    org.json.JSONObject tmp = new org.json.JSONObject();
                    mGmuConfig.setValue("navigationbar", tmp);
                }

                int navBarType = params.getInteger("navBarType");
                mGmuConfig.getNavigationBar().put("navBarType", navBarType);
            } else if ((params.containsKey("headHidden") && params.getBoolean("headHidden")) ||
                    (params.containsKey("statusBarOnly") && params.getBoolean("statusBarOnly")) ||
                    (mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("statusBarOnly") && mGmuConfig.getInputParams().getBoolean("statusBarOnly"))) {
                if (mGmuConfig.getNavigationBar() != null) {
                    mGmuConfig.getNavigationBar().put("show", false);
                    mGmuConfig.getNavigationBar().put("immersiveMode", false);
                } else {
                    org.json.JSONObject tmp = new org.json.JSONObject();
                    tmp.put("show", false);
                    tmp.put("immersiveMode", false);
                    mGmuConfig.setValue("navigationbar", tmp);
                }

            } else if (params.containsKey("navigationBarShow")) {
                if (mGmuConfig.getNavigationBar() == null) {
                    org.json.JSONObject tmp = new org.json.JSONObject();
                    mGmuConfig.setValue("navigationbar", tmp);
                }
                if (params.getBoolean("navigationBarShow")) {
                    mGmuConfig.getNavigationBar().put("show", true);
                } else {
                    mGmuConfig.getNavigationBar().put("show", false);
                    mGmuConfig.getNavigationBar().put("immersiveMode", true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Renders a script from a file or bundled path. With reload true, the old instance is
     * destroyed and a new one is built; otherwise an existing instance is reused. The render
     * container is not added to mContainer here; onViewCreated attaches the rendered view because
     * it has no parent.
     */
    private void loadWXfromLocal(boolean reload) {
        if (reload && mInstance != null) {
            mInstance.destroy();
            mInstance = null;
        }
        if (mInstance == null) {
            RenderContainer renderContainer = new RenderContainer(getActivity());

            renderContainer.setBackgroundColor(viewGroupBackgroundColor);
            mContainer.setBackgroundColor(viewGroupBackgroundColor);

            mInstance = new WXSDKInstance(getActivity());
            mInstance.setRenderContainer(renderContainer);
            if (!TextUtils.isEmpty(screenOrientationFromJSAPI)) {
                mInstance.setIsForceLandScape(true);
            }
            mInstance.setBackgroudColor(viewGroupBackgroundColor);
            mInstance.registerRenderListener(this);
            mInstance.setNestedInstanceInterceptor(this);
            mInstance.setTrackComponent(true);
        }
        // Path resolution and rendering are posted to the container, so they run on a later turn
        // of the main thread's message loop, after the current creation call has returned.
        mContainer.post(new Runnable() {
            @Override
            public void run() {

                String path = "";
                    String uri = mUri.toString();
                    int index = uri.indexOf("?");
                    if (index > 0) {
                        uri = uri.substring(0, index);
                    }
                    if (uri.indexOf("#") > 0) {
                        uri = uri.substring(0, uri.indexOf("#"));
                    }
                    // File URIs use the URI path. When that file is missing, the offline pack
                    // manager is asked for a local copy of the widget's app.native.js, keeping the
                    // fragment.
                    if (uri.indexOf("file://") >= 0) {
                        path = assembleFilePath(mUri);
                        File localfile = new File(path);
                        if (!localfile.exists()) {
                            // The widget id is the path segment right after stream. For example,
                            // /x/stream/w1/app.native.js gives w1, so the lookup becomes
                            // w1.vhost.light.com/app.native.js#fragment.
                            String widgetID = mUri.getPath().substring(mUri.getPath().indexOf("stream")).split("/")[1];
                            String url = widgetID+".vhost.light.com/app.native.js"+ "#" + mUri.getFragment();
                            List<Object> list = H5OfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(url);
                            // Only a useLocal answer replaces mUri and the path. Any other answer
                            // keeps the original path.
                            if (list != null && "useLocal".equalsIgnoreCase((String) list.get(0))) {

                                mUri = Uri.parse((String) list.get(1));
                                path = mUri.getPath();
                            }
                        }
                    } else {
                        // Other locations are tried in order: as given, under
                        // files/lightIn/App/Resource/www, under files/data, and finally as a
                        // relative path. The relative path gets a www/ prefix unless it starts
                        // with stream/, so a/b.js found nowhere becomes www/a/b.js.
                        try {

                            File cacheFile = new File(uri);

                            if (cacheFile.exists()) {
                                path = uri;
                            } else {
                                File lightViewFile = new File(HybridCore.getInstance().getContext()
                                        .getFilesDir().getAbsoluteFile().getPath() + "/lightIn/App/Resource/www/" + uri);
                                if (lightViewFile.exists()) {
                                    path = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile().getPath()
                                            + "/lightIn/App/Resource/www/" + uri;
                                } else {
                                    path = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile().getPath() + "/data/" + uri;
                                    File localfile = new File(path);
                                    if (!localfile.exists()) {
                                        if (uri.startsWith("stream/")) {
                                            path = uri;
                                        } else {
                                            path = "www/" + uri;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                // put url in config , in order to get it in js env
                mConfigMap.put("bundleUrl", mUri.toString());
                // The instance gets the resolved file path, while mConfigMap keeps the URI form of
                // the address.
                mInstance.setBundleUrl(path);

                // LIGHTVIEV_PREVIEW_COMPLETE is broadcast locally before rendering starts, and it
                // is sent again on render success and on exception.
                Intent broadcast = new Intent();
                broadcast.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
                LocalBroadcastManager.getInstance(mInstance.getContext())
                        .sendBroadcast(broadcast);

                // The async render reports back through onViewCreated, onRenderSuccess or
                // onException.
                mInstance.render("CommonJsNativeFragment", WXFileUtils.loadFileOrAsset(path, getActivity()), mConfigMap, null, WXRenderStrategy.APPEND_ASYNC);

            }
        });
    }

    /**
     * Returns the URI path, or an empty string when the URI or its path is null.
     */
    private String assembleFilePath(Uri uri) {
        String path = "";
        if (uri != null && uri.getPath() != null) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Finds the container and creates the handler, which must exist before startHotRefresh or an
     * offline update message uses it.
     */
    private void initUIAndData(View view) {
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        // Integer.MIN_VALUE is what getStyleColor returns for a missing style. The order is the
        // page's backgroundColor, then the main config's content backgroundColor, then white. With
        // no main config, the white default stays.
        if (mGmuConfig != null && mGmuConfig.getStyleColor("backgroundColor") != Integer.MIN_VALUE) {
            viewGroupBackgroundColor = mGmuConfig.getStyleColor("backgroundColor");
        } else {
            GmuConfig mainGmuConfig = GmuManager.getInstance().getMainGmuConfig();
            if (mainGmuConfig != null) {
                int color = mainGmuConfig.getStyleColor("content", "backgroundColor");
                if (color == Integer.MIN_VALUE) {
                    color = Color.WHITE;
                }
                viewGroupBackgroundColor = color;
            }
        }
        // HotRefreshManager posts its refresh and connect-error messages through this handler, so
        // they reach handleMessage.
        mWXHandler = new Handler(this);
        HotRefreshManager.getInstance().setHandler(mWXHandler);

        addOnListener();
    }

    /**
     * Downloads a script and renders it into a fresh instance. Any old instance is destroyed and
     * the container is cleared, so a retry or hot refresh replaces both old content and the error
     * page.
     */
    private void loadWXfromService(String url) {
        if (mInstance != null) {
            mInstance.destroy();
        }
        RenderContainer renderContainer = new RenderContainer(getActivity());

        renderContainer.setBackgroundColor(viewGroupBackgroundColor);
        mContainer.setBackgroundColor(viewGroupBackgroundColor);
        // Unlike the local loader, the render container is placed in mContainer right away.
        // onViewCreated later sees that it has a parent and does not add it a second time.
        mContainer.removeAllViews();
        mContainer.addView(renderContainer);
        mInstance = new WXSDKInstance(getActivity());
        mInstance.setRenderContainer(renderContainer);
        if (!TextUtils.isEmpty(screenOrientationFromJSAPI)) {
            mInstance.setIsForceLandScape(true);
        }
        mInstance.setBackgroudColor(viewGroupBackgroundColor);
        mInstance.registerRenderListener(CommonJsNativeFragment.this);
        mInstance.setNestedInstanceInterceptor(CommonJsNativeFragment.this);
        // The error page's refresh button reads this bundle URL to choose between downloading
        // again and reloading locally.
        mInstance.setBundleUrl(url);
        mInstance.setTrackComponent(true);


        WXHttpTask httpTask = new WXHttpTask();
        httpTask.url = url;
        httpTask.requestListener = new WXRequestListener() {
            @Override
            public void onSuccess(WXHttpTask task) {

                try {
                    mConfigMap.put("bundleUrl", url);
                    String contentjs = new String(task.response.data, "utf-8");

                    Intent broadcast = new Intent();
                    broadcast.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
                    LocalBroadcastManager.getInstance(mInstance.getContext())
                            .sendBroadcast(broadcast);

                    mInstance.render("CommonJsNativeFragment", contentjs, mConfigMap, null, WXRenderStrategy.APPEND_ASYNC);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WXHttpTask task) {
                Intent broadcast = new Intent();
                broadcast.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
                LocalBroadcastManager.getInstance(mInstance.getContext())
                        .sendBroadcast(broadcast);

                View errPage = createErrorPage();
                if (mContainer != null) {
                    mContainer.addView(errPage);
                }
            }
        };

        WXHttpManager.getInstance().sendRequest(httpTask);
    }

    /**
     * Builds a centred message and a bordered refresh button, sized from dp. At density 3.0, the
     * 20 dp and 5 dp paddings become 60 px and 15 px, and the border stroke stays at 2 px. Returns
     * null when the fragment has no activity.
     */
    private View createErrorPage() {
        LinearLayout errPage = null;
        if (getActivity() == null) {
           return null;
        }
        errPage = new LinearLayout(getActivity());
        errPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errPage.setGravity(Gravity.CENTER);
        errPage.setOrientation(LinearLayout.VERTICAL);
        TextView err = new TextView(getActivity());
        TextView refreshButton = new TextView(getActivity());

        err.setText("页面加载失败，请检查你的\n网络环境重试");
        err.setGravity(Gravity.CENTER);
        // The bottom padding separates the message from the button, for example 40 px at density
        // 2.0.
        err.setPadding(0, 0, 0, (int) (20 * dp));
        refreshButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshButton.setText("刷新");
        refreshButton.setPadding((int) (20 * dp), (int) (5 * dp), (int) (20 * dp), (int) (5 * dp));
        refreshButton.setTextColor(0xff97d9fc);
        refreshButton.setGravity(Gravity.CENTER);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry uses the instance's bundle URL: http or https downloads again, and
                // anything else reloads locally with a new instance. The fallback template address
                // never retries.
                if (!"http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js".equals(mUri.toString())) {

                    if (mContainer != null) {
                        mContainer.removeAllViews();
                    }
                    if (mInstance.getBundleUrl().startsWith("http://") || mInstance.getBundleUrl().startsWith("https://")) {
                        loadWXfromService(mInstance.getBundleUrl());
                    } else {
                        loadWXfromLocal(true);
                    }
                }
            }
        });
        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, 0xff97d9fc);  //设置边框宽度和边框颜色
        border.setCornerRadius(1 * dp);//设置边框的圆角弧度
        // Clears any background resource before the border drawable is applied.
        refreshButton.setBackgroundResource(0);
        refreshButton.setBackgroundDrawable(border);
        errPage.addView(err);
        errPage.addView(refreshButton);
        return errPage;
    }

    private void startHotRefresh() {
        try {
            URL hostUrl = new URL(mUri.toString());
            String host = hostUrl.getHost();
            String wsUrl = "ws://" + host + ":8082";
            // 273: 热刷新连接
            mWXHandler.obtainMessage(273, 0, 0, wsUrl).sendToTarget();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void addOnListener() {
    }
    /**
     * Every resume attaches a new keyboard watcher that gives focus back to the fragment view when
     * the keyboard closes. The view must stay focused, or its key listener would not receive the
     * back key.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null){
            SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(getActivity().getWindow().getDecorView(), getActivity());
            softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                }

                @Override
                public void onSoftKeyboardClosed() {
                    if (getView() != null) {
                        getView().setFocusableInTouchMode(true);
                        getView().requestFocus();
                    }
                }
            });
        }
        // The view is made focusable in touch mode and focused before the key listener is
        // attached, so back presses are delivered to it.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new android.view.View.OnKeyListener() {
                @Override
                public boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent keyEvent) {
                    // Back key order: disableBack swallows the key. Otherwise, with mCanNotBack
                    // and more than two pages, the first press shows a toast and opens a
                    // two-second window that a background thread closes, and a second press inside
                    // that window exits. Every other case returns false so normal back handling
                    // runs.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mDisableBack){
                            return true;
                        }
                        if (mCanNotBack && HybridCore.getInstance().getPageManager().getPageCount() > 2) { // 禁止返回
                            if (mBackKeyPressedTimes == 0) {
                                Toast.makeText(getActivity(), "再按一次退出程序 ", Toast.LENGTH_SHORT).show();
                                mBackKeyPressedTimes = 1;
                                new Thread() {
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);// 线程暂停2秒，单位毫秒
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } finally {
                                            mBackKeyPressedTimes = 0;// 恢复按下时的状态.
                                        }
                                    }
                                }.start();// 启动新线程
                                return true;
                            } else { // 退出
                                // Before exiting, a running push service is stopped and
                                // mCheckPushStatusHandler polls until it reports stopped. With no
                                // push manager, or one already stopped, the pages are cleared and
                                // the process exits at once.
                                if (AbstractPushManager.getInstance() != null) {
                                    if (!AbstractPushManager.getInstance().isStop()) {
                                        AbstractPushManager.getInstance().stopPushService();
                                        mCheckPushStatusHandler.sendEmptyMessage(1);
                                        return true;
                                    } else {
                                        HybridCore.getInstance().clearAllPages();
                                        System.exit(0);
                                        return true;
                                    }
                                } else {
                                    HybridCore.getInstance().clearAllPages();
                                    System.exit(0);
                                }
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Runs on every message it dispatches: once the push manager is absent or stopped, it clears
     * all pages and ends the process; otherwise it checks again 200 ms later.
     */
    Handler mCheckPushStatusHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (AbstractPushManager.getInstance() == null || AbstractPushManager.getInstance().isStop()) {
                HybridCore.getInstance().clearAllPages();
                System.exit(0);
            } else {
                this.sendEmptyMessageDelayed(1, 200);
            }
        }
    };

    /**
     * Forwards destroy to the instance, releases the container, disconnects hot refresh and
     * unregisters the receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }

        mContainer = null;

        // The hot-refresh disconnect runs on its own thread, and any exception it throws is only
        // printed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HotRefreshManager.getInstance().disConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        // When no receiver was registered, for example after the null-URI path or the fallback
        // template address, this only clears the field.
        unregisterBroadcastReceiver();

        // Cleared only when the static still points to this page's activity, so a newer page's
        // activity is not dropped.
        if (wxPageActivityInstance == getActivity()) {
            wxPageActivityInstance = null;
        }
    }

    /**
     * Passed on to the instance so its components get the permission result; nothing is forwarded
     * while no instance exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mInstance != null) {
            mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Passed on to the instance in the same way as permission results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mInstance != null) {
            mInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles hot-refresh and offline-pack messages on the handler's thread, and returns false for
     * every message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 273:
                //热刷新连接操作
                HotRefreshManager.getInstance().connect(msg.obj.toString());
                break;
            // A hot refresh downloads mUri again and replaces the old instance.
            case HotRefreshManager.HOT_REFRESH_REFRESH:
                //热刷新重新加载操作
                loadWXfromService(mUri.toString());
                break;
            case HotRefreshManager.HOT_REFRESH_CONNECT_ERROR:
                //热刷新连接失败
                Toast.makeText(getActivity(), "hot refresh connect error!", Toast.LENGTH_SHORT).show();
                break;
            // An update result of 1 or -1 ends the synchronous wait: the loading indicator is
            // removed and the offline pack is loaded. Any other value, including the default 0
            // when the domain extra is missing, keeps waiting, and a repeat after completion is
            // ignored.
            case OFFLINE_PACK_UPDATE_FINISH:
                int result = (int) msg.obj;
                if (result == 1 || result == -1) {
                    if (isSyncFinish) {
                        break;
                    }
                    isSyncFinish = true;
                    processPageFinishedAnimation();
                    loadOfflinePack();
                }
                break;
        }

        return false;
    }

    /**
     * Receives the root view of a render. isDomCreated lets onVisible send the appear event later,
     * and the event is sent right away if the page is already visible.
     */
    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {

        isDomCreated = true;
        if (isPageVisible()) {
            mInstance.onViewAppear();
        }

        // Only a view without a parent is attached, which covers the local loader; a view that
        // loadWXfromService already placed is not added twice.
        if (view.getParent() == null) {
            mContainer.addView(view);
        }

        mContainer.requestLayout();
    }

    /**
     * Marks that a render has succeeded, so later uncoded exceptions no longer show the error
     * page, and broadcasts completion.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        mIsFirstSuccess = true;
        Intent broadcast = new Intent();
        broadcast.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
        LocalBroadcastManager.getInstance(mInstance.getContext())
                .sendBroadcast(broadcast);
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    /**
     * Always broadcasts completion first. Error code -2013 is otherwise ignored. A code in the
     * form type|code with type 1 opens a dialog, other typed codes show a toast, and an empty code
     * or one without | shows the error page only if nothing has rendered successfully yet.
     */
    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

        Intent broadcast = new Intent();
        broadcast.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
        LocalBroadcastManager.getInstance(mInstance.getContext())
                .sendBroadcast(broadcast);

        // Every code except -2013 goes on to be reported below.
        if (!"-2013".equals(errCode)) {
            // 弹提示框
            if (!TextUtils.isEmpty(errCode) && errCode.contains("|")) {
                // For 1|2000, code becomes 2000 and codeType becomes 1. Only the second
                // |-separated part is kept, so 1|2|3 yields 2.
                String code = errCode.split("\\|")[1];
                String codeType = errCode.substring(0, errCode.indexOf("|"));
                if (TextUtils.equals("1", codeType)) {
                    String errMsg = "codeType:" + codeType + "\n errCode:" + code + "\n ErrorInfo:" + msg;
                    degradeAlert(errMsg);
                } else {
                    Toast.makeText(getActivity(), "errCode:" + errCode + " Render ERROR:" + msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Once a render has succeeded, the existing content is left visible instead of
                // being covered by the error page.
                if (!mIsFirstSuccess) {
                    View errPage = createErrorPage();
                    if (mContainer != null) {
                        mContainer.addView(errPage);
                    }
                }
            }
        }
    }

    /**
     * Shows errMsg in a dialog whose OK button only closes it.
     */
    private void degradeAlert(String errMsg) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Downgrade success")
                .setMessage(errMsg)
                .setPositiveButton("OK", null).show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each lifecycle forward is skipped while no instance exists. On the synchronous
        // offline-pack path, the instance appears only after the update finishes.
        if (mInstance != null) {
            mInstance.onActivityPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mInstance != null) {
            mInstance.onActivityStop();
        }
    }

    /**
     * Runs each time the page becomes visible: it resumes the instance, performs any pending
     * reload, shows the badges, applies the navigation bar config, sends the appear event, hooks
     * up the tab bar callback, and starts screenshot listening if configured.
     */
    @Override
    public void onVisible() {
        super.onVisible();

        if (mInstance != null) {
            mInstance.onActivityResume();
        }
        // While the page counts as preloaded, each show sets needrefresh, and needref right after
        // reloads the page and clears the flag.
        if (isPreLoad()) {
            needrefresh = true;
        }
        needref();

        jsnRedPointManager.setViewAppear(true);
        jsnRedPointManager.showRedPointer();

        // The header and the fill view follow navigationbar.show, and immersive mode follows
        // immersiveMode. This applies only to a real page that is not preloaded and only when
        // navBarType is absent; any exception here is printed.
        if (mGmuConfig != null && mGmuConfig.getNavigationBar() != null && !isPreLoad() && isPage()) {
            try {
                if (!mGmuConfig.getNavigationBar().has("navBarType")){
                    if (mGmuConfig.getNavigationBar().has("show")) {
                        if (mGmuConfig.getNavigationBar().getBoolean("show")) {
                            if (getHeader() != null) {
                                getHeader().setVisibility(View.VISIBLE);
                            }
                            ((PageBaseActivity) getActivity()).getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                        } else {
                            if (getHeader() != null) {
                                getHeader().setVisibility(View.GONE);
                            }
                            ((PageBaseActivity) getActivity()).getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                        }
                    }
                    if (mGmuConfig.getNavigationBar().has("immersiveMode")) {
                        if (mGmuConfig.getNavigationBar().getBoolean("immersiveMode")) {
                            ((PageBaseActivity) getActivity()).setImmersiveMode(true);
                        } else {
                            ((PageBaseActivity) getActivity()).setImmersiveMode(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mInstance != null) {
            // The appear event needs the root view. If the DOM is not ready yet, onViewCreated
            // sends the event when the view arrives while the page is visible.
            if (isDomCreated && !isPreLoad()) {
                mInstance.onViewAppear();
            }
            // The tab bar callback is set again on each show, so the activity reports tab changes
            // to the page now visible.
            if (getActivity() instanceof PageBaseActivity && !isPreLoad()) {
                ((IHybridPage) getActivity()).setTabBarCallback(mTabBarCallback);
            }

            // A new screenshot listener is created on each show and stopped in onInVisible. Each
            // shot is sent to script as a base64 image in an onScreenShot global event.
            if (observeScreenShot) {
                mScreenShotListenManager = ScreenShotListenManager.newInstance(getActivity());
                mScreenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {

                    @Override
                    public void onShot(String imagePath) {
                        // The image is taken from the activity by ImageTool, not read from
                        // imagePath. The bitmap is recycled only after the base64 string has been
                        // built from it.
                        Bitmap source = ImageTool.getScreenShot(getActivity());
                        String base64img = ImageTool.compressImageBase64(source);
                        try {
                            if (source != null) {
                                source.recycle();
                                source = null;
                            }
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("screenShot", base64img);
                            mInstance.fireGlobalEventCallback("onScreenShot", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                mScreenShotListenManager.startListen();
            }
        }
    }

    /**
     * Mirror of onVisible: the instance gets the disappear event unless the page is preloaded, the
     * badges are hidden, and screenshot listening is stopped and released.
     */
    @Override
    public void onInVisible() {
        super.onInVisible();

        if (mInstance != null && !isPreLoad()) {
            mInstance.onViewDisappear();
        }
        jsnRedPointManager.setViewAppear(false);
        jsnRedPointManager.hideRedPointer();
        if (observeScreenShot && mScreenShotListenManager != null) {
            mScreenShotListenManager.stopListen();
            mScreenShotListenManager = null;
        }
    }

    /**
     * One receiver handles the global login broadcasts, the local framework-reload broadcast and
     * the offline update broadcasts.
     */
    private BroadcastReceiver mReceiver;

    /**
     * 注册广播注册器
     */
    private void registerBroadcastReceiver() {
        // Registers the same receiver in three ways: globally for ONLOGINOUT and ONLOGINSUCCESS,
        // locally for js_framework_reload, and through OfflineUpadteBroadcastManager.
        mReceiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ONLOGINOUT");
        filter.addAction("ONLOGINSUCCESS");
        getActivity().registerReceiver(mReceiver, filter);

        IntentFilter debugf = new IntentFilter();
        debugf.addAction("js_framework_reload");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, debugf);

        // The receiver's OFFLINE_PACK_UPDATE branch depends on this registration to pass update
        // results on to the handler.
        offlineUpadteBroadcastManager = new OfflineUpadteBroadcastManager(getContext(), mReceiver);
        offlineUpadteBroadcastManager.registerReceiver();

    }


    private OfflineUpadteBroadcastManager offlineUpadteBroadcastManager;

    /**
     * 解除广播注册器
     */
    private void unregisterBroadcastReceiver() {
        // Undoes all three registrations; the offline manager is unregistered only if it was
        // created.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

            if (offlineUpadteBroadcastManager != null) {
                offlineUpadteBroadcastManager.unregisterReceiver();
            }

        }
        mReceiver = null;
    }

    /**
     * 加载离线更新包
     */
    private void loadOfflinePack() {
        // Asks the offline pack manager about mUri. useLocal renders the returned local address,
        // download fetches the returned URL and starts hot refresh, and a null answer renders mUri
        // locally. A list with any other first entry loads nothing.
        String url = mUri.toString();
        List<Object> list = H5OfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(url);
        if (list != null) {
            if ("useLocal".equalsIgnoreCase((String) list.get(0))) {
                mUri = Uri.parse((String) list.get(1));
                loadWXfromLocal(false);
            } else if ("download".equalsIgnoreCase((String) list.get(0))) {
                mUri = Uri.parse((String) list.get(1));
                loadWXfromService((String) list.get(1));
                startHotRefresh();
            }
        } else {
            loadWXfromLocal(false);
        }
    }

    /**
     * 开始进行圈圈动画
     */

    private ImageView gifimageView;
    private LinearLayout loadPage;

    /**
     * Shows a loading indicator at most once until processPageFinishedAnimation resets the flag,
     * and never while the activity is missing or finishing. A configured preload_icon is shown
     * from assets under gmu/gmu_icon; otherwise a rotating circle is shown unless
     * disableShowLoading is "true".
     */
    private void processPageStartedAnimation() {

        if (loadingAnimationShown || getActivity() == null || getActivity().isFinishing()){
            return;
        }
        loadingAnimationShown = true;
        if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
            gifimageView = new ImageView(getActivity());
            try {
                // A .gif icon is loaded as an animated GIF through Glide. Other names load as PNG,
                // with .png appended when it is missing, so spin becomes gmu/gmu_icon/spin.png.
                if (mGmuConfig.getConfig().getString("preload_icon").contains(".gif")) {
                    String gifPath = "file:///android_asset/gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon");
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA);
                    Glide.with(this).asGif().load(gifPath).apply(options).into(gifimageView);
                } else {
                    String gifPath = null;
                    if (mGmuConfig.getConfig().getString("preload_icon").contains(".png")) {
                        gifPath = "file:///android_asset/gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon");
                    } else {
                        gifPath = "file:///android_asset/gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon") + ".png";
                    }

                    Glide.with(this).load(gifPath).into(gifimageView);
                }

                // Sizing opens the asset a second time. A GIF uses its movie's natural size; a PNG
                // reaching 50 dp in either dimension gets the 50 dp width with the height kept in
                // proportion. An IO error leaves the view without layout params but still adds it.
                try {
                    FrameLayout.LayoutParams param;
                    if (mGmuConfig.getConfig().getString("preload_icon").contains(".gif")) {
                        InputStream inputReader = getActivity().getAssets().open("gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon"));

                        Movie movie = Movie.decodeStream(inputReader);
                        inputReader.close();

                        param = new FrameLayout.LayoutParams(movie.width(), movie.height());
                    } else {
                        InputStream inputReader;
                        if (mGmuConfig.getConfig().getString("preload_icon").contains(".png")) {
                            inputReader = getActivity().getAssets().open("gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon"));
                        } else {
                            inputReader = getActivity().getAssets().open("gmu/gmu_icon/" + mGmuConfig.getConfig().getString("preload_icon") + ".png");
                        }

                        Bitmap image = BitmapFactory.decodeStream(inputReader);
                        inputReader.close();


                        int originalWidth = image.getWidth();
                        int originalHeight = image.getHeight();

                        int width = originalWidth;
                        int height = originalHeight;

                        int baseValue = GmuUtils.dip2px(getActivity(),50);

                        // For a 300 by 150 px PNG with a base of 150 px (50 dp at density 3.0),
                        // the width becomes 150 and the height becomes 150 / 300 × 150 = 75.
                        if (originalWidth >= baseValue || originalHeight >= baseValue) {
                            width = baseValue;
                            height = (int) (((float) originalHeight / originalWidth) * baseValue);
                        }

                        param = new FrameLayout.LayoutParams(width, height);
                    }
                    param.gravity = Gravity.CENTER;
                    gifimageView.setLayoutParams(param);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The view is added to getContainer rather than mContainer, and
                // processPageFinishedAnimation removes it from the same place.
                getContainer().addView(gifimageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            try {
                // The circle is shown when there is no config, or when disableShowLoading is
                // anything other than the string true.
                if (mGmuConfig == null || mGmuConfig.getConfig() == null || !mGmuConfig.getConfig().has("disableShowLoading") || !mGmuConfig.getConfig().getString("disableShowLoading").equals("true")) {
                    loadPage = new LinearLayout(getActivity());
                    loadPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    loadPage.setGravity(Gravity.CENTER);
                    loadPage.setOrientation(LinearLayout.VERTICAL);
                    imageView = new ImageView(getActivity());
                    imageView.setImageResource(R.drawable.circle_loading);
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(param);
                    loadPage.addView(imageView);
                    Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hljsn_tip);
                    LinearInterpolator lin = new LinearInterpolator();
                    operatingAnim.setInterpolator(lin);
                    if (operatingAnim != null) {
                        imageView.startAnimation(operatingAnim);
                    }
                    getContainer().addView(loadPage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    private ImageView imageView;

    /**
     * Resets the shown flag and removes whichever indicator the same config check picked in
     * processPageStartedAnimation, so the config must not change between the two calls.
     */
    private void processPageFinishedAnimation() {
        loadingAnimationShown = false;
        if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
            getContainer().removeView(gifimageView);
        } else {
            try {
                if (mGmuConfig == null || mGmuConfig.getConfig() == null || !mGmuConfig.getConfig().has("disableShowLoading") || !mGmuConfig.getConfig().getString("disableShowLoading").equals("true")) {
                    if (loadPage != null) {
                        loadPage.clearAnimation();
                        getContainer().removeView(loadPage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dispatches broadcasts by action. The offline update result is posted to mWXHandler rather
     * than handled here, so it is processed in handleMessage.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // js_framework_reload reloads from mUri at once: by download for http or https,
            // otherwise with a fresh local instance. The fallback template address is left alone.
            if ("js_framework_reload".equals(intent.getAction())) {
                //重新加载页面
                if (mUri != null && !"http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js".equals(mUri.toString())) {
                    if (TextUtils.equals(mUri.getScheme(), "http") || TextUtils.equals(mUri.getScheme(), "https")) {
                        loadWXfromService(mUri.toString());
                    } else {
                        loadWXfromLocal(true);
                    }
                }
            } else if ("ONLOGINOUT".equals(intent.getAction())) {
                // Logout only marks the page for reload. The reload waits for the next onVisible
                // and happens only if enableReloadPageForUserStatus is true.
                if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
                    if (mGmuConfig.getConfig().has("enableReloadPageForUserStatus") && mGmuConfig.getConfig().optBoolean("enableReloadPageForUserStatus")) {
                        needrefresh = true;
                    }
                }
            } else if ("ONLOGINSUCCESS".equals(intent.getAction())) {
                onLoginSuccess();
            } else if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
                // The result is read from an int extra whose key is the page's virtual domain,
                // with 0 as the default.
                String url = mGmuConfig.getInputParams().optString("startPage");
                String domain = H5OfflinePackManager.getInstance().getVirtualDomain(url);
                int result = intent.getIntExtra(domain, 0);
                Message m = mWXHandler.obtainMessage();
                m.obj = result;
                m.what = OFFLINE_PACK_UPDATE_FINISH;
                mWXHandler.sendMessage(m);
            }
        }
    }

    /**
     * Finds the page below this one, then either opens a target GMU from the arguments and
     * notifies that page, or simply returns to it when there is no target.
     */
    private void onLoginSuccess() {
        Bundle bundle = getArguments();
        Object webPage = null;
        int pageCount = HybridCore.getInstance().getPageManager().getPageCount();
        // Starts at pageCount - 2 to skip the top entry. It takes the first Fragment found, or any
        // Activity that is not the current one.
        for (int i = (pageCount - 2); i >= 0; i--) {
            Object page = HybridCore.getInstance().getPageManager().getPageAt(i);
            if (page instanceof Fragment) {
                webPage = page;
                break;
            } else if (page instanceof Activity) {
                if (page != HybridCore.getInstance().getPageManager().getCurrentActivity()) {
                    webPage = page;
                    break;
                }
            }
        }
        // With a targetGmuName, the target opens with isFromLoginWebPage added to its extra
        // params, this page closes, and the page found below receives onLoginSuccess.
        String targetGmuName = bundle.getString("targetGmuName");
        if (!TextUtils.isEmpty(targetGmuName)) {
            String targetPageId = bundle.getString("targetPageId");
            Bundle targetArguments = bundle.getBundle("targetArguments");
            String targetExtraParamsStr = bundle.getString("targetExtraParams");
            org.json.JSONObject targetExtraParams = null;
            if (!TextUtils.isEmpty(targetExtraParamsStr)) {
                try {
                    targetExtraParams = new org.json.JSONObject(targetExtraParamsStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Missing or unparseable targetExtraParams becomes an empty object, so the flag can
            // always be added.
            if (targetExtraParams == null) {
                targetExtraParams = new org.json.JSONObject();
            }
            try {
                targetExtraParams.put("isFromLoginWebPage", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The target opens only while the stack is short: at most four pages in preview mode,
            // and at most two otherwise.
            if (GmuManager.getInstance().getPreviewStatus()) {
                if (HybridCore.getInstance().getPageManager().getPageCount() <= 4) {
                    GmuManager.getInstance().openGmu(getActivity(), targetGmuName, targetPageId, targetExtraParams, targetArguments);
                }
            } else {
                if (HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
                    GmuManager.getInstance().openGmu(getActivity(), targetGmuName, targetPageId, targetExtraParams, targetArguments);
                }
            }
            // This page is removed from the page manager and its activity is finished before the
            // page below receives the message.
            HybridCore.getInstance().getPageManager().removePage(this);
            this.getActivity().finish();
            // A NavigationFragment receives the message itself. Other fragments pass it through
            // their GMUActivity, and an activity receives it only if it is a GMUActivity.
            if (webPage instanceof Fragment) {
                //open gmu
                if (webPage instanceof NavigationFragment) {
                    ((NavigationFragment) webPage).onMessage("onLoginSuccess", null);
                } else {
                    if (((Fragment) webPage).getActivity() instanceof GMUActivity) {
                        ((GMUActivity) ((Fragment) webPage).getActivity()).onMessage("onLoginSuccess", null);
                    }
                }
            } else if (webPage instanceof Activity) {
                if (webPage instanceof GMUActivity) {
                    ((GMUActivity) webPage).onMessage("onLoginSuccess", null);
                }
            }
        } else {//从ss页面打开的登录页面，不需要传callback，只要pop回ss页面即可
            // Without a target, a CommonJsNativeFragment below is reached through the page
            // manager's back, and any other page by finishing this activity. When no page was
            // found, nothing happens.
            if (callbackUrl == null) {
                if (webPage == null) {

                } else {
                    if (webPage instanceof CommonJsNativeFragment) {
                        HybridCore.getInstance().getPageManager().back();
                    } else {
                        this.getActivity().finish();
                    }
                }
            }
        }
    }


    /**
     * Reloads when needrefresh is set: by download for http or https, otherwise with a new local
     * instance. The flag is cleared in every case, including a null mUri or the fallback template
     * address.
     */
    private void needref() {
        if (needrefresh && mUri != null) {
            if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js".equals(mUri.toString())) {
                needrefresh = false;
                return;
            }
            if (TextUtils.equals(mUri.getScheme(), "http") || TextUtils.equals(mUri.getScheme(), "https")) {
                loadWXfromService(mUri.toString());
            } else {
                loadWXfromLocal(true);
            }
        }
        needrefresh = false;
    }

    private boolean handleButtonAction(String actionString) {
        if (!TextUtils.isEmpty(actionString)) {
            if (actionString.startsWith("http://") || actionString.startsWith("https://")) {
                if (actionString.indexOf(".js")>-1){
                    GmuManager.getInstance().openGmu(getActivity(), "gmu://jsnative?startPage=" + URLEncoder.encode(actionString), null, null);
                }else{
                    GmuManager.getInstance().openGmu(getActivity(), "gmu://web?startPage=" + URLEncoder.encode(actionString), null, null);
                }
                return true;
            } else if (actionString.startsWith("gmu://")) {
                GmuManager.getInstance().openGmu(getActivity(), actionString, null, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends {data:{result:success,status:click}} to the script callback and keeps the callback
     * alive so the same button can fire again. Returns true whenever a callback exists, even if
     * building the payload failed.
     */
    private boolean handleButtonJsCallback(JSCallback callback) {
        if (callback != null) {
            org.json.JSONObject resultObject = new org.json.JSONObject();
            org.json.JSONObject data = new org.json.JSONObject();
            try {
                resultObject.put("result", "success");
                resultObject.put("status", "click");
                data.put("data", resultObject);
                JSONObject fastData = JSON.parseObject(data.toString());
                callback.invokeAndKeepAlive(fastData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Click order for all four header buttons: a custom action from the add methods wins over the
     * view tag, then that action is tried, then the JS callback, and only then the base class
     * default.
     */
    @Override
    public void onRight1ButtonClicked(View v) {
        String actionString;

        if (mCustomRightButtonAction != null) {
            actionString = mCustomRightButtonAction;
        } else {
            actionString = (String) v.getTag();
        }
        if (!handleButtonAction(actionString)) {
            if (!handleButtonJsCallback(mRight1ButtonCallback)) {
                super.onRight1ButtonClicked(v);
            }
        }
    }

    /**
     * Same order, using the second right button's action and callback.
     */
    @Override
    public void onRight2ButtonClicked(View v) {
        String actionString;

        if (mCustomRightButtonAction2 != null) {
            actionString = mCustomRightButtonAction2;
        } else {
            actionString = (String) v.getTag();
        }
        if (!handleButtonAction(actionString)) {
            if (!handleButtonJsCallback(mRight2ButtonCallback)) {
                super.onRight2ButtonClicked(v);
            }
        }
    }

    /**
     * Same order, using the first left button's action and callback.
     */
    @Override
    public void onLeft1ButtonClicked(View v) {
        String actionString;

        if (mCustomLeftButtonAction != null) {
            actionString = mCustomLeftButtonAction;
        } else {
            actionString = (String) v.getTag();
        }
        if (!handleButtonAction(actionString)) {
            if (!handleButtonJsCallback(mLeft1ButtonCallback)) {
                super.onLeft1ButtonClicked(v);
            }
        }
    }

    /**
     * Same order, using the second left button's action and callback.
     */
    @Override
    public void onLeft2ButtonClicked(View v) {
        String actionString;

        if (mCustomLeftButtonAction2 != null) {
            actionString = mCustomLeftButtonAction2;
        } else {
            actionString = (String) v.getTag();
        }
        if (!handleButtonAction(actionString)) {
            if (!handleButtonJsCallback(mLeft2ButtonCallback)) {
                super.onLeft2ButtonClicked(v);
            }
        }
    }

    /**
     * Action strings stored by addLeftButton and addRightButton for each slot; the click handlers
     * prefer these over the button tags.
     */
    private String mCustomLeftButtonAction;
    private String mCustomRightButtonAction;
    private String mCustomLeftButtonAction2;
    private String mCustomRightButtonAction2;
    /**
     * Manages the four badge views that onCreateContentView registers against the header.
     */
    private RedPointerManager jsnRedPointManager;
    private BadgeRedView[] mRedPointView;
    /**
     * Script callbacks for each header button, invoked on click when no action string applies, and
     * cleared whenever the matching button is hidden.
     */
    private JSCallback mLeft1ButtonCallback;
    private JSCallback mLeft2ButtonCallback;
    private JSCallback mRight1ButtonCallback;
    private JSCallback mRight2ButtonCallback;

    /**
     * Sets up the first left button from script params. An icon, either a local PNG name or an
     * http/https address, takes priority over a title. With neither, the button is hidden, its
     * callback cleared and left_item set to null; null params hide the button but leave left_item
     * unchanged.
     */
    public void setLeftButtonCallback(JSONObject params, JSCallback callback) {
        if (getHeader() != null) {
            if (params == null) {
                getHeader().getLeftBtn1().setVisibility(View.INVISIBLE);
                getHeader().getLeftBtn1().setText(null);
                mLeft1ButtonCallback = null;
                getHeader().getLeftBtn1().setBackgroundDrawable(null);
            } else {
                try {
                    org.json.JSONObject parm = new org.json.JSONObject(params.toJSONString());
                    final String icon = parm.optString("icon");
                    final String title = parm.optString("title");
                    if (!TextUtils.isEmpty(icon)) {
                        mLeft1ButtonCallback = callback;
                        getHeader().getLeftBtn1().setVisibility(View.VISIBLE);

                        try {
                            final Drawable img;

                            if (!icon.startsWith("http://") && !icon.startsWith("https://")) {
                                InputStream input;
                                // Local icons come from assets when no GMU file path is set, and
                                // from that directory otherwise. Both use gmu/gmu_icon/<name>.png,
                                // so back becomes gmu/gmu_icon/back.png.
                                if (TextUtils.isEmpty(GmuManager.getInstance().getGmuFilePath())) {
                                    input = this.getActivity().getApplicationContext().getAssets().open(
                                            String.format("gmu/gmu_icon/%s.png", icon));
                                } else {
                                    input = new FileInputStream(GmuManager.getInstance().getGmuFilePath() + "/" +
                                            String.format("gmu/gmu_icon/%s.png", icon));
                                }

                                img = new BitmapDrawable(BitmapFactory.decodeStream(input));
                                input.close();
                                getHeader().getLeftBtn1().setBackgroundDrawable(img);
                            } else {
                                // Remote icons load on a background thread and are applied later;
                                // the callback and visibility are already set by then.
                                requestImageFromService(icon, true);

                            }
                            mGmuConfig.setStringValue("navigationbar", "left_item", parm);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(title)) {
                        mLeft1ButtonCallback = callback;
                        getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
                        getHeader().getLeftBtn1().setText(title);
                        mGmuConfig.setStringValue("navigationbar", "left_item", parm);
                    } else {
                        getHeader().getLeftBtn1().setVisibility(View.INVISIBLE);
                        getHeader().getLeftBtn1().setText(null);
                        mLeft1ButtonCallback = null;
                        getHeader().getLeftBtn1().setBackgroundDrawable(null);
                        mGmuConfig.setStringValue("navigationbar", "left_item", null);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            getHeader().getLeftBtn1().requestLayout();
        }
    }

    /**
     * Follows the same rules as setLeftButtonCallback, applied to the second right button and
     * saved as right_item2.
     */
    public void setRight2ButtonCallback(JSONObject params, JSCallback callback) {
        if (getHeader() != null) {
            if (params == null) {
                getHeader().getRightBtn2().setVisibility(View.INVISIBLE);
                getHeader().getRightBtn2().setText(null);
                mRight2ButtonCallback = null;
                getHeader().getRightBtn2().setBackgroundDrawable(null);
            } else {
                try {
                    org.json.JSONObject parm = new org.json.JSONObject(params.toJSONString());
                    final String icon = parm.optString("icon");
                    final String title = parm.optString("title");
                    if (!TextUtils.isEmpty(icon)) {
                        mRight2ButtonCallback = callback;
                        getHeader().getRightBtn2().setVisibility(View.VISIBLE);

                        try {
                            final Drawable img;
                            if (!icon.startsWith("http://") && !icon.startsWith("https://")) {
                                InputStream input;
                                if (TextUtils.isEmpty(GmuManager.getInstance().getGmuFilePath())) {
                                    input = this.getActivity().getApplicationContext().getAssets().open(
                                            String.format("gmu/gmu_icon/%s.png", icon));
                                } else {
                                    input = new FileInputStream(GmuManager.getInstance().getGmuFilePath() + "/" +
                                            String.format("gmu/gmu_icon/%s.png", icon));
                                }
                                img = new BitmapDrawable(BitmapFactory.decodeStream(input));
                                input.close();
                                getHeader().getRightBtn2().setBackgroundDrawable(img);
                            } else {
                                requestImageFromService(icon, false);
                            }
                            mGmuConfig.setStringValue("navigationbar", "right_item2", parm);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(title)) {
                        mRight2ButtonCallback = callback;
                        getHeader().getRightBtn2().setVisibility(View.VISIBLE);
                        getHeader().getRightBtn2().setText(title);
                        mGmuConfig.setStringValue("navigationbar", "right_item2", parm);
                    } else {
                        getHeader().getRightBtn2().setVisibility(View.INVISIBLE);
                        getHeader().getRightBtn2().setText(null);
                        mRight2ButtonCallback = null;
                        getHeader().getRightBtn2().setBackgroundDrawable(null);

                        mGmuConfig.setStringValue("navigationbar", "right_item2", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            getHeader().getRightBtn2().requestLayout();
        }
    }

    /**
     * @param json          红点数据
     * @param tag           	标识
     */
    public void addLeftButton(org.json.JSONObject json, final String tag, String title, Bitmap bitmap, String actionString, JSCallback callback) {
        // Fills the first left slot if it is GONE, otherwise the second, and stores the callback
        // and action for that slot; a bitmap takes priority over a title. An INVISIBLE first
        // button still sends the new button to the second slot. Nothing happens when both title
        // and bitmap are null.
        if ((title != null || bitmap != null) && getHeader() != null) {
            if (getHeader().getLeftBtn1().getVisibility() == View.GONE) {
                mLeft1ButtonCallback = callback;
                getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
                mCustomLeftButtonAction = actionString;
                if (bitmap != null) {
                    Drawable img = new BitmapDrawable(bitmap);
                    getHeader().getLeftBtn1().setBackgroundDrawable(img);
                    getHeader().getLeftBtn1().setText(null);
                } else if (title != null) {
                    getHeader().getLeftBtn1().setText(title);
                    getHeader().getLeftBtn1().setBackgroundDrawable(null);
                }
                // With a tag, red-point data is shown in badge 2 (or 3 for the second slot) and
                // tagged with the markTag id. Without a tag, the badge is deleted and the action
                // is also stored as the view tag for the click handler.
                if (!TextUtils.isEmpty(tag)) {
                    jsnRedPointManager.showRedPointer(json, 2);
                    jsnRedPointManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 2, tag);
                } else {
                    jsnRedPointManager.deleteRedPointer(2);
                    getHeader().getLeftBtn1().setTag(actionString);
                }
                getHeader().getLeftBtn1().requestLayout();
            } else {
                mLeft2ButtonCallback = callback;
                getHeader().getLeftBtn2().setVisibility(View.VISIBLE);
                mCustomLeftButtonAction2 = actionString;
                if (bitmap != null) {
                    Drawable img = new BitmapDrawable(bitmap);
                    getHeader().getLeftBtn2().setBackgroundDrawable(img);
                    getHeader().getLeftBtn2().setText(null);
                } else if (title != null) {
                    getHeader().getLeftBtn2().setText(title);
                    getHeader().getLeftBtn2().setBackgroundDrawable(null);
                }
                if (!TextUtils.isEmpty(tag)) {
                    jsnRedPointManager.showRedPointer(json, 3);
                    jsnRedPointManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 3, tag);
                } else {
                    jsnRedPointManager.deleteRedPointer(3);
                    getHeader().getLeftBtn2().setTag(actionString);
                }
                getHeader().getLeftBtn2().requestLayout();
            }
        }
    }

    /**
     * Removes the second left button first if it is visible. Otherwise it hides the first one only
     * if it has an action tag, a callback or a badge tag, so a first button with none of these
     * stays.
     */
    public void removeLeftButton() {
        if (getHeader() != null) {
            if (getHeader().getLeftBtn2().getVisibility() == View.VISIBLE) {
                getHeader().getLeftBtn2().setVisibility(View.GONE);
                getHeader().getLeftBtn2().setText(null);
                getHeader().getLeftBtn2().setBackgroundDrawable(null);
                mLeft2ButtonCallback = null;
                getHeader().getLeftBtn2().requestLayout();
                jsnRedPointManager.deleteRedPointer(3);
            } else {
                String actionString = (String) getHeader().getLeftBtn1().getTag();
                String tagObj = null;
                // Badge 2 belongs to the first left button; its tag is read with the markTag id
                // that addLeftButton set.
                if (mRedPointView[2] != null) {
                    tagObj = (String) mRedPointView[2].getTag(ResUtil.getID(getActivity(), "markTag"));
                }
                if (null != actionString ||
                        null != mLeft1ButtonCallback ||
                        null != tagObj) {
                    getHeader().getLeftBtn1().setVisibility(View.GONE);
                    getHeader().getLeftBtn1().setText(null);
                    getHeader().getLeftBtn1().setBackgroundDrawable(null);
                    mLeft1ButtonCallback = null;
                    getHeader().getLeftBtn1().requestLayout();
                    jsnRedPointManager.deleteRedPointer(2);
                }
            }
        }
    }

    /**
     * @param json     红点数据
     * @param tag           标识
     */
    public void addRightButton(org.json.JSONObject json, String tag, String title, Bitmap bitmap, String actionString, JSCallback callback) {
        // Uses the same slot rules as addLeftButton for the right buttons, with badges 0 and 1.
        // Unlike the left side, a call with neither title nor bitmap still fills a slot.
        if (getHeader() != null) {
            if (getHeader().getRightBtn1().getVisibility() == View.GONE) {
                mRight1ButtonCallback = callback;
                getHeader().getRightBtn1().setVisibility(View.VISIBLE);
                mCustomRightButtonAction = actionString;
                if (bitmap != null) {
                    Drawable img = new BitmapDrawable(bitmap);
                    getHeader().getRightBtn1().setBackgroundDrawable(img);
                    getHeader().getRightBtn1().setText(null);
                } else if (title != null) {
                    getHeader().getRightBtn1().setText(title);
                    getHeader().getRightBtn1().setBackgroundDrawable(null);
                }
                if (!TextUtils.isEmpty(tag)) {
                    jsnRedPointManager.showRedPointer(json, 0);
                    jsnRedPointManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 0, tag);
                } else {
                    jsnRedPointManager.deleteRedPointer(0);
                    getHeader().getRightBtn1().setTag(actionString);
                }
                getHeader().getRightBtn1().requestLayout();
            } else {
                mRight2ButtonCallback = callback;
                getHeader().getRightBtn2().setVisibility(View.VISIBLE);
                mCustomRightButtonAction2 = actionString;
                if (bitmap != null) {
                    Drawable img = new BitmapDrawable(bitmap);
                    getHeader().getRightBtn2().setBackgroundDrawable(img);
                    getHeader().getRightBtn2().setText(null);
                } else if (title != null) {
                    getHeader().getRightBtn2().setText(title);
                    getHeader().getRightBtn2().setBackgroundDrawable(null);
                }
                if (!TextUtils.isEmpty(tag)) {
                    jsnRedPointManager.showRedPointer(json, 1);
                    jsnRedPointManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 1, tag);
                } else {
                    jsnRedPointManager.deleteRedPointer(1);
                    getHeader().getRightBtn2().setTag(actionString);
                }
                getHeader().getRightBtn2().requestLayout();
            }
        }
    }

    /**
     * Hides the second right button if it is visible, otherwise the first if it is visible,
     * clearing its text, background, callback and badge. No other condition applies, unlike
     * removeLeftButton.
     */
    public void removeRightButton() {
        if (getHeader() != null) {
            if (getHeader().getRightBtn2().getVisibility() == View.VISIBLE) {
                getHeader().getRightBtn2().setVisibility(View.GONE);
                getHeader().getRightBtn2().setText(null);
                getHeader().getRightBtn2().setBackgroundDrawable(null);
                mRight2ButtonCallback = null;
                getHeader().getRightBtn2().requestLayout();
                jsnRedPointManager.deleteRedPointer(1);
            } else if (getHeader().getRightBtn1().getVisibility() == View.VISIBLE) {
                getHeader().getRightBtn1().setVisibility(View.GONE);
                getHeader().getRightBtn1().setText(null);
                getHeader().getRightBtn1().setBackgroundDrawable(null);
                mRight1ButtonCallback = null;
                getHeader().getRightBtn1().requestLayout();
                jsnRedPointManager.deleteRedPointer(0);
            }
        }
    }

    /**
     * Handles a scanned code: a dynamic/replace path starts the dynamic intent, a _wx_devtool
     * query points the engine at that debug proxy and reloads the page, and other http or https
     * codes without _wx_debug open in the jsnative GMU.
     */
    private void handleScanUrl(String code) {

        if (code == null || TextUtils.isEmpty(code)) {
            return;
        }
        Uri uri = Uri.parse(code);
        if (uri.getPath().contains("dynamic/replace")) {
            Intent intent = new Intent("weex.intent.action.dynamic", uri);
            intent.addCategory("weex.intent.category.dynamic");
            startActivity(intent);
        } else if (uri.getQueryParameterNames().contains("_wx_devtool")) { // the scheme is used for weex debug
            if (!BaseTool.isApkDebugable(getActivity())) { // only a debuggable build connects to a debugger
                return;
            }
            // The proxy address and connectable flag are set before WXSDKEngine.reload so the
            // reload picks them up.
            WXEnvironment.sRemoteDebugProxyUrl = uri.getQueryParameter("_wx_devtool");
            WXEnvironment.sDebugServerConnectable = true;
            WXSDKEngine.reload(WXEnvironment.getApplication(), false);
            Toast.makeText(getActivity(), "devtool", Toast.LENGTH_SHORT).show();
            if (mUri != null) {
                if (TextUtils.equals(mUri.getScheme(), "http") || TextUtils.equals(mUri.getScheme(), "https")) {
                    loadWXfromService(mUri.toString());
                } else {
                    loadWXfromLocal(true);
                }
            }
        } else if (!code.contains("_wx_debug") && (TextUtils.equals("http", uri.getScheme()) || TextUtils.equals("https", uri.getScheme()))) {

            String weexTpl = uri.getQueryParameter("_wx_tpl");
            String pageUrl = TextUtils.isEmpty(weexTpl) ? uri.toString() : weexTpl;
            Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();
            GmuManager.getInstance().openGmu(getActivity(), "gmu://jsnative?startPage=" + URLEncoder.encode(pageUrl));
        }
    }

    /**
     * Loads the scanning plugin's JSAPI class by name and drives it by reflection. It first
     * installs a callback whose success path passes result to handleScanUrl, then calls scan with
     * an empty JSON object. The other callback methods ignore their input, and getBundleUrl
     * returns null.
     */
    public void scan() {
        Class scanApiClass = ClassManager.getClass("com.wellebex.scanninggmu.JSAPI.LightJSAPI");

        Object scanApi = ClassManager.newInstance(scanApiClass);
        String methodName = "setPluginCallback";
        Class<?>[] parameterTypes = new Class<?>[]{IPluginCallback.class};
        Object[] args = new Object[]{new IPluginCallback() {
            @Override
            public String getBundleUrl() {
                return null;
            }

            @Override
            public void sendSuccessInfoJavascript(org.json.JSONObject jsonObj) {
                if (jsonObj != null && jsonObj.has("result")) {
                    String code = null;
                    try {
                        code = jsonObj.getString("result");
                        handleScanUrl(code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void sendSuccessInfoJavascript(JSONArray jsonArray) {

            }

            @Override
            public void sendFailInfoJavascript(org.json.JSONObject jsonObj, String s, String s1) {

            }

            @Override
            public void sendFailInfoJavascript(String dataCode, String errCode, String state, String configId) {

            }
        }};
        // setPluginCallback has to be invoked before scan so the result has somewhere to go.
        ClassManager.invoke(scanApi, methodName, args, parameterTypes);
        org.json.JSONObject arg = new org.json.JSONObject();
        methodName = "scan";
        parameterTypes = new Class<?>[]{org.json.JSONObject.class};
        args = new Object[]{arg};
        ClassManager.invoke(scanApi, methodName, args, parameterTypes);
    }

    /**
     * Downloads the icon off the main thread, then sets it on the first left button or the second
     * right button on the UI thread. Failures, including a detached fragment when the download
     * ends, are printed and dropped.
     */
    public void requestImageFromService(final String icon, final boolean isLeft) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = ImageTool.getImageFromUrl(icon);
                    final Drawable img = new BitmapDrawable(bitmap);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isLeft) {
                                getHeader().getLeftBtn1().setBackgroundDrawable(img);
                            } else {
                                getHeader().getRightBtn2().setBackgroundDrawable(img);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 进入前后台监听
     */
    protected void setAPPStateListener() {
        // Registers background and foreground callbacks keyed by this fragment's hashCode, each
        // sent to script as the AppDidEnterBackground or AppWillEnterForeground global event. The
        // synchronous offline-pack path returns before this call, so those pages register nothing
        // here.
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setAPPStateListener(hashCode(), new IAPPStateListener() {
                @Override
                public void onAPPEnterBackground() {
                    mInstance.fireGlobalEventCallback("AppDidEnterBackground", null);
                }

                @Override
                public void onEnterForeground() {
                    mInstance.fireGlobalEventCallback("AppWillEnterForeground", null);
                }
            });
        }
    }



    /**
     * 刷新当前页面
     */
    public void refreshCurrenPage() {
        // Follows the same reload rules as the js_framework_reload broadcast; refreshPage
        // delegates here.
        if (mUri != null && !"http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js".equals(mUri.toString())) {
            if (TextUtils.equals(mUri.getScheme(), "http") || TextUtils.equals(mUri.getScheme(), "https")) {
                loadWXfromService(mUri.toString());
            } else {
                loadWXfromLocal(true);
            }
        }
    }
    @Override
    public void refreshPage(){
        refreshCurrenPage();
    }


    /**
     * Scans the start page for word=word pairs and turns on mDisableBack for disableBack or
     * disableSwipeGestureBack equal to true in any letter case. For example, ?disableBack=TRUE&a=1
     * sets the flag.
     */
    private void parseParam(String uri){
        int index = uri.indexOf("?");
        // With no ? in the address, index is -1 and the whole string is scanned.
        if (uri.length() > index + 1){
            String param = uri.substring(index+1);
            Pattern pattern = Pattern.compile("\\w+=\\w+");
            Matcher matcher = pattern.matcher(param);
            if (matcher != null) {
                while (matcher.find()){
                    String pair = matcher.group(0);
                    if (!TextUtils.isEmpty(pair)){
                        String[] keyAndValue = pair.split("=");
                        if (keyAndValue != null && keyAndValue.length > 1 && !TextUtils.isEmpty(keyAndValue[1])) {
                            if (keyAndValue[1].equalsIgnoreCase("true")) {
                                if (keyAndValue[0].equals("disableBack") || keyAndValue[0].equals("disableSwipeGestureBack")) {
                                    mDisableBack = true;
                                }
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * JsNativeNavigatorAdapter
     */

    private static class NavigatorAdapter implements IActivityNavBarSetter {
        /**
         * Every method of this adapter returns false, so it handles none of the navigation bar
         * requests.
         */
        @Override
        public boolean push(String s) {
            return false;
        }

        @Override
        public boolean pop(String s) {
            return false;
        }

        @Override
        public boolean setNavBarRightItem(String s) {
            return false;
        }

        @Override
        public boolean clearNavBarRightItem(String s) {
            return false;
        }

        @Override
        public boolean setNavBarLeftItem(String s) {
            return false;
        }

        @Override
        public boolean clearNavBarLeftItem(String s) {
            return false;
        }

        @Override
        public boolean setNavBarMoreItem(String s) {
            return false;
        }

        @Override
        public boolean clearNavBarMoreItem(String s) {
            return false;
        }

        @Override
        public boolean setNavBarTitle(String s) {
            return false;
        }
    }
}
