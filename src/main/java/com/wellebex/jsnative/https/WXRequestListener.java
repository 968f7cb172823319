/*
 * WXHttpManager calls this once per request, on the main thread.
 */
package com.wellebex.jsnative.https;

/**
 * WXHttpManager 的下载结果，在主线程回调。
 */
public interface WXRequestListener {

    void onSuccess(WXHttpTask task);

    void onError(WXHttpTask task);
}
