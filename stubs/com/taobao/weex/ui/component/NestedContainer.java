// Stand-in for the Weex SDK's NestedContainer: the host of a nested Weex page (a type only here).
package com.taobao.weex.ui.component;

public interface NestedContainer {
}
