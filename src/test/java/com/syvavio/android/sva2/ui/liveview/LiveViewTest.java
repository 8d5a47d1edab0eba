/*
 * Drives the logged-in home screen under Robolectric against stub SAT and broadcast servers and
 * checks live video through the shared MediaPlayer. Each test opens the screen with LoggedIn.home,
 * acts on views, then waits with await until the stub camera's JSON counters (streamed bytes, pan,
 * zoom, talk bytes) or the UI reach the expected state, and releases its cameras in finally. The
 * swipe and pinch helpers build MotionEvent sequences, and the main looper is idled so the UI has
 * handled each gesture or click before the next check.
 */
package com.syvavio.android.sva2.ui.liveview;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.StatefulPlayer;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.controlpanel.ControlPanel;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.dm.DeviceLiveStreamCommand;
import com.syvavio.stub.sat.BroadcastServer;
import com.syvavio.stub.sat.SatServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Uids of the stub cameras; ATTIC is the one reached over a relay tunnel in the relay tests
     * below.
     */
    static final String LIVING = "SYVC2A7F10001", GARDEN = "SYVC2A7F10002", ATTIC = "SYVC2A7F10005";

    /**
     * Reads one numeric field from the stub server's JSON for the camera; JSONObject.getLong
     * throws if the key is absent.
     */
    private static long camera(String uid, String key) throws Exception {
        return new JSONObject(SatServer.camera(uid)).getLong(key);
    }

    /** The player plays and the camera counts more streamed bytes. */
    public static void streams(String uid) throws Exception {
        // The byte baseline is only taken once the player reports playing, so the check below
        // needs new bytes after playback began.
        await("playing", () -> MediaPlayer.getInstance().getPlayerState() == StatefulPlayer.PlayerState.PlayerStatePlaying);
        long before = camera(uid, "streamed_bytes");
        await(uid + " streaming", () -> {
            // A failed read is rethrown unchecked rather than counted as "not yet", so a broken
            // stub ends the wait instead of stalling it.
            try { return camera(uid, "streamed_bytes") > before; } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    /**
     * One DOWN, five MOVEs 10 ms apart over equal fifths of the distance, then UP at 60 ms, all at
     * y = 100; from 900 to 100 the moves land at 740, 580, 420, 260 and 100.
     */
    private static void swipe(View pager, float from, float to) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int i = 1; i <= 5; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 100, 0));
        // Idling lets the pager run its settle animation before callers read the current item.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The current camera streams through MediaPlayer/libVLC; a swipe moves to the next camera (picker follows) and
    // streams it; reconnect restarts the stream; landscape hides bars, tabs and control panel.
    @Test
    public void liveViewStreamsSwipesReconnectsAndGoesFullScreen() throws Exception {
        // Two camera argument pairs give the pager two pages; GARDEN's is page 0 here, as the
        // checks below show.
        ActivityController<NavigationActivity> c = LoggedIn.home("lena", null, "00:1A:2B:3C:4D:01", "7K3Q9XWD", "00:1A:2B:3C:4D:02", "R2M8J4TP");
        NavigationActivity home = c.get();
        try {
            streams(GARDEN);
            LiveviewViewPager pager = home.findViewById(R.id.viewPager);
            // A right-to-left drag from 90% to 10% of the width advances one page.
            swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
            await("page 1", () -> pager.getCurrentItem() == 1);
            Spinner picker = home.getActionBar().getCustomView().findViewById(R.id.devices_spinner);
            assertEquals(1, picker.getSelectedItemPosition());
            streams(LIVING);

            // The visible page is the child whose left edge equals the pager's scroll offset; if
            // none matches, page stays null and the click below throws.
            View page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
            }
            page.findViewById(R.id.reconnect).performClick();
            streams(LIVING);

            // setQualifiers alone only changes resources; configurationChange then delivers the
            // new configuration to the activity, and idling runs the resulting layout before the
            // asserts.
            RuntimeEnvironment.setQualifiers("+land");
            c.configurationChange(new Configuration(home.getResources().getConfiguration()));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(home.getActionBar().isShowing());
            assertEquals(View.GONE, home.findViewById(android.R.id.tabs).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.topLayout).getVisibility());
            // Back to portrait before release, so the landscape qualifier does not carry into
            // later steps.
            RuntimeEnvironment.setQualifiers("+port");
            c.configurationChange(new Configuration(home.getResources().getConfiguration()));
        } finally {
            LoggedIn.release(c, LIVING, GARDEN);
        }
    }

    // Over a relay tunnel the live view counts down its 120 s; at the end the stream stops and the reconnect page shows.
    @Test
    public void relayModeCountsDownThenStops() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("rolf", null, "00:1A:2B:3C:4D:05", "A9T3C5RL");
        try {
            streams(ATTIC);
            TextView count = c.get().findViewById(R.id.relay_countdown_textview);
            await("count-down", () -> count.getVisibility() == View.VISIBLE);
            // The count starts near 120, so the pattern accepts any reading from 100 to 129 and
            // prints the text on failure.
            assertTrue(count.getText().toString(), count.getText().toString().matches("Relay mode ends in 1[0-2]\\d s"));
            // Stripping non-digits turns "Relay mode ends in 117 s" into 117.
            int left = Integer.parseInt(count.getText().toString().replaceAll("\\D", ""));
            // idleFor advances the looper clock, so 117 must now read 107.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("Relay mode ends in " + (left - 10) + " s", count.getText().toString());
            // left - 9 more seconds brings the total to left + 1 past the first reading, e.g. 10 +
            // 108 = 118 > 117, one second past zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 9));
            assertEquals(View.GONE, count.getVisibility());
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.noVideoLayout).getVisibility());
            // the player is detached from libVLC's events as it stops, so its stop shows in libVLC's log
            File log = new File(StorageCenter.getDefault().LOG_DIR, "media.log");
            await("stopped", () -> {
                try {
                    String played = new String(java.nio.file.Files.readAllBytes(log.toPath()));
                    return played.lastIndexOf("stop rtsp://") > played.lastIndexOf("play rtsp://");
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        } finally {
            LoggedIn.release(c, ATTIC);
        }
    }

    // Leaving a relayed camera ends its count-down, which would otherwise stop the next camera's stream at its end.
    @Test
    public void leavingRelayedCameraEndsItsCountDown() throws Exception {
        // ATTIC's pair comes first so the relayed camera is the page that streams before the
        // swipe.
        ActivityController<NavigationActivity> c = LoggedIn.home("ruth", null, "00:1A:2B:3C:4D:05", "A9T3C5RL", "00:1A:2B:3C:4D:01", "7K3Q9XWD");
        try {
            streams(ATTIC);
            TextView count = c.get().findViewById(R.id.relay_countdown_textview);
            await("count-down", () -> count.getVisibility() == View.VISIBLE);
            LiveviewViewPager pager = c.get().findViewById(R.id.viewPager);
            swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
            streams(LIVING);
            // 125 s passes the 120 s relay count, so a count-down still running would fire now;
            // the next check needs LIVING still counting new bytes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
            streams(LIVING);
        } finally {
            LoggedIn.release(c, ATTIC, LIVING);
        }
    }

    /** Two fingers about (fx, fy) spread apart along x, each from `from` to `to` pixels off the focus. */
    private static void pinch(View v, long t, float fx, float fy, float from, float to) {
        // The first pointer keeps the default id 0; the second gets id 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        // Pointer index 1 shifted into the action field, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The five 2s are ACTION_MOVE events between the second finger going down and coming up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, 2, 2, 2, 2, 2, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The spread stays at from for events 0 and 1, grows in fifths over events 2 to 6 and
            // stays at to for 7 and 8; from 150 to 225 it runs 150, 150, 165, 180, 195, 210, 225,
            // 225, 225.
            float d = from + (to - from) * Math.max(0, Math.min(5, i - 1)) / 5;
            at[0].x = fx - d; at[1].x = fx + d; at[0].y = at[1].y = fy;
            // Events are 20 ms apart; the first DOWN and the last UP carry one pointer, the rest
            // two, taken from the first entries of the arrays.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], i == 0 || i == 8 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /**
     * text finds the label; its parent is clicked, as that is the clickable button holding it.
     */
    private static void press(View root, String title) {
        ((View) text(root, title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the stub camera's field equals the value exactly, so a move past the target
     * never matches.
     */
    private static void until(String what, String uid, String key, long value) throws Exception {
        await(what, () -> {
            try { return camera(uid, key) == value; } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    // Control panel on an owned pan/tilt/zoom fisheye camera: ePTZ locks the swipe, the PTZ pad moves the camera, the
    // display mode is changed, a snapshot is written, talk sends audio frames, mute silences the media volume; the
    // YouTube-live banner shows while the camera broadcasts and stopping it closes the broadcast.
    @Test
    public void controlPanelDrivesCamera() throws Exception {
        // The stub broadcast server records ids of closed broadcasts, checked at the end of the
        // test.
        BroadcastServer broadcasts = BroadcastServer.get();
        ActivityController<NavigationActivity> c = LoggedIn.home("paco", null, "00:1A:2B:3C:4D:01", "7K3Q9XWD");
        NavigationActivity home = c.get();
        try {
            View root = home.findViewById(R.id.viewPager);
            streams(LIVING);
            press(root, "ePTZ");
            View pager = root;
            // With ePTZ on, the pager refuses a touch-down, so a swipe cannot change cameras.
            assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            // a second pinch, elsewhere on the zoomed picture, keeps the point under its fingers there
            ViewGroup zoom = root.findViewById(R.id.player_surface_frame);
            long t = SystemClock.uptimeMillis();
            // Fingers spreading from 150 to 225 px off the centre (a 1.5 ratio) should zoom the
            // picture past 1.2.
            pinch(zoom, t, zoom.getWidth() / 2f, zoom.getHeight() / 2f, 150, 225);
            float s = MediaPlayer.getInstance().getZoom(), fx = zoom.getWidth() * 0.4f, fy = zoom.getHeight() * 0.4f;
            // Content point under (fx, fy): screen position less the surface child's translation,
            // divided by the zoom; e.g. fx 400, translation -200, zoom 1.5 gives 400.
            float cx = (fx - zoom.getChildAt(0).getTranslationX()) / s, cy = (fy - zoom.getChildAt(0).getTranslationY()) / s;
            assertTrue("zoom " + s + " of " + zoom.getWidth() + "x" + zoom.getHeight(), s > 1.2f);
            // t + 1000 keeps the second gesture's times clear of the first; afterwards the same
            // content point must map back to (fx, fy) within half a pixel.
            pinch(zoom, t + 1000, fx, fy, 150, 225);
            s = MediaPlayer.getInstance().getZoom();
            assertEquals(cx, (fx - zoom.getChildAt(0).getTranslationX()) / s, 0.5f);
            assertEquals(cy, (fy - zoom.getChildAt(0).getTranslationY()) / s, 0.5f);
            // ePTZ is turned off again so the PTZ pad and later buttons act on the camera.
            press(root, "ePTZ");

            press(root, "PTZ");
            root.findViewById(R.id.ptzRight).performClick();
            // Each pad button is checked through the stub camera's state: right pans to 100, zoom
            // in to 100, home pans back to 0, zoom out returns zoom to 0.
            until("pan right", LIVING, "pan", 100);
            root.findViewById(R.id.ptzZoomIn).performClick();
            until("zoom in", LIVING, "zoom", 100);
            root.findViewById(R.id.ptzHome).performClick();
            until("home", LIVING, "pan", 0);
            root.findViewById(R.id.ptzZoomOut).performClick();
            until("zoom out", LIVING, "zoom", 0);

            press(root, "Grid");
            assertEquals(View.VISIBLE, root.findViewById(R.id.displayModeControlLayout).getVisibility());
            // The current mode's button turns disabled once the mode has been read from the
            // camera; the same holds for double after it is chosen.
            await("mode read", () -> !root.findViewById(R.id.broadMode).isEnabled());
            root.findViewById(R.id.doubleMode).performClick();
            await("double", () -> SatServer.camera(LIVING).contains("\"displaymode\":\"double\"") && !root.findViewById(R.id.doubleMode).isEnabled());
            root.findViewById(R.id.broadMode).performClick();
            await("broad", () -> SatServer.camera(LIVING).contains("\"displaymode\":\"broad\""));

            press(root, "Snapshot");
            // Exactly one PNG named with the camera argument and an underscore may be in the
            // snapshot directory.
            File[] shots = StorageCenter.getDefault().SNAPSHOT_DIR.listFiles((d, n) -> n.startsWith("00:1A:2B:3C:4D:01_") && n.endsWith(".png"));
            assertEquals(1, shots.length);

            press(root, "Talk");
            // The talk baseline is taken after Talk is pressed, so the wait needs frames sent
            // after it.
            long talked = camera(LIVING, "talk_bytes");
            await("talk frames", () -> {
                try { return camera(LIVING, "talk_bytes") > talked; } catch (Exception e) { throw new IllegalStateException(e); }
            });

            AudioManager audio = home.getSystemService(AudioManager.class);
            // A known level of 5 shows that unmuting restores the earlier volume rather than some
            // default.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            press(root, "Mute");
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            press(root, "Mute");
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            // The command reaches the app as if the camera had started a live broadcast; its
            // "bc-7" is the id later expected in the stub's closed list.
            SatManager.getInstance().getSatDevice(LIVING).getDeviceClient().invoke(new DeviceLiveStreamCommand(
                    DeviceLiveStreamCommand.LiveStreamAction.START_NOW, "rtmp://a.rtmp.youtube.com/live2/k1", "20240105083000", "",
                    "https://youtu.be/x1", "paco@example.org", "bc-7", "st-7"));
            View banner = root.findViewById(R.id.liveStreamLayout);
            await("live banner", () -> banner.getVisibility() == View.VISIBLE);
            banner.findViewById(R.id.liveStop).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Stopping asks for confirmation; the positive button confirms it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("broadcast closed", () -> broadcasts.closed.contains("bc-7"));
            assertEquals(View.GONE, banner.getVisibility());

            // a panel for a camera SatManager does not know is built, without the camera's buttons
            FrameLayout main = new FrameLayout(home);
            // The profile's uid is not known to SatManager; the panel still builds, with Snapshot
            // but without the PTZ button.
            new ControlPanel(home, new SatDeviceProfile("SYVC2A7F19999", "CM", "Gone", false)).setParentView(main, new FrameLayout(home),
                    new FrameLayout(home), R.layout.liveview_control_panel_main, R.layout.liveview_control_panel_sub, R.layout.liveview_ptz_control_buttons);
            assertNotNull(text(main, "Snapshot"));
            assertNull(text(main, "PTZ"));
        } finally {
            LoggedIn.release(c, LIVING);
        }
    }
}
