/*
 * Base for the reflection handles. It holds the target class, a fallback value and a logging flag.
 * Every declared-member lookup is done by invoking Class's own getDeclared* methods through Method
 * objects captured once in the static block. Lookups mark what they find as accessible and turn
 * failures into null, so subclasses cache the first non-null result and test for null instead of
 * catching lookup errors. It also loads classes through the loader of java.lang.Class and logs
 * dumps of a class's fields and methods.
 */
package com.fenberio.installer.ref.base;

import android.text.TextUtils;

import com.fenberio.installer.utils.LoggerUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 类注释：根据反射来分类，显示的日志逻辑要基本一致！
 */
public class RefAndroid<T> {

    private static final String TAG = "RefAndroid";

    /**
     * Method objects for Class's own getDeclared* methods. If the static block fails, any not yet
     * assigned stay null, and instance lookups using them fail inside their catch blocks.
     */
    static Method getDeclaredMethod;
    static Method getDeclaredMethods;
    static Method getDeclaredField;
    static Method getDeclaredFields;
    static Method getDeclaredConstructor;
    static Method getDeclaredConstructors;

    /**
     * Target class for every lookup. Subclasses set it through setClass, and some adopt the
     * runtime class of a passed object while it is still null.
     */
    protected Class cls;
    // 默认值
    protected T defaultValue;
    // 引用是否使用全局的BootClassLoader 加载
    protected boolean useBootClassLoader = true;
    // 是否显示日志，一般是是否打印异常
    protected boolean showLogger = true;

    static {
        try {
            getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            getDeclaredMethods = Class.class.getDeclaredMethod("getDeclaredMethods");
            getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            getDeclaredFields = Class.class.getDeclaredMethod("getDeclaredFields");
            getDeclaredConstructor = Class.class.getDeclaredMethod("getDeclaredConstructor", Class[].class);
            getDeclaredConstructors = Class.class.getDeclaredMethod("getDeclaredConstructors");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述 得到构造函数
     */
    protected Constructor[] getDeclaredConstructors() {
        try {
            // Calls getDeclaredConstructors reflectively on cls. If cls is null or the call fails,
            // the result is null rather than an empty array.
            Constructor[] constructors = (Constructor[]) getDeclaredConstructors.invoke(cls);
            for (Constructor declaredConstructor : constructors) {
                declaredConstructor.setAccessible(true);
            }
            return constructors;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 描述 构建构造函数
     */
    protected Constructor getDeclaredConstructor(Class[] params) {
        Constructor ctor = null;
        try {
            if (params != null && params.length != 0) {
                // The Class[] is wrapped in an Object[] so Method.invoke passes it as the single
                // varargs argument. Without the wrapping, its elements would be spread as separate
                // arguments.
                ctor = (Constructor) getDeclaredConstructor.invoke(cls, new Object[]{params});
            } else {
                // A null parameter array asks Class.getDeclaredConstructor for the no-argument
                // constructor.
                ctor = (Constructor) getDeclaredConstructor.invoke(cls, new Object[]{null});
            }
            if (ctor != null) {
                ctor.setAccessible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ctor;
    }


    /**
     * 描述 得到所有的方法
     */
    protected Method[] getDeclaredMethods() {
        try {
            Method[] methods = (Method[]) getDeclaredMethods.invoke(cls);
            for (Method declaredMethod : methods) {
                declaredMethod.setAccessible(true);
            }
            return methods;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 描述 得到方法Method
     */
    protected Method getDeclaredMethod(String methodName, Class[] params) {
        Method method = null;
        try {
            if (params != null && params.length != 0) {
                // Here params follows the name, so Method.invoke receives it as the Class[]
                // argument. With no params, passing null selects the method that takes no
                // parameters.
                method = (Method) getDeclaredMethod.invoke(cls, methodName, params);
            } else {
                // 没有参数，找无参的方法！
                method = (Method) getDeclaredMethod.invoke(cls, methodName, null);
            }
            if (method != null) {
                method.setAccessible(true);
            }
        } catch (Exception e) {
        }
        // Null when the method is missing or cls is null, because NoSuchMethodException and other
        // failures are swallowed without printing.
        return method;
    }

    /**
     * 描述 得到所有的字段
     */
    protected Field[] getDeclaredFields() {
        try {
            Field[] fields = (Field[]) getDeclaredFields.invoke(cls);
            for (Field field : fields) {
                field.setAccessible(true);
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 描述 得到Field
     */
    protected Field getDeclaredField(String fieldName) {
        Field field = null;
        try {
            // Failures, including a missing field, are swallowed without printing and leave the
            // result null.
            field = (Field) getDeclaredField.invoke(cls, fieldName);
            if (field != null) {
                field.setAccessible(true);
            }
        } catch (Exception e) {
        }
        return field;
    }

    /**
     * 描述 构建Field
     */
    protected Field buildField(String fieldName) {
        Field field = null;
        try {
            // Returns null both when the lookup throws and when it finds nothing.
            field = getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (Exception e) {
            return null;
        }
        return field;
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
        try {
            // Uses the loader that loaded java.lang.Class, not this class's loader, so only
            // classes visible to that loader are found. Any exception gives null.
            return Class.class.getClassLoader().loadClass(className); //用引导类加载器加载类
        } catch (Exception e) {
            if (printStackTrace) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 描述 打印类中所有的字段
     */
    public static void showDeclaredFields(Class cls) {
        showDeclaredFields(null, cls);
    }

    /**
     * 描述 打印类中所有的字段
     */
    public static void showDeclaredFields(String tag, Class cls) {
        // A null class is logged and nothing else happens. An empty tag falls back to the class's
        // simple name.
        if (cls == null) {
            LoggerUtils.i("cls == null", cls);
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            tag = cls.getSimpleName();
        }
        // Uses the plain Class API rather than the captured Method objects. It logs one line per
        // field declared on cls itself.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            LoggerUtils.i(tag, "field", field);
        }
    }

    /**
     * 描述 打印类中所有的方法
     */
    public static void showDeclaredMethods(Class cls) {
        showDeclaredMethods(null, cls);
    }

    /**
     * 描述 打印类中所有的方法
     */
    public static void showDeclaredMethods(String tag, Class cls) {
        if (cls == null) {
            LoggerUtils.i("cls == null", cls);
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            tag = cls.getSimpleName();
        }
        // Same as the field dump: one log line per method declared directly on cls, with inherited
        // methods left out.
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            method.setAccessible(true);
            LoggerUtils.i(tag, "method", method);
        }
    }

}
