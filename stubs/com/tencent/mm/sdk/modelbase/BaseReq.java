// Stand-in for the old WeChat SDK's BaseReq: a request WeChat hands the app (a type only here).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
