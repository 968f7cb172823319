// Stand-in for the DingTalk share SDK's BaseReq: a request DingTalk hands the app (a type only here).
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
}
