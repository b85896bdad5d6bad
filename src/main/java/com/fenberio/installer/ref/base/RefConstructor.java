/*
 * Resolves one declared constructor of a configured class from its parameter types and creates
 * instances with it. Call setClass and setConstructorParams before the first hasCtor or ctor call.
 * The first successful lookup is cached, and later setter calls do not clear it.
 */
package com.fenberio.installer.ref.base;

import com.fenberio.installer.utils.LoggerUtils;

import java.lang.reflect.Constructor;

/**
 * 类注释：构造函数的反射
 */
public class RefConstructor<T> extends RefAndroid<T> {

    // 构造函数对象
    private Constructor ctor;
    // 参数类型
    private Class[] constructorParams;

    /**
     * 描述 设置类
     */
    public RefConstructor<T> setClass(Class cls) {
        this.cls = cls;
        return this;
    }

    /**
     * 描述 参数类型
     */
    public RefConstructor<T> setConstructorParams(Class... constructorParams) {
        this.constructorParams = constructorParams;
        return this;
    }


    /**
     * 描述 构造构造函数
     */
    public RefConstructor<T> buildCtor() {
        // The cache is skipped only while ctor is null, so a failed lookup is retried on every
        // call.
        if (ctor != null) {
            return this;
        }
        ctor = getDeclaredConstructor(constructorParams);
        return this;
    }

    /**
     * 描述 是否存在该构造函数
     */
    public boolean hasCtor() {
        return buildCtor().ctor != null;
    }


    /**
     * 描述 调用构造函数创建实例
     */
    public T ctor(Object... params) {
        try {
            // Null or empty params call newInstance with no arguments. Failures, such as a missing
            // constructor or a thrown exception, return defaultValue and print only when
            // showLogger is true.
            if (params != null && params.length != 0) {
                return (T) buildCtor().ctor.newInstance(params);
            } else {
                return (T) buildCtor().ctor.newInstance();
            }
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
        //出现异常统一返回默认值
        return defaultValue;
    }


    /**
     * 描述 是否打印异常
     */
    public final RefConstructor<T> setShowLogger(boolean showLogger) {
        this.showLogger = showLogger;
        return this;
    }


    /**
     * 描述 设置默认值
     */
    public final RefConstructor<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * 描述 打印类中所有的构造函数
     */
    public void showDeclaredConstructors() {
        if (cls == null) {
            LoggerUtils.i("cls == null", cls);
            return;
        }
        // Uses the inherited reflective lookup, which makes each constructor accessible and
        // returns null if it fails.
        Constructor[] declaredConstructors = getDeclaredConstructors();
        if (declaredConstructors != null) {
            for (Constructor ctor : declaredConstructors) {
                LoggerUtils.i(cls.getSimpleName(), "Constructor", ctor);
            }
        } else {
            LoggerUtils.i("cls >>>> constructors == null");
        }
    }
}
