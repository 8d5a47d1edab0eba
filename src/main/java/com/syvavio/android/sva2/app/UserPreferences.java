package com.syvavio.android.sva2.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton. UserPreferences is used to store user-related values and
 * per-device configurations into {@link SharedPreferences}.
 * <p/>
 * You can get and set values by their {@link Key}s; a value whose class does
 * not match the class of its {@link Key} is rejected.
 */
public class UserPreferences {
    public static final String LOGIN_TYPE_SAT = "sat";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    /**
     * The uid is appended, e.g. uid "abc" gives "UserPreferences.Device.abc". Device entries share
     * one file with the Key entries, so clear removes both.
     */
    private static final String KEY_PREFIX_DEVICE_CONFIG = "UserPreferences.Device.";

    /**
     * Static members.
     */
    private static final Logger logger = LoggerFactory.getLogger(UserPreferences.class);


    /**
     * Static and shared. While it is null every method logs a warning and does nothing; get
     * returns null and getDeviceConfig returns "".
     */
    private static Context context;

    private static final String USER_PREFERENCES_DEFAULT = "UserPreferences.Default";
    private static UserPreferences defaultUserPreferences;

    private String sharedPreferencesName;

    /**
     * Static methods.
     */
    public static void setContext(Context context) {
        UserPreferences.context = context;
    }

    public static UserPreferences getDefault() {
        synchronized (UserPreferences.class) {
            if (defaultUserPreferences == null) {
                defaultUserPreferences = new UserPreferences(USER_PREFERENCES_DEFAULT);
            }
        }

        return defaultUserPreferences;
    }

    /**
     * Private constructor.
     */
    private UserPreferences(String sharedPreferencesName) {
        this.sharedPreferencesName = sharedPreferencesName;
    }

    /**
     * Clear all values.
     */
    public void clear() {
        if (context == null) {
            logger.warn("Missing application context.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // apply writes to disk in the background, unlike commit in ApplicationPreferences. Reads
        // through SharedPreferences see the change at once.
        editor.apply();
    }

    /**
     * Get value by {@link Key}.
     */
    public Object get(Key key) {
        if (context == null) {
            logger.warn("Missing application context.");
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        Object ret = null;

        // Missing entries read as null for String, false for Boolean and 0 for Integer.
        if (key.cls.equals(String.class)) {
            ret = preferences.getString(key.id, null);
        } else if (key.cls.equals(Boolean.class)) {
            ret = preferences.getBoolean(key.id, false);
        } else if (key.cls.equals(Integer.class)) {
            ret = preferences.getInt(key.id, 0);
        } else {
            logger.warn("Unsupported value type. ({})", key.cls.getName());
        }

        return ret;
    }

    /**
     * Put value by {@link Key}.
     */
    public void put(Key key, Object value) {
        if (context == null) {
            logger.warn("Missing application context.");
            return;
        }

        if (value == null) {
            logger.warn("Value cannot be null.");
            return;
        }

        // The classes must match exactly; a value of any other class, even another number type, is
        // not stored.
        if (!key.cls.equals(value.getClass())) {
            logger.warn("Unmatched key-value pair.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (key.cls.equals(String.class)) {
            editor.putString(key.id, (String) value);
        } else if (key.cls.equals(Boolean.class)) {
            editor.putBoolean(key.id, (Boolean) value);
        } else if (key.cls.equals(Integer.class)) {
            editor.putInt(key.id, (Integer) value);
        } else {
            logger.warn("Unsupported value type. ({})", key.cls.getName());
            // Returning here skips apply, so nothing is written.
            return;
        }

        editor.apply();
    }

    /**
     * Device configurations.
     */
    public String getDeviceConfig(String uid) {

        if (context == null) {
            logger.warn("Missing application context.");
            return "";
        }

        String preferenceId = KEY_PREFIX_DEVICE_CONFIG + uid;
        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        // Returns "" rather than null for a missing entry, and DeviceConfiguration treats an empty
        // string as nothing stored.
        return preferences.getString(preferenceId,"");
    }

    public void putDeviceConfig(String uid, String config) {
        if (context == null) {
            logger.warn("Missing application context.");
            return;
        }
        String preferenceId = KEY_PREFIX_DEVICE_CONFIG + uid;
        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferenceId, config);
        editor.apply();
    }

    /**
     * Enum class for keys.
     */
    public enum Key {

        /**
         * String Key. Which type of the user last used - SAT or Google.
         */
        LOGIN_TYPE("UserPreferences.LoginType", String.class),

        /**
         * String Key. Username for the last logged-in SAT account.
         */
        USERNAME("UserPreferences.Username", String.class),

        /**
         * String Key. Email address for the last logged-in Google account.
         */
        EMAIL("UserPreferences.Email", String.class),

        /**
         * String Key. Password for the last logged-in SAT account.
         */
        PASSWORD("UserPreferences.Password", String.class),

        /**
         * String Key. The OEM id of user's last logged-in SAT account.
         */
        OEM_ID("UserPreferences.OemId", String.class),

        /**
         * Boolean Key. Is user registered in SAT server for event delivering or not.
         */
        IS_EVENT_SERVER_REGISTERED("UserPreferences.IsEventServerRegistered", Boolean.class),

        /**
         * String Key. Cached firmware update list.
         */
        FIRMWARE_UPDATE_LIST("UserPreferences.Firmware.Update.List", String.class),

        /**
         * String Key. Last viewed device.
         */
        MY_LASTVIEWED_DEVICE("UserPreferences.MyLastViewedDevice", String.class),

        /**
         * String Key. User's favorite device.
         */
        MY_FAVORITE_DEVICE("UserPreferences.MyFavoriteDevice", String.class);

        /**
         * get and put only handle String, Boolean and Integer; a Key of any other class is logged
         * and skipped.
         */
        private final String id;
        private final Class<?> cls;

        private Key(String id, Class<?> cls) {
            this.id = id;
            this.cls = cls;
        }
    }
}
