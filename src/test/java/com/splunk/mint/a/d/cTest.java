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

public class cTest {

    interface Root { }

    interface Child extends Root { }

    static class Base implements Child {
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
                c.b(name, new Class<?>[]{String.class, int.class}));
        assertNotNull(c.b(name, new Class<?>[]{Number.class}));
        assertNull(c.b(name, new Class<?>[]{Integer.class}));
        try {
            c.b("no.such.Type", new Class<?>[0]);
            throw new AssertionError("expected ClassNotFoundException");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void typesAndMethodsCoverTheWholeHierarchyWithoutObject() throws Exception {
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Sub.class, Base.class, Child.class, Root.class)),
                c.i(Sub.class));
        assertTrue(c.i(null).isEmpty());
        assertTrue(c.i(Object.class).isEmpty());

        Set<Method> methods = c.j(Sub.class);
        assertTrue(methods.contains(Sub.class.getDeclaredMethod("run")));
        assertTrue(methods.contains(Base.class.getDeclaredMethod("run")));
        assertTrue(methods.contains(Base.class.getDeclaredMethod("hidden")));
        assertFalse(methods.contains(Object.class.getDeclaredMethod("toString")));
    }

    @Test
    public void stackHelpersSkipByPrefixAndMatchBySubstring() {
        assertTrue(c.j(new String[0]).startsWith(c.class.getName() + ".j:"));
        String caller = c.j(new String[]{c.class.getName()});
        assertFalse(caller.startsWith(c.class.getName()));
        assertNull(c.j(new String[]{""}));

        assertTrue(c.k(new String[]{"cTest"}));
        assertFalse(c.k(new String[]{"no.such.Frame"}));
        assertTrue(c.b("com.splunk.mint", new String[]{"x", "mint"}));
        assertFalse(c.b("com.splunk.mint", new String[0]));
    }
}
