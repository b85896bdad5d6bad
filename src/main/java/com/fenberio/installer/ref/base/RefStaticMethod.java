/*
 * Resolves a static method of a configured class by name and parameter types, falling back to any
 * declared method with the same name. It caches the result and invokes the method with a null
 * receiver. The SystemProperties getters use this handle type, configured once and resolved on
 * first use.
 */
package com.fenberio.installer.ref.base;

import java.lang.reflect.Method;

/**
 * 类注释：静态方法的反射
 */
public class RefStaticMethod<T> extends RefAndroid<T> {

    // 方法变量对象
    private Method method;
    // 方法名称
    private String methodName;
    // 参数类型
    private Class[] methodParams;

    /**
     * 描述 设置类
     */
    public final RefStaticMethod<T> setClass(Class cls) {
        this.cls = cls;
        return this;
    }


    /**
     * 描述 设置方法名称
     */
    public final RefStaticMethod<T> setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    /**
     * 描述 参数类型
     */
    public final RefStaticMethod<T> setMethodParams(Class... methodParams) {
        this.methodParams = methodParams;
        return this;
    }

    /**
     * 描述 是否打印异常
     */
    public final RefStaticMethod<T> setShowLogger(boolean showLogger) {
        this.showLogger = showLogger;
        return this;
    }


    /**
     * 描述 设置默认值
     */
    public final RefStaticMethod<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * 描述 构造方法变量
     */
    public final RefStaticMethod<T> buildMethod() {
        if (this.method != null) {
            return this;
        }
        // An exact match on name and parameter types wins. Otherwise the loop keeps the last
        // same-named declared method, so with overloads the choice depends on the array order.
        method = getDeclaredMethod(methodName, methodParams);
        // 找不到时，在所有声明的方法中按方法名匹配
        if (method == null) {
            for (Method m : getDeclaredMethods()) {
                if (m.getName().equals(methodName)) {
                    this.method = m;
                }
            }
        }
        return this;
    }

    /**
     * 描述 判断是否有方法
     */
    public boolean hasMethod() {
        return buildMethod().method != null;
    }

    /**
     * 描述 调用静态方法
     */
    public final T invoke(Object... args) {
        // Starts at defaultValue, so a missing method or a throwing call returns it. Errors print
        // only when showLogger is true.
        T value = defaultValue;
        try {
            if (args != null && args.length != 0) {
                value = (T) buildMethod().method.invoke(null, args);
            } else {
                // Null or empty args call the method with no arguments.
                value = (T) buildMethod().method.invoke(null);
            }
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
