// Stand-in for the Weex SDK's JSCallback: the answer channel back to a JS caller (a test implements it).
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the JS side drops the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
