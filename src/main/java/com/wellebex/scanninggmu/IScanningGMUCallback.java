package com.wellebex.scanninggmu;

/**
 * 扫码结果回调
 */
public interface IScanningGMUCallback {

    /**
     * @param result 识别出的文本
     */
    void scanResultCallback(String result);
}
