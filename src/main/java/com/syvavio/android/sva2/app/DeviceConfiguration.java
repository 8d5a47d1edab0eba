/*
 * Keeps per-device settings, video quality and a notification switch, with one cached instance per
 * device uid. Each instance persists its settings as a JSON string through UserPreferences. The
 * first request for a uid builds the instance, which reads the stored JSON and copies the known
 * fields. Each setter updates the JSON, saves the whole object, and then updates the matching
 * field. Missing or unparsable data leaves the defaults: quality null and notifications enabled.
 */
package com.syvavio.android.sva2.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfiguration {

    public static final String DEVICE_CONFIG_VIDEO_QUALITY = "video_quality";
    public static final String DEVICE_CONFIG_NOTIFICATION_ENABLED = "notification_enabled";
    /**
     * Inner members.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeviceConfiguration.class);
    /**
     * Entries are never removed, so a device's instance lives as long as the process.
     */
    private static Map<String, DeviceConfiguration> defaultDeviceConfigurations = new HashMap<String, DeviceConfiguration>();
    private UserPreferences userPreferences;
    private String uid;
    private JSONObject deviceConfig;

    private String videoQuality;
    private boolean notificationEnabled;

    /**
     * Static methods.
     */
    public static DeviceConfiguration getDefault(String uid) {
        // Both the lookup and the insert happen under the lock, so two threads asking for the same
        // uid receive the same instance.
        synchronized (DeviceConfiguration.class) {
            DeviceConfiguration defaultDeviceConfiguration = defaultDeviceConfigurations.get(uid);

            if (defaultDeviceConfiguration == null) {
                defaultDeviceConfiguration = new DeviceConfiguration(uid);
                defaultDeviceConfigurations.put(uid, defaultDeviceConfiguration);
            }
            return defaultDeviceConfiguration;
        }
    }

    /**
     * Private constructor.
     */
    private DeviceConfiguration(String uid) {
        userPreferences = UserPreferences.getDefault();

        this.uid = uid;
        deviceConfig = new JSONObject();

        videoQuality = null;
        // Default used when the stored JSON has no notification entry.
        notificationEnabled = true;

        load();
    }

    private void load() {
        logger.info("{} Load device configuration", uid);
        String rawconfig = userPreferences.getDeviceConfig(uid);
        // UserPreferences returns "" when nothing is stored or no context is set, and that case
        // skips parsing.
        if (rawconfig.length() > 0) {
            try {
                // If this constructor throws, deviceConfig stays the empty object. The next setter
                // then saves only its own field, replacing the stored text.
                deviceConfig = new JSONObject(rawconfig);
                if (deviceConfig.has(DEVICE_CONFIG_VIDEO_QUALITY)) {
                    videoQuality = deviceConfig.getString(DEVICE_CONFIG_VIDEO_QUALITY);
                }

                if (deviceConfig.has(DEVICE_CONFIG_NOTIFICATION_ENABLED)) {
                    // org.json accepts a boolean or the strings "true" and "false" here. Any other
                    // value throws, and the default is kept.
                    notificationEnabled = deviceConfig.getBoolean(DEVICE_CONFIG_NOTIFICATION_ENABLED);
                }

            } catch (JSONException e) {
                logger.warn("{} Fail to parse device configuration", uid);
            }
        }
    }

    private void save() {
        if (deviceConfig != null) {
            logger.info("{} Save device configuration", uid);
            // The whole object is written each time. UserPreferences uses apply, so the disk write
            // finishes asynchronously.
            userPreferences.putDeviceConfig(uid, deviceConfig.toString());
        }
    }

    /*****************
     * Video Quality *
     ****************/
    public String getVideoQuality() {
        return videoQuality;
    }

    public boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean setVideoQuality(String quality) {
        try {
            // With org.json, putting null removes the key, so setVideoQuality(null) deletes the
            // entry and the field returns to its null default.
            deviceConfig.put(DEVICE_CONFIG_VIDEO_QUALITY, quality);
        } catch (JSONException e) {
            return false;
        }

        save();
        // The field changes only after the JSON has been updated, so on false neither the field
        // nor the stored data has changed.
        videoQuality = quality;
        return true;
    }

    public boolean setNotificationEnabled(boolean enabled) {

        try {
            deviceConfig.put(DEVICE_CONFIG_NOTIFICATION_ENABLED, enabled);
        } catch (JSONException e) {
            return false;
        }
        save();
        notificationEnabled = enabled;
        return true;
    }
}
