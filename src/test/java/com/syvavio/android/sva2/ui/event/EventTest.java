package com.syvavio.android.sva2.ui.event;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.ui.event.Events.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.sat.event.EventManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * The MAC address and code that bind camera SYVC2A7F10001.
     */
    static final String[] CAMERA = {"00:1A:2B:3C:4D:01", "7K3Q9XWD"};

    // The month calendar highlights the days with events; an earlier month loads its events from the camera (its range
    // was one instant); a day shows each hour's count, an hour lists its events (also where the phone's digits are
    // not ASCII); Back steps hour, day, month.
    @Test
    public void calendarMonthsDaysHoursAndBack() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("evelyn", null, CAMERA);
        NavigationActivity home = c.get();
        try {
            List<String> events = recorded();
            String old = null;
            // The first event in a month other than the newest event's; this needs events in at
            // least two months, or old stays null.
            for (String e : events) if (old == null && !e.startsWith(events.get(0).substring(0, 6))) old = e;
            ListView hours = day(home, old);
            // Characters 0–7 are the date and 8–9 the hour of a yyyyMMddHHmmss event.
            String date = old.substring(0, 8), hour = old.substring(8, 10);
            int count = 0;
            for (String e : events) if (e.startsWith(date + hour)) count++;
            // The day list has one row per hour, starting at 0, so the hour is the position.
            View row = row(hours, Integer.parseInt(hour));
            // The hour label is padded with a space on each side.
            assertEquals(" " + hour + ":00 ", ((TextView) row.findViewById(R.id.textview_hour_clock)).getText().toString());
            assertEquals(String.valueOf(count), ((TextView) row.findViewById(R.id.button_download)).getText().toString());

            Locale phone = Locale.getDefault();
            // Arabic's default digits are not ASCII; only the hour list is built under this
            // locale.
            Locale.setDefault(new Locale("ar"));
            ListView list = hour(home, hours, old);
            Locale.setDefault(phone);
            assertEquals(count, list.getCount());
            // The row label is the event's time as HH:mm:ss.
            String label = old.substring(8, 10) + ":" + old.substring(10, 12) + ":" + old.substring(12, 14);
            assertNotNull(LoggedIn.text(list, label));

            home.onBackPressed(); // hour -> day
            await("day", () -> home.findViewById(android.R.id.list) == null && home.findViewById(R.id.diary_list_view) != null);
            home.onBackPressed(); // day -> month
            await("month view", () -> home.findViewById(R.id.diary_list_view) == null
                    && home.findViewById(R.id.calendar_right_arrow).getVisibility() == View.VISIBLE);
        } finally {
            // In finally, so the camera is freed even when an assertion fails.
            LoggedIn.release(c, LIVING);
        }
    }

    static File clip(String event) {
        // Layout: EVENT_DIR/<MAC>/yyyy/MM/dd/HH/<event>.avi.
        return new File(StorageCenter.getDefault().EVENT_DIR, "00:1A:2B:3C:4D:01/" + event.substring(0, 4) + "/" + event.substring(4, 6)
                + "/" + event.substring(6, 8) + "/" + event.substring(8, 10) + "/" + event + ".avi");
    }

    static boolean shown(ListView list, int id) {
        // Looks only at the first visible row.
        return list.getChildAt(0).findViewById(id).getVisibility() == View.VISIBLE;
    }

    // A row's download fetches the clip from the camera (progress circle, then play and delete), delete removes it;
    // cancel stops a running download, which then never completes and leaves no file.
    @Test
    public void downloadCancelAndDeleteClip() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("dora", null, CAMERA);
        NavigationActivity home = c.get();
        try {
            String event = recorded().get(0);
            ListView list = hour(home, day(home, event), event);
            String label = ((TextView) row(list, 0).findViewById(R.id.labelTextView)).getText().toString();
            // Date plus the row label without colons gives the 14-digit event name.
            File clip = clip(event.substring(0, 8) + label.replace(":", ""));
            list.getChildAt(0).findViewById(R.id.downloadButton).performClick();
            await("progress", () -> shown(list, R.id.progressCircle) && shown(list, R.id.cancelButton));
            await("downloaded", () -> shown(list, R.id.playButton) && shown(list, R.id.deleteButton) && !shown(list, R.id.downloadButton));
            // ISO-8859-1 maps each byte to one char, so binary clip data cannot break the prefix
            // check.
            assertTrue(new String(Files.readAllBytes(clip.toPath()), "ISO-8859-1").startsWith("SYVCLIP " + LIVING + " " + clip.getName().substring(0, 14)));

            list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
            // Checked at once: delete removes the file before the click returns.
            assertFalse(clip.exists());
            await("deleted", () -> shown(list, R.id.downloadButton) && !shown(list, R.id.playButton));

            list.getChildAt(0).findViewById(R.id.downloadButton).performClick();
            await("downloading", () -> shown(list, R.id.cancelButton));
            list.getChildAt(0).findViewById(R.id.cancelButton).performClick();
            await("cancelled", () -> shown(list, R.id.downloadButton) && !shown(list, R.id.cancelButton));
            Thread.sleep(2500); // longer than the whole clip takes
            await("still not downloaded", () -> !shown(list, R.id.playButton));
            assertFalse(clip.exists()); // nor left in part for the next scan to take for a clip
        } finally {
            LoggedIn.release(c, LIVING);
        }
    }

    // A clip already on disk is found when the app starts (before the Event tab set the event folder, the scan looked in
    // the wrong place), so the Option tab's "Delete downloaded events" row removes it.
    @Test
    public void startUpScanFindsClipsAndOptionRowDeletesThem() throws Exception {
        EventManager.getInstance().setEventDir(null); // a new process: nothing has set the folder yet
        List<String> events = recorded();
        // Needs at least two recorded events.
        File clip = clip(events.get(1));
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), "SYVCLIP".getBytes());
        ActivityController<NavigationActivity> c = LoggedIn.home("stan", null, CAMERA);
        NavigationActivity home = c.get();
        try {
            ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
            await("option rows", () -> home.findViewById(android.R.id.list) != null && ((ListView) home.findViewById(android.R.id.list)).getCount() > 0);
            ListView rows = home.findViewById(android.R.id.list);
            for (int i = 0; i < rows.getCount(); i++) {
                View r = row(rows, i);
                // Every matching row is clicked; the position doubles as the row id.
                if (LoggedIn.text(r, "Delete downloaded events") != null) rows.performItemClick(r, i, i);
            }
            await("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("clip deleted", () -> !clip.exists());
        } finally {
            LoggedIn.release(c, LIVING);
        }
    }
}
