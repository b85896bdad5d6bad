/*
 * Reads and writes one named instance field through a Field that is resolved on first use and then
 * cached. When no class was set, the first get or set call adopts the runtime class of the object
 * passed in. The handle then stays bound to that class for later objects.
 */
package com.fenberio.installer.ref.base;

import java.lang.reflect.Field;

/**
 * 类注释：字段的反射
 */
public class RefField<T> extends RefAndroid<T> {

    // 字段变量对象
    private Field field;
    // 字段名称
    private String fieldName;

    /**
     * 描述 设置类
     */
    public final RefField<T> setClass(Class cls) {
        this.cls = cls;
        return this;
    }


    /**
     * 描述 设置字段名称
     */
    public final RefField<T> setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    /**
     * 描述 构造字段变量
     */
    private RefField<T> buildField() {
        // A Field once found is reused. A failed lookup leaves field null, so it is retried on the
        // next call.
        if (field != null) {
            return this;
        }
        try {
            field = getDeclaredField(fieldName);
        } catch (Exception e) {
        }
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
    public final void setFieldValue(Object object, T value) {
        try {
            if (cls == null) {
                cls = object.getClass();
            }
            // A missing field, a null object or a value of the wrong type ends in the catch. The
            // stack trace prints only when showLogger is true.
            buildField().field.set(object, value);
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 描述 得到字段的值
     */
    public final T getFieldValue(Object object) {
        // Starts from defaultValue, which is returned unchanged when the field is missing, the
        // object is null or the read fails.
        T value = defaultValue;
        try {
            if (cls == null) {
                cls = object.getClass();
            }
            value = (T) buildField().field.get(object);
        } catch (Exception e) {
            if (showLogger) {
                e.printStackTrace();
            }
        }
        return value;
    }


    /**
     * 描述 是否打印异常
     */
    public final RefField<T> setShowLogger(boolean showLogger) {
        this.showLogger = showLogger;
        return this;
    }


    /**
     * 描述 设置默认值
     */
    public final RefField<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * 描述 获取字段
     */
    public Field getField() {
        return buildField().field;
    }
}
