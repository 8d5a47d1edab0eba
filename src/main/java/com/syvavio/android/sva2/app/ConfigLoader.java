/*
 * Reads config.properties from the app assets once into a Properties table held by a lazily
 * created singleton, and serves values by string key. setContext must be called before the first
 * getInstance. An instance built without a context stays empty and is never reloaded, so every
 * lookup then returns null or false. After the file loads, lite mode overwrites several feature
 * flags.
 */
package com.syvavio.android.sva2.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigLoader is used to load application's configuration from asset file
 * "config.properties".
 */
    public class ConfigLoader {

    /**
     * CONSTANTS
     */
    public static final String KEY_OEMID = "oemid";
    /**
     * Property names looked up in config.properties. A name missing from the file reads as null
     * from getString and false from getBoolean.
     */
    public static final String KEY_APP_VERSION = "app.version";
    public static final String KEY_APP_RELOADLIST = "app.reloadlist";
    public static final String KEY_APP_SHOW_USER_AGREEMENT = "app.show_user_agreement";
    public static final String KEY_APP_VHA = "app.VHA";
    /**
     * When this property is exactly "true", liteAppConfig overrides the flags it sets.
     */
    public static final String KEY_APP_LITE = "app.lite";
    public static final String KEY_APP_RELEASE_DATE = "app.release.date";
    public static final String KEY_COPYRIGHT_COMPANY = "copyright.company";
    public static final String KEY_SERVER_CID = "servercid";
    public static final String KEY_GOOGLE_LOGIN = "google.login";
    public static final String KEY_GOOGLE_STORAGE = "google.storage";
    public static final String KEY_LOGIN_CREATE_ACCOUNT = "login.create_account";
    public static final String KEY_LOGIN_CREATE_ACCOUNT_USER_AGREEMENT = "login.create_account.user_agreement";
    public static final String KEY_TUTORIAL_ENABLE = "tutorialenable";
    public static final String KEY_ADVERTISEMENT_URL = "advertisement.url";
    public static final String KEY_CAMERA_DETECTION = "camera.detection";
    public static final String KEY_CAMERA_WIFI_SETTING = "camera.wifi_setting";
    public static final String KEY_CONTROL_PANEL_RECORD = "control_panel.record";
    public static final String KEY_BLOCK_CHANGE_PASSWORD = "setting.block_change_password";
    public static final String KEY_GOOGLE_ANALYTICS = "google.google_analytics";
    public static final String KEY_LITE_CAMERAPID = "lite.cameraPID";
    public static final String KEY_LIVEVIEW_NAVIGATIONTAB = "liveview.navigationTab";
    public static final String KEY_LIVEVIEW_NO_DEVICE_ADD_CAMERA = "liveview.no_device_add_camera";
    public static final String KEY_LOGIN_SHOW_ADVERTISEMENT = "login.advertisement";
    public static final String KEY_COVERPAGE_SHOW_ADVERTISEMENT = "coverpage.advertisement";
    public static final String KEY_NOTIFICATION_CODE = "notification.code";
    public static final String KEY_SETTING_ADD_CAMERA = "setting.add_camera";
    public static final String KEY_SETTING_INBOX = "setting.inbox";
    public static final String KEY_SETTING_MYFAVORITE_CAMERA = "setting.myfavorite_camera";
    public static final String KEY_OPTION_SHARE_CAMERA = "option.share_camera";
    public static final String KEY_OPTION_MANAGEDEVICESD = "option.manage_device_sd";
    public static final String KEY_OPTION_DELETE_CAMERA = "option.delete_camera";
    public static final String KEY_SHOW_DEVICE_INFO = "option.show_device_info";
    public static final String KEY_EVENT_SHOW_SHARE_EVENT = "event.show_share_event";
    public static final String KEY_LIVE_STREAM = "live.stream";
    public static final String KEY_ISAT = "isat";
    public static final String KEY_ISAT_PUBLIC_STREAM = "isat.public_stream";
    public static final String KEY_ISAT_PUBLIC_STREAM_AUTHENTICATION = "isat.public_stream_authentication";
    public static final String KEY_ISAT_RECORDINGS = "isat.recordings";
    public static final String KEY_ISAT_VIDEO_QUALITY = "isat.video_quality";
    public static final String KEY_SAT_HTTPS = "sat.https";

    /**
     * Inner members
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
    /**
     * Path relative to the assets root passed to AssetManager.open.
     */
    private static final String CONFIG_PROPERTIES_PATH = "config.properties";
    private static ConfigLoader instance = null;

    /**
     * Read only inside the constructor, so changing it after the instance exists has no effect on
     * the loaded values.
     */
    private static Context context = null;

    private Properties configProperties;


    /**
     * Static methods
     */
    public static void setContext(Context context) {
        ConfigLoader.context = context;
    }

    /**
     * Creation is locked on the class so that concurrent first calls load the file only once.
     */
    public static ConfigLoader getInstance() {
        synchronized (ConfigLoader.class) {
            if (instance == null) {
                instance = new ConfigLoader();
            }
        }

        return instance;
    }

    /**
     * Private constructor
     */
    private ConfigLoader() {
        // Created before the context check so that the getters work on an empty table instead of
        // failing when no context was set.
        configProperties = new Properties();

        if (context == null) {
            logger.warn("Context == null, set context before use.");
            // The early return also skips the lite overrides.
            return;
        }

        AssetManager assetManager = context.getResources().getAssets();

        // The file is decoded as UTF-8 through a Reader; Properties.load on a raw stream would
        // assume ISO-8859-1. try-with-resources closes the asset stream. If the file is missing or
        // unreadable, the warning is logged and whatever loaded so far is kept.
        try (InputStreamReader inputStream = new InputStreamReader(assetManager.open(CONFIG_PROPERTIES_PATH), "UTF-8")) {
            configProperties.load(inputStream);
        } catch (IOException e) {
            logger.warn("Load config properties failed: {}", e.getMessage());
        }

        // Runs after loading so that its values replace the ones from the file.
        liteAppConfig();
    }

    public boolean getBoolean(String key) {
        // parseBoolean is true only for "true" in any letter case. For example, "TRUE" gives true,
        // while "yes", "1" or a missing key give false.
        return Boolean.parseBoolean(configProperties.getProperty(key));
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return configProperties.getProperty(key);
    }

    /**
     * Turn off several features when 'app.lite' is "true".
     */
    private void liteAppConfig() {
        // Matches only the exact lowercase string "true". When the key is missing or holds
        // anything else, every property stays as loaded.
        if ("true".equals(getString(KEY_APP_LITE))) {
            // Stored as the string "false" so that getBoolean on these keys returns false.
            configProperties.setProperty(KEY_GOOGLE_LOGIN, "false");
            configProperties.setProperty(KEY_GOOGLE_STORAGE, "false");
            configProperties.setProperty(KEY_SETTING_INBOX, "false");
            configProperties.setProperty(KEY_SETTING_MYFAVORITE_CAMERA, "false");
            configProperties.setProperty(KEY_LIVEVIEW_NAVIGATIONTAB, "false");

            // Set to an empty string rather than removed, so getString returns "" instead of null.
            configProperties.setProperty(KEY_NOTIFICATION_CODE, "");
        }
    }
}
