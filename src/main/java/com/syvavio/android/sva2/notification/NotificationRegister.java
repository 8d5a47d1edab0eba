/*
 * Registers this device for push notifications with Google Cloud Messaging and the app's event
 * server, and unregisters it from the event server. register runs on a new thread. It checks
 * Google Play Services, then reuses the registration id stored in application preferences or gets
 * and stores a new one. It then sends the device id and registration id to the server, and records
 * success in user preferences so the call is made only once. unregister clears that flag when the
 * server accepts the removal, so a later register sends the ids again.
 */
package com.syvavio.android.sva2.notification;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvavio.android.sva2.app.ApplicationPreferences;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.sat.SatWebClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationRegister {

  private final static Logger logger = LoggerFactory.getLogger(NotificationRegister.class);
  static ConfigLoader configLoader = ConfigLoader.getInstance();
  /**
   * The sender id is read from the app config under "notification.code" when the class loads.
   */
  private static final String SENDER_ID = configLoader.getString("notification.code");

  private Context context;
  private String deviceId;

  /**
   * Reads the ANDROID_ID secure setting once. This value identifies the device to the event server
   * for both registering and unregistering.
   */
  public NotificationRegister(Context context) {
    this.context = context;
    // Get device id
    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public void register() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (checkPlayServices()) {
          // If this check succeeds, proceed with normal processing.
          String regid = getRegistrationId();
          // An empty id means none is stored, because getRegistrationId turns null into an empty
          // string.
          if (regid.isEmpty()) {
            // Not registered yet.
            registerToGcm();
          } else {
            // Register to backend.
            registerToBackend();
          }
        } else {
          logger.warn("No valid Google Play Services APK found.");
        }
      }
    });
    // The work runs off the calling thread because gcm.register does blocking network I/O. No
    // result is passed back to the caller.
    thread.start();
  }

  public void unregister() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        unregisterToBackend();
      }
    });
    thread.start();
  }

  /**
   * Check the device to make sure it has the Google Play Services APK.
   */
  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    return (resultCode == ConnectionResult.SUCCESS);
  }

  private String getRegistrationId() {
    ApplicationPreferences preferences = ApplicationPreferences.getDefault();
    String registrationId = (String) preferences.get(ApplicationPreferences.Key.REGISTRATION_ID);
    // Returns an empty string rather than null, so callers can test the id with isEmpty.
    if (registrationId == null) {
      logger.info("Registration not found.");
      registrationId = "";
    }
    return registrationId;
  }

  private void registerToGcm() {
    try {
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
      String regid = gcm.register(SENDER_ID);

      // Persist the regID - no need to register again.
      storeRegistrationId(regid);
      // This line runs only after register has returned, so the stored id is the new one. On
      // IOException nothing is stored, and the next register call asks GCM again.
      registerToBackend();
    } catch (IOException ex) {
      // Registration failed; ignored.
    }
  }

  private void storeRegistrationId(String regid) {
    ApplicationPreferences preferences = ApplicationPreferences.getDefault();
    preferences.put(ApplicationPreferences.Key.REGISTRATION_ID, regid);
  }

  private void registerToBackend() {
    UserPreferences preferences = UserPreferences.getDefault();
    // Skips the server call once an earlier registration succeeded. The flag is set only when the
    // server returns true, so a failed attempt is retried on the next register.
    boolean isRegistered = (Boolean) preferences.get(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED);
    if (!isRegistered) {
      String registrationId = getRegistrationId();
      SatWebClient webClient = SatWebClient.getInstance();
      boolean result = webClient.registerEventNotification(deviceId, registrationId);
      if (result) {
        preferences.put(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED, true);
      }
    }
  }

  /**
   * When called directly this runs on the caller's thread; unregister wraps it in a new thread. If
   * the server rejects the request, the flag stays true.
   */
  public void unregisterToBackend() {
    SatWebClient webClient = SatWebClient.getInstance();
    boolean result = webClient.unregisterEventNotification(deviceId);
    if (result) {
      UserPreferences preferences = UserPreferences.getDefault();
      preferences.put(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED, false);
    }
  }
}
