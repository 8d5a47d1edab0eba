/*
 * Keeps a seek bar and two time labels in step with the LibVLC instance held by a MediaPlayer, and
 * turns user drags into seeks. setParentView inflates the layout, looks up the views, and starts a
 * background thread. While playback runs, that thread posts a refresh to the UI thread once a
 * second, and destroy stops the loop. setOverlayProgress is the single place that writes the bar
 * and labels; it is used by that thread, by seeks and by resetProgress.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvavio.android.R;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;

public class MediaPlayerSeekBar {
    
    private Activity activity;
    
    private View rootView;
    
    private TextView mTime;
    private TextView mLength;
    private SeekBar mSeekbar;
    
    private MediaPlayer mediaPlayer = null; 

    public MediaPlayerSeekBar(Activity act, MediaPlayer mediaPlayer) {
        this.activity = act;
        this.mediaPlayer = mediaPlayer;
    }
    
    /**
     * The refresh thread is started only when inflation succeeds, and it runs until destroy() is
     * called.
     */
    public void setParentView(ViewGroup parentView, int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(layoutResId, null);
        if (rootView != null) {
            initControllerView();
            parentView.addView(rootView);
            updateTimeline();
        }
    }
    
    private void initControllerView() {
        mTime = (TextView) rootView.findViewById(R.id.player_overlay_time);
        mLength = (TextView) rootView.findViewById(R.id.player_overlay_length);
        mSeekbar = (SeekBar) rootView.findViewById(R.id.player_overlay_seekbar);
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);
        mSeekbar.setOnTouchListener(mTouchListener);
    }
    
    /**
     * Fetches a fresh thumb drawable on each call. mutate() gives it its own state, so the alpha
     * change (255 shown, 0 hidden) does not carry over to other uses of the same resource.
     */
    public void showHideThumb(boolean shouldShow) {
        Drawable drawableThumb = activity.getResources().getDrawable(R.drawable.ic_seekbar_thumb);
        mSeekbar.setThumb(drawableThumb);
        if (shouldShow) {
            drawableThumb.mutate().setAlpha(255);
        } else {
            drawableThumb.mutate().setAlpha(0);
        }
    }

    /**
     * A non-negative time is shown as given, while a negative one means the current time is read
     * from libVlc. For example, with getTime 65000 and getLength 180000 the bar gets max 180000
     * and progress 65000, and both labels are formatted by Util.millisToString. Returns the time
     * shown, or 0 with nothing updated when libVlc is null.
     */
    private int setOverlayProgress(int time) {
        int currentTime = 0;
        if (mediaPlayer.libVlc == null) {
            return currentTime;
        }

        // Update all view elements
        if (time >= 0) {
            currentTime = time;
        } else {
            currentTime = (int) mediaPlayer.libVlc.getTime();
        }
        int length = (int) mediaPlayer.libVlc.getLength();

        // setMax and setProgress fire onProgressChanged with fromUser false, which returns at
        // once, so a refresh never triggers a seek.
        mSeekbar.setMax(length);
        mSeekbar.setProgress(currentTime);

        mTime.setText(Util.millisToString(currentTime));
        mLength.setText(Util.millisToString(length));
        
        return currentTime;
    }

    public void resetProgress() {
        setOverlayProgress(0);
        
    }
    
    /** for timeline and progress **/
    private volatile boolean terminate = false;
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (!fromUser || mediaPlayer.libVlc == null)
                /*
                 * Only changes made by the user seek, and only while there is a
                 * libVlc; the user can skip without having to confirm where to go.
                 */
                return;

            mediaPlayer.libVlc.setTime(progress);
            setOverlayProgress(-1);
            // Shows the dragged position as the time, replacing the value setOverlayProgress just
            // read back from libVlc.
            mTime.setText(Util.millisToString(progress));
        }
    };

    
    /**
     * Consumes touches on the seek bar once playback has reached the end.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // Returning true consumes the touch so the bar cannot be dragged; false lets the SeekBar
        // handle it normally.
        public boolean onTouch(View view, MotionEvent event) {
            return mediaPlayer.isReachEnd();
        }
    };

    /**
     * Non-UI thread; all view updates are posted with runOnUiThread. While libVlc is not yet
     * created or already released nothing is updated.
     */
    private void updateTimeline() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // terminate is volatile, so this thread sees the change made by destroy().
                while (!terminate) {
                    // Reads the field once into a local, so the null check and isPlaying use the
                    // same instance.
                    LibVLC libVlc = mediaPlayer.libVlc;
                    if (libVlc != null && libVlc.isPlaying()) {
                        update();
                    }
                    try {
                        // Polls once per second. An interrupt only cuts the sleep short, so after
                        // destroy the loop can take up to a second to exit.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            private void update() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setOverlayProgress(-1);
                    }
                });
            }
        });
        thread.start();
    }
    
    public void destroy() {
        terminate = true;
    }
    
}
