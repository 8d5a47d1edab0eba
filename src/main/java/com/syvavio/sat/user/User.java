/*
 * Holds the app's single user and ties a LoginMethod to the rest of the app. load picks the login
 * method from stored preferences and login runs it. On success the inner result listener saves the
 * credentials, starts the P2P service and registers for push notifications before telling the UI
 * listener on the main thread. logout clears preferences and tears down notifications and SAT
 * services in the background. getCustomColor is a static helper reading colors from a bundled JSON
 * asset.
 */
package com.syvavio.sat.user;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.syvavio.android.io.IOUtils;
import com.syvavio.android.sva2.app.DeviceConfiguration;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.notification.NotificationRegister;
import com.syvavio.sat.SatManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public interface OnLoginListener {
        void onLogin(boolean ret, int errCode, String errMsg);
    }

    /**
     * Created lazily by getDefaultUser; the private constructor keeps this the only instance.
     */
    private static User defaultUser;

    private LoginMethod loginMethod;
    private Activity activity;

    private WeakReference<OnLoginListener> listenerRef;
    /**
     * With SatLogin and GoogleLogin, these callbacks arrive on a background thread, so UI listener
     * calls are posted to the main looper. Preferences, the P2P service and notification
     * registration are all set up before the UI is told.
     */
    private LoginMethod.OnLoginResultListener onLoginResultListener = new LoginMethod.OnLoginResultListener() {
        public void onLoginSuccess(final String loginType, String username, String password, String email) {
            User.this.writeUserPreference(loginType, username, password, email);
            User.this.startP2pService();
            User.this.registerNotification();

            final OnLoginListener listener = User.this.getOnLoginListener();
            if (listener != null) { // on the UI thread, as the listeners touch views
                new Handler(Looper.getMainLooper()).post(() -> listener.onLogin(true, 0, ""));
            }
        }

        // Failure saves nothing and passes the code and the SAT error text, possibly null,
        // straight to the UI listener.
        public void onLoginFail(int ret, String satLoginError) {
            UserPreferences.getDefault();

            OnLoginListener listener = User.this.getOnLoginListener();
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onLogin(false, ret, satLoginError));
            }
        }
    };

    private UserPreferences userPreferences;

    public static User getDefaultUser() {
        synchronized(User.class) {
            if (defaultUser == null) {
                defaultUser = new User();
            }
        }
        return defaultUser;
    }

    private User() {
        userPreferences = UserPreferences.getDefault();
    }

    /**
     * Returns true whenever a username is stored. The stored login type then picks SatLogin with
     * the stored credentials or GoogleLogin bound to this activity; any other type leaves
     * loginMethod as it was.
     */
    public boolean load(Activity ac) {
        activity = ac;

        boolean bSuccess = false;
        if (hasAccount()) {
            bSuccess = true;
            String loginType = getLoginType();
            if (loginType.equals("sat")) {
                loginMethod = new SatLogin((String) userPreferences.get(UserPreferences.Key.USERNAME),
                        (String) userPreferences.get(UserPreferences.Key.PASSWORD));
            } else if (loginType.equals("google")) {
                loginMethod = new GoogleLogin(activity);
            }
        }
        return bSuccess;
    }

    public void setLoginMethod(LoginMethod lm) {
        loginMethod = lm;
    }

    public LoginMethod getLoginMethod() {
        return loginMethod;
    }

    /**
     * loginMethod must first be set by load or setLoginMethod; the outcome returns through the
     * inner listener.
     */
    public void login() {
        loginMethod.login(onLoginResultListener);
    }

    /**
     * Device UIDs are read before preferences are cleared, and every device's notification setting
     * is reset to enabled.
     */
    public void logout() {
        final SatManager satManager = SatManager.getInstance();
        Collection<String> allUids = satManager.getAllUids();

        UserPreferences userPreferences = UserPreferences.getDefault();
        userPreferences.clear();

        for (String uid : allUids) {
            DeviceConfiguration dc = DeviceConfiguration.getDefault(uid);
            dc.setNotificationEnabled(true);
        }
        allUids.clear();

        // the push server is told first, while the SAT session still proves the account
        new Thread(new Runnable() {
            public void run() {
                unregisterNotification();
                satManager.stopP2pService();
                satManager.destroySatService();
            }
        }).start();
    }

    private boolean hasAccount() {
        String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
        return username != null;
    }

    private String getLoginType() {
        return (String) userPreferences.get(UserPreferences.Key.LOGIN_TYPE);
    }

    public void setOnLoginListener(OnLoginListener ol) {
        // Held weakly, so User does not keep the listener alive; getOnLoginListener returns null
        // once it is collected or if none was set, and the result is then dropped.
        listenerRef = new WeakReference<>(ol);
    }

    public OnLoginListener getOnLoginListener() {
        OnLoginListener listener = null;
        if (listenerRef != null) {
            listener = listenerRef.get();
        }
        return listener;
    }

    /**
     * A login type other than sat or google leaves the stored type unchanged; email is stored as
     * given, which is null for SAT logins.
     */
    private void writeUserPreference(final String loginType, String username, String password, String email) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        if (loginType != null) {
            if (loginType.equals("sat")) {
                userPreferences.put(UserPreferences.Key.LOGIN_TYPE, "sat");
            } else if (loginType.equals("google")) {
                userPreferences.put(UserPreferences.Key.LOGIN_TYPE, "google");
            }
        }
        userPreferences.put(UserPreferences.Key.USERNAME, username);
        userPreferences.put(UserPreferences.Key.PASSWORD, password);
        userPreferences.put(UserPreferences.Key.OEM_ID, SatManager.getInstance().getOemId());
        userPreferences.put(UserPreferences.Key.EMAIL, email);
    }

    private void startP2pService() {
        SatManager satManager = SatManager.getInstance();

        // The P2P service gets a cache file in the app's internal storage.
        String configCacheFilePath = IOUtils.getInternalStorageFilePath(
                activity.getApplicationContext(), "p2p_config_cache.cfg");
        satManager.startP2pService(configCacheFilePath);
    }

    private void registerNotification() {
        NotificationRegister notificationRegister = new NotificationRegister(activity);
        notificationRegister.register();
    }

    private void unregisterNotification() {
        NotificationRegister notificationRegister = new NotificationRegister(activity);
        notificationRegister.unregisterToBackend();
    }

    /**
     * Reads the "color" object from the bundled Customized.json asset, where each entry is a
     * comma-separated string of red, green and blue in 0-255 and alpha as a fraction. For example
     * "255,128,0,0.5" gives argb(127, 255, 128, 0), since 0.5 * 255 truncates to 127. An I/O or
     * JSON error leaves the default white.
     */
    public static int getCustomColor(Activity activity, String colorName) {
        AssetManager assetManager  = activity.getAssets();

        int color = Color.WHITE;

        try {
            InputStream inputStream = assetManager.open("CustomizedString/Customized.json");
            int size = inputStream.available();
            byte[] b = new byte[size];
            inputStream.read(b);
            inputStream.close();

            String json = new String(b, "UTF-8");

            JSONObject jsonObject = new JSONObject(json);
            JSONObject obj = jsonObject.getJSONObject("color");

            String colorValues = obj.getString(colorName);
            // Wrapping the string in brackets lets JSONArray split it on commas; each element is
            // then parsed as a float.
            JSONArray array = new JSONArray("[" + colorValues + "]");
            float[] result = new float[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = Float.parseFloat(array.getString(i));
            }
            color = Color.argb((int)(result[3] * 255), (int)result[0],(int) result[1],(int) result[2]);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return color;
    }
}
