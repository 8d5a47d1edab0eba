package com.syvavio.android.sva2.ui.setting;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.navigate.DeviceNavigationItem;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.setting.inbox.InboxMessageHolder;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.UpdateFirmwareCommand;
import com.syvavio.stub.sat.SatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String LIVING = "SYVC2A7F10001", GARDEN = "SYVC2A7F10002";
    static final String[] BOTH = {"00:1A:2B:3C:4D:01", "7K3Q9XWD", "00:1A:2B:3C:4D:02", "R2M8J4TP"};
    /**
     * Index 0 is always the home screen from LoggedIn.home; the activities built after it follow
     * in order.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Uids still bound to the test's account when it ends; tests update this as cameras are added
     * or removed.
     */
    private String[] bound = {};

    @After
    public void release() {
        // Tears down in reverse and stops at index 1; the home screen goes to LoggedIn.release
        // along with the bound uids.
        for (int i = open.size() - 1; i > 0; i--) open.get(i).pause().stop().destroy();
        if (!open.isEmpty()) LoggedIn.release(open.get(0), bound);
    }

    // a new account's home screen with these cameras (mac, code...), then Settings from its action-bar button
    private SettingsActivity settings(String name, String... macCodes) throws Exception {
        ActivityController<NavigationActivity> home = LoggedIn.home(name, null, macCodes);
        open.add(home);
        return (SettingsActivity) started(home.get(), R.id.setting_button);
    }

    // clicks the view (or, on the home screen, the action-bar button) and starts the activity that opens
    private Activity started(Activity from, int id) throws Exception {
        // On the home screen these buttons live in the action bar's custom view.
        View v = from instanceof NavigationActivity ? from.getActionBar().getCustomView().findViewById(id) : from.findViewById(id);
        v.performClick();
        return start(shadowOf(from).getNextStartedActivity());
    }

    private Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component and has to be an Activity.
        open.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        return (Activity) open.get(open.size() - 1).get();
    }

    private static String txt(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    // the list row showing this text
    private static View row(Activity a, int listId, String text) {
        // Lets the list lay out first; only visible children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static void pick(Activity a, int listId, String text) {
        View row = row(a, listId, text);
        ListView list = (ListView) row.getParent();
        int i = list.indexOfChild(row);
        // The position counts from the first visible row; the child index serves as the id.
        list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The server's messages and those pushed to the account are fetched into SQLite when Settings opens and raise the
    // inbox dot; unread ones are bold, read ones not on the next visit; selected ones are deleted. Offered firmware dots
    // the firmware tab.
    @Test
    public void inboxFetchesListsAndDeletesMessages() throws Exception {
        bound = new String[] {LIVING};
        ActivityController<NavigationActivity> home = LoggedIn.home("ines", null, BOTH[0], BOTH[1]);
        open.add(home);
        Thread.sleep(1100); // newer, to the second, than any earlier read
        SatServer.get().push(LIVING, "SMSG");
        SatServer.get().push(LIVING, "SMSG");
        SettingsActivity s = (SettingsActivity) started(home.get(), R.id.setting_button);
        // The dot on the Inbox row shows that the messages were fetched.
        await("inbox dot", () -> row(s, android.R.id.list, "Inbox").findViewById(R.id.dot_imageview).isShown());
        await("firmware offer", () -> FirmwareManager.getInstance().deviceHasNewFirmware(LIVING));
        Thread.sleep(1000); // read in a later second than the messages came (the row compares to the second)
        pick(s, android.R.id.list, "Inbox");
        assertTrue(s.findViewById(R.id.message_tab).findViewById(R.id.dot_imageview).isShown());
        assertTrue(s.findViewById(R.id.firmware_tab).findViewById(R.id.dot_imageview).isShown());
        List<View> rows = messages(s);
        assertEquals(2, rows.size());
        // The server's own message does not mention Living room, so messages() leaves it out.
        assertNotNull(text(s.findViewById(android.R.id.list), "Welcome to the Syvavio camera cloud.")); // the server's own
        TextView first = rows.get(0).findViewById(R.id.message_textview);
        String gone = first.getText().toString(), kept = txt(rows.get(1), R.id.message_textview);
        assertTrue(bold(first));
        rows.get(0).findViewById(R.id.message_row).performClick();
        s.findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting clears the selection, which hides the delete button.
        assertEquals(View.GONE, s.findViewById(R.id.delete_button).getVisibility());
        List<String> stored = new ArrayList<>();
        for (InboxMessageHolder.SyvavioInboxMessage m : InboxMessageHolder.getInstance().getMessages()) stored.add(m.content);
        assertFalse(stored.contains(gone));
        assertTrue(stored.contains(kept));

        s.onBackPressed();
        pick(s, android.R.id.list, "Inbox");
        rows = messages(s);
        assertEquals(1, rows.size());
        // The remaining message was read on the earlier visit, so it is no longer bold.
        assertFalse(bold(rows.get(0).findViewById(R.id.message_textview)));
    }

    private static boolean bold(TextView t) {
        // A null typeface counts as not bold.
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    // the inbox rows with a pushed message about the Living room
    private static List<View> messages(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(android.R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (txt(list.getChildAt(i), R.id.message_textview).endsWith("about Living room")) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    // The cameras the server offers firmware for are listed; Update sends it to one camera, Update all to the rest;
    // the cameras then report the new version.
    @Test
    public void firmwareUpdateOneThenAll() throws Exception {
        bound = new String[] {LIVING, GARDEN};
        SettingsActivity s = settings("fred", BOTH);
        try {
            FirmwareManager firmware = FirmwareManager.getInstance();
            await("offers", () -> firmware.deviceHasNewFirmware(LIVING) && firmware.deviceHasNewFirmware(GARDEN));
            pick(s, android.R.id.list, "Inbox");
            s.findViewById(R.id.firmware_tab).performClick();
            View living = row(s, R.id.list, "Living room");
            // The offered versions differ per camera: 2.1.0 for Living room, 1.5.0 for Garden.
            assertEquals("Version 2.1.0", txt(living, R.id.firmware_version));
            assertEquals("Version 1.5.0", txt(row(s, R.id.list, "Garden"), R.id.firmware_version));
            living.findViewById(R.id.update).performClick();
            assertTrue(living.findViewById(R.id.installing).isShown());
            await("Living room on 2.1.0", () -> SatServer.camera(LIVING).contains("\"version\":\"2.1.0\""));
            // Updating one camera leaves the other on its old version.
            assertTrue(SatServer.camera(GARDEN).contains("\"version\":\"1.4.2\""));
            s.findViewById(R.id.update_all).performClick();
            await("Garden on 1.5.0", () -> SatServer.camera(GARDEN).contains("\"version\":\"1.5.0\""));
            // Once both are updated no offer is left.
            assertFalse(firmware.hasNewFirmware());
        } finally { // the world's cameras back on their first firmware, for the tests after
            SatManager.getInstance().getSatDevice(LIVING).getDeviceClient().invoke(new UpdateFirmwareCommand("2.0.3", "http://127.0.0.1/"));
            SatManager.getInstance().getSatDevice(GARDEN).getDeviceClient().invoke(new UpdateFirmwareCommand("1.4.2", "http://127.0.0.1/"));
            await("first firmware", () -> SatServer.camera(LIVING).contains("2.0.3") && SatServer.camera(GARDEN).contains("1.4.2"));
        }
    }

    // The next account on the phone: its inbox lists the server's messages though the account before read its own later;
    // the firmware list is kept a day, and one offered to the account before, for a camera this one does not have,
    // gets no row in the firmware tab.
    @Test
    public void inboxAndFirmwareTabAfterAnotherAccount() throws Exception {
        ActivityController<NavigationActivity> before = LoggedIn.home("gail", null, BOTH[2], BOTH[3]);
        await("offer", () -> FirmwareManager.getInstance().deviceHasNewFirmware(GARDEN));
        InboxMessageHolder.getInstance().getMessages(); // read now
        // Only GARDEN got the offer; the next account holds just LIVING.
        LoggedIn.release(before, GARDEN);
        bound = new String[] {LIVING};
        SettingsActivity s = settings("hugo", BOTH[0], BOTH[1]);
        await("messages", () -> row(s, android.R.id.list, "Inbox").findViewById(R.id.dot_imageview).isShown());
        pick(s, android.R.id.list, "Inbox");
        assertNotNull(text(s.findViewById(android.R.id.list), "Welcome to the Syvavio camera cloud."));
        s.findViewById(R.id.firmware_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offer kept from the account before is for a camera this account lacks, so it gets no
        // row.
        assertNull(text(s.findViewById(R.id.list), "Garden"));
    }

    // Add camera (Settings) takes an activation code: a wrong one is refused, the right one binds the camera on the
    // server and the home screen opens with it in the picker. (The "no camera" page's button: HomeScreenTest.)
    @Test
    public void addCameraWithActivationCode() throws Exception {
        // An account with no cameras; open.get(1) is its Settings screen, which is then rotated.
        Configuration turned = new Configuration(settings("abel").getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE; // the phone turned: the list still shows and answers
        SettingsActivity s = (SettingsActivity) open.get(1).configurationChange(turned).get();
        pick(s, android.R.id.list, "Add camera");
        Activity add = start(shadowOf(s).getNextStartedActivity());
        ViewGroup form = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        // The form's second child is the code field, which takes mac_addr and active_code as
        // key=value lines.
        TextView code = (TextView) form.getChildAt(1);
        code.setText("mac_addr=00:1A:2B:3C:4D:03\nactive_code=H6VN3CQX");
        text(form, "Add camera").performClick();
        await("refused", () -> text(form, "The activation code was not accepted.") != null);
        code.setText("mac_addr=00:1A:2B:3C:4D:03\nactive_code=H6VN3CQE");
        text(form, "Add camera").performClick();
        // Set as soon as the camera binds, so @After releases it even if a later assertion fails.
        bound = new String[] {"SYVC2A7F10003"};
        await("home", () -> shadowOf(add).peekNextStartedActivity() != null);
        NavigationActivity home = (NavigationActivity) start(shadowOf(add).getNextStartedActivity());
        Spinner picker = home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
        assertEquals(1, picker.getCount());
        assertEquals("Garage", ((DeviceNavigationItem) picker.getItemAtPosition(0)).getName());
    }

    // Account shows the username and e-mail; a password change (confirmed) logs out, and at the login screen the old
    // password no longer logs in while the new one does; the login screen's button opens the tutorial.
    @Test
    public void accountChangesPasswordAndLogsOut() throws Exception {
        SettingsActivity s = settings("acco");
        pick(s, android.R.id.list, "Account");
        assertEquals("acco", txt(s, R.id.usernameTextView));
        await("e-mail", () -> "acco@example.org".equals(txt(s, R.id.emailTextView)));
        ((TextView) s.findViewById(R.id.passwordEditText)).setText("pw-2");
        ((TextView) s.findViewById(R.id.confirmPasswordEditText)).setText("pw-3");
        s.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mismatched passwords stop at the message, and the screen stays open.
        assertEquals(s.getString(R.string.unmatch_password), txt(s, R.id.messageTextView));
        ((TextView) s.findViewById(R.id.confirmPasswordEditText)).setText("pw-2");
        s.findViewById(R.id.applyButton).performClick();
        await("logged out", () -> shadowOf(s).peekNextStartedActivity() != null);
        Activity login = start(shadowOf(s).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginButton).isShown());
        assertTrue(tutorial(login, R.id.login_tutorial_button).contains("/tutorial.php?lang="));
        String refused = login.getString(R.string.invalid_username_or_password);
        // The old password comes first and must be refused; the new one must then log in.
        for (String pw : new String[] {LoggedIn.PW, "pw-2"}) {
            ((TextView) login.findViewById(R.id.usernameEditText)).setText("acco");
            ((TextView) login.findViewById(R.id.passwordEditText)).setText(pw);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the double-tap guard
            login.findViewById(R.id.loginButton).performClick();
            // For the old password the wait is on the refusal message; for the new one it is on
            // the next screen starting.
            await(pw, () -> pw.equals(LoggedIn.PW) ? refused.equals(txt(login, R.id.messageTextView))
                    : shadowOf(login).peekNextStartedActivity() != null);
        }
        assertEquals(NavigationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // Google Drive storage: unbound at first; Google sign-in gives the server an auth code, and the bound account and
    // its use are shown; unbinding goes back to the sign-in offer and the server forgets the binding.
    @Test
    public void googleDriveBindShowUnbind() throws Exception {
        bound = new String[] {LIVING};
        SettingsActivity s = settings("dina", BOTH[0], BOTH[1]);
        pick(s, android.R.id.list, "Google Drive storage");
        assertTrue(s.findViewById(R.id.unauthLayout).isShown());
        s.findViewById(R.id.googleDriveAuthButton).performClick();
        // Sign-in is answered with a Google account name, as the account picker would return it.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dina@gmail.com"));
        await("bound", () -> s.findViewById(R.id.authLayout).isShown() && "dina@example.org".equals(txt(s, R.id.emailTextView)));
        assertTrue(txt(s, R.id.storageTextView).endsWith("/ 15.00 GB")); // the used part: its cameras' recorded clips
        assertTrue(SatWebClient.getInstance().getAccountInfo().getBoolean("cloud_bound"));
        s.findViewById(R.id.googleDriveUnauthButton).performClick();
        await("unbound", () -> s.findViewById(R.id.unauthLayout).isShown());
        assertFalse(SatWebClient.getInstance().getAccountInfo().getBoolean("cloud_bound"));
        // the password changed on another phone: the server refuses the binding, and the screen says so
        SatWebClient.getInstance().deleteCamera(LIVING);
        bound = new String[] {};
        // Changed from this client directly, so the screen's stored password no longer matches.
        assertTrue(SatWebClient.getInstance().changePassword("pw-9"));
        s.findViewById(R.id.googleDriveAuthButton).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dina@gmail.com"));
        await("refused", () -> ShadowToast.getLatestToast() != null && text(ShadowToast.getLatestToast().getView(), "Binding failed") != null);
    }

    // The chosen favourite camera comes first in the picker when the app restarts, and Settings names it.
    @Test
    public void favouriteCameraFirstAfterRestart() throws Exception {
        bound = new String[] {LIVING, GARDEN};
        SettingsActivity s = settings("faye", BOTH);
        pick(s, android.R.id.list, "My favorite camera");
        pick(s, R.id.cameralist, "Living room");
        s.findViewById(R.id.applyButton).performClick();
        // Applying restarts the app through the activity it starts next.
        Activity main = start(shadowOf(s).getNextStartedActivity());
        await("home", () -> shadowOf(main).peekNextStartedActivity() != null);
        NavigationActivity home = (NavigationActivity) start(shadowOf(main).getNextStartedActivity());
        Spinner picker = home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
        assertEquals("Living room", ((DeviceNavigationItem) picker.getItemAtPosition(0)).getName());
        assertEquals("Garden", ((DeviceNavigationItem) picker.getItemAtPosition(1)).getName());
        assertNotNull(text(row(started(home, R.id.setting_button), android.R.id.list, "My favorite camera"), "Living room"));
        // a favourite the account no longer has (removed from another phone): Settings still opens, with its favourite row
        UserPreferences.getDefault().put(UserPreferences.Key.MY_FAVORITE_DEVICE, "SYVC2A7F10003");
        row(started(home, R.id.setting_button), android.R.id.list, "My favorite camera");
    }

    // Version info shows the version and opens the release history on the fifth tap; contact us shows the OEM's page;
    // the home screen opens the tutorial; turning the screen off closes Settings (app.reloadlist).
    @Test
    public void versionContactTutorialAndScreenOff() throws Exception {
        SettingsActivity s = settings("vera");
        pick(s, android.R.id.list, "Version information");
        Activity info = start(shadowOf(s).getNextStartedActivity());
        assertEquals("Version 2.0.0.180", txt(info, R.id.version_textview));
        for (int tap = 1; tap <= 5; tap++) {
            // Checked before each tap, so nothing has opened after four taps and the history opens
            // only on the fifth.
            assertNull(shadowOf(info).peekNextStartedActivity());
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                info.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 200, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        Activity history = start(shadowOf(info).getNextStartedActivity());
        assertTrue(txt(history, R.id.history_testview).startsWith("SVA2 version history"));

        pick(s, android.R.id.list, "Contact us");
        assertTrue(shadowOf(web(s.findViewById(R.id.fragmentHolder))).getLastLoadedUrl().endsWith("/contact_us.php"));
        // open.get(0) is the home screen.
        assertTrue(tutorial((Activity) open.get(0).get(), R.id.tutorial_button).contains("/tutorial.php?lang="));

        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(off).size();
        // The receiver count for screen-off must be the same after a second resume.
        open.get(1).pause().resume(); // a second resume adds no second screen-off receiver
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(off).size());
        s.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
    }

    // the page the tutorial opened by this button shows
    private String tutorial(Activity from, int button) throws Exception {
        Activity t = started(from, button);
        return shadowOf(web(t.findViewById(android.R.id.content))).getLastLoadedUrl();
    }

    private static WebView web(View v) {
        while (!(v instanceof WebView)) v = ((ViewGroup) v).getChildAt(0);
        return (WebView) v;
    }
}
