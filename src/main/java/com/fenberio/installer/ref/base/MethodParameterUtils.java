/*
 * Scans a method's argument array for values of a given type. It returns the first match, the last
 * match, or the index of the first match. A null array or null entries never match.
 */
package com.fenberio.installer.ref.base;

/**
 * 类注释：使用的时候必须传对类，获取指定类型数据，否则Match不到类型，会奔溃！
 */
public class MethodParameterUtils {


    /**
     * 描述 得到第一个指定类型的参数
     */
    public static final <T> T getFirstParam(Object[] args, Class cls) {
        if (args != null) {
            for (Object o : args) {
                if (ClassUtils.isInstance(o, cls)) {
                    // The cast is unchecked, so a T that differs from cls fails only where the
                    // caller uses the result.
                    return (T) o;
                }
            }
        }
        return null;
    }

    /**
     * 描述 得到最后一个指定类型的参数
     */
    public static final <T> T getLastParams(Object[] args, Class cls) {
        if (args != null) {
            for (int i = args.length - 1; i >= 0; i--) {
                Object o = args[i];
                if (ClassUtils.isInstance(o, cls)) {
                    return (T) o;
                }
            }
        }
        return null;
    }

    /**
     * 描述 得到指定类的参数索引
     */
    public static final int getParamsIndex(Object[] args, Class cls) {
        if (args != null) {
            for (int j = 0, size = args.length; j < size; j++) {
                if (ClassUtils.isInstance(args[j], cls)) {
                    return j;
                }
            }
        }
        // -1 means args is null or no element is an instance of cls.
        return -1;
    }

}
