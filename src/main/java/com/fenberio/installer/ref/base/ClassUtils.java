/*
 * Static reflection helpers built around the class loader that loaded ClassUtils. They load
 * classes by name, turning failures into null, and point Intent and Bundle extras at that loader.
 * They also find methods by name, copy and dump field values, and walk a class hierarchy for its
 * interfaces. Many helpers check their inputs for null or catch exceptions, returning null, false
 * or partial output instead of throwing.
 */
package com.fenberio.installer.ref.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 类注释：类相关的工具类
 */
public class ClassUtils {


    /**
     * Loader of this utility class. The two- and one-argument load overloads and both
     * setClassLoader overloads use it, so extras can resolve classes visible to this class.
     */
    private static final ClassLoader classLoader = ClassUtils.class.getClassLoader();

    /**
     * 描述 把对象所有字段的名称和值拼成字符串
     */
    public static final String buildFieldToString(Object o) {
        // A null object yields a fixed marker string rather than an exception.
        if (o == null) {
            return "o == null";
        }
        StringBuilder fs = new StringBuilder();
        try {
            // Only fields declared on the runtime class are listed; inherited fields are skipped.
            // Each field becomes one name:value line, and null values print as null.
            Field[] fields = o.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(o);
                if (value != null) {
                    if (value.getClass().isArray()) {
                        Object[] items = new Object[Array.getLength(value)];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = Array.get(value, i);
                        }
                        value = Arrays.asList(items);
                    }
                    fs.append(field.getName()).append(":").append(value).append("\n");
                } else {
                    fs.append(field.getName()).append(":").append(value).append("\n");
                }
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so one exception stops it and the result holds only
            // the fields read before the failure.
            e.printStackTrace();
        }
        return fs.toString();
    }

    /**
     * 描述 加载类（吞异常与打印）
     */
    public static final Class load(String className) {
        return load(className, false);
    }

    /**
     * 描述 加载类（吞异常与打印）
     * printStackTrace 是否打印异常
     */
    public static final Class load(String className, boolean printStackTrace) {
        return load(className, printStackTrace, classLoader);
    }

    /**
     * 描述 加载类（吞异常与打印）
     */
    public static final Class load(String className, boolean printStackTrace, ClassLoader classLoader) {
        try {
            // Exceptions such as ClassNotFoundException are caught and the caller gets null. A
            // stack trace is shown only when printStackTrace is true.
            return classLoader.loadClass(className);
        } catch (Exception e) {
            if (printStackTrace) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 描述 修改Intent中的加载器
     */
    public static final void setClassLoader(Intent intent) {
        if (intent != null) {
            // The loader is set only when extras already exist, so an intent without extras is
            // left untouched.
            if (intent.getExtras() != null) {
                intent.setExtrasClassLoader(classLoader);
            }
        }
    }

    /**
     * 描述 修改Bundle中的加载器
     */
    public static final void setClassLoader(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.setClassLoader(classLoader);
    }


    /**
     * 描述 根据方法名得到方法Method
     */
    public static final Method getMethodByName(Class cls, String methodName) {
        if (cls != null && !TextUtils.isEmpty(methodName)) {
            // Only methods declared directly on cls are searched. The first one whose name matches
            // is returned, so overloads are not told apart.
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * 描述 拷贝一个类中所有的字段到另外一个类中！
     */
    public static final void copyField(Object s, Object t, Class cls) {
        if (s == null || t == null || cls == null) {
            return;
        }
        // Fields come from cls, not from the runtime types of s and t, so passing a superclass
        // copies just that level. A failure on one field is printed and copying goes on with the
        // next field.
        Field[] fs = cls.getDeclaredFields();
        for (Field f : fs) {
            f.setAccessible(true);
            try {
                f.set(t, f.get(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 描述 判断一个对象是否是实例
     */
    public static final boolean isInstance(Object o, Class cls) {
        if (o == null || cls == null) {
            return false;
        }
        return cls.isInstance(o);
    }

    /**
     * 描述 cls2是否是cls1的子类！
     */
    public static final boolean isAssignableFrom(Class cls2, Class cls1) {
        // The argument order is reversed from Class.isAssignableFrom: the result is true when cls2
        // is cls1 or a subtype of it.
        if (cls1 == null || cls2 == null) {
            return false;
        }
        return cls1.isAssignableFrom(cls2);
    }

    /**
     * 描述 得到指定类中的所有接口
     */
    public static final Class[] getAllInterface(Class cls) {
        // 给出一个存放接口的容器
        HashSet<Class> set = new HashSet<Class>();
        // The set removes duplicates, so an interface implemented at several levels appears once
        // in the array.
        getAllInterfaces(cls, set);
        return set.toArray(new Class[0]);
    }


    /**
     * Adds the interfaces declared directly on cls, then recurses into each superclass up to
     * Object. Interfaces that those interfaces extend are not added.
     */
    public static final void getAllInterfaces(Class cls, HashSet<Class> set) {
        // 得到当前类直接实现的接口
        Class[] cs = cls.getInterfaces();
        set.addAll(Arrays.asList(cs));
        // 得到指定类的父类
        Class superclass = cls.getSuperclass();
        // 递归获取所有的接口！
        if (superclass != null) {
            getAllInterfaces(superclass, set);
        }
    }

    /**
     * 描述 调用方法
     * o 哪个实例
     */
    public static final Object invokeMethod(Object o, Method method, Object[] args) {
        try {
            // Any exception, including one thrown by the target method and wrapped by reflection,
            // is dropped and null is returned. A null result therefore looks the same as a method
            // that returned null.
            return method.invoke(o, args);
        } catch (Exception e) {
        }
        return null;
    }
}
