// Stand-in for the Weex SDK's WXRenderStrategy: how a bundle is rendered (kept, not acted on).
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
