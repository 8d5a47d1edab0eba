/*
 * Shows a live feed as a series of still images. While playing, a Timer fetches the playback's mrl
 * over HTTP every 500 ms, decodes the response into a Bitmap, and hands it through a Handler to an
 * attached ImageView. play() restarts this cycle and stop() cancels it; the timer thread and the
 * caller share running, playerState and failCount. The SnapshotPlayerHandler is told when play
 * starts, when the first image arrives, when playback stops, and when five fetches in a row fail.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotPlayer implements StatefulPlayer {

    /**
     * Message codes for uiHandler: resize the image view, or show a decoded frame.
     */
    private static final int SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE = 1;
    private static final int SNAPSHOT_PLAYER_POST_SNAPSHOT = 2;

    private static final int TIMEOUT_IN_MILLIS = 4000;
    
    private static final Logger logger = LoggerFactory.getLogger(SnapshotPlayer.class);
    private static final int SNAPSHOT_PERIOD_IN_MILLIS = 500; // msec
    private static final int SNAPSHOT_FAIL_LIMIT = 5;

    private SnapshotPlayerHandler snapshotPlayerHandler;

    private Activity activity;
    /**
     * Held weakly so a running timer does not keep a discarded view alive; getImageView returns
     * null once the view is collected.
     */
    private WeakReference<ImageView> imageViewReference;
    /**
     * Built without a Looper argument, so it runs on the Looper of the thread that constructs this
     * player. Frames from the timer thread reach the view only through it.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE:
                changeSnapshotSize();
                return true;
            case SNAPSHOT_PLAYER_POST_SNAPSHOT:
                Bitmap snapshot = (Bitmap) msg.obj;
                ImageView imageView = getImageView();
                if (imageView != null) {
                    imageView.setImageBitmap(snapshot);
                }
                return true;
            default:
                return false;
            }
        }
    });
    private Playback playback;
    private int playerWidth;
    private int playerHeight;

    private Timer timer = new Timer();
    private TimerTask snapshotPlayerTimerTask;
    private boolean running = false;
    
    private HttpGet httpGet;
    private DefaultHttpClient httpClient;
    private Playback connectionPlayback; // the playback httpClient and httpGet were built for
    private int failCount = 0;
    
    private PlayerState playerState = PlayerState.PlayerStateStop;
    
    public void setSnapshotPlayerHandler(SnapshotPlayerHandler handler) {
        snapshotPlayerHandler = handler;
    }
    
    public void setPlayback(Playback playback) {
        this.playback = playback;
    }
    
    /**
     * width and height are the view size used when the screen is not landscape. The activity is
     * needed to read screen metrics in changeSnapshotSize.
     */
    public void attachImageView(ImageView imageView, int width, int height, Activity activity) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        playerWidth = width;
        playerHeight = height;
        this.activity = activity;
    }
    
    /**
     * Clearing activity makes later resize requests return without changes.
     */
    public void detachImageView() {
        activity = null;
    }

    /**
     * Runs changeSnapshotSize on uiHandler's thread, so this may be called from any thread.
     */
    public void postChangeSnapshotSize() {
        Message message = new Message();
        message.what = SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE;
        uiHandler.sendMessage(message);
    }

    private void changeSnapshotSize() {
        if (activity != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;
            logger.debug("Snapshot size {}x{}", screenWidth, screenHeight);
            // Returns early when either dimension is 0, before any size is applied.
            if (screenWidth * screenHeight == 0) {
                return;
            }
            
            boolean fitScreen = false;
            DisplayMetrics resourceDisplayMetrics = activity.getResources().getDisplayMetrics();
            // Landscape is judged by the resource display metrics. When width exceeds height, for
            // example 1920x1080, the view takes the full screen size; otherwise it keeps the
            // player size given to attachImageView.
            if (resourceDisplayMetrics.widthPixels > resourceDisplayMetrics.heightPixels) {
                fitScreen = true;
            }
            
            int imageViewWidth = playerWidth;
            int imageViewHeight = playerHeight;
            if (fitScreen) {
                imageViewWidth = screenWidth;
                imageViewHeight = screenHeight;
            }
            
            ImageView imageView = getImageView();
            if (imageView != null) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = imageViewWidth;
                layoutParams.height = imageViewHeight;
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    private ImageView getImageView() {
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                return imageView;
            }
        }
        return null;
    }

    /**
     * Calling stop first means repeated play calls never leave two tasks scheduled. The first tick
     * runs with no delay, then one runs every SNAPSHOT_PERIOD_IN_MILLIS.
     */
    public void play() {
        stop();

        logger.info("Play snapshot {}", playback);
        playerState = PlayerState.PlayerStatePlay;
        if (snapshotPlayerHandler != null) {
            snapshotPlayerHandler.snapshotPlayerPlayOn(playback);
        }
        
        snapshotPlayerTimerTask = new SnapshotPlayerTimerTask();
        timer.schedule(snapshotPlayerTimerTask, 0, SNAPSHOT_PERIOD_IN_MILLIS);
        running = true;
    }

    public void stop() {
        logger.info("Stop snapshot {}", playback);
        running = false;
        playerState = PlayerState.PlayerStateStop;
        // snapshotPlayerStopped is reported only when a task existed, so the stop inside the first
        // play sends no callback.
        if (snapshotPlayerTimerTask != null) {
            snapshotPlayerTimerTask.cancel();
            snapshotPlayerTimerTask = null;
            if (snapshotPlayerHandler != null) {
                snapshotPlayerHandler.snapshotPlayerStopped();
            }
        }
        // Reset so that each play starts with the full allowance of failures.
        failCount = 0;
    }

    private Bitmap getSnapshot() {
        Bitmap snapshot = null;
        try {
            // Compares by reference, so any new Playback object, even one with equal fields,
            // rebuilds the client.
            if (httpClient == null || connectionPlayback != playback) {
                initConnection();
            }
            // The client and request are reused while the playback stays the same; a new playback
            // gets its own URL and credentials.
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status, a missing body, or bytes BitmapFactory cannot decode each leave
            // snapshot null and count as one failure.
            if (statusCode == HttpStatus.SC_OK) { 
                InputStream inputStream = response.getEntity().getContent();
                if (inputStream != null) {
                    snapshot = BitmapFactory.decodeStream(inputStream);
                }
                if (snapshot != null) {
                    failCount = 0;
                    // snapshotPlayerPlaying fires once per play, on the first decoded frame after
                    // the state left PlayerStatePlaying.
                    if (playerState != PlayerState.PlayerStatePlaying) {
                        playerState = PlayerState.PlayerStatePlaying;
                        if (snapshotPlayerHandler != null) {
                            snapshotPlayerHandler.snapshotPlayerPlaying();
                        }
                    }
                }
            } else {
                // status of others are not OK.
                logger.warn("{} Get snapshot status ({})", playback.title, statusCode);
            }
        } catch (ClientProtocolException e) {
            snapshot = null;
        } catch (IOException e) {
            snapshot = null;
        }
        // Failures count consecutively because each success resets failCount. For example, with
        // failCount at 4, a fifth null makes it 5, which triggers the error callback and stop();
        // stop() also puts failCount back to 0.
        if (snapshot == null) {
            failCount++;
            if (failCount >= SNAPSHOT_FAIL_LIMIT) {
                logger.warn("{} Get snapshot exceeds fail limitation.", playback.title);
                playerState = PlayerState.PlayerStateStop;
                if (snapshotPlayerHandler != null) {
                    snapshotPlayerHandler.snapshotPlayerEncounteredError();
                }
                stop();
            }
        }
        return snapshot;
    }
    
    /**
     * Both connect and read time out after TIMEOUT_IN_MILLIS, which bounds how long one fetch can
     * occupy the timer thread.
     */
    private void initConnection() {
        connectionPlayback = playback;
        httpClient = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_IN_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_IN_MILLIS);
        httpClient.setParams(httpParams);
        
        // authentication if need
        String userName = playback.username;
        String password = playback.password;
        // Credentials are set only when both username and password are non-null, and they apply to
        // any host and port.
        if (userName != null && password != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials(userName, password));
            httpClient.setCredentialsProvider(credentialsProvider);
        }
        
        httpGet = new HttpGet(playback.mrl);
        httpGet.setHeader("Connection", "Keep-Alive");
    }
    
    private class SnapshotPlayerTimerTask extends TimerTask {

        private Lock lock = new ReentrantLock();
        
        public void run() {
            // tryLock never waits: if another thread holds this task's lock, the tick is skipped
            // rather than queued.
            if (lock.tryLock()) {
                try {
                    Bitmap snapshot = getSnapshot();
                    // Rechecking running drops a frame that finished after stop(), so it is not
                    // shown.
                    if (running && snapshot != null) {
                        Message msg = new Message();
                        msg.what = SNAPSHOT_PLAYER_POST_SNAPSHOT;
                        msg.obj = snapshot;
                        uiHandler.sendMessage(msg);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

    }

    /**
     * snapshotPlayerPlaying, snapshotPlayerEncounteredError and the stop that follows an error are
     * called from the timer thread, so implementations that touch views must post to the UI thread
     * themselves.
     */
    public static interface SnapshotPlayerHandler {
        public void snapshotPlayerPlayOn(Playback playback);
        public void snapshotPlayerPlaying();
        public void snapshotPlayerStopped();
        public void snapshotPlayerEncounteredError();
    }

    @Override
    public PlayerState getPlayerState() {
        return playerState;
    }
    
}
