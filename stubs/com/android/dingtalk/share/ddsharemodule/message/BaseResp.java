// Stand-in for the DingTalk share SDK's BaseResp: DingTalk's answer to a share.
package com.android.dingtalk.share.ddsharemodule.message;

public class BaseResp {
    public int mErrCode;
    public String mErrStr;
}
