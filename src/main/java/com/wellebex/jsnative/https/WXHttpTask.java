/*
 * One bundle download: the caller fills url and requestListener, and WXHttpManager fills response.
 */
package com.wellebex.jsnative.https;

/**
 * 一次 bundle 下载：请求地址、结果监听和下载结果。
 */
public class WXHttpTask {

    public String url;
    public WXRequestListener requestListener;
    public WXHttpResponse response;

    /** 下载结果：HTTP 状态码和响应体。 */
    public static class WXHttpResponse {
        public int code;
        public byte[] data;
    }
}
