package com.syvavio.android.sva2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test setup: an account with cameras, logged in as the app does on start (stored credentials, cover auto-login). */
public final class LoggedIn {
    public static final String PW = "pw-1";

    /** Registers name (terms accepted), binds cameras (mac, code, mac, code...), then starts MainActivity with extras and returns the home screen it opens. */
    public static ActivityController<NavigationActivity> home(String name, Bundle extras, String... macCodes) throws Exception {
        SatWebClient web = SatWebClient.getInstance();
        String registered = web.registerAccount(name, PW, name + "@example.org", 4);
        assertTrue(registered, registered == null || registered.contains("already in use")); // or made before: logs in again
        // Capacity one, because the listener answers once; a second answer would make add throw.
        BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
        new SatLogin(name, PW).login(new LoginMethod.OnLoginResultListener() {
            @Override public void onLoginSuccess(String type, String u, String p, String email) { done.add(true); }
            @Override public void onLoginFail(int errCode, String msg) { done.add(false); }
        });
        // Fails on a login failure, or after 20 s without an answer.
        assertTrue(done.poll(20, TimeUnit.SECONDS));
        assertTrue(web.acceptPolicy(3));
        for (int i = 0; i < macCodes.length; i += 2) assertTrue(web.bindCamera(macCodes[i], macCodes[i + 1]));
        // Stored credentials make MainActivity log in by itself, as on a real start.
        UserPreferences prefs = UserPreferences.getDefault();
        prefs.put(UserPreferences.Key.LOGIN_TYPE, "sat");
        prefs.put(UserPreferences.Key.USERNAME, name);
        prefs.put(UserPreferences.Key.PASSWORD, PW);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) start.putExtras(extras);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // MainActivity only starts the home screen. Robolectric records that intent without
        // running it, so the home screen is built from the recorded intent.
        await("the home screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(NavigationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Closes the home screen, gives the cameras back and logs out, so the next account can bind them; waits until the
     *  logout (on its own thread) has closed the tunnels, or the next account would find them open. The logout sends the
     *  phone's ANDROID_ID, which Robolectric leaves unset unless a test gave one. */
    public static void release(ActivityController<?> home, String... uids) {
        // Skipped when the test already destroyed the home screen, since destroying it twice
        // fails.
        if (!home.get().isDestroyed()) home.pause().stop().destroy();
        for (String uid : uids) SatWebClient.getInstance().deleteCamera(uid);
        android.content.ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(phone, Settings.Secure.ANDROID_ID) == null) Settings.Secure.putString(phone, Settings.Secure.ANDROID_ID, "d0c5e7a1");
        User.getDefaultUser().logout();
        await("the SAT session ended", () -> SatManager.getInstance().getUsername() == null);
    }

    /** Runs the main looper (its clock keeping pace) until the condition holds; fails after 20 s. */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        // 200 rounds of 100 ms gives 20 s. idleFor moves the main looper's clock on so delayed
        // tasks run, and the sleep gives other threads the same real time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The first view under root showing this text. */
    public static android.view.View text(android.view.View root, String text) {
        // contentEquals compares any CharSequence, so styled text matches too. Views are searched
        // depth first and the first match wins.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View v = text(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
