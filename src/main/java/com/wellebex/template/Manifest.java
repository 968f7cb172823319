/*
 * Holds two permission-name string constants in a nested permission class.
 */
package com.wellebex.template;

public final class Manifest { 
    
    public static final class permission {
        public static final String JPUSH_MESSAGE = "qws.ychain.permission.JPUSH_MESSAGE";
        public static final String ychain = "getui.permission.GetuiService.qws.ychain";
    }
}
