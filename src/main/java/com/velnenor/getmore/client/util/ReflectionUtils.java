/*
 * Checks by reflection that a public method exists on a class named by the package plus the first
 * part of a "Class.method" string. It returns false when that string does not split into exactly
 * two parts, and throws when the class or method is missing.
 */
package com.velnenor.getmore.client.util;

/**
 * All utility methods required for Reflection.
 *
 */
public final class ReflectionUtils {

    public static boolean isMethodAvailable(final String packageName,
            final String functionMethod,
            final String[] arguments)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException {

        Class<?>[] argumentClasses = null;
        if (arguments != null) {
            final int argumentCount = arguments.length;
            argumentClasses = new Class[argumentCount];
            for (int i = 0; i < argumentCount; i++) {
                // Each argument type comes from instantiating the named class with its no-arg
                // constructor, so a class without one throws instead of matching.
                argumentClasses[i] = Class.forName(arguments[i]).newInstance().getClass();
            }
        }

        String[] functions = null;
        if (functionMethod != null) {
            functions = functionMethod.split("\\.");
        }

        if (functions != null && functions.length == 2 && functions[0] != null && functions[1] != null) {
             // With a null argument list, getMethod looks for a no-argument method.
             final Class<?> c = Class.forName(packageName + "." + functions[0]);
            // Finds the method with method name and arguments.
            // If the method does not exist, a NoSuchMethodException will be thrown.
            c.getMethod(functions[1], argumentClasses);
            return true;
        }
        return false;
    }

}
