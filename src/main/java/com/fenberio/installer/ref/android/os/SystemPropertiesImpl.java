/*
 * Holds reflective handles to static methods of android.os.SystemProperties. Each is a
 * RefStaticMethod configured once when this class is initialized. The real Method is looked up on
 * the first invoke or hasMethod call and then cached.
 */
package com.fenberio.installer.ref.android.os;

import com.fenberio.installer.ref.base.ClassUtils;
import com.fenberio.installer.ref.base.RefStaticMethod;

public final class SystemPropertiesImpl {


    /**
     * Null when the class cannot be loaded, because ClassUtils.load swallows the failure and
     * returns null.
     */
    public static final Class cls = ClassUtils.load("android.os.SystemProperties");

    public static final RefStaticMethod<String> get = new RefStaticMethod<String>().setClass(cls).setMethodName("get").setMethodParams(String.class).setDefaultValue("");


    public static final RefStaticMethod get2 = new RefStaticMethod().setClass(cls).setMethodName("get").setMethodParams(String.class, String.class);


    public static final RefStaticMethod<Integer> getInt = new RefStaticMethod<Integer>().setClass(cls).setMethodName("getInt").setMethodParams(String.class, int.class);


    public static final RefStaticMethod getLong = new RefStaticMethod<>().setClass(cls).setMethodName("getLong").setMethodParams(String.class, long.class);


}
