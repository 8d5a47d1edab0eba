/*
 * These Robolectric tests drive the home screen's Option tab against a stub camera server and a
 * stub YouTube server. Each test logs an account in with its cameras through LoggedIn.home and
 * switches to the tab. It taps rows by their title text, then waits with await until the effect
 * shows in the stub camera's JSON, in files on disk, or in an activity the app started.
 * Robolectric only records started activities, so helpers take the matching Intent from the shadow
 * and build that activity by hand. The main looper is paused, so queued work runs only when idle()
 * is called. Tests hand their home screens back through LoggedIn.release, with the camera ids they
 * bound.
 */
package com.syvavio.android.sva2.ui.option;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.liveview.LiveViewTest;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.app.DeviceConfiguration;
import com.syvavio.android.sva2.util.UnitConversion;
import com.syvavio.sat.event.Event;
import com.syvavio.sat.event.EventManager;
import com.syvavio.stub.sat.SatServer;
import com.syvavio.stub.sat.YouTubeServer;

import java.io.File;
import java.net.URL;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionTabTest {
    /**
     * Camera ids that SatServer.camera, EventManager and LoggedIn.release key their records by,
     * one for each camera the tests bind.
     */
    static final String LIVING = "SYVC2A7F10001", GARDEN = "SYVC2A7F10002", PORCH = "SYVC2A7F10004";
    /**
     * Each pair is a mac address followed by its code, in the order LoggedIn.home takes them, so
     * an array can be passed straight as the varargs.
     */
    static final String[] LIVING_CAM = {"00:1A:2B:3C:4D:01", "7K3Q9XWD"}, GARDEN_CAM = {"00:1A:2B:3C:4D:02", "R2M8J4TP"};

    /**
     * Runs every task queued on the paused main looper, so work posted by a click (a dialog, an
     * adapter refresh) is done before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches to the Option tab and answers its rows. */
    private static ListView options(NavigationActivity home) throws Exception {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The tab may not have built its list right after setCurrentTab, so this waits until a
        // ListView with that id exists and its adapter has rows; returning earlier could give null
        // or an empty list.
        await("option rows", () -> home.findViewById(android.R.id.list) != null && ((ListView) home.findViewById(android.R.id.list)).getCount() > 0);
        return home.findViewById(android.R.id.list);
    }

    /**
     * Builds each row from the adapter rather than reading on-screen children, so a row scrolled
     * out of view is found too; the position is passed as both position and id, and the test fails
     * when no row carries the title.
     */
    private static void press(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, title) != null) {
                list.performItemClick(row, i, i);
                // Idling after the click means a dialog or started activity opened by the row
                // exists when press returns.
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    /**
     * Unlike press, this reads only the attached children, because the checks on a failed toggle
     * need the switch actually drawn on screen, not a freshly inflated copy.
     */
    private static Switch notification(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), "Notification") != null) return list.getChildAt(i).findViewById(R.id.itemSwitch);
        }
        throw new AssertionError("no notification row");
    }

    /**
     * Presses the positive button of the most recently shown dialog only; an older dialog still
     * open is left alone.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The next activity the screen starts that matches. */
    private static Intent started(Activity from, Predicate<Intent> which) throws Exception {
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        Intent[] found = {null};
        await("started activity", () -> {
            // Drains the shadow's queue of started intents and drops those that do not match, such
            // as other screens started on the way; once a match is found the loop stops, so later
            // intents stay queued for the next call.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) if (which.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static Predicate<Intent> is(Class<?> cls) {
        // Matches on the component's class name; an intent with no explicit component never
        // matches.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    /**
     * Parses the stub server's record for one camera, so tests can read fields such as ivs,
     * events, booking, live and wifimode; a parse error is rethrown unchecked so callers need not
     * declare it.
     */
    private static JSONObject camera(String uid) {
        try {
            return new JSONObject(SatServer.camera(uid));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device list the SAT server gives this account (what its app would see). */
    private static String sees(String user) {
        // Asks the stub server over loopback for this user's camera list, with the shared test
        // password LoggedIn.PW, and returns the raw body; callers only look for substrings such as
        // a camera id or a device_name pair.
        try (java.io.InputStream in = new URL("http://127.0.0.1:" + SatServer.get().port() + "/sat/sdk/devices?filter=camera&user="
                + user + "&pwd=" + LoggedIn.PW).openStream()) {
            return new String(in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a video quality in the Option tab; the live view then asks libVLC for that stream. */
    private static void quality(NavigationActivity home, int item, String path) throws Exception {
        // Goes back through options(), so each call works from a freshly loaded list, whichever
        // tab was showing before.
        press(options(home), "Video quality");
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, quality.getListView().getCount()); // Low, High
        shadowOf(quality).clickOnItem(item);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        File log = new File(StorageCenter.getDefault().LOG_DIR, "media.log");
        await(path, () -> {
            try {
                String played = new String(java.nio.file.Files.readAllBytes(log.toPath()));
                return played.substring(played.lastIndexOf("play rtsp://")).split(" ")[1].endsWith(path);
            } catch (java.io.IOException | StringIndexOutOfBoundsException e) {
                // A log file that does not exist yet also just means keep waiting.
                return false;
            }
        });
    }

    // Video quality picks the stream the live view opens; the notification switch puts the camera on and off the
    // server's block list, and a failed toggle redraws the switch in its own row; device info; deleting the
    // downloaded events removes the files; the detection page's requests are relayed to the camera and answered.
    @Test
    public void qualityNotificationsInfoDownloadsAndDetection() throws Exception {
        // The clip's path holds the camera's mac and a year, month, day and hour folder chain,
        // which the wait below finds under the hour key 2024010508; it is created before login so
        // it counts as downloaded.
        File clip = new File(StorageCenter.getDefault().EVENT_DIR, "00:1A:2B:3C:4D:01/2024/01/05/08/20240105083015.avi");
        clip.getParentFile().mkdirs();
        new java.io.FileOutputStream(clip).close(); // downloaded before
        // LIVING_CAM is spread as the mac and code varargs.
        ActivityController<NavigationActivity> c = LoggedIn.home("opal", null, LIVING_CAM);
        NavigationActivity home = c.get();
        try {
            ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1); // the Event tab lists it
            // Exactly one event in that hour, and it must be DOWNLOAD_COMPLETE; the file checked
            // for deletion further down is this one.
            await("downloaded event", () -> EventManager.getInstance().getEvents(LIVING, "2024010508").size() == 1
                    && EventManager.getInstance().getEvents(LIVING, "2024010508").get(0).getEventStatus() == Event.EventStatus.DOWNLOAD_COMPLETE);
            // Picking High and then Low proves the choice changes the URL, rather than the first
            // check matching whatever stream plays by default.
            quality(home, 1, "/live1.sdp"); // High
            quality(home, 0, "/live3.sdp"); // Low
            ListView list = options(home);

            // The stub server keeps blocks per account and per phone id, read here from
            // Settings.Secure.ANDROID_ID; this value is only needed as a non-empty id.
            String phone = "9c4e2a7b10d3f865";
            Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
            // The app saves the choice only once the server has answered; the next tap waits for that.
            notification(list).performClick();
            // SatServer.blocked returns the camera id blocked for this account and phone, and the
            // app's own DeviceConfiguration must also show notifications off before the next tap.
            await("blocked", () -> LIVING.equals(SatServer.blocked("opal", phone)) && !DeviceConfiguration.getDefault(LIVING).getNotificationEnabled());
            notification(list).performClick();
            // Unblocking leaves the server with an empty string for this phone.
            await("unblocked", () -> "".equals(SatServer.blocked("opal", phone)) && DeviceConfiguration.getDefault(LIVING).getNotificationEnabled());
            Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "");
            notification(list).performClick(); // the server refuses an update without the phone's id
            // The switch turns off at the tap, before the server's refusal comes back.
            assertFalse(notification(list).isChecked());
            // After the refusal the app redraws the switch checked again, read from the live row
            // each time.
            await("switch back on", () -> notification(list).isChecked());
            // The second child still holds the Delete camera row, so the redraw did not shift the
            // other rows.
            assertNotNull(text(list.getChildAt(1), "Delete camera"));

            press(list, "Camera information");
            // The info screen is built from the intent home started; the three details are the
            // stub camera's mac, firmware version and model.
            Activity info = Robolectric.buildActivity(CameraDeviceInfoActivity.class, started(home, is(CameraDeviceInfoActivity.class))).setup().get();
            assertEquals("00:1A:2B:3C:4D:01", ((TextView) info.findViewById(R.id.detail1)).getText().toString());
            assertEquals("2.0.3", ((TextView) info.findViewById(R.id.detail2)).getText().toString());
            assertEquals("SC-210", ((TextView) info.findViewById(R.id.detail3)).getText().toString());

            press(list, "Delete downloaded events");
            ok();
            // Confirming deletes the clip written at the start of the test from disk.
            assertFalse(clip.exists());

            press(list, "Detection");
            ActivityController<IvsActivity> ivs = Robolectric.buildActivity(IvsActivity.class, started(home, is(IvsActivity.class))).setup();
            // The detection page is the first WebView in the window's view tree.
            WebView web = find(ivs.get().getWindow().getDecorView(), WebView.class);
            // The bridge object is registered under the name "android", and the test calls its
            // methods as the page's script would.
            IvsJsInterface page = (IvsJsInterface) shadowOf(web).getJavascriptInterface("android");
            page.cameraCommand("r1", "ivs,status");
            // Waiting for this request id in the last loaded URL keeps the check from reading an
            // answer to an earlier request.
            await("status", () -> shadowOf(web).getLastLoadedUrl().contains("\"r1\""));
            // A status answer is the camera's whole ivs object, passed to resolveRequest as a
            // JavaScript literal.
            assertEquals("javascript: window.Service.resolveRequest(\"r1\", " + camera(LIVING).getJSONObject("ivs") + ");",
                    shadowOf(web).getLastLoadedUrl());
            page.cameraCommand("r2", "ivs,set,{\"sensitivity\":80}");
            await("set", () -> shadowOf(web).getLastLoadedUrl().contains("\"r2\""));
            // The set command is applied to the stub camera's stored ivs settings.
            assertEquals(80, camera(LIVING).getJSONObject("ivs").getInt("sensitivity"));
            page.cameraCommand("r4", "ivs,set,{\"bogus\":1}"); // refused: the page hears the failure as a string
            await("refused", () -> shadowOf(web).getLastLoadedUrl().endsWith("rejectRequest(\"r4\", \"Data saves failed\");"));
            page.cameraCommand("r5", "update"); // the camera's plain-text answer reaches the page as a string
            await("text answer", () -> shadowOf(web).getLastLoadedUrl().endsWith("resolveRequest(\"r5\", \"fail\");"));
            page.cameraCapture("r3");
            // A capture resolves with an object whose imageUrl is a base64 JPEG data URL.
            await("snapshot", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript: window.Service.resolveRequest(\"r3\", {\"imageUrl\":\"data:image\\/jpeg;base64,"));
            page.close();
            // Closing from the page finishes the detection activity.
            assertTrue(ivs.get().isFinishing());
        } finally {
            // Runs even when a check fails, so the camera is released for later tests.
            LoggedIn.release(c, LIVING);
        }
    }

    // Rename: a bad name is refused; the new name reaches the server and, with the screen's result, the picker, which
    // stays on the renamed camera though the new name sorts after the other camera's, as do the tabs and the live page.
    // Delete: after the prompt the camera leaves the account and the app starts over without it.
    @Test
    public void renameAndDeleteCamera() throws Exception {
        // The garden camera is listed first, and it is the one the rename and delete below act on,
        // as the delete check on GARDEN shows.
        ActivityController<NavigationActivity> c = LoggedIn.home("quinn", null, GARDEN_CAM[0], GARDEN_CAM[1], LIVING_CAM[0], LIVING_CAM[1]);
        NavigationActivity home = c.get();
        try {
            ListView list = options(home);
            press(list, "Rename camera");
            // The rename screen is started for a result; its intent is kept so the result can be
            // handed back below.
            ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
            CameraRenameActivity rename = Robolectric.buildActivity(CameraRenameActivity.class, asked.intent).setup().get();
            EditText name = rename.findViewById(R.id.newnameEditText);
            name.setText("Den/1");
            rename.findViewById(R.id.applyButton).performClick();
            // An invalid name keeps the screen open and shows the error message instead.
            assertEquals("Invalid camera name.", ((TextView) rename.findViewById(R.id.errorMsg)).getText().toString());
            name.setText("Workshop");
            rename.findViewById(R.id.applyButton).performClick();
            // The screen finishes only after the server accepts the new name.
            await("renamed", rename::isFinishing);
            assertTrue(sees("quinn").contains("\"device_name\":\"Workshop\""));
            // Robolectric does not pass results between activities built by hand, so the rename
            // screen's result code is delivered to home here.
            shadowOf(home).receiveResult(asked.intent, shadowOf(rename).getResultCode(), null);
            idle();
            Spinner picker = home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
            // Reading the view at the selected position, not position 0, checks that the picker
            // followed the camera rather than its old index.
            assertNotNull(text(picker.getAdapter().getView(picker.getSelectedItemPosition(), null, picker), "Workshop"));
            ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(0);
            idle();
            assertEquals("Workshop", home.getTitle().toString());
            LiveViewTest.streams(GARDEN);

            press(options(home), "Delete camera");
            // The confirmation already uses the new name.
            assertEquals("Delete Workshop?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ok();
            // After deletion the app starts over at MainActivity, and the server no longer lists
            // GARDEN for the account.
            Intent start = started(home, is(MainActivity.class));
            assertFalse(sees("quinn").contains(GARDEN));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            // MainActivity goes on to the home screen, whose picker now holds one camera.
            ActivityController<NavigationActivity> again = Robolectric.buildActivity(NavigationActivity.class, started(main, is(NavigationActivity.class))).setup();
            assertEquals(1, ((Spinner) again.get().getActionBar().getCustomView().findViewById(R.id.devices_spinner)).getCount());
            // This second home screen is torn down here because the release below handles only the
            // first one.
            again.pause().stop().destroy();
        } finally {
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }

    // Porch: SD card status and format; sharing with another account (a bad or unknown e-mail is refused, the share
    // list shows it, the other account sees the camera, then not after stopping); AP mode reaches the camera and logs
    // out; the other account, given the camera again, gets the "not available" page.
    @Test
    public void sdCardShareApModeAndSharedPage() throws Exception {
        // Logs the other account in once and releases it at once, so it exists on the server as a
        // share target.
        LoggedIn.release(LoggedIn.home("tara", null)); // the other account
        ActivityController<NavigationActivity> c = LoggedIn.home("sven", null, "00:1A:2B:3C:4D:04", "P4RC7H2B");
        NavigationActivity home = c.get();
        ListView list = options(home);
        press(list, "Format SD card");
        SdcardFormatActivity sd = Robolectric.buildActivity(SdcardFormatActivity.class, started(home, is(SdcardFormatActivity.class))).setup().get();
        // The status reads "ready" once the camera's SD card answer has arrived.
        await("sd status", () -> "ready".contentEquals(((TextView) sd.findViewById(R.id.sd_status)).getText()));
        // The storage text ends with " / " followed by the card's total size of 8e9 bytes,
        // formatted by UnitConversion.
        assertTrue(((TextView) sd.findViewById(R.id.sd_storage)).getText().toString().endsWith(" / " + UnitConversion.computeFormattedSize(8e9)));
        sd.findViewById(R.id.formatButton).performClick();
        // The format button opens a confirmation, which must exist before ok() presses it.
        idle();
        ok();
        // Formatting empties the stub camera's events array.
        await("formatted", () -> camera(PORCH).optJSONArray("events").length() == 0);

        press(list, "Share camera");
        ShareCameraActivity share = Robolectric.buildActivity(ShareCameraActivity.class, started(home, is(ShareCameraActivity.class))).setup().get();
        EditText to = share.findViewById(R.id.AccountEditText);
        TextView message = share.findViewById(R.id.errorMsg);
        ListView shared = share.findViewById(R.id.share_list);
        await("share list", () -> shared.getVisibility() == View.VISIBLE);
        // A bare username and an unknown e-mail both get the same "does not exist" message.
        for (String bad : new String[] {"tara", "nobody@example.org"}) {
            share.findViewById(R.id.listReloadButton).performClick();
            to.setText(bad);
            share.findViewById(R.id.applyButton).performClick();
            await("refused " + bad, () -> "This account does not exist.".contentEquals(message.getText()));
        }
        to.setText("tara@example.org");
        share.findViewById(R.id.applyButton).performClick();
        // A successful share also adds one entry to the list on this screen.
        await("shared", () -> "Shared successfully.".contentEquals(message.getText()) && shared.getAdapter().getCount() == 1);
        assertTrue(sees("tara").contains(PORCH));
        // The delete icon of the only entry opens a confirmation; accepting it removes the share
        // on the server.
        shared.getAdapter().getView(0, null, shared).findViewById(R.id.delete_image).performClick();
        ok();
        await("unshared", () -> !sees("tara").contains(PORCH) && shared.getAdapter().getCount() == 0);
        // The field still holds the e-mail, so apply shares the camera again; the visitor check at
        // the end needs it shared.
        share.findViewById(R.id.applyButton).performClick();
        await("shared again", () -> sees("tara").contains(PORCH));

        press(list, "AP mode");
        ok();
        Intent logout = started(home, is(MainActivity.class));
        // AP mode sends the app back to MainActivity with the logout flag set.
        assertTrue(logout.getBooleanExtra(MainActivity.ARGS_LOGOUT, false));
        await("ap mode", () -> "ap".equals(camera(PORCH).optString("wifimode")));
        // Released without camera ids, so the camera stays bound and shared for the second part.
        LoggedIn.release(c);

        // The other account logs in with no cameras of its own; the porch camera reaches it only
        // through the share.
        c = LoggedIn.home("tara", null);
        try {
            ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
            NavigationActivity visitor = c.get();
            // For a shared camera the tab shows this notice instead of the option rows.
            await("not available", () -> text(visitor.findViewById(R.id.sectionFragmentHolder), "Options are not available for a shared camera.") != null);
        } finally {
            LoggedIn.release(c, PORCH);
        }
    }

    /** Presses the live-stream row, picks the Google account (and grants access) if asked, and opens the page. */
    private static LiveStreamActivity live(NavigationActivity home, ListView list) throws Exception {
        // The row may first ask for a Google account through an activity started for a result.
        press(list, "Live stream");
        Intent[] page = {null};
        await("live stream page", () -> {
            // Each poll answers any pending request with the account the phone holds, then looks
            // for the live stream page among the started intents.
            ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
            if (asked != null) shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "rhea@gmail.com"));
            // The same draining as started(): intents that do not match are dropped until the
            // page's intent appears.
            for (Intent i; page[0] == null && (i = shadowOf(home).getNextStartedActivity()) != null; ) if (is(LiveStreamActivity.class).test(i)) page[0] = i;
            return page[0] != null;
        });
        return Robolectric.buildActivity(LiveStreamActivity.class, page[0]).setup().get();
    }

    private static void stop(LiveStreamActivity page) {
        // Stop asks for confirmation, which ok() accepts.
        text(page.getWindow().getDecorView(), "Stop").performClick();
        ok();
    }

    // YouTube live: with no broadcast the page creates one through the YouTube API and books it on the camera; the
    // booked broadcast then opens as booked and stopping cancels it; one started now opens as running and stops.
    @Test
    public void youTubeLiveCreateBookRunAndStop() throws Exception {
        // The stub YouTube server's base address is set in the youtube.api_url system property.
        YouTubeServer youTube = YouTubeServer.get();
        System.setProperty("youtube.api_url", youTube.base());
        // The phone holds only this Google account, so a token can be had for it alone.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("rhea@gmail.com", "com.google"));
        ActivityController<NavigationActivity> c = LoggedIn.home("rhea", null, LIVING_CAM);
        NavigationActivity home = c.get();
        try {
            ListView list = options(home);
            press(list, "Live stream"); // an account the phone does not hold gets no token: the wait ends with the error
            // Each poll answers the account request with an address the phone does not hold, until
            // the error dialog titled "No network connection." appears.
            await("no token", () -> {
                ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
                if (asked != null) shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gone@gmail.com"));
                return "No network connection.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            });
            LiveStreamActivity page = live(home, list);
            assertNotNull(text(page.getWindow().getDecorView(), "YouTube account: rhea@gmail.com"));
            // Booking with no broadcast stores on the camera a booking with the account's e-mail
            // and a broadcast id; that broadcast exists on the stub with the same e-mail as its
            // channelId.
            text(page.getWindow().getDecorView(), "Book").performClick();
            await("booked", () -> !camera(LIVING).isNull("booking"));
            JSONObject booking = camera(LIVING).getJSONObject("booking");
            assertEquals("rhea@gmail.com", booking.getString("book_email_result"));
            assertEquals("rhea@gmail.com", youTube.broadcasts.get(booking.getString("book_broadcast_id_result"))
                    .getAsJsonObject("snippet").get("channelId").getAsString());

            LiveStreamActivity booked = live(home, list);
            // The page for an existing booking is opened with LIVE_STREAM_BOOKED in its
            // youtube_status extra.
            assertEquals(OptionSectionFragment.LIVE_STREAM_BOOKED, booked.getIntent().getStringExtra("youtube_status"));
            stop(booked);
            // Stopping clears the camera's booking and finishes the page.
            await("booking cancelled", () -> camera(LIVING).isNull("booking") && booked.isFinishing());

            page = live(home, list);
            // The first EditText's parent holds the time fields, and its second child gets the end
            // time.
            ViewGroup fields = (ViewGroup) find(page.getWindow().getDecorView(), EditText.class).getParent();
            ((EditText) fields.getChildAt(1)).setText("2030-01-01 10:00"); // end time
            text(fields, "Start now").performClick();
            // Starting now stores an RTMP ingest URL under the camera's live key.
            await("running", () -> !camera(LIVING).isNull("live"));
            assertTrue(camera(LIVING).getString("live").startsWith("rtmp://a.rtmp.youtube.com/live2/st"));

            LiveStreamActivity running = live(home, list);
            // A running stream opens its page with LIVE_STREAM_STARTING.
            assertEquals(OptionSectionFragment.LIVE_STREAM_STARTING, running.getIntent().getStringExtra("youtube_status"));
            stop(running);
            // Stopping clears the live key and finishes the page.
            await("stopped", () -> camera(LIVING).isNull("live") && running.isFinishing());
        } finally {
            LoggedIn.release(c, LIVING);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that returns the first view of the type, root included, or null
        // when there is none.
        if (type.isInstance(root)) return (T) root;
        // The instanceof test in the loop condition keeps leaf views from being cast to ViewGroup.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }
}
