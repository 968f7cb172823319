// Stand-in for the Weex SDK's JSMethod: marks a module or component method callable from JS.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /** Whether the real SDK runs the method on the UI thread; the stand-in calls it directly. */
    boolean uiThread() default true;
}
