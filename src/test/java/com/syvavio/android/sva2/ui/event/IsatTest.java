package com.syvavio.android.sva2.ui.event;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.player.PlayerActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.stub.sat.SatServer;
import com.syvavio.sat.event.Event;
import com.squareup.timessquare.CalendarPickerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.LibVLC;

/**
 * Each test builds its own activity through LoggedIn.home and releases it in finally, so the
 * account state does not carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = IsatTest.App.class)
public class IsatTest {
    static final String LIVING = "SYVC2A7F10001", GARDEN = "SYVC2A7F10002";

    /** The app as an iSAT build with recordings, whose live video is the public stream opened with the server's token:
     *  the config set before MainApplication reads it. */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            try {
                com.syvavio.android.sva2.Config.set(this, "isat", "true", "isat.recordings", "true",
                        "isat.public_stream", "true", "isat.public_stream_authentication", "true");
            } catch (ReflectiveOperationException e) {
                // onCreate cannot throw a checked exception, and the app must not start as a plain
                // build when the iSAT config could not be set.
                throw new IllegalStateException(e);
            }
            // Config.set runs before super.onCreate so that MainApplication starts as the iSAT
            // build.
            super.onCreate();
        }
    }

    @After
    public void plainBuild() throws Exception {
        // SatManager's flags are static fields (set with a null target), so they outlive the test
        // in this JVM. They and Config are reset so that later tests run as the plain build.
        com.syvavio.android.sva2.Config.restore();
        for (String f : new String[] {"useISat", "usePublicStreaming", "loadRecordings"}) {
            java.lang.reflect.Field x = SatManager.class.getDeclaredField(f);
            x.setAccessible(true);
            x.setBoolean(null, false);
        }
    }

    // The Event tab lists the camera's events and recordings from the SAT server; a row's download button fetches the
    // clip from the cloud (an account name with '@', whose encoded %40 broke the download body's format); the clip plays
    // (its file: address, checked for the public stream's token, is no HTTP connection).
    @Test
    public void eventsFromCloudAndClipDownloaded() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("MainActivity.Args.Uid", LIVING);
        ActivityController<NavigationActivity> c = LoggedIn.home("isa@example.org", extras, "00:1A:2B:3C:4D:01", "7K3Q9XWD");
        NavigationActivity home = c.get();
        ActivityController<PlayerActivity> p = null;
        try {
            // The event date uses the pattern yyyyMMddHHmmss. Index 0 is the newest event; it must
            // come out as the last row of its hour below.
            String newest = com.syvavio.sat.SatWebClient.getInstance().getIsatEventList(LIVING).getJSONObject(0).getString("date");
            Date at = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(newest);
            TabHost tabs = home.findViewById(android.R.id.tabhost);
            tabs.setCurrentTab(1);
            await("calendar", () -> find(tabs, CalendarPickerView.class) != null);
            // The calendar cell is found by its day-of-month label, with no leading zero ("5", not
            // "05").
            text(find(tabs, CalendarPickerView.class), new SimpleDateFormat("d", Locale.US).format(at)).performClick();
            // The timeline adapter has one row per hour of the day (0 to 23), so the hour is also
            // the row position.
            int hour = Integer.parseInt(new SimpleDateFormat("H", Locale.US).format(at));
            await("timeline", () -> tabs.findViewById(R.id.diary_list_view) != null);
            ListView timeline = tabs.findViewById(R.id.diary_list_view);
            // getView builds a fresh row for that hour. Its download button is clicked directly
            // rather than scrolled into view.
            timeline.getAdapter().getView(hour, null, timeline).findViewById(R.id.button_download).performClick();
            await("hourly list", () -> tabs.findViewById(android.R.id.list) != null
                    && ((ListView) tabs.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
            ListView hourly = tabs.findViewById(android.R.id.list);
            ListAdapter rows = hourly.getAdapter();
            // The last row of the hourly list is the newest event of that hour.
            Event event = (Event) rows.getItem(rows.getCount() - 1);
            assertEquals(newest, event.getTime());
            // events and recordings load on two threads: until the event list has merged in, the row is its recording alone
            await("a cloud event, with or without its recording", () -> event.getEventType() != Event.EventType.STREAMING);
            rows.getView(rows.getCount() - 1, null, hourly).findViewById(R.id.downloadButton).performClick();
            await("download", () -> event.getEventStatus() == Event.EventStatus.DOWNLOAD_COMPLETE);
            byte[] clip = Files.readAllBytes(Paths.get(event.getMrl().substring("file://".length())));
            // The clip must be at least 40 bytes long. A shorter file fails here with an index
            // error, not an assertion.
            assertTrue(new String(clip, 0, 40).startsWith("SYVCLIP " + LIVING + " " + event.getTime()));
            rows.getView(rows.getCount() - 1, null, hourly).findViewById(R.id.playButton).performClick();
            // Robolectric does not start the player itself. It is built from the intent that the
            // play button sent.
            p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            LibVLC vlc = MediaPlayer.getInstance().libVlc;
            // A positive length shows the clip was opened and parsed, not only that play was
            // called.
            await("clip playing", () -> vlc.isPlaying() && vlc.getLength() > 0);
        } finally {
            // p is set only once the player activity was built. It is torn down before the login
            // is released.
            if (p != null) p.pause().stop().destroy();
            LoggedIn.release(c, LIVING);
        }
    }

    // The live view plays the camera's public stream at the address the SAT server lists (not through the tunnel),
    // with the token the server gave after the stream refused the missing one.
    @Test
    public void publicStreamPlayedWithToken() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("pia", null, "00:1A:2B:3C:4D:02", "R2M8J4TP");
        try {
            com.syvavio.sat.SatWebClient web = com.syvavio.sat.SatWebClient.getInstance();
            // The token must be non-null before the contains check. Otherwise the string would
            // look for "stream_key":"null".
            await("stream opened with the token", () -> web.getAuthenticationToken() != null
                    && SatServer.camera(GARDEN).contains("\"stream_key\":\"" + web.getAuthenticationToken() + "\""));
            assertEquals("127.0.0.1", SatManager.getInstance().getSatDevice(GARDEN).getStreamService().ip);
        } finally {
            LoggedIn.release(c, GARDEN);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T v = find(((android.view.ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }
}
