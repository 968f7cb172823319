// Stand-in for the Weex SDK's WXWebViewModule: the web module the app extends (nothing of the base is called).
package com.taobao.weex.ui.module;

import com.taobao.weex.common.WXModule;

public class WXWebViewModule extends WXModule {
}
