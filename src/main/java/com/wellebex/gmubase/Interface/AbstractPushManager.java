/*
 * Picks a push provider at startup by trying to load each known provider class through reflection
 * and calling its static getInstance, recording which one worked in a shared type code that
 * getType reports. A separate shared instance is held for callers: setPushManager stores it and
 * getInstance returns it, and init never assigns it. The instance methods are empty defaults
 * (getRegistrationID returns null, isStop returns true) that a subclass registered through
 * setPushManager can override.
 */
package com.wellebex.gmubase.Interface;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Set;

public class AbstractPushManager {
    /**
     * Starts at UNINITED (-1) and keeps that value until init loads a provider class and invokes
     * its getInstance.
     */
    private static int TYPE = -1;
    public static final int UNINITED = -1;
    public static final int JPUSH = 0;
    public static final int ALIPUSH = 1;
    public static final int GETUIPUSH = 2;

    /**
     * Probes in a fixed order, JPUSH, then ALIPUSH, then GETUIPUSH; the first two return as soon
     * as a probe succeeds, so a later probe runs only when the earlier ones threw (class missing,
     * method missing or invocation failure).
     */
    public static void init(Context context) {
        try {
            Class<?> aClass  = Class.forName("com.wellebex.pushgmu.HLJPUSHManager");
            if(aClass!=null){
                Method getInstanceMethod = aClass.getMethod("getInstance");
                getInstanceMethod.invoke(null);
                TYPE = JPUSH;
                return;
            }
        } catch (Exception e) {

        }
        try {
            Class<?> aClass  = Class.forName("com.wellebex.alipush.HLAliPUSHManager");
            if(aClass!=null){
                Method getInstanceMethod = aClass.getMethod("getInstance");
                getInstanceMethod.invoke(null);
                TYPE = ALIPUSH;
                return;
            }
        } catch (Exception e) {
            // A failed second probe resets the type to UNINITED before the third probe runs.
            TYPE = UNINITED;
        }
        try {
            Class<?> aClass  = Class.forName("com.wellebex.getuipush.HLGeTuiPUSHManager");
            if(aClass!=null){
                Method getInstanceMethod = aClass.getMethod("getInstance");
                getInstanceMethod.invoke(null);
                // The last probe has no early return, so its failure leaves the type at UNINITED.
                TYPE = GETUIPUSH;
            }
        } catch (Exception e) {
            TYPE = UNINITED;
        }
    }

    public static int getType() {
        return TYPE;
    }

    public void initPushService(Context context) {

    }

    public void initPushService(Context context, int ResId) {

    }

    public void registerPush(HLPushRegisterCallBack pushCallBack) {
    }

    public void setReceivePushCallBack(HLPushReceiveCallBack pushReceiveCallBack) {

    }

    /**
     * Sets the object that getInstance returns; getInstance yields null until this has been
     * called.
     */
    public static void setPushManager(AbstractPushManager pushManager) {
        instance = pushManager;
    }

    private static AbstractPushManager instance;

    public AbstractPushManager() {
    }

    public static AbstractPushManager getInstance() {
        return instance;
    }

    /**
     * Base defaults report no registration ID, and isStop reports the service as stopped.
     */
    public String getRegistrationID() {
        return null;
    }

    public void stopPushService() {
    }

    public void startPushService() {
    }

    public boolean isStop() {
        return true;
    }

    public void setAlias(String alias, ITagAliasResultListener jPushAliasResultListener) {

    }

    public void setTags(Set<String> tags, ITagAliasResultListener jPushAliasResultListener) {

    }

    public void addTags(Set<String> tags, ITagAliasResultListener jPushAliasResultListener) {

    }

    public void deleteAlias(String alias, ITagAliasResultListener jPushAliasResultListener) {

    }

    public void deleteTags(Set<String> tags, ITagAliasResultListener jPushAliasResultListener) {

    }

    public void cleanTags(ITagAliasResultListener jPushAliasResultListener) {

    }

    public void cleanAlias(ITagAliasResultListener jPushAliasResultListener) {

    }

    public void getAllTags(ITagAliasResultListener jPushAliasResultListener) {

    }


}
