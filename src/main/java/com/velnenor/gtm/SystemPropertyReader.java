/*
 * Reads an Android system property by reflection on android.os.SystemProperties, loading that
 * class through the given context's class loader.
 */
package com.velnenor.gtm;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class SystemPropertyReader
{
    public static String getSystemProperty(Context context, String propertyName) {
        String property = "";
        try {
            ClassLoader gClassLoader = context.getClassLoader();
            Class<?> gSystemProperties = gClassLoader.loadClass("android.os.SystemProperties");
            Method gGetMethod = gSystemProperties.getMethod("get", new Class[] {
                String.class
            });
            // Because get is static, invoke ignores the Class object passed as the receiver.
            property = (String)gGetMethod.invoke(gSystemProperties, new Object[] {
                propertyName
            });
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        } catch (ClassNotFoundException ex) {
        }
        // The four caught reflection failures leave the initial empty string; any other exception,
        // such as a null context, still propagates.
        return property;
    }
}
