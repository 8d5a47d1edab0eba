/*
 * This Robolectric test plays a downloaded event in PlayerActivity and drives the player through
 * its controls. It logs in with one camera and uses the Events helpers to reach an hour's list.
 * There it downloads and plays the first row of a day that has at least two events, so next and
 * previous have somewhere to go. It checks the state of the libVLC instance held by the
 * MediaPlayer singleton, the title, and the download prompt shown for an event with no local file.
 * At the end the player is opened again with only a camera id and title, and must offer that
 * event's download.
 */
package com.syvavio.android.sva2.ui.player;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.ui.event.Events.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.sva2.LoggedIn;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    // A downloaded event plays in PlayerActivity with the day's events as playlist: next shows the following event's
    // download prompt, previous comes back to the clip; pause, play, replay and a drag of the seek bar drive the player.
    // The prompt's button downloads the event, which then plays.
    // Opened with no media, the player offers its event's download, which the prompt's button starts.
    @Test
    public void playsEventWithDayAsPlaylist() throws Exception {
        ActivityController<NavigationActivity> c = LoggedIn.home("pia", null, "00:1A:2B:3C:4D:01", "7K3Q9XWD");
        NavigationActivity home = c.get();
        // Stays null until a player is built, so the finally block tears down only a player that
        // exists.
        ActivityController<PlayerActivity> p = null;
        try {
            List<String> events = recorded(), day = new ArrayList<>();
            String event = null;
            // Takes the first recorded event whose first eight characters, its day, are shared by
            // another event; if no day has two events, event stays null and the next line fails.
            for (String e : events) if (event == null && events.stream().filter(o -> o.startsWith(e.substring(0, 8))).count() > 1) event = e;
            // Inserting at the front reverses recorded()'s order.
            for (String e : events) if (e.startsWith(event.substring(0, 8))) day.add(0, e); // oldest first
            ListView list = hour(home, day(home, event), event);
            // The title the player shows is the day prefix followed by the row's label without
            // colons; for example, day "20240105" and label "08:30:15" give "20240105083015".
            String time = event.substring(0, 8) + ((TextView) row(list, 0).findViewById(R.id.labelTextView)).getText().toString().replace(":", "");
            list.getChildAt(0).findViewById(R.id.downloadButton).performClick();
            await("downloaded", () -> list.getChildAt(0).findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
            list.getChildAt(0).findViewById(R.id.playButton).performClick();
            // The player is built from the intent home started when play was pressed.
            p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            PlayerActivity player = p.get();
            LibVLC vlc = MediaPlayer.getInstance().libVlc;
            TextView title = player.findViewById(R.id.videoTitle);
            View prompt = player.findViewById(R.id.downloadLayout);
            await("playing", () -> vlc.isPlaying() && time.contentEquals(title.getText()));
            assertNotEquals(View.VISIBLE, prompt.getVisibility());

            player.findViewById(R.id.pauseButton).performClick();
            await("paused", () -> !vlc.isPlaying());
            player.findViewById(R.id.playButton).performClick();
            await("resumed", () -> vlc.isPlaying());
            SeekBar seek = player.findViewById(R.id.player_overlay_seekbar);
            await("length", () -> seek.getMax() > 0);
            long t = SystemClock.uptimeMillis();
            // Aims at 90% of the track between the paddings; for example, width 500 with 20 of
            // padding on each side gives x = 20 + 460 × 0.9 = 434.
            float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.9f;
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
            // Checking against 80% of the length, not 90%, leaves room for where the touch lands.
            assertTrue(vlc.getTime() >= seek.getMax() * 8 / 10);
            player.findViewById(R.id.replayButton).performClick();
            // Replay restarts from the beginning, so the time drops below half the length.
            await("replayed", () -> vlc.isPlaying() && vlc.getTime() < seek.getMax() / 2);

            // The next playlist entry wraps around, so after the last event of the day comes index
            // 0.
            String next = day.get((day.indexOf(time) + 1) % day.size());
            // the replay's title, posted from the media player's thread, lands before Next is pressed
            shadowOf(ReflectionHelpers.<HandlerThread>getField(MediaPlayer.getInstance(), "mHandlerThread").getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            player.findViewById(R.id.nextButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(next, title.getText().toString());
            // The next event has no local file, so the player shows its title with the download
            // prompt instead of playing.
            assertEquals(View.VISIBLE, prompt.getVisibility());
            player.findViewById(R.id.previousButton).performClick();
            await("back on the clip", () -> time.contentEquals(title.getText()) && prompt.getVisibility() != View.VISIBLE && vlc.isPlaying());
            p.pause().resume(); // covered, not left: the player and its seek bar come back
            await("playing after resume", () -> vlc.isPlaying());
            player.findViewById(R.id.nextButton).performClick();
            assertEquals(next, title.getText().toString());
            // The prompt's download button fetches the event, and the player then plays it under
            // the same title.
            player.findViewById(R.id.download).performClick();
            await("its download playing", () -> vlc.isPlaying() && vlc.getLength() > 0 && next.contentEquals(title.getText()) && prompt.getVisibility() != View.VISIBLE);

            // The first player is torn down before the second is built.
            p.pause().stop().destroy();
            p = Robolectric.buildActivity(PlayerActivity.class, new Intent(home, PlayerActivity.class)
                    .putExtra("PlayerActivity.Uid", LIVING).putExtra("PlayerActivity.Title", next)).setup();
            PlayerActivity none = p.get();
            await("its event", () -> next.contentEquals(((TextView) none.findViewById(R.id.videoTitle)).getText()));
            none.findViewById(R.id.download).performClick();
            // The progress circle shows once the download has begun.
            await("downloading", () -> none.findViewById(R.id.progress_circle).getVisibility() == View.VISIBLE);
        } finally {
            // Runs whether or not a check fails, before the home screen and camera are released.
            if (p != null) p.pause().stop().destroy();
            LoggedIn.release(c, LIVING);
        }
    }
}
