/*
 * Drives NavigationActivity, the home screen, under Robolectric with accounts set up by
 * LoggedIn.home: the camera picker and tabs, a lite configuration, an account with no cameras, the
 * firmware prompt and the event snackbar. Each test acts through views or the activity, idles the
 * main looper or waits with await, then checks UI state or the Intent recorded by
 * shadowOf(home).getNextStartedActivity(). Cameras are released in finally so state does not leak
 * into the next test.
 */
package com.syvavio.android.sva2.ui.navigate;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TabHost;

import com.syvavio.android.sva2.Config;
import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.liveview.LiveviewViewPager;
import com.syvavio.android.sva2.ui.setting.SettingsActivity;
import com.syvavio.android.sva2.ui.wizard.AddCameraActivity;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    static final String LIVING = "SYVC2A7F10001", GARDEN = "SYVC2A7F10002";
    /**
     * Four strings passed as camera arguments, giving the two-camera account used by most tests.
     */
    static final String[] BOTH = {"00:1A:2B:3C:4D:01", "7K3Q9XWD", "00:1A:2B:3C:4D:02", "R2M8J4TP"};

    /**
     * The picker sits in the action bar's custom view, not in the content view.
     */
    private static Spinner picker(NavigationActivity home) {
        return home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
    }

    // Opens on MainActivity.Args.Uid; the picker shows each camera's light; picking a camera moves the pager (and the
    // Event tab) and is kept as last viewed; Back goes to the Event tab's own steps before leaving the tab.
    @Test
    public void homeOpensOnGivenCameraAndPickerMovesTabs() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("MainActivity.Args.Uid", LIVING);
        // The uid extra should make the home screen open on LIVING rather than the first camera.
        ActivityController<NavigationActivity> c = LoggedIn.home("hana", extras, BOTH);
        NavigationActivity home = c.get();
        try {
            TabHost tabs = home.findViewById(android.R.id.tabhost);
            for (String t : new String[] {"Live View", "Event", "Option"}) assertNotNull(t, text(tabs, t));
            Spinner picker = picker(home);
            assertEquals(2, picker.getCount());
            // Garden sorts first, so opening on Living room gives position 1 of 2.
            assertEquals(1, picker.getSelectedItemPosition()); // Garden, Living room
            assertEquals("Living room", home.getTitle().toString());
            // Lights update after the screen opens, so both are awaited until online.
            await("lights", () -> ((DeviceNavigationItem) picker.getItemAtPosition(0)).getLightState() == DeviceNavigationItem.LightState.ONLINE
                    && ((DeviceNavigationItem) picker.getItemAtPosition(1)).getLightState() == DeviceNavigationItem.LightState.ONLINE);

            // Picking position 0 must move the pager and title to Garden and store GARDEN's uid as
            // last viewed.
            picker.setSelection(0);
            LiveviewViewPager pager = home.findViewById(R.id.viewPager);
            await("pager on Garden", () -> pager.getCurrentItem() == 0 && "Garden".contentEquals(home.getTitle()));
            assertEquals(GARDEN, UserPreferences.getDefault().get(UserPreferences.Key.MY_LASTVIEWED_DEVICE));

            tabs.setCurrentTab(1);
            // The Event tab's content is built after the switch, so both its container and the
            // calendar are awaited.
            await("calendar", () -> home.findViewById(R.id.realtabcontent) != null && find(tabs, CalendarPickerView.class) != null);
            CalendarPickerView calendar = find(tabs, CalendarPickerView.class);
            // Clicking day "1" opens that day's timeline; the first Back returns to the calendar
            // while staying on tab 1, the second leaves for tab 0.
            text(calendar, "1").performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            home.onBackPressed(); // timeline -> calendar
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, tabs.getCurrentTab());
            home.onBackPressed(); // calendar -> Live View tab
            assertEquals(0, tabs.getCurrentTab());
        } finally {
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }

    // A lite build lists only the cameras whose uid holds lite.cameraPID, hides the tab headers, and its Settings lack
    // the inbox, Google Drive and favorite-camera rows.
    @Test
    public void liteListsItsCamerasWithoutTurnedOffFeatures() throws Exception {
        // Set before LoggedIn.home so the home screen is built with it; GARDEN.substring(8) is
        // "10002", which LIVING's uid "SYVC2A7F10001" does not hold, so only Garden is listed.
        Config.set(RuntimeEnvironment.getApplication(), "app.lite", "true", "lite.cameraPID", GARDEN.substring(8));
        ActivityController<NavigationActivity> c = LoggedIn.home("lita", null, BOTH);
        NavigationActivity home = c.get();
        try {
            assertEquals(1, picker(home).getCount());
            assertEquals(GARDEN, ((DeviceNavigationItem) picker(home).getItemAtPosition(0)).getId());
            // A tab's label sits inside its header view, so the header is the label's parent.
            assertEquals(View.GONE, ((View) text(home.findViewById(android.R.id.tabhost), "Live View").getParent()).getVisibility());
            home.getActionBar().getCustomView().findViewById(R.id.setting_button).performClick();
            // The settings button starts SettingsActivity; it is built from the recorded Intent
            // and set up, and idling lets its list fill.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View list = settings.findViewById(android.R.id.list);
            assertNotNull(text(list, "Account"));
            for (String off : new String[] {"Inbox", "Google Drive storage", "My favorite camera"}) assertNull(off, text(list, off));
        } finally {
            // Restoring the config before release keeps the lite settings out of later tests.
            Config.restore();
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }

    /**
     * Depth-first, root first, returning the first view of the type or null when the tree holds
     * none.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    // An account without cameras gets the "no camera" page whose button starts the add-camera wizard.
    @Test
    public void noCameraPageAddsCamera() throws Exception {
        // No camera arguments, so the account has no cameras.
        ActivityController<NavigationActivity> c = LoggedIn.home("nora", null);
        NavigationActivity home = c.get();
        try {
            View add = home.findViewById(R.id.addCameraButton);
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();
            assertEquals(AddCameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            LoggedIn.release(c);
        }
    }

    // With updates for both cameras, the prompt on the current camera's page and the action-bar button open Settings
    // on that camera, not on whichever uid the update map holds first.
    @Test
    public void firmwarePromptOpensSettingsOnCurrentCamera() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("fay", null, BOTH);
        NavigationActivity home = c.get();
        try {
            FirmwareManager firmware = FirmwareManager.getInstance();
            // Filling the update list this way notifies listeners, which the prompt below depends
            // on.
            firmware.updateListWithNotification(); // as a firmware push does
            await("updates", () -> firmware.deviceHasNewFirmware(LIVING) && firmware.deviceHasNewFirmware(GARDEN));
            // The camera that is not the map's first key is chosen, so opening Settings on the
            // first key would fail the check; Garden is picker position 0, Living room 1.
            String current = firmware.getAvailableFirmwareList().keySet().iterator().next().equals(LIVING) ? GARDEN : LIVING;
            int position = current.equals(GARDEN) ? 0 : 1;
            // Selecting the other camera first and then the chosen one forces a page change, which
            // brings up the prompt.
            picker(home).setSelection(1 - position);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            picker(home).setSelection(position);
            await("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New firmware is available for this camera.", shadowOf(prompt).getTitle().toString());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent settings = shadowOf(home).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
            // The Settings Intent must carry the uid of the camera on screen.
            assertEquals(current, settings.getStringExtra("MainActivity.Args.FirmwareUpdate.Uid"));

            // The action-bar button must be visible while an update exists and open Settings on
            // the same camera.
            View button = home.getActionBar().getCustomView().findViewById(R.id.firmware_update_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            assertEquals(current, shadowOf(home).getNextStartedActivity().getStringExtra("MainActivity.Args.FirmwareUpdate.Uid"));
        } finally {
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }

    // A camera event broadcast shows "Event from <camera>"; its "go to live view" opens the home screen on that camera.
    @Test
    public void eventSnackbarGoesToLiveView() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("eve", null, BOTH);
        NavigationActivity home = c.get();
        try {
            // Action, category and uid extra are what the home screen's snackbar receiver is
            // expected to match.
            Intent event = new Intent("notification.action.snackbar");
            event.addCategory("notification.intent.catagory.dvev.show");
            event.putExtra("notification.dvev.snackbar.action.param.uid", LIVING);
            home.sendBroadcast(event);
            ShadowWindowManagerImpl windows = Shadow.extract(home.getSystemService(WindowManager.class));
            // The snackbar is added as its own window, so the newest window view is searched for
            // the camera's name.
            await("snackbar", () -> !windows.getViews().isEmpty() && text(windows.getViews().get(windows.getViews().size() - 1), "Event from Living room") != null);
            View bar = windows.getViews().get(windows.getViews().size() - 1);
            bar.findViewById(R.id.goto_liveview_layout).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(NavigationActivity.class.getName(), open.getComponent().getClassName());
            // Go-to-live-view reopens the home screen with the event camera's uid as its uid
            // extra.
            assertEquals(LIVING, open.getStringExtra("MainActivity.Args.Uid"));
        } finally {
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }
}
