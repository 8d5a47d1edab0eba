/*
 * Stores app-wide values in a private SharedPreferences file through one lazily created instance.
 * setContext must be called before any read or write; without it, get returns null, and put and
 * clear only log a warning. get and put choose the typed accessor from the Key's declared class,
 * which must be String, Boolean or Integer. put writes only when the value's runtime class equals
 * that class, and it commits synchronously. Inbox read times bypass this check and are stored as
 * longs under a key built from a username.
 */
package com.syvavio.android.sva2.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton. ApplicationPreferences is used to store application-wide values
 * into {@link SharedPreferences}.
 * <p/>
 * You can get and set values by their {@link Key}s; a value whose class does
 * not match the class of its {@link Key} is rejected.
 */
public class ApplicationPreferences {

    /**
     * Inner members.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApplicationPreferences.class);
    /**
     * Name of the SharedPreferences file that backs the default instance.
     */
    private static final String APPLICATION_PREFERENCES_DEFAULT = "ApplicationPreferences.Default";

    /**
     * Static and shared by every instance; the file is opened from it on each call, so it only has
     * to be set before the first read or write, not before getDefault.
     */
    private static Context context;
    private static ApplicationPreferences defaultApplicationPreferences;

    private String sharedPreferencesName;

    /**
     * Static methods
     */
    public static void setContext(Context context) {
        ApplicationPreferences.context = context;
    }

    /**
     * The class lock ensures that two threads calling this at the same time still get one
     * instance.
     */
    public static ApplicationPreferences getDefault() {
        synchronized (ApplicationPreferences.class) {
            if (defaultApplicationPreferences == null) {
                defaultApplicationPreferences = new ApplicationPreferences(APPLICATION_PREFERENCES_DEFAULT);
            }
        }
        return defaultApplicationPreferences;
    }

    /**
     * Private constructor
     */
    private ApplicationPreferences(String sharedPreferencesName) {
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

        // clear empties only this file; commit blocks until the change is written.
        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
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

        // Absent keys read as null for String, false for Boolean and 0 for Integer, so a stored
        // false or 0 looks the same as a missing entry.
        if (key.cls.equals(String.class)) {
            ret = preferences.getString(key.id, null);
        } else if (key.cls.equals(Boolean.class)) {
            ret = preferences.getBoolean(key.id, false);
        } else if (key.cls.equals(Integer.class)) {
            ret = preferences.getInt(key.id, 0);
        } else {
            // Any other declared class, such as Long, falls through to here and the method returns
            // null.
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

        // The classes must match exactly: for USER_AGREEMENT, Boolean.TRUE is stored, but the
        // string "true" is rejected.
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
            // Returning here skips commit, so nothing is written for an unsupported class.
            return;
        }

        editor.commit();
    }

    /**
     * Getter for account messages inbox read time.
     */
    public long getInboxMessageReadTime(String username) {
        // The per-user key is the enum id with the username appended, for example the id followed
        // by "user1". A user with no stored time reads 0.
        String preferenceId = Key.INBOX_MESSAGE_READTIME.id + username;
        return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
                .getLong(preferenceId, 0);
    }

    /**
     * Writes the long directly with commit and bypasses put's class check, which would reject
     * Long.
     */
    public void setInboxMessageReadTime(String username, long time) {
        String preferenceId = Key.INBOX_MESSAGE_READTIME.id + username;
        SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(preferenceId, time);
        editor.commit();
    }

    /**
     * Enum class for keys.
     */
    public enum Key {
        /**
         * Boolean Key. User agree user agreement or not.
         */
        USER_AGREEMENT("ApplicationPreferences.UserAgreement", Boolean.class),

        /**
         * LONG KEY. Account-level sync time for inbox messages.
         */
        INBOX_MESSAGE_READTIME("ApplicationPreferences.Inbox.Message.Readtime", Long.class),

        /**
         * String Key. Registration id.
         */
        REGISTRATION_ID("ApplicationPreferences.RegistrationID", String.class);


        /**
         * Key name inside the SharedPreferences file.
         */
        private final String id;
        /**
         * Chooses the typed accessor in get and put, and must equal the runtime class of any value
         * passed to put.
         */
        private final Class<?> cls;

        private Key(String id, Class<?> cls) {
            this.id = id;
            this.cls = cls;
        }
    }
}
