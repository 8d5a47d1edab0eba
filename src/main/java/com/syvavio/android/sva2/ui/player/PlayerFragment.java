/*
 * Plays the media for one event uid and lets the user step through that day's events, or offers a
 * download when no media address is given. The lifecycle drives the MediaPlayer from getInstance:
 * onStart builds the player view, controller and seek bar, onResume runs playMedia on a worker
 * thread, and onPause stops playback and releases the view and seek bar. playMedia loads the day's
 * events into dateEvents and builds a playlist of Playback entries in the same order, and
 * listIndex tracks the selected event for previous and next. currentState, set from event statuses
 * and download callbacks, decides which of the banner and download panels updateUserInterface
 * shows.
 */
package com.syvavio.android.sva2.ui.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.MediaPlayerController;
import com.syvavio.android.media.MediaPlayerSeekBar;
import com.syvavio.android.media.Playback;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.view.DownloadProgressCircle;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.event.Event;
import com.syvavio.sat.event.EventManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerFragment extends Fragment implements MediaPlayer.MediaPlayerHandler, MediaPlayerController.MediaPlayerControllerHandler {
    private static final Logger logger = LoggerFactory.getLogger(PlayerFragment.class);

    /**
     * States for the overlay panels: media shows neither the banner nor the download panel, the
     * two download states show the download panel, and layerFragmentStateBanner shows the banner.
     */
    private enum PlayerFragmentState {
        PlayerFragmentStateMedia,
        PlayerFragmentStateDownloadable,
        PlayerFragmentStateDownloading,
        layerFragmentStateBanner,
    };

    public static final String PLAYER_FRAGMENT_ARGS_TITLE = "PlayerFragment.Title";
    public static final String PLAYER_FRAGMENT_ARGS_UID = "PlayerFragment.Uid";
    public static final String PLAYER_FRAGMENT_ARGS_MRL = "PlayerFragment.Mrl";
    public static final String PLAYER_ACTIVITY_ARGS_IS_STREAMING = "PlayerActivity.Is.Streaming";

    private String uid;
    private String title;
    private String mrl;
    private View rootView;
    private TextView videoTitle;
    private Activity activity;
    private ViewGroup topLayout;
    private ViewGroup controlLayout;
    private ViewGroup bottomLayout;
    private MediaPlayer mediaPlayer = null;
    private MediaPlayerController mediaPlayerController = null;
    private MediaPlayerSeekBar mediaPlayerSeekBar = null;

    /**
     * Events of the title's day, filled by playMedia or getPlayList; the playlist and listIndex
     * share its order, which previous, next and the download button rely on.
     */
    private List<Event> dateEvents;
    /**
     * Position in dateEvents of the shown event; -1 when no event time matched the title.
     */
    private int listIndex;

    private ViewGroup displayLayout;
    /**
     * Portrait height of the display area in pixels, set in onAttach before the view exists.
     */
    private int displayHeight;

    private ViewGroup bannerLayout;
    private ViewGroup downloadLayout;
    private DownloadProgressCircle progressCircle;
    private ImageButton download;
    private TextView downloadMessage;
    private ImageView downloadIcon;

    private PlayerFragmentState currentState;

    /**
     * Set only together with the isat option; it makes getPlayList compute a start offset for each
     * Playback.
     */
    private boolean needStartTime;
    private boolean useIsat;

    /**
     * The values go into the fragment's argument bundle so they survive recreation; onCreate reads
     * them back.
     */
    public static PlayerFragment newFragment(String uid, String title, String mrl) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString(PLAYER_FRAGMENT_ARGS_UID, uid);
        args.putString(PLAYER_FRAGMENT_ARGS_TITLE, title);
        args.putString(PLAYER_FRAGMENT_ARGS_MRL, mrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        DisplayMetrics displayMetrics = UiUtils.getDefaultDisplayMetrics(activity.getApplicationContext());
        // The shorter side is used so the value is the same whichever way the device is held; 1080
        // × 1920 gives 1080 × 0.75 = 810 pixels.
        int pixels = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        displayHeight = (int)(pixels * 0.75);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            uid = bundle.getString(PLAYER_FRAGMENT_ARGS_UID);
            title = bundle.getString(PLAYER_FRAGMENT_ARGS_TITLE);
            mrl = bundle.getString(PLAYER_FRAGMENT_ARGS_MRL);
            ConfigLoader configLoader = ConfigLoader.getInstance();
            // The isat option switches the playlist to the single stream in mrl with GMT event
            // times, and turns on start offsets.
            useIsat = configLoader.getBoolean("isat");
            if (useIsat) {
                needStartTime = true;
            }
        }

        // A null mrl means there is nothing to play yet, so the fragment starts on the download
        // prompt.
        currentState = (mrl != null)? PlayerFragmentState.PlayerFragmentStateMedia : PlayerFragmentState.PlayerFragmentStateDownloadable;

        activity = getActivity();
        mediaPlayer = MediaPlayer.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        topLayout = (ViewGroup)rootView.findViewById(R.id.topLayout);
        controlLayout = (ViewGroup)rootView.findViewById(R.id.controlLayout);
        bottomLayout = (ViewGroup)rootView.findViewById(R.id.bottomLayout);
        videoTitle = (TextView)rootView.findViewById(R.id.videoTitle);

        displayLayout = (ViewGroup)rootView.findViewById(R.id.displayLayout);
        // Applies the portrait height computed in onAttach; landscape replaces it later in
        // setLayoutVisibility.
        setDisplayHeight(displayHeight);

        bannerLayout = (ViewGroup)rootView.findViewById(R.id.bannerLayout);
        downloadLayout = (ViewGroup)rootView.findViewById(R.id.downloadLayout);
        download = (ImageButton)downloadLayout.findViewById(R.id.download);
        progressCircle = (DownloadProgressCircle)downloadLayout.findViewById(R.id.progress_circle);
        downloadMessage = (TextView)downloadLayout.findViewById(R.id.download_message);
        downloadIcon = (ImageView)downloadLayout.findViewById(R.id.icon_event_download);
        progressCircle.setRadiusInDP(96);

        download.setOnClickListener(downloadListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These need rootView, so they run after onCreateView; onResume relies on the seek bar
        // built here to skip a second init on a first start.
        initMediaPlayer();
        initMediaPlayerController();
        initMediaPlayerSeekBar();

        int orientation = getResources().getConfiguration().orientation;
        // Applied on each start as well as on configuration changes, so the layout matches the
        // orientation the screen returns in.
        handleScreenOrientation(orientation);

        updateUserInterface();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop released the player's view and the seek bar; they come back here.
        if (mediaPlayerSeekBar == null) {
            initMediaPlayer();
            initMediaPlayerSeekBar();
        }
        // Runs on every resume, so returning to the screen rebuilds the playlist and plays again.
        playMedia();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping first, then clearing the handler and detaching the view, leaves the player with
        // no link to this fragment while paused; onResume attaches both again.
        mediaPlayer.stop();

        mediaPlayer.setMediaPlayerHandler(null);
        mediaPlayer.detachParentView();

        if (mediaPlayerSeekBar != null) {
            mediaPlayerSeekBar.destroy();
            mediaPlayerSeekBar = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        // Leaving the screen finishes the player activity instead of keeping it open; the
        // instanceof check leaves any other host running.
        if (activity != null &&  activity instanceof PlayerActivity) {
            activity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleScreenOrientation(newConfig.orientation);
    }

    private void setDisplayHeight(int height) {
        ViewGroup.LayoutParams displayLayoutParams = displayLayout.getLayoutParams();
        displayLayoutParams.height = height;
        displayLayout.setLayoutParams(displayLayoutParams);
    }

    private void handleScreenOrientation(int orientation) {
        // Landscape hides the bars and panels and lets the display wrap its content; portrait
        // restores them and the fixed height. Other orientation values change neither, but the
        // surface is still asked to resize.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutVisibility(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutVisibility(true);
        }
        mediaPlayer.postChangeSurfaceSize();
    }

    private void setLayoutVisibility(boolean show) {
        int visibility;
        if (show) {
            visibility = View.VISIBLE;
            UiUtils.showTopBar(activity);
            setDisplayHeight(displayHeight);
        } else {
            visibility = View.GONE;
            UiUtils.hideTopBar(activity);
            setDisplayHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        topLayout.setVisibility(visibility);
        controlLayout.setVisibility(visibility);
        bottomLayout.setVisibility(visibility);
    }

    /**
     * Finds the event whose time equals the shown title, registers eventCallback on it and starts
     * its download; only the first match is used, and the button is made unclickable so a second
     * tap cannot start another download. Progress and status changes then arrive through
     * eventCallback.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Event event : dateEvents) {
                if (event.getTime().equals(videoTitle.getText())) {
                    event.setCallback(eventCallback);
                    download.setClickable(false);
                    download.setBackgroundResource(R.drawable.btn_play_download_click);
                    event.download();
                    break;
                }
            }
        }
    };

    /**
     * Posts to the UI thread because it is also called from download callbacks and worker threads;
     * currentState is read when the runnable runs, not when it is posted.
     */
    private void updateUserInterface() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (currentState) {
                    case PlayerFragmentStateMedia:
                        bannerLayout.setVisibility(View.INVISIBLE);
                        downloadLayout.setVisibility(View.INVISIBLE);
                        break;
                    case PlayerFragmentStateDownloadable:
                        bannerLayout.setVisibility(View.INVISIBLE);
                        downloadLayout.setVisibility(View.VISIBLE);
                        progressCircle.setVisibility(View.INVISIBLE);
                        download.setBackgroundResource(R.drawable.btn_play_download);
                        download.setClickable(true);
                        downloadMessage.setText(R.string.no_video_description);
                        downloadIcon.setVisibility(View.INVISIBLE);
                        break;
                    case PlayerFragmentStateDownloading:
                        bannerLayout.setVisibility(View.INVISIBLE);
                        downloadLayout.setVisibility(View.VISIBLE);
                        if (progressCircle.getVisibility() != View.VISIBLE) {
                            progressCircle.setVisibility(View.VISIBLE);
                        }
                        downloadMessage.setText(R.string.please_wait);
                        downloadIcon.setVisibility(View.VISIBLE);
                        break;
                    case layerFragmentStateBanner:
                        bannerLayout.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Binds the player to this fragment's layout and routes its events to the MediaPlayerHandler
     * methods below; called from onStart and again from onResume after a pause.
     */
    private void initMediaPlayer() {
        ViewGroup mediaPlayerLayout = (ViewGroup)rootView.findViewById(R.id.mediaPlayerLayout);
        mediaPlayer.attachParentView(mediaPlayerLayout, activity);
        mediaPlayer.setMediaPlayerHandler(this);
    }

    /**
     * Routes the controller's button presses to the MediaPlayerControllerHandler methods at the
     * end of this class.
     */
    private void initMediaPlayerController() {
        ViewGroup controllerLayout = (ViewGroup)rootView.findViewById(R.id.controllerLayout);
        mediaPlayerController = new MediaPlayerController(activity);
        mediaPlayerController.setParentView(controllerLayout, R.layout.fragment_player_controller);
        mediaPlayerController.setMediaPlayerControllerHandler(this);
    }

    /**
     * The seek bar is built around mediaPlayer and starts with its thumb hidden; onPause destroys
     * it and nulls the field, which onResume takes as the sign to rebuild.
     */
    private void initMediaPlayerSeekBar() {
        ViewGroup mediaPlayerSeekBarLayout = (ViewGroup)rootView.findViewById(R.id.seekBar);
        mediaPlayerSeekBar = new MediaPlayerSeekBar(activity, mediaPlayer);
        mediaPlayerSeekBar.setParentView(mediaPlayerSeekBarLayout, R.layout.fragment_player_seek_bar);
        mediaPlayerSeekBar.showHideThumb(false);
    }

    /**
     * Each call starts a new thread. Without an mrl it only loads the day's events for the
     * download button and shows the title; with one it refreshes the stream key, builds the
     * playlist and starts at the event matching the title.
     */
    public void playMedia() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mrl == null) {
                    logger.warn("No media.");
                    // The download prompt offers the titled event, so the day's events are loaded
                    // and the title shown for it to be found.
                    dateEvents = EventManager.getInstance().getDateEvents(uid, (title.length() > 10) ? title.substring(0, 8) : "");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoTitle.setText(title);
                        }
                    });
                } else {
                    updatePublicStreamUrlWithAuthToken();
                    // getPlayList has to run before getInitIndex, since it fills the dateEvents
                    // that the index is looked up in.
                    mediaPlayer.setPlaylist(getPlayList(title), getInitIndex());
                    mediaPlayer.play();
                }
            }
        }).start();
    }

    /**
     * Acts only when isat, the public stream and its authentication are all enabled. It runs on
     * playMedia's worker thread, so the token lookup, the validity check and any refresh stay off
     * the UI thread.
     */
    private void updatePublicStreamUrlWithAuthToken() {
        ConfigLoader configLoader = ConfigLoader.getInstance();
        boolean isPublicStreamEnabled = configLoader.getBoolean("isat.public_stream");
        boolean isPublicStreamAuthOn = configLoader.getBoolean("isat.public_stream_authentication");

        if (useIsat && isPublicStreamEnabled && isPublicStreamAuthOn) {
            // A key added by an earlier call (resume, finished download) is dropped first.
            int keyAt = mrl.indexOf("?key=");
            if (keyAt >= 0) {
                mrl = mrl.substring(0, keyAt);
            }
            SatWebClient satWebClient = SatWebClient.getInstance();
            String token = satWebClient.getAuthenticationToken();
            // The bare mrl is passed, since isPublicStreamAuthTokenValid appends the key itself.
            if (!isPublicStreamAuthTokenValid(mrl)) {
                logger.debug("Public stream authentication token expired, getting new token");
                satWebClient.updateAuthenticationToken();
                token = satWebClient.getAuthenticationToken();
            }
            // The mrl carries the current key as its one query part.
            mrl = mrl + "?key=" + token;
        }
    }

    /**
     * Builds the keyed url from the bare mrl and the client's current token, and lets the client
     * judge it.
     */
    private boolean isPublicStreamAuthTokenValid(String mrl) {
        SatWebClient satWebClient = SatWebClient.getInstance();
        String publicStreamUrl = mrl + "?key=" + satWebClient.getAuthenticationToken();
        return satWebClient.checkUrlWithAuthenticationToken(publicStreamUrl);
    }

    // MediaPlayerHandler
    @Override
    public void mediaPlayerSizeChange(int width, int height) { }

    /**
     * Shows the title of the entry the player moved to, posted to the UI thread before the title
     * view is touched.
     */
    @Override
    public void mediaPlayerPlayOn(final Playback playback) {
        logger.info("Play media: {}", playback);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoTitle.setText(playback.title);
            }
        });
    }

    @Override
    public void mediaPlayerPlaying() {
        // Sets the display background once playback runs; the error handler sets the same colour.
        displayLayout.setBackgroundColor(getResources().getColor(R.color.macaron_background_paper));
        mediaPlayerController.switchPlayAndPauseButton(true);
    }

    @Override
    public void mediaPlayerPaused() {
        mediaPlayerController.switchPlayAndPauseButton(false);
    }

    @Override
    public void mediaPlayerStopped() {
        mediaPlayerController.switchPlayAndPauseButton(false);
    }

    @Override
    public void mediaPlayerEndReached() {
        mediaPlayerController.switchPlayAndPauseButton(false);
        // Reset so the bar does not stay at the end after playback finishes.
        mediaPlayerSeekBar.resetProgress();
    }

    @Override
    public void mediaPlayerEncounteredError() {
        displayLayout.setBackgroundColor(getResources().getColor(R.color.macaron_background_paper));
    }
    // MediaPlayerHandler

    private ArrayList<Playback> getPlayList(String videoTitle) {
        // Builds one Playback per event of the title's day, using the same 8-character day key as
        // playMedia. With isat every entry plays the single mrl stream, its time rewritten from
        // local time to GMT and its offset measured against the stream's recording start; without
        // it each event supplies its own mrl. Events whose time does not parse are logged and left
        // out.
        String date = "";
        if (videoTitle.length() > 10) {
            date = videoTitle.substring(0, 8);
        }
        EventManager eventManager = EventManager.getInstance();
        dateEvents = eventManager.getDateEvents(uid, date);

        ArrayList<Playback> list = new ArrayList<>();
        if (useIsat) {
            for (int i = 0; i < dateEvents.size(); i++) {
                String time = dateEvents.get(i).getTime();
                SimpleDateFormat localFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    Date dt = localFormat.parse(time);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // In a zone one hour ahead of GMT, an HHmmss part of 110125 becomes 100125,
                    // and the day changes too when the shift crosses midnight.
                    String gmtTime = formatter.format(dt);
                    int startTime = 0;
                    if (needStartTime) {
                        startTime = parseStartTime(gmtTime, this.mrl);
                    }

                    Playback playback = new Playback(time, this.mrl, startTime);

                    list.add(playback);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } else {
            for (int i = 0; i < dateEvents.size(); i++) {
                String time = dateEvents.get(i).getTime();
                String mrl = dateEvents.get(i).getMrl();
                int startTime = 0;
                if (needStartTime) {
                    startTime = parseStartTime(time, mrl);
                }

                Playback playback = new Playback(time, mrl, startTime);

                list.add(playback);
            }
        }
        return list;
    }

    /**
     * Returns the position in dateEvents of the event whose time equals the start title, or -1
     * when none does; the loop does not stop at a match, so with duplicate times the last one
     * wins. The shown title replaces the given one when it has 14 characters, the length of a
     * yyyyMMddHHmmss time, so a title set by the player takes precedence.
     */
    private int getInitIndex() {
        int index = -1;
        String start = title;
        if (videoTitle.getText().length() == 14) {
             start = (String) videoTitle.getText();
        }
        for (int i = 0; i < dateEvents.size(); i++) {
            if (dateEvents.get(i).getTime().equals(start)) {
                index = i;
            }
        }

        listIndex = index;

        return index;
    }

    /**
     * Returns the offset in milliseconds from the recording start to the event, or 0 when either
     * time cannot be read or the event lies no more than 15 seconds in. The recording start is the
     * part before the first underscore of the url's last path segment.
     */
    private int parseStartTime(String eventTime, String url) {
        int startTime = 0;

        long playbackVideoStartTime;
        try {
            playbackVideoStartTime = Long.valueOf(eventTime);
        } catch (NumberFormatException e) {
            return startTime;
        }
        String[] pathSegments = url.split("/");
        String recordVideoStartTime = pathSegments[pathSegments.length - 1].split("_")[0];
        long recordStartTime;
        try {
            recordStartTime = Long.valueOf(recordVideoStartTime);
        } catch (NumberFormatException e) {
            return startTime;
        }

        // Both are read as times, so the difference is in real seconds across minute, hour and
        // day boundaries, less 15. Example: 10:59:50 to 11:01:25 gives 95 - 15 = 80 s.
        long timeDifference;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            timeDifference = (format.parse(eventTime).getTime() - format.parse(recordVideoStartTime).getTime()) / 1000 - 15;
        } catch (ParseException e) {
            return startTime;
        }
        if (timeDifference <= 0) {
            return startTime;
        }

        // Seconds become milliseconds, so the 80 s of the example gives 80000; the int cast holds
        // offsets up to about 24 days.
        startTime = (int) (timeDifference * 1000);

        return startTime;
    }

    /**
     * Maps the selected event's status to a panel state, and any other status leaves currentState
     * as it was; listIndex must point into dateEvents.
     */
    private void updateCurrentState() {
        Event.EventStatus status = dateEvents.get(listIndex).getEventStatus();
        if (status == Event.EventStatus.EVENT_EXIST) {
            currentState = PlayerFragmentState.PlayerFragmentStateDownloadable;
        } else if (status == Event.EventStatus.WAITING_FOR_DOWNLOAD || status == Event.EventStatus.DOWNLOADING) {
            currentState = PlayerFragmentState.PlayerFragmentStateDownloading;
        } else if (status == Event.EventStatus.DOWNLOAD_COMPLETE) {
            currentState = PlayerFragmentState.PlayerFragmentStateMedia;
        }
    }

    /**
     * Receives progress and status changes for the event whose download the button started.
     */
    private Event.Callback eventCallback = new Event.Callback() {
        @Override
        public void downloading(final int progress) {
            // Progress comes on the download's thread, maybe after the activity let the fragment go.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressCircle.drawDownloadingCircle(progress);
                }
            });
        }

        @Override
        public void downloadStatusUpdate(Event.EventStatus oldStatus, Event.EventStatus newStatus) {
            // A completed download switches to media and plays through playMedia, which rebuilds
            // the playlist; any status not listed keeps the state but still refreshes the panels.
            if (newStatus == Event.EventStatus.DOWNLOADING) {
                currentState = PlayerFragmentState.PlayerFragmentStateDownloading;
            } else if (newStatus == Event.EventStatus.DOWNLOAD_COMPLETE) {
                currentState = PlayerFragmentState.PlayerFragmentStateMedia;
                playMedia();
            } else if (newStatus == Event.EventStatus.EVENT_EXIST) {
                currentState = PlayerFragmentState.PlayerFragmentStateDownloadable;
            }
            updateUserInterface();
        }
    };

    // MediaPlayerControllerHandler
    @Override
    public void previous() {
        // Wraps from the first event to the last: with 3 events, index 0 goes to 2, and -1 (no
        // match) also goes to 2.
        listIndex = (listIndex <= 0) ? (dateEvents.size() - 1) : listIndex - 1;
        // The panels follow the newly selected event's status before the player moves, then the
        // title and seek bar are updated to match.
        updateCurrentState();
        updateUserInterface();
        mediaPlayer.previous();
        Event event = dateEvents.get(listIndex);
        videoTitle.setText(event.getTime());
        mediaPlayerSeekBar.resetProgress();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void play() {
        mediaPlayer.play();
    }

    @Override
    public void next() {
        // Wraps from the last event back to the first, mirroring previous.
        listIndex = (listIndex == (dateEvents.size() - 1)) ? 0 : listIndex + 1;
        updateCurrentState();
        updateUserInterface();
        mediaPlayer.next();
        Event event = dateEvents.get(listIndex);
        videoTitle.setText(event.getTime());
        mediaPlayerSeekBar.resetProgress();
    }

    @Override
    public void replay() {
        mediaPlayer.replay();
    }
    // MediaPlayerControllerHandler
}
