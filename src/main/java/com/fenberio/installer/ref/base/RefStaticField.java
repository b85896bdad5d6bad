/*
 * Reads and writes one named static field of a configured class through a Field resolved by name
 * on first use and then cached. Both accessors pass null as the instance, which reflection ignores
 * for static fields.
 */
package com.fenberio.installer.ref.base;

import java.lang.reflect.Field;

/**
 * 类注释：静态字段的反射
 */
public class RefStaticField<T> extends RefAndroid<T> {

    // 字段变量对象
    private Field field;
    // 字段名称
    private String fieldName;

    /**
     * 描述 设置类
     */
    public final RefStaticField<T> setClass(Class cls) {
        this.cls = cls;
        return this;
    }


    /**
     * 描述 是否打印异常
     */
    public final RefStaticField<T> setShowLogger(boolean showLogger) {
        this.showLogger = showLogger;
        return this;
    }


    /**
     * 描述 设置默认值
     */
    public final RefStaticField<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }


    /**
     * 描述 设置字段名称
     */
    public final RefStaticField<T> setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    /**
     * 描述 构建Field
     */
    private RefStaticField<T> buildField() {
        if (field != null) {
            return this;
        }
        // Delegates to the inherited buildField(String), which returns null when the field is
        // missing. A null result is not cached, so the lookup repeats on each call.
        field = buildField(fieldName);
        return this;
    }


    /**
     * 描述 是否存在该字段
     */
    public final boolean hasField() {
        return buildField().field != null;
    }


    /**
     * 描述 设置字段的值
     */
    public final void setFieldValue(T value) {
        try {
            // Writing a final static field or a value of the wrong type throws here. The error
            // prints only when showLogger is true.
            buildField().field.set(null, value);
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 描述 得到字段的值
     */
    public final T getFieldValue() {
        // Returns defaultValue when the field cannot be found or read.
        T value = defaultValue;
        try {
            value = (T) buildField().field.get(null);
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
        return value;
    }


}
