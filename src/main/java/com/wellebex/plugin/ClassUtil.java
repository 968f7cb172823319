/*
 * Maps a dotted JS bridge action name such as quote.getList to the fully qualified name of the
 * class that serves it. Exact names and prefixes are tested in a fixed order, and the first match
 * wins. Any other dotted name falls back to a package built from everything before its last dot,
 * and a name with no dot yields null.
 */
package com.wellebex.plugin;

/**
 * 用于处理获取对应class name的类
 */
public class ClassUtil {

    /**
     * Matching is case-sensitive, and a null argument throws NullPointerException at the first
     * equals call. Returns null when nothing matches and the name has no dot.
     */
    public static String getClassFromName(String urlAndSelector){
        String className = null;

        // Only these two exact names go to the contact class; other native.* names continue down
        // the chain.
        if(urlAndSelector.equals("native.getContactInfo")||urlAndSelector.equals("contact.list")){
            className = "com.wellebex.contactgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("native.showDialog")){
            className = "com.wellebex.dialoggmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("qrcode.")){
            className = "com.wellebex.scanninggmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("quote.")){
            className = "com.wellebex.quotationbase.JSAPI.LightJSAPI";
        }else if(urlAndSelector.equals("native.chooseImage")){
            className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
        }else if(urlAndSelector.equals("native.imagePreview")){
            className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("native.")){
            className = "com.wellebex.webgmu.JSAPI.NativeJSAPI";
        }else if(urlAndSelector.startsWith("media.audio.")){
            className = "com.wellebex.mediagmu.MediaJSAPI";
        }else if(urlAndSelector.startsWith("msbanksct.")){
            className = "com.wellebex.supportsct.LightJSAPI";
        }else if(urlAndSelector.startsWith("social.")){
            className = "com.wellebex.sharegmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("head.")){
            className = "com.wellebex.webgmu.JSAPI.HeadJSAPI";
        }else if(urlAndSelector.startsWith("validate.")){
            className = "com.wellebex.gesturepasswordgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("system.")){
            className = "com.wellebex.JSAPI.SystemJSAPI";
        }else if(urlAndSelector.startsWith("trade.")){
            className = "com.wellebex.paygmu.JSAPI.PayJSAPI";
        }else if(urlAndSelector.startsWith("push.")){
            className = "com.wellebex.JSAPI.PushJSAPI";
        }else if(urlAndSelector.startsWith("user")){
            className = "com.wellebex.JSAPI.UserJSAPI";
        }else if(urlAndSelector.startsWith("face.")){
            className = "com.wellebex.view.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("analytics.")){
            className = "com.wellebex.gmubase.buryingPoint.LightJSAPI";
        }else if(urlAndSelector.startsWith("mystock.")){
            className = "com.wellebex.mystockgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("safekeyboard.")){
            className = "com.wellebex.safekeyboardgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("tradekeyboard.")){
            className = "com.wellebex.tradekeyboardgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("chat.")){
            className = "com.wellebex.chatgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("Security.")){
            className = "com.wellebex.securitymodulegmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("location.")){
            className = "com.wellebex.locationgmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("file.")){
            className = "com.wellebex.filegmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("log.")){
            className = "com.wellebex.JSAPI.LogJSAPI";
        }else if(urlAndSelector.startsWith("rpc.")){
            className = "com.wellebex.servicegmu.JSAPI.LightJSAPI";
        }else if(urlAndSelector.startsWith("image.save")){
            className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
        }else if (urlAndSelector.startsWith("bluetooth.")) {
            className = "com.wellebex.bluetoothgmu.JSAPI.LightJSAPI";
        }else if (urlAndSelector.startsWith("calendar.")) {
            className = "com.wellebex.JSAPI.CalendarJSAPI";
        }
        else{
            // The fallback drops the final segment, which exec treats as the method name, and uses
            // the rest as a package. For a.b.c the result is com.wellebex.a.b.JSAPI.LightJSAPI.
            String pg = urlAndSelector;
            int index = pg.lastIndexOf('.');
            // Without a dot className stays null, which exec reports as an unsupported API.
            if(index!=-1){
                pg = pg.substring(0, index);
                className = "com.wellebex."+pg+".JSAPI.LightJSAPI";
            }
        }

        return className;
    }

}
