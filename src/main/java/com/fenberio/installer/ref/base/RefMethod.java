/*
 * Resolves one instance method of a class and caches it. It looks first by exact name and
 * parameter types, then by name alone, and invokes the method on a given object. If no class was
 * set, the first invoke binds the handle to the runtime class of its target object.
 */
package com.fenberio.installer.ref.base;

import java.lang.reflect.Method;

/**
 * 类注释：方法的反射
 */
public class RefMethod<T> extends RefAndroid<T> {

    // 方法变量对象
    public Method method;
    // 方法名称
    private String methodName;
    // 参数类型
    private Class[] methodParams;

    /**
     * 描述 设置类
     */
    public final RefMethod<T> setClass(Class cls) {
        this.cls = cls;
        return this;
    }


    /**
     * 描述 设置方法名称
     */
    public final RefMethod<T> setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    /**
     * 描述 参数类型
     */
    public final RefMethod<T> setMethodParams(Class... methodParams) {
        this.methodParams = methodParams;
        return this;
    }


    /**
     * 描述 是否打印异常
     */
    public final RefMethod<T> setShowLogger(boolean showLogger) {
        this.showLogger = showLogger;
        return this;
    }


    /**
     * 描述 设置默认值
     */
    public final RefMethod<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * 描述 构造方法变量
     */
    public final RefMethod<T> buildMethod() {
        if (this.method != null) {
            return this;
        }
        // 先按方法名和参数类型查找
        method = getDeclaredMethod(methodName, methodParams);
        // 找不到时，在所有声明的方法中按方法名匹配
        if (method == null) {
            // With no exact match, the loop does not stop at the first hit, so the last same-named
            // method wins. For example, with overloads foo(int) and foo(String) and params {long},
            // whichever comes later in the array from getDeclaredMethods is kept.
            for (Method m : getDeclaredMethods()) {
                if (m.getName().equals(methodName)) {
                    this.method = m;
                }
            }
        }
        return this;
    }


    /**
     * 描述 是否存在该方法
     */
    public final boolean hasMethod() {
        return buildMethod().method != null;
    }


    /**
     * 描述 调用方法
     */
    public final T invoke(Object object, Object... args) {
        // The result is defaultValue when the method cannot be found or the call throws. The stack
        // trace is printed only when showLogger is true.
        T value = defaultValue;
        try {
            if (cls == null) {
                cls = object.getClass();
            }
            // Null or empty args invoke the method with no arguments.
            if (args != null && args.length != 0) {
                value = (T) buildMethod().method.invoke(object, args);
            } else {
                value = (T) buildMethod().method.invoke(object);
            }
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
