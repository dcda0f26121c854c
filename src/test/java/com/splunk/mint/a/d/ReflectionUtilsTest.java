/*
 * Pins down ReflectionUtils on a small nested hierarchy of two interfaces and two classes. It
 * covers constructor lookup by class name and exact parameter types, the collection of every
 * supertype and declared method short of Object, and stack helpers. Those helpers find the first
 * frame outside given class-name prefixes, check frames for substrings, and check a string for any
 * of several substrings.
 */
package com.splunk.mint.a.d;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReflectionUtilsTest {

    /**
     * Root, Child, Base and Sub give a chain that mixes interfaces with classes, an overridden
     * method and a private one.
     */
    interface Root { }

    interface Child extends Root { }

    static class Base implements Child {
        /**
         * A Number parameter lets the test show that an Integer parameter list does not match it.
         */
        Base(Number n) { }

        Base(String s, int i) { }

        void run() { }

        private void hidden() { }
    }

    static class Sub extends Base {
        Sub() {
            super(1);
        }

        @Override
        void run() { }
    }

    @Test
    public void constructorMatchesExactParameterTypesOnly() throws Exception {
        String name = Base.class.getName();
        assertEquals(Base.class.getDeclaredConstructor(String.class, int.class),
                ReflectionUtils.findExactConstructor(name, new Class<?>[]{String.class, int.class}));
        assertNotNull(ReflectionUtils.findExactConstructor(name, new Class<?>[]{Number.class}));
        // Integer is assignable to Number, yet no constructor is found, so matching uses exact
        // types and returns null rather than throwing.
        assertNull(ReflectionUtils.findExactConstructor(name, new Class<?>[]{Integer.class}));
        try {
            // An unknown class name throws ClassNotFoundException, unlike the null returned when a
            // known class has no matching constructor.
            ReflectionUtils.findExactConstructor("no.such.Type", new Class<?>[0]);
            throw new AssertionError("expected ClassNotFoundException");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void typesAndMethodsCoverTheWholeHierarchyWithoutObject() throws Exception {
        // Sub itself is included, the interfaces are reached through Base, and Object is left out.
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Sub.class, Base.class, Child.class, Root.class)),
                ReflectionUtils.getTypeHierarchy(Sub.class));
        // Both null and Object give an empty set.
        assertTrue(ReflectionUtils.getTypeHierarchy(null).isEmpty());
        assertTrue(ReflectionUtils.getTypeHierarchy(Object.class).isEmpty());

        Set<Method> methods = ReflectionUtils.getAllDeclaredMethods(Sub.class);
        assertTrue(methods.contains(Sub.class.getDeclaredMethod("run")));
        // Both run methods are kept because they belong to different declaring classes, and the
        // private hidden is included too.
        assertTrue(methods.contains(Base.class.getDeclaredMethod("run")));
        assertTrue(methods.contains(Base.class.getDeclaredMethod("hidden")));
        assertFalse(methods.contains(Object.class.getDeclaredMethod("toString")));
    }

    @Test
    public void stackHelpersSkipByPrefixAndMatchBySubstring() {
        // With no prefixes, the first frame reported is findCallerOutside itself, written as class
        // name, dot, method name and colon.
        assertTrue(ReflectionUtils.findCallerOutside(new String[0]).startsWith(ReflectionUtils.class.getName() + ".findCallerOutside:"));
        String caller = ReflectionUtils.findCallerOutside(new String[]{ReflectionUtils.class.getName()});
        assertFalse(caller.startsWith(ReflectionUtils.class.getName()));
        assertNull(ReflectionUtils.findCallerOutside(new String[]{""}));

        // Matches by substring, so the test class's simple name is enough to find its own frame.
        assertTrue(ReflectionUtils.isCalledFrom(new String[]{"ReflectionUtilsTest"}));
        assertFalse(ReflectionUtils.isCalledFrom(new String[]{"no.such.Frame"}));
        assertTrue(ReflectionUtils.containsAny("com.splunk.mint", new String[]{"x", "mint"}));
        // An empty list of candidates never matches.
        assertFalse(ReflectionUtils.containsAny("com.splunk.mint", new String[0]));
    }
}
