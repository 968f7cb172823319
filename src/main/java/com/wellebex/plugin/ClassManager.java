/*
 * Reflection helpers for running JSAPI code named by strings. getClass loads a class by name,
 * newInstance calls its no-argument constructor, and invoke calls a public method by name and
 * parameter types. Each step logs and returns null on null input or failure, so a caller can chain
 * them and check only the final result.
 */
package com.wellebex.plugin;

import com.wellebex.gmubase.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 按类名加载 JSAPI 类、创建实例并反射调用其方法。
 */
public class ClassManager {

    private static final String TAG = "ClassManager";

    /** 类不存在时返回 null。 */
    public static Class getClass(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.w(TAG, "class not found: " + className);
            return null;
        }
    }

    /** 类为 null 或无法实例化时返回 null。 */
    public static Object newInstance(Class clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            // A non-public constructor is found but fails with an access error here, so it also
            // gives null.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LogUtils.e(TAG, "newInstance failed: " + clazz.getName() + ", " + e);
            return null;
        }
    }

    /**
     * 调用 instance 的公开方法 methodName。成功时返回方法结果的字符串形式（无返回值时为 ""），
     * 方法不存在或调用失败时返回 null。
     */
    public static String invoke(Object instance, String methodName, Object[] args, Class[] parameterTypes) {
        if (instance == null || methodName == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            Method method = instance.getClass().getMethod(methodName, parameterTypes);
            Object result = method.invoke(instance, args);
            // A void method yields null, which becomes "", so a null from invoke always means
            // failure.
            return result == null ? "" : result.toString();
        } catch (NoSuchMethodException e) {
            LogUtils.w(TAG, "no method " + methodName + " in " + instance.getClass().getName());
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, methodName + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, methodName + " failed: " + e);
        }
        return null;
    }
}
