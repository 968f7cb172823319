// Stand-in for the Weex SDK's WXSDKInstance: keeps what the page hands it, calls the render listener
// back, records the events fired to JS and dispatches @JSMethod calls to modules; runs no JS.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    /** errCode passed to onException when render gets an empty template. */
    public static final String ERR_EMPTY_TEMPLATE = "-1002";

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    /** Told when a page creates a nested instance (embed); kept only. */
    public interface NestedInstanceInterceptor {
        void onCreateNestInstance(WXSDKInstance instance, NestedContainer container);
    }

    /** One event fired towards JS: kind is "global", "module" or "component" (ref set for components). */
    public static class FiredEvent {
        public final String kind;
        public final String ref;
        public final String type;
        public final Map<String, Object> params;

        FiredEvent(String kind, String ref, String type, Map<String, Object> params) {
            this.kind = kind;
            this.ref = ref;
            this.type = type;
            this.params = params;
        }
    }

    private final Context mContext;
    private final String mInstanceId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<FiredEvent> mFiredEvents = new CopyOnWriteArrayList<>();
    private final Map<String, WXModule> mModules = new HashMap<>();

    private volatile IWXRenderListener mRenderListener;
    private NestedInstanceInterceptor mNestedInstanceInterceptor;
    private RenderContainer mRenderContainer;
    private String mBundleUrl;
    private String mTemplate;
    private boolean mForceLandScape;
    private int mBackgroundColor;
    private boolean mTrackComponent;
    private volatile boolean mDestroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(sNextId.getAndIncrement());
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void setRenderContainer(RenderContainer container) {
        mRenderContainer = container;
    }

    public RenderContainer getRenderContainer() {
        return mRenderContainer;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public IWXRenderListener getRenderListener() {
        return mRenderListener;
    }

    public void setNestedInstanceInterceptor(NestedInstanceInterceptor interceptor) {
        mNestedInstanceInterceptor = interceptor;
    }

    public void setBundleUrl(String url) {
        mBundleUrl = url;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void setIsForceLandScape(boolean forceLandScape) {
        mForceLandScape = forceLandScape;
    }

    public boolean isForceLandScape() {
        return mForceLandScape;
    }

    public void setBackgroudColor(int color) {
        mBackgroundColor = color;
        if (mRenderContainer != null) {
            mRenderContainer.setBackgroundColor(color);
        }
    }

    public void setTrackComponent(boolean trackComponent) {
        mTrackComponent = trackComponent;
    }

    /**
     * Keeps the template, then on the main looper (as
     * the async renderer would) calls onViewCreated with the render container (a new one when none
     * was set) and onRenderSuccess; an empty template gets onException(ERR_EMPTY_TEMPLATE) instead.
     */
    public void render(String pageName, final String template, Map<String, Object> options,
                       String jsonInitData, WXRenderStrategy flag) {
        mTemplate = template;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IWXRenderListener listener = mRenderListener;
                if (mDestroyed || listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(template)) {
                    listener.onException(WXSDKInstance.this, ERR_EMPTY_TEMPLATE, "template is empty");
                    return;
                }
                if (mRenderContainer == null) {
                    mRenderContainer = new RenderContainer(mContext);
                    mRenderContainer.setBackgroundColor(mBackgroundColor);
                }
                listener.onViewCreated(WXSDKInstance.this, mRenderContainer);
                listener.onRenderSuccess(WXSDKInstance.this, mRenderContainer.getWidth(), mRenderContainer.getHeight());
            }
        });
    }

    public String getTemplate() {
        return mTemplate;
    }

    // ---- events fired towards JS: recorded, module listeners answered ----

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        mFiredEvents.add(new FiredEvent("global", null, eventName, params));
    }

    /** What a component's fireEvent sends to JS for the element ref. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
        mFiredEvents.add(new FiredEvent("component", ref, type, data));
    }

    public boolean checkModuleEventRegistered(String eventName, WXModule module) {
        return module != null && !module.getEventCallbacks(eventName).isEmpty();
    }

    /** Records the event and answers every callback the module registered for it. */
    public void fireModuleEvent(String eventName, WXModule module, Map<String, Object> params) {
        mFiredEvents.add(new FiredEvent("module", null, eventName, params));
        if (module != null) {
            for (JSCallback callback : module.getEventCallbacks(eventName)) {
                callback.invokeAndKeepAlive(params);
            }
        }
    }

    public List<FiredEvent> getFiredEvents() {
        return mFiredEvents;
    }

    // ---- module calls (what the JS bridge does in the real SDK) ----

    /**
     * Calls the @JSMethod named methodName of the module registered under moduleName, on this
     * thread, with one module object per instance. Returns what the method returns.
     */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) {
        try {
            WXModule module = getModule(moduleName);
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)
                        && method.getParameterTypes().length == args.length) {
                    return method.invoke(module, args);
                }
            }
            throw new IllegalArgumentException("no @JSMethod " + moduleName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The module object of this instance for the registered name, created on first use. */
    public synchronized WXModule getModule(String moduleName) throws ReflectiveOperationException {
        WXModule module = mModules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> clazz = WXSDKEngine.getModuleClass(moduleName);
            if (clazz == null) {
                throw new ClassNotFoundException("no module registered as " + moduleName);
            }
            module = clazz.newInstance();
            module.mWXSDKInstance = this;
            mModules.put(moduleName, module);
        }
        return module;
    }

    // ---- lifecycle: the stand-in has no JS to tell; destroy ends the instance ----

    public void onActivityCreate() {
    }

    /**
     * These are empty here, while the real SDK passes each activity callback on to the instance's
     * modules.
     */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : mModules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The real SDK fires "viewappear" to the root element; recorded the same way. */
    public void onViewAppear() {
        fireEvent("_root", "viewappear", null);
    }

    public void onViewDisappear() {
        fireEvent("_root", "viewdisappear", null);
    }

    public void destroy() {
        mDestroyed = true;
        mRenderListener = null;
        WXSDKManager.getInstance().removeInstance(this);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
