/*
 * Drives a logged-in VHA session through the home screen, the app selection, the gateway web page,
 * its Settings and the logout, one Robolectric activity at a time. Robolectric only records the
 * intents an activity starts, so each next screen is built by the test from the intent its
 * predecessor recorded, and results are handed back by hand. The test changes the shared Config
 * and the default Locale, and plainBuild puts both back after every test. LoggedIn sets up the
 * session and frees it again.
 */
package com.syvavio.android.sva2.ui.vha;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvavio.android.sva2.Config;
import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.setting.SettingsActivity;
import com.syvavio.android.sva2.ui.vha.web.WebViewActivity;
import com.syvavio.android.sva2.ui.vha.web.WebViewJavaScriptInterface;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VhaTest {
    /**
     * Device UIDs the session is expected to hold; both are freed at the end, and only GATEWAY may
     * reach the web page.
     */
    static final String LIVING = "SYVC2A7F10001", GATEWAY = "SYVG9B0E20001";

    /**
     * Read once when the class loads, so plainBuild can restore the locale after the test switches
     * it to Arabic.
     */
    private static final Locale PHONE = Locale.getDefault();

    /**
     * Runs after each test even when it fails, so later tests in the same JVM see a plain build
     * and the phone's locale.
     */
    @After
    public void plainBuild() throws Exception {
        Config.restore();
        Locale.setDefault(PHONE);
    }

    // A VHA build: the camera list holds the cameras only; Back leads to the app selection, which shows the gateway's
    // security mode over its WBGW tunnel and changes it; the gateway web UI gets the gateway list the page asks for;
    // its Settings delete the gateway (the list read again after the new login is empty) and log out, which closes the
    // page and the app selection with "vha.logout" over the login screen.
    @Test
    public void appSelectModeGatewayPageDeleteAndLogout() throws Exception {
        // Set before LoggedIn.home builds the home screen, so the activity sees the VHA option as
        // it starts.
        Config.set(RuntimeEnvironment.getApplication(), "app.VHA", "true");
        ActivityController<NavigationActivity> c = LoggedIn.home("vic", null, "00:1A:2B:3C:4D:01", "7K3Q9XWD", "00:1A:2B:3C:5E:01", "G8W2K7ZA");
        NavigationActivity home = c.get();
        try {
            Spinner picker = home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
            // Two devices are bound, yet the picker must show a single entry.
            assertEquals(1, picker.getCount());
            home.onBackPressed();
            // Nothing is launched; the recorded intent is read so the test can build the app
            // selection from it.
            Intent select = shadowOf(home).getNextStartedActivity();
            c.pause().stop().destroy(); // the new task clears the camera list
            AppSelectActivity app = Robolectric.buildActivity(AppSelectActivity.class, select).setup().get();
            TextView mode = app.findViewById(R.id.current_security_mode_textview);
            // await polls until the condition holds, because the mode arrives asynchronously after
            // the screen is set up.
            await("mode", () -> "Normal".contentEquals(mode.getText()));
            mode.performClick();
            AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
            // The third entry of the mode list is expected to switch the label to Away.
            shadowOf(modes.getListView()).performItemClick(2);
            await("away", () -> "Away".contentEquals(mode.getText()));

            app.findViewById(R.id.goto_ha_button).performClick();
            // The intent is kept because the page's result is handed back to the app selection
            // with it at the end.
            Intent web = shadowOf(app).getNextStartedActivityForResult().intent;
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
            WebView view = find(page.getWindow().getDecorView());
            assertEquals("file:///android_asset/vha/index.html", shadowOf(view).getLastLoadedUrl());
            // The object registered under the name the page script uses; calling it directly plays
            // the page's request.
            WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(view).getJavascriptInterface("nativePlatform");
            Locale.setDefault(new Locale("ar")); // a phone whose digits are not ASCII: the page still gets a valid address
            bridge.fetchGatewayList();
            WebView v = view;
            // the list, then the gateway's tunnel status as it connects
            await("gateway", () -> shadowOf(v).getLastLoadedUrl().matches("javascript:platform\\.on(RecieveGatewayList|ChangeGatewayStatus)\\(.*" + GATEWAY + ".*")
                    && shadowOf(v).getLastLoadedUrl().matches(".*:[0-9]+\".*")); // its API address's port
            // The camera must not appear in what the page receives.
            assertFalse(shadowOf(v).getLastLoadedUrl().contains(LIVING));
            bridge.openSetting();
            Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
            assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
            tap(settings, "Delete gateway");
            ListView gateways = settings.findViewById(R.id.listview);
            assertEquals(GATEWAY, gateways.getAdapter().getItem(0));
            gateways.getChildAt(0).findViewById(R.id.delete_checkbox).performClick();
            settings.findViewById(R.id.delete_button).performClick();
            // Lets the delete action show its confirmation before the latest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the list to be read again; a count of zero shows the gateway is gone.
            await("gateway deleted", () -> gateways.getAdapter().getCount() == 0);
            settings.onBackPressed();
            tap(settings, "Account");
            settings.findViewById(R.id.logoutButton).performClick();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            // Settings answers with a cancel, yet the page must still finish because the session
            // has ended.
            shadowOf(page).receiveResult(open, Activity.RESULT_CANCELED, null);
            assertTrue(page.isFinishing());
            // Forwards the page's own result code and data, as Android would, so the app selection
            // closes too.
            shadowOf(app).receiveResult(web, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            assertTrue(app.isFinishing());
            assertNotNull(main.findViewById(R.id.loginButton));
        } finally {
            // Runs even after a failed assertion, so the login and both devices are released for
            // later tests.
            LoggedIn.release(c, LIVING, GATEWAY);
        }
    }

    /** Taps the Settings row with this title. */
    static void tap(SettingsActivity settings, String title) {
        // Idling first lets the settings list fill its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);
        // Clicks every row whose text contains the title; if no row matches, nothing is clicked
        // and no error is raised.
        for (int i = 0; i < list.getChildCount(); i++) if (LoggedIn.text(list.getChildAt(i), title) != null) shadowOf(list).performItemClick(i);
        // Runs whatever the click posted, such as opening the chosen screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView find(android.view.View root) {
        // Depth-first search that returns the first WebView in child order, or null when the tree
        // holds none; a view that is not a group runs the loop zero times.
        if (root instanceof WebView) return (WebView) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            WebView v = find(((android.view.ViewGroup) root).getChildAt(i));
            if (v != null) return v;
        }
        return null;
    }
}
