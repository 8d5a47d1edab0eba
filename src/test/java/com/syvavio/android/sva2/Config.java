package com.syvavio.android.sva2;

import android.content.Context;

import com.syvavio.android.sva2.app.ConfigLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

/** Test setup: config.properties values as a build would set them, put in before the app reads them, taken back after. */
public final class Config {
    /**
     * Holds the values from before the first set. Several calls to set in one test still restore
     * the values that were there before the test.
     */
    private static Properties saved;

    /** Sets key, value pairs, then lets ConfigLoader apply app.lite as it does on load. */
    public static void set(Context app, String... kv) throws ReflectiveOperationException {
        ConfigLoader.setContext(app);
        Properties p = props();
        if (saved == null) {
            saved = new Properties();
            saved.putAll(p);
        }
        // Arguments come as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        // liteAppConfig is private and is found by name, so renaming it breaks this setup.
        Method lite = ConfigLoader.class.getDeclaredMethod("liteAppConfig");
        lite.setAccessible(true);
        lite.invoke(ConfigLoader.getInstance());
    }

    public static void restore() throws ReflectiveOperationException {
        if (saved == null) return;
        props().clear();
        props().putAll(saved);
        saved = null;
    }

    private static Properties props() throws ReflectiveOperationException {
        Field f = ConfigLoader.class.getDeclaredField("configProperties");
        f.setAccessible(true);
        return (Properties) f.get(ConfigLoader.getInstance());
    }
}
