// Stand-in for the Weex SDK's WXComponent: a native element of a page; registers itself by instance id
// and ref, builds its host view on createView and applies attributes through setProperty/@WXComponentProp.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.utils.WXLogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mBasicComponentData = basicComponentData;
        if (instance != null && basicComponentData != null) {
            WXSDKManager.getInstance().getWXRenderManager()
                    .registerComponent(instance.getInstanceId(), basicComponentData.getRef(), this);
        }
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** Builds the host view once (the real SDK does this when the element is laid out). */
    public T createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public Context getContext() {
        return mInstance == null ? null : mInstance.getContext();
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public String getRef() {
        return mBasicComponentData == null ? null : mBasicComponentData.getRef();
    }

    public String getComponentType() {
        return mBasicComponentData == null ? null : mBasicComponentData.getComponentType();
    }

    /** Handles one attribute; true when consumed. The base consumes none. */
    protected boolean setProperty(String key, Object param) {
        // Unlike the SDK, whose base setProperty consumes common keys such as opacity and
        // visibility.
        return false;
    }

    /**
     * Each attribute goes to setProperty, and when not consumed to the @WXComponentProp setter of
     * that name; a setter that throws is logged.
     */
    public void updateProperties(Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            if (!setProperty(entry.getKey(), entry.getValue())) {
                invokePropSetter(entry.getKey(), entry.getValue());
            }
        }
    }

    private void invokePropSetter(String key, Object value) {
        for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(key) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(this, convert(value, method.getParameterTypes()[0]));
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // As the SDK does: a failing setter is logged and the other attributes still apply.
                    WXLogUtils.e("WXComponent", "updateProperties " + key + ": "
                            + (e.getCause() != null ? e.getCause() : e));
                }
                return;
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        } else if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
        }
        return value;
    }

    /** Sends an event for this element to JS; the instance records it. */
    public void fireEvent(String type, Map<String, Object> params) {
        if (mInstance != null) {
            mInstance.fireEvent(getRef(), type, params);
        }
    }
}
