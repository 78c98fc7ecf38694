/*
 * Base for every test here: after each test it sets four private static fields of YomuApp to null
 * by reflection, so the next test's fresh Application builds them again rather than reusing
 * objects tied to the previous one.
 */
package com.solnolia.droid;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the tests. Robolectric builds a new YomuApp for every test, but the class keeps its
 * static caches: they are dropped after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void dropAppCaches() throws Exception {
        // The names must match YomuApp's static fields exactly; getDeclaredField throws
        // NoSuchFieldException for any other name, failing every test in its teardown.
        for (String name : new String[] { "installTracker", "preferences", "apiManager", "dataCache" }) {
            Field field = YomuApp.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works because the fields are static; setAccessible is needed because
            // they are private.
            field.set(null, null);
        }
    }
}
