package com.syvavio.android.sva2.notification;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;
import com.syvavio.stub.sat.SatServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps: an account logged in as the app does, with camera SYVC2A7F10001 bound, and GCM deliveries run. */
final class Push {
    static final String CAMERA = "SYVC2A7F10001";
    /**
     * Capacity 4: add() throws IllegalStateException once four login results are waiting unread,
     * so every login must be matched by a poll.
     */
    private static final BlockingQueue<Boolean> logins = new ArrayBlockingQueue<>(4);
    /**
     * Called with the login outcome; only the success flag is queued.
     */
    private static final User.OnLoginListener listener = (ok, code, msg) -> logins.add(ok);
    /**
     * Kept so release() can sign the same account in again after a logout.
     */
    private static String account;

    // registers and logs in `name` through User/SatLogin, binds the camera, logs in again so the app sees it,
    // and waits until the push registration has reached the server
    static void login(Activity activity, String name) throws Exception {
        // Set before any login, so the push registration made during login is filed under this
        // device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c3b7d2e48"); // the phone's
        // A fresh name is expected to come back null; a name already registered fails here.
        assertNull(SatWebClient.getInstance().registerAccount(name, "pw", name + "@example.org", 0));
        account = name;
        User user = User.getDefaultUser();
        user.load(activity);
        user.setOnLoginListener(listener);
        user.setLoginMethod(new SatLogin(name, "pw"));
        user.login();
        // Each poll takes one result; a false one is dropped and the wait goes on for a true one.
        await("logged in", () -> Boolean.TRUE.equals(logins.poll())); // the listener runs on the main looper
        assertTrue(SatWebClient.getInstance().bindCamera("00:1A:2B:3C:4D:01", "7K3Q9XWD"));
        // The second login is what brings the bound camera into the app's session.
        user.login();
        await("logged in with the camera", () -> Boolean.TRUE.equals(logins.poll()));
        await("push registration", () -> (Boolean) UserPreferences.getDefault().get(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED));
    }

    // the server pushes `cmd` for the camera (or camera `uid`); the broadcast reaches the app's receiver and the service it starts
    // is run as the platform would; answers the number of pushes sent
    static int push(String cmd) {
        return push(CAMERA, cmd);
    }

    static int push(String uid, String cmd) {
        // Zero when no phone is registered for the camera, as RegistrationTest checks after
        // logout.
        int sent = SatServer.get().push(uid, cmd);
        // Lets the receiver handle the broadcast and queue its service start before the queue is
        // drained below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Drains every queued start, including any started while handling an earlier one, until
        // none is left.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        }
        return sent;
    }

    // frees the camera for the next account (world cameras have one owner), logging in again after a logout
    static void release() throws InterruptedException {
        // A null username means a test logged out; the camera can be deleted only with the owner's
        // session.
        if (SatManager.getInstance().getUsername() == null) {
            new SatLogin(account, "pw").login(new LoginMethod.OnLoginResultListener() {
                @Override public void onLoginSuccess(String type, String u, String p, String email) { logins.add(true); }
                @Override public void onLoginFail(int errCode, String msg) { logins.add(false); }
            });
            // Waits at most 20 s and ignores the outcome: on timeout or a failed login the delete
            // is still tried.
            logins.poll(20, TimeUnit.SECONDS);
        }
        SatWebClient.getInstance().deleteCamera(CAMERA);
    }
}
