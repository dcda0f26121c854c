/*
 * Reflection and call-stack helpers: exact constructor lookup, collection of a class's supertypes
 * and their declared methods, and checks of the current stack against class-name prefixes or
 * substrings. getAllDeclaredMethods builds on getTypeHierarchy. findCallerOutside and isCalledFrom
 * each capture a fresh Throwable's stack trace and scan it innermost first, using the two matching
 * helpers at the end. Everything is static and keeps no state.
 */
package com.splunk.mint.a.d;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class ReflectionUtils {

    /**
     * Returns the declared constructor of the named class whose parameter types equal params
     * exactly and in order; a subtype does not match. Returns null if none matches. An unknown
     * class name throws.
     */
    public static Constructor<?> findExactConstructor(final String className, final Class<?>[] params)
            throws ClassNotFoundException {
        // Class.forName loads and initializes the class. getDeclaredConstructors includes
        // non-public constructors of that class only.
        final Constructor<?>[] constructors = Class.forName(className).getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            final Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length != params.length) {
                continue;
            }

            boolean matches = true;
            // The loop does not stop at the first mismatch, but the result is the same.
            for (int i = 0; i < parameterTypes.length; i++) {
                if (!parameterTypes[i].equals(params[i])) {
                    matches = false;
                }
            }

            if (matches) {
                return constructor;
            }
        }

        return null;
    }

    /**
     * Collects clazz, its superclasses and every interface reached from them, recursively. Object
     * is always left out, so null or Object gives an empty set.
     */
    public static Set<Class<?>> getTypeHierarchy(final Class<?> clazz) {
        final Set<Class<?>> result = new HashSet<Class<?>>();
        // Interfaces have a null superclass and end their recursion here. An interface reached
        // along two paths appears once, because the set drops the duplicate.
        if (clazz == null || clazz.equals(Object.class)) {
            return result;
        }

        result.add(clazz);
        result.addAll(getTypeHierarchy(clazz.getSuperclass()));
        final Class<?>[] interfaces = clazz.getInterfaces();
        for (Class<?> anInterface : interfaces) {
            result.addAll(getTypeHierarchy(anInterface));
        }

        return result;
    }

    /**
     * Declared methods of every type from getTypeHierarchy, private ones included. Method equality includes the
     * declaring class, so an overridden method appears once per declaring type.
     */
    public static Set<Method> getAllDeclaredMethods(final Class<?> clazz) {
        final Set<Method> methods = new HashSet<Method>();
        final Set<Class<?>> superTypes = getTypeHierarchy(clazz);
        for (Class<?> superType : superTypes) {
            // getDeclaredMethods skips inherited members, which is why every supertype is visited.
            final Method[] declaredMethods = superType.getDeclaredMethods();
            for (Method method : declaredMethods) {
                methods.add(method);
            }
        }

        return methods;
    }

    /**
     * Returns the first frame, innermost first, whose class name starts with none of the prefixes,
     * as "Class.method:line". This method's own frame comes first, so skipClasses must cover this
     * class's prefix.
     */
    public static String findCallerOutside(final String[] skipClasses) {
        // The trace starts at this method's own frame, then its caller, and so on outward.
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (startsWithAny(element.getClassName(), skipClasses)) {
                continue;
            }

            // The line number is negative when the frame carries no line information, for example
            // a native method.
            return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
        }

        // Reached only when every frame matches one of the prefixes.
        return null;
    }

    /**
     * True when any frame's class name contains any of the strings. This class's own frame is
     * scanned too, so a string matching ReflectionUtils always gives true.
     */
    public static boolean isCalledFrom(final String[] classes) {
        boolean called = false;

        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (containsAny(element.getClassName(), classes)) {
                called = true;
                break;
            }
        }

        return called;
    }

    /**
     * Substring match; an empty array gives false.
     */
    public static final boolean containsAny(final String target, final String[] contains) {
        boolean res = false;
        for (String s : contains) {
            if (target.contains(s)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Used only by findCallerOutside. An empty array gives false, so findCallerOutside with no
     * prefixes returns its own frame.
     */
    private static final boolean startsWithAny(final String target, final String[] startsWith) {
        boolean res = false;
        for (String s : startsWith) {
            if (target.startsWith(s)) {
                res = true;
                break;
            }
        }

        return res;
    }
}
