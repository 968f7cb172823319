package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Keeps one WebView made in advance (creating the first WebView of a process is slow). The
 * prepared WebView lives on a MutableContextWrapper over the application context and is moved to
 * the page's context when handed out; the next one is made on the next request.
 */
public class WebViewFactory {
    private static WebView sPrepared;

    /** Makes a WebView ready for the next page; call on the main thread. */
    public static void prepare(Context context) {
        if (sPrepared == null) {
            // Built on the application context so the kept WebView holds no activity.
            sPrepared = create(context.getApplicationContext());
        }
    }

    /** The prepared WebView (or a new one), now running on the given context. */
    public static WebView getWebView(Context context) {
        WebView webView = sPrepared;
        // Handed out once. The next call builds a new WebView unless prepare runs again.
        sPrepared = null;
        // Whether prepared or new, the wrapper is then rebased onto the page's context.
        if (webView == null) {
            webView = create(context.getApplicationContext());
        }
        ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
        return webView;
    }

    static WebView create(Context appContext) {
        WebView webView = new WebView(new MutableContextWrapper(appContext));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        return webView;
    }
}
