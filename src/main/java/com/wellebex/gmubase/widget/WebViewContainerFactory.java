package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Keeps one web container made in advance: a FrameLayout holding a WebView from WebViewFactory
 * (child 0), on a MutableContextWrapper that is moved to the page's context when handed out.
 */
public class WebViewContainerFactory {
    private static FrameLayout sPrepared;

    public static void prepare(Context context) {
        if (sPrepared == null) {
            // Built on the application context so the kept container holds no activity.
            sPrepared = create(context.getApplicationContext());
        }
    }

    /** The prepared container (or a new one) on the given context; its WebView is child 0. */
    public static FrameLayout getWebViewContainer(Context context) {
        FrameLayout container = sPrepared;
        // Handed out once. The next call builds a new container unless prepare runs again.
        sPrepared = null;
        // Either way, the container and its WebView each sit on their own wrapper and are both
        // moved to the page's context.
        if (container == null) {
            container = create(context.getApplicationContext());
        }
        ((MutableContextWrapper) container.getContext()).setBaseContext(context);
        ((MutableContextWrapper) getWebView(container).getContext()).setBaseContext(context);
        return container;
    }

    public static WebView getWebView(FrameLayout container) {
        // Relies on create adding the WebView first. Any view inserted before it breaks this cast.
        return (WebView) container.getChildAt(0);
    }

    private static FrameLayout create(Context appContext) {
        FrameLayout container = new FrameLayout(new MutableContextWrapper(appContext));
        container.addView(WebViewFactory.create(appContext), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }
}
