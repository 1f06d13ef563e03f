package com.renrotor.barometer;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * This class is a way of simplifying the use of new Android
 * functionality while maintaining backwards-compatibility.  The use
 * of these new features is prevented from growing throughout the
 * codebase by using the Compatibility class as an intermediate layer.
 * 
 * The key is a simple use of reflection.
 */
public class Compatibility {

    /**
     * These are API level numbers, matching the values in Build.VERSION_CODES.
     */
    public static final int CUPCAKE = 3;
    public static final int DONUT = 4;
    public static final int ECLAIR = 5;
    public static final int ECLAIR_0_1 = 6;
    public static final int ECLAIR_MR1 = 7;
    public static final int FROYO = 8;
    public static final int GINGERBREAD = 9;
    public static final int GINGERBREAD_MR1 = 10;
    public static final int HONEYCOMB = 11;

    /**
     * For example, minAPILevel(FROYO) is true on API 8 and later.
     */
    public static boolean minAPILevel(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static String getStaticString(String className, String varName) {
        return (String) getStaticMember(className, varName);
    }

    /**
     * Returns null if the class or field does not exist or cannot be read. For a static field, the
     * argument to get is ignored.
     */
    public static Object getStaticMember(String className, String varName) {
        Object result = null;
        try {
            Class<?> c = Class.forName(className);
            Field field = c.getField(varName);
            result = field.get(field);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        return result;
    }

    /**
     * Never returns null, even when the lookup fails. Callers guard the call with minAPILevel
     * first, as Barometer does.
     */
    public static Method getMethod(String className, String methodName, Class<?> parameterTypes[]) {
        java.lang.reflect.Method m = null;
        try {
            Class<?> c = Class.forName(className);
            m = c.getMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        }
        return new Method(m);
    }

    public static class Method {

        private java.lang.reflect.Method _method;

        Method(java.lang.reflect.Method method) {
            _method = method;
        }

        /**
         * All reflection failures are swallowed, including exceptions thrown by the target method.
         * A null result therefore means either failure or a genuine null return.
         */
        Object invoke(Object obj, Object[] parameters) {
            Object result = null;
            try {
                result = _method.invoke(obj, parameters);

            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            return result;
        }
    }
}
