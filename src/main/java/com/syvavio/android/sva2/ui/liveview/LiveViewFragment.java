/*
 * Shows one camera's live video as a page of a view pager and switches between offline, loading,
 * reconnect and playing panels. onCreate looks the device up by the uid in the arguments, reads
 * app and device settings and observes the device's "CM" service. enter, called by the pager and
 * once from onResume when the ready flag was passed, picks the stream service, builds the media
 * URL on a worker thread and hands it to the process-wide MediaPlayer; leave stops it again.
 * Player callbacks, service observers and a two-minute relay countdown all funnel into
 * updateUserInterface, which recomputes the state on the main thread. A static flag records which
 * page currently has the shared player attached, and a polling handler asks the device whether a
 * live broadcast is running.
 */
package com.syvavio.android.sva2.ui.liveview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.Playback;
import com.syvavio.android.media.SnapshotPlayer;
import com.syvavio.android.media.StatefulPlayer;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.DeviceConfiguration;
import com.syvavio.android.sva2.controlpanel.ControlPanel;
import com.syvavio.android.sva2.controlpanel.ControlPanelCommand;
import com.syvavio.android.sva2.controlpanel.EptzCommand;
import com.syvavio.android.sva2.ui.option.CamreaBroadcastInfo;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.view.sva2.ZoomView;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceLiveStreamCommand;
import com.syvavio.sat.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the pager's inner-fragment contract: enter and leave are the start and stop hooks for
 * the page being shown.
 */
public class LiveViewFragment extends Fragment implements LiveViewPagerFragment.ViewPagerInnerFragment {

    /**
     * Argument keys read in onCreate; the profile must be present, since onCreate dereferences
     * profile.uid with no null check.
     */
    public static final String LIVE_VIEW_FRAGMENT_ARGS_POSITION = "LiveViewFragment.Position";
    public static final String LIVE_VIEW_FRAGMENT_ARGS_PROFILE = "LiveViewFragment.Profile";
    public static final String LIVE_VIEW_FRAGMENT_ARGS_IS_READY = "LiveViewFragment.IsReady";
    /**
     * Compared with the stream service's negotiation type to decide whether the relay countdown
     * runs.
     */
    private static final String STREAMING_NEGOTIATION_TYPE_RELAY = "relay";
    private static final Logger logger = LoggerFactory.getLogger(LiveViewFragment.class);
    /**
     * Static so that it matches the single shared MediaPlayer: compareAndSet in initMediaPlayer
     * and deinitMediaPlayer makes attaching and detaching happen once per cycle, even when several
     * pages call them.
     */
    private static AtomicBoolean isMediaPlayerInit = new AtomicBoolean(false);
    /**
     * Message code for the polling handler; it is removed in leave and when a status reply reports
     * a stream running or not running.
     */
    final private int UPDATE_LIVE_STREAM_STATUS = 333;
    /**
     * Kept from onAttach and used by the stop dialog and commandCallback, where getActivity could
     * already be null when a reply arrives.
     */
    private Activity activity;
    /**
     * Compared with viewPager.getCurrentItem so the service observers react only on the page on
     * screen.
     */
    private int position;
    private SatDeviceProfile profile;
    /**
     * Read once in onResume and cleared before enter, so later resumes do not restart playback.
     */
    private boolean isReadyToPlay;
    /**
     * Null when the manager has no device for the uid; enter and leave then return early and the
     * UI reports offline.
     */
    private SatDevice satDevice;

    private View rootView;
    /**
     * Written by updateUserInterface and showReconnectLayout; read by the delayed reconnect
     * runnable and the stream observer.
     */
    private LiveViewState state;
    private ViewGroup topLayout;
    private ViewGroup displayLayout;
    private ImageView snapshotImageView;
    private ViewGroup deviceOfflineLayout;
    private ViewGroup loadingLayout;
    /**
     * Non-null only while a countdown runs; hideRelayModeCountDown cancels it and resets it to
     * null so showRelayModeCountDown can start a fresh one.
     */
    private CountDownTimer relayCountDownTimer;
    private TextView relayCountDownTextView;
    /**
     * Both set in onAttach from the shorter screen side at a 4:3 ratio and reapplied whenever
     * portrait is shown.
     */
    private int displayLayoutWidth;
    private int displayLayoutHeight;
    private ControlPanel controlPanel;
    private ViewGroup noVideoLayout;
    private ViewGroup liveStreamLayout;
    private Handler handler;
    /**
     * Supplies the address, port and credentials for the media URL; it is observed, so a change to
     * it restarts playback.
     */
    private SatService streamService;
    private SatService snapshotService;
    /**
     * The device's "CM" service; its notifications restart two-way audio and reread the display
     * mode.
     */
    private SatService moduleService;
    /**
     * Created in onCreate, so its posts run on the main looper; updateUserInterface and the
     * observers rely on it to touch views.
     */
    private Handler mainHandler;
    private MediaPlayer mediaPlayer;
    private FrameLayout mediaPlayerLayout;
    private SnapshotPlayer snapshotPlayer;
    /**
     * Flags from the app config: the first two choose the public address over the local one, the
     * third adds an auth token to the URL.
     */
    private boolean isIsat = false;
    private boolean isIsatUsePublicStream = false;
    private boolean needIsatPublicStreamAuthToken = false;
    private CamreaBroadcastInfo data;
    /**
     * Found in the host activity's layout, not this fragment's; EPTZ commands toggle its paging.
     */
    private LiveviewViewPager viewPager;

    /**
     * The state starts as Loading until updateUserInterface first recomputes it.
     */
    public LiveViewFragment() {
        state = LiveViewState.LiveViewStateLoading;
        // Polls the device's live stream status every 3 seconds.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case UPDATE_LIVE_STREAM_STATUS:
                        checkLiveStreamStatus();
                        // The handler reschedules itself after each check, so one initial message
                        // keeps polling until removeMessages ends the loop.
                        handler.sendEmptyMessageDelayed(UPDATE_LIVE_STREAM_STATUS, 3000);
                        break;
                    default:
                        break;
                }
            }

        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;

        // Cast without a check: the host activity's layout must contain a LiveviewViewPager with
        // this id.
        viewPager = (LiveviewViewPager) activity.findViewById(R.id.viewPager);


        final DisplayMetrics metrics = UiUtils.getDefaultDisplayMetrics(activity.getApplicationContext());
        // Example: a 1080x1920 screen gives width 1080 and height (int)(1080*0.75) = 810, the same
        // in either orientation because the shorter side is used.
        displayLayoutWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        displayLayoutHeight = (int) (displayLayoutWidth * 0.75);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The fragment must be created with arguments holding these keys; there is no fallback
        // when they are missing.
        Bundle args = getArguments();
        position = args.getInt(LIVE_VIEW_FRAGMENT_ARGS_POSITION);
        profile = args.getParcelable(LIVE_VIEW_FRAGMENT_ARGS_PROFILE);
        isReadyToPlay = args.getBoolean(LIVE_VIEW_FRAGMENT_ARGS_IS_READY);
        logger.debug("{} onCreate", profile);

        mainHandler = new Handler();

        SatManager satManager = SatManager.getInstance();
        // Returns null for an unknown uid; that case is handled below and in enter and leave.
        satDevice = satManager.getSatDevice(profile.uid);
        // The shared player; resizing it on resume needs it even for a camera not found.
        mediaPlayer = MediaPlayer.getInstance();

        if (satDevice == null) {
            logger.warn("Device not found. {}", profile.uid);
        } else {
            // App and device config are read only for a known device, since loadDeviceConfig
            // writes to satDevice.
            loadAppConfig();
            // Sets the device's video quality alias before enter asks the device for its stream
            // service.
            loadDeviceConfig();

            moduleService = satDevice.getSatService("CM");
            logger.info("Got CM {}", moduleService);

            if (moduleService != null) {
                // Removed again in onDestroy.
                moduleService.addObserver(moduleServiceObserver);
            }

            mediaPlayer.addOnZoomListener(new ZoomView.OnZoomListener() {
                @Override
                public void onTrans(float x, float y) {
                }

                @Override
                public void onScale(float fScale) {
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("{} onCreateView", profile);

        rootView = inflater.inflate(R.layout.fragment_live_view, container, false);

        topLayout = (ViewGroup) rootView.findViewById(R.id.topLayout);
        displayLayout = (ViewGroup) rootView.findViewById(R.id.displayLayout);
        // Starts at the 4:3 height; onResume then switches to WRAP_CONTENT if the screen is in
        // landscape.
        setDisplayLayoutHeight(displayLayoutHeight);
        snapshotImageView = (ImageView) rootView.findViewById(R.id.snapshotImageView);
        mediaPlayerLayout = (FrameLayout) rootView.findViewById(R.id.mediaPlayerLayout);
        deviceOfflineLayout = (ViewGroup) rootView.findViewById(R.id.deviceOfflineLayout);
        loadingLayout = (ViewGroup) rootView.findViewById(R.id.loadingLayout);
        noVideoLayout = (ViewGroup) rootView.findViewById(R.id.noVideoLayout);
        relayCountDownTextView = (TextView) rootView.findViewById(R.id.relay_countdown_textview);
        liveStreamLayout = (ViewGroup) rootView.findViewById(R.id.liveStreamLayout);

        // Before any player callback the state comes from the device's online status alone, giving
        // Offline or Loading.
        updateUserInterface(true);

        final ViewGroup controlPanelMain = (ViewGroup) rootView.findViewById(R.id.control_panel_main);
        final ViewGroup controlPanelSub = (ViewGroup) rootView.findViewById(R.id.control_panel_sub);
        final ViewGroup ptzControlLayout = (ViewGroup) rootView.findViewById(R.id.ptzControlLayout);
        // The control panel inflates its three layouts into the three containers and reports
        // command changes through controlPanelCallback.
        controlPanel = new ControlPanel(getActivity(), profile);
        controlPanel.setParentView(controlPanelMain, controlPanelSub, ptzControlLayout,
                R.layout.liveview_control_panel_main,
                R.layout.liveview_control_panel_sub,
                R.layout.liveview_ptz_control_buttons);
        controlPanel.setCallback(controlPanelCallback);

        // The reconnect button lives inside the no-video panel, the stop button inside the live
        // broadcast banner.
        Button reconnect = (Button) noVideoLayout.findViewById(R.id.reconnect);
        reconnect.setOnClickListener(reconnectListener);

        Button liveStop = (Button) liveStreamLayout.findViewById(R.id.liveStop);
        liveStop.setOnClickListener(liveStopBtnListener);


        // User-chosen colours: style for the sub panel and blank banner, table for the main panel
        // and one divider, line for the other divider, live for every video-area panel.
        int bgstylecolor = User.getCustomColor(getActivity(),"bgstylecolor");
        int bgtablecolor = User.getCustomColor(getActivity(),"bgtablecolor");
        int bgpanelcolor = User.getCustomColor(getActivity(),"bgpanelcolor");
        int bglinecolor = User.getCustomColor(getActivity(),"bglinecolor");
        int bglivecolor = User.getCustomColor(getActivity(),"bglivecolor");

        ViewGroup topview = (ViewGroup) rootView.findViewById(R.id.blankBanner);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        controlPanelSub.setBackgroundColor(bgstylecolor);
        topview.setBackgroundColor(bgstylecolor);
        controlPanelMain.setBackgroundColor(bgtablecolor);
        divider3.setBackgroundColor(bgtablecolor);
        divider4.setBackgroundColor(bglinecolor);
        liveStreamLayout.setBackgroundColor(bglivecolor);
        mediaPlayerLayout.setBackgroundColor(bglivecolor);
        loadingLayout.setBackgroundColor(bglivecolor);
        noVideoLayout.setBackgroundColor(bglivecolor);
        deviceOfflineLayout.setBackgroundColor(bglivecolor);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        logger.trace("{} onResume", profile);

        // Reapplies the current orientation on each resume so the panels and player size match it.
        final Resources resource = getResources();
        final Configuration configuration = resource.getConfiguration();
        final int orientation = configuration.orientation;
        handleScreenOrientation(orientation);

        if (isReadyToPlay) {
            // Cleared before enter so that a later resume does not call enter a second time.
            isReadyToPlay = false;
            enter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The countdown stops here and starts again only when updateUserInterface next finds
        // Playing over relay.
        hideRelayModeCountDown();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The PTZ buttons return on the next mediaPlayerPlaying; the broadcast banner returns when
        // a status reply says a stream is running.
        controlPanel.hidePtzButtons();
        logger.trace("{} onStop", profile);
        liveStreamLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.trace("{} onDestroy", profile);

        // The stream observer was added in loadStreamService, the module observer in onCreate;
        // either may be absent.
        if (streamService != null) {
            streamService.deleteObserver(streamServiceObserver);
        }

        if (moduleService != null) {
            moduleService.deleteObserver(moduleServiceObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final int orientation = newConfig.orientation;

        handleScreenOrientation(orientation);
    }

    /**
     * Takes either a pixel height or WRAP_CONTENT; setting the params again makes the layout
     * request a new pass.
     */
    private void setDisplayLayoutHeight(int height) {
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        params.height = height;
        displayLayout.setLayoutParams(params);
    }

    /**
     * Landscape hides the top bar and control panel, portrait shows them.
     *
     * @param orientation the current screen orientation
     */
    private void handleScreenOrientation(int orientation) {
        // Any orientation other than landscape or portrait keeps the current visibility but still
        // resizes the players below.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutVisibility(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutVisibility(true);
        }

        if (snapshotPlayer != null) {
            snapshotPlayer.postChangeSnapshotSize();
        }

        mediaPlayer.postChangeSurfaceSize();
    }

    private void setLayoutVisibility(boolean visible) {
        // When detached, getActivity is null and nothing changes, not even the panel visibility.
        final Activity activity = getActivity();
        if (activity != null) {

            int visibility = View.GONE;
            if (visible) {
                visibility = View.VISIBLE;
                UiUtils.showTopBar(activity);
                setDisplayLayoutHeight(displayLayoutHeight);
            } else {
                UiUtils.hideTopBar(activity);
                // In landscape the display area wraps its content instead of keeping the 4:3
                // height.
                setDisplayLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            topLayout.setVisibility(visibility);
            controlPanel.setControlPanelVisibility(visibility);
        }
    }

    /**
     * Posts to mainHandler, so callers on any thread may use it; the state is computed when the
     * runnable runs, not when it is posted. true asks about the device, false about the players.
     */
    private void updateUserInterface(final boolean checkDeviceStatus) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                boolean infoLayoutEnabled = false;

                state = detectLiveViewState(checkDeviceStatus);

                // The countdown is cancelled on every refresh and restarted only in Playing over
                // relay, so each refresh while playing resets it to the full two minutes.
                hideRelayModeCountDown();

                switch (state) {
                    case LiveViewStateOffline:
                        deviceOfflineLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.INVISIBLE);
                        noVideoLayout.setVisibility(View.INVISIBLE);
                        break;
                    case LiveViewStateLoading:
                        infoLayoutEnabled = true;
                        loadingLayout.setVisibility(View.VISIBLE);
                        deviceOfflineLayout.setVisibility(View.INVISIBLE);
                        noVideoLayout.setVisibility(View.INVISIBLE);
                        // After 20 s the runnable shows the reconnect panel only if the state is
                        // still Loading; each Loading refresh posts another one, and each
                        // re-checks the state when it runs.
                        new Handler().postDelayed(showReconnectLayoutRunnable, 20 * 1000);
                        break;
                    case LiveViewStateNoVideo:
                        infoLayoutEnabled = true;
                        showReconnectLayout();
                        break;
                    case LiveViewStatePlaying:
                        // Relay streams get the countdown; Playing then shares None's step of
                        // hiding all three info panels.
                        if (isStreamingWithRelay()) {
                            showRelayModeCountDown();
                        }
                        // fall through
                    case LiveViewStateNone:
                        infoLayoutEnabled = true;
                        noVideoLayout.setVisibility(View.INVISIBLE);
                        deviceOfflineLayout.setVisibility(View.INVISIBLE);
                        loadingLayout.setVisibility(View.INVISIBLE);
                        break;
                }

                enableInfoLayout(infoLayoutEnabled);
            }
        });
    }

    /**
     * Turns a load that is still Loading after the delay into the reconnect panel.
     */
    private Runnable showReconnectLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (state == LiveViewState.LiveViewStateLoading) {
                showReconnectLayout();
            }
        }
    };

    /**
     * Setting NoVideo here also stops streamServiceObserver from restarting playback until
     * something recomputes the state.
     */
    private void showReconnectLayout() {
        noVideoLayout.setVisibility(View.VISIBLE);
        deviceOfflineLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        state = LiveViewState.LiveViewStateNoVideo;
    }

    /**
     * With checkDeviceStatus an unknown or offline device gives Offline and an online one Loading.
     * Otherwise either player Playing gives Playing, both Stop give NoVideo, either Play gives
     * Loading, and anything else stays None. A missing snapshot player counts as Stop, so the
     * media player alone decides: Play gives Loading.
     */
    private LiveViewState detectLiveViewState(boolean checkDeviceStatus) {
        LiveViewState state = LiveViewState.LiveViewStateNone;

        if (checkDeviceStatus) {
            if (satDevice == null || !satDevice.isOnline()) {
                state = LiveViewState.LiveViewStateOffline;
            } else if (satDevice.isOnline()) {
                state = LiveViewState.LiveViewStateLoading;
            }
        } else {
            final StatefulPlayer.PlayerState mediaPlayerState = mediaPlayer.getPlayerState();

            StatefulPlayer.PlayerState snapshotPlayerState = StatefulPlayer.PlayerState.PlayerStateStop;
            if (snapshotPlayer != null) {
                snapshotPlayerState = snapshotPlayer.getPlayerState();
            }

            if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlaying || snapshotPlayerState == StatefulPlayer.PlayerState.PlayerStatePlaying) {
                state = LiveViewState.LiveViewStatePlaying;
            } else if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStateStop && snapshotPlayerState == StatefulPlayer.PlayerState.PlayerStateStop) {
                state = LiveViewState.LiveViewStateNoVideo;
            } else if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlay || snapshotPlayerState == StatefulPlayer.PlayerState.PlayerStatePlay) {
                state = LiveViewState.LiveViewStateLoading;
            }
        }

        return state;
    }

    private void enableInfoLayout(boolean enabled) {
    }


    @Override
    public void enter() {
        // A camera not found has no services: its page only shows it offline.
        if (satDevice == null) {
            return;
        }

        loadStreamService();
        play();

        mediaPlayer.resetEptz();
        controlPanel.startTwoWayAudio();
        controlPanel.getDisplayMode();
        updateControlPanelCommandsUiStatus();
        Log.e("=====","enter!!!");
        if (checkLiveStreamEnable()) {
            handler.sendEmptyMessageDelayed(UPDATE_LIVE_STREAM_STATUS, 3000);
        }

    }

    @Override
    public void leave() {
        // Nothing was started for a camera not found (see enter).
        if (satDevice == null) {
            return;
        }
        // Undoes enter in reverse: audio off, countdown cancelled, playback stopped, polling
        // removed.
        controlPanel.stopTwoWayAudio();
        hideRelayModeCountDown();
        stop();

        Log.e("=====","leave!!!!!!");

        if (checkLiveStreamEnable()) {
            handler.removeMessages(UPDATE_LIVE_STREAM_STATUS);
        }
    }

    @Override
    public boolean controlEnabled() {

        return true;
    }

    private void play() {

        logger.info("{} play", profile);

        if (isIsat) {
        }

        playMedia();
    }

    /**
     * Resets the display background that mediaPlayerPlaying changed.
     */
    private void stop() {
        logger.info("{} stop", profile);
        stopMediaPlayer();
        displayLayout.setBackgroundColor(getResources().getColor(R.color.macaron_background_display));
    }

    /**
     * Looks the device up again by uid; both the device's "live_broadcast" feature and the
     * "live.stream" config flag must be set.
     */
    private boolean checkLiveStreamEnable() {
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(profile.uid);
        ConfigLoader configLoader = ConfigLoader.getInstance();
        return satDevice.features.contains("live_broadcast") && configLoader.getBoolean("live.stream");

    }

    /**
     * Sends a STREAM_STATUS command with empty arguments; commandCallback handles the reply and
     * may end the polling.
     */
    private void checkLiveStreamStatus() {
        DeviceLiveStreamCommand.LiveStreamAction liveStreamAction = DeviceLiveStreamCommand.LiveStreamAction.STREAM_STATUS;
        DeviceClient deviceClient = satDevice.getDeviceClient();
        DeviceLiveStreamCommand deviceLiveStreamCommand = new DeviceLiveStreamCommand(liveStreamAction,
                "", "", "", "", "", "", "");
        deviceLiveStreamCommand.setCommandCallback(commandCallback);
        deviceClient.invoke(deviceLiveStreamCommand);
    }

    /**
     * Does nothing unless initMediaPlayer finds a connected stream service; the URL is then built
     * and played on a new thread, keeping the token check and refresh off the caller's thread.
     */
    private void playMedia() {

        if (initMediaPlayer()) {
            // Hidden until mediaPlayerPlaying makes it visible, so the previous frame is not shown
            // while connecting.
            mediaPlayerLayout.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The local address is the default; the public one is used only when both iSat
                    // flags are set.
                    String streamIp = streamService.localIp;
                    int streamPort = streamService.localPort;

                    if (isIsat && isIsatUsePublicStream) {
                        streamIp = streamService.ip;
                        streamPort = streamService.port;
                    }

                    String mediaUrl = String.format(Locale.getDefault(), "%s%s:%s@%s:%d%s",
                            streamService.urlPrefix, streamService.satDevice.defaultId,
                            streamService.satDevice.defaultPw, streamIp, streamPort,
                            streamService.urlPath);

                    if (needIsatPublicStreamAuthToken) {

                        // Refreshes the token when the check fails; the key appended afterwards is
                        // read after any refresh.
                        boolean isTokenValid = isPublicStreamAuthTokenValid(mediaUrl);

                        if (!isTokenValid) {
                            updateAuthToken();
                        }

                        SatWebClient client = SatWebClient.getInstance();
                        mediaUrl += "?key=" + client.getAuthenticationToken();
                    }

                    List<Playback> playlist = new ArrayList<Playback>();
                    playlist.add(new Playback(streamService.name, mediaUrl));
                    // A one-item playlist started at index 0.
                    mediaPlayer.setPlaylist(playlist, 0);
                    mediaPlayer.play();
                }
            }).start();
        }
    }

    /**
     * Stops the shared player only while it is attached; the layout is hidden in either case.
     */
    private void stopMediaPlayer() {
        if (isMediaPlayerInit.get()) {
            mediaPlayer.stop();
            deinitMediaPlayer();
        }
        mediaPlayerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true whenever a connected stream service exists, even if the shared player was
     * already attached; only the first caller attaches the layout and the callback handler.
     */
    private boolean initMediaPlayer() {
        boolean isInit = false;
        final Activity activity = getActivity();
        if (activity != null) {
            if (streamService == null) {
                logger.warn("{} has no RTSP video service.", profile);
            } else if (!streamService.isConnected()) {
                logger.warn("{} is not ready for play.", streamService);
            } else {
                isInit = true;

                if (isMediaPlayerInit.compareAndSet(false, true)) {
                    mediaPlayer.attachParentView(mediaPlayerLayout, activity);
                    mediaPlayer.setMediaPlayerHandler(mediaPlayerHandler);
                } else {
                    logger.warn("{} Media player is already init", profile);
                }
            }
        }

        return isInit;
    }

    /**
     * Detaches only when currently attached, so repeated calls do nothing.
     */
    private void deinitMediaPlayer() {
        if (isMediaPlayerInit.compareAndSet(true, false)) {
            mediaPlayer.setMediaPlayerHandler(null);
            mediaPlayer.detachParentView();
        }
    }

    public void updateCelsius(final int celsius) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    public void updateHumidity(final int humidity) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Checks the URL with the current token appended as the key parameter.
     */
    private boolean isPublicStreamAuthTokenValid(String url) {
        SatWebClient client = SatWebClient.getInstance();
        return client.checkUrlWithAuthenticationToken(url + "?key=" + client.getAuthenticationToken());
    }

    private void updateAuthToken() {
        SatWebClient client = SatWebClient.getInstance();
        client.updateAuthenticationToken();
    }

    /**
     * needIsatPublicStreamAuthToken ends up true only when "isat.public_stream" and
     * "isat.public_stream_authentication" are both true; "isat" itself is not part of it.
     */
    private void loadAppConfig() {

        ConfigLoader configLoader = ConfigLoader.getInstance();
        isIsat = configLoader.getBoolean("isat");
        isIsatUsePublicStream = configLoader.getBoolean("isat.public_stream");

        final boolean isAuthenticationTokenEnabled = configLoader.getBoolean("isat.public_stream_authentication");
        final boolean needAuthTokenOnPublicStream = configLoader.getBoolean("isat.public_stream_authentication");

        needIsatPublicStreamAuthToken = isAuthenticationTokenEnabled && isIsatUsePublicStream
                && needAuthTokenOnPublicStream;
    }

    /**
     * The "RV" alias is changed only when a video quality is stored for this uid.
     */
    private void loadDeviceConfig() {

        DeviceConfiguration config = DeviceConfiguration.getDefault(profile.uid);
        String videoQuality = config.getVideoQuality();

        logger.info("{} Load video quality {}", profile.uid, videoQuality);
        if (videoQuality != null) {
            satDevice.setSatServiceAlias("RV", videoQuality);
        }
    }

    /**
     * A null result keeps the current service. The old observer is dropped only when the purpose
     * differs, while the new service is always observed.
     */
    private void loadStreamService() {
        SatService newService = satDevice.getStreamService();
        logger.info("{} Got stream {}", profile.uid, newService);
        if (newService != null) {
            if (streamService != null && !streamService.purpose.equals(newService.purpose)) {
                streamService.deleteObserver(streamServiceObserver);
            }
            streamService = newService;
            streamService.addObserver(streamServiceObserver);
        }
    }

    /**
     * While an EPTZ command is active the pager's paging is disabled, and it is enabled again when
     * the command is released.
     */
    private ControlPanel.Callback controlPanelCallback = new ControlPanel.Callback() {

        @Override
        public void controlPanelCommandActivated(ControlPanelCommand command, boolean activated) {

            if (command instanceof EptzCommand) {
                viewPager.setEnable(!activated);
            }
        }
    };

    /**
     * Reads the negotiation type from the device's current stream service; no service means not
     * relayed.
     */
    private boolean isStreamingWithRelay() {
        boolean isRelayed = false;
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(profile.uid);
        SatService streamService = satDevice.getStreamService();

        if (streamService != null) {
            String negotiationType = streamService.getNegotiationType();
            isRelayed = negotiationType.equals(STREAMING_NEGOTIATION_TYPE_RELAY);
        }

        return isRelayed;
    }

    /**
     * Runs for 120000 ms in 1000 ms ticks; the null check keeps only one timer running at a time.
     */
    private void showRelayModeCountDown() {
        if (relayCountDownTimer == null) {
            relayCountDownTimer = new CountDownTimer(120000L, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        if (relayCountDownTextView.getVisibility() != View.VISIBLE) {
                            relayCountDownTextView.setVisibility(View.VISIBLE);
                        }
                        final String countDownPattern = activity.getResources().getString(
                                R.string.live_view_relay_mode_count_down_prefix);
                        // Integer division truncates: 119600 ms left shows 119.
                        final String countDownText = String.format(countDownPattern, millisUntilFinished / 1000);
                        relayCountDownTextView.setText(countDownText);
                    }
                }

                @Override
                public void onFinish() {
                    relayCountDownTextView.setText("");
                    relayCountDownTextView.setVisibility(View.GONE);
                    // When the two minutes end, relay playback is stopped and the reconnect panel
                    // asks the user to start it again.
                    stop();
                    showReconnectLayout();
                }
            }.start();
        }
    }

    /**
     * Safe to call at any time; it only acts while a timer exists.
     */
    private void hideRelayModeCountDown() {
        if (relayCountDownTimer != null) {
            relayCountDownTextView.setVisibility(View.GONE);
            relayCountDownTimer.cancel();
            relayCountDownTextView.setText("");
            relayCountDownTimer = null;
        }
    }

    private Observer moduleServiceObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {

            // Filters on visibility and current page before posting, then checks visibility again
            // on the main thread, since it may have changed in between.
            if (isVisible() && viewPager.getCurrentItem() == position) {
                final SatService service = (SatService) observable;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (isVisible()) {

                            logger.info("{} Update live view fragment. ({})", service, service.localPort);
                            controlPanel.startTwoWayAudio();
                            controlPanel.getDisplayMode();

                        }
                    }
                });
            }
        }
    };

    private Observer streamServiceObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {

            // Same page filter as the module observer; playback restarts on a service change
            // unless the reconnect panel (NoVideo) is up, which waits for the button instead.
            if (isVisible() && viewPager.getCurrentItem() == position) {
                final SatService service = (SatService) observable;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (isVisible()) {

                            if (state != LiveViewState.LiveViewStateNoVideo) {
                                logger.info("{} Update live view fragment. ({})", service, service.localPort);
                                stop();
                                playMedia();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Stop, end and error recompute the state from the device status; playing and play-on
     * recompute it from the player states.
     */
    private MediaPlayer.MediaPlayerHandler mediaPlayerHandler = new MediaPlayer.MediaPlayerHandler() {

        @Override
        public void mediaPlayerStopped() {
            updateUserInterface(true);
        }

        @Override
        public void mediaPlayerSizeChange(int width, int height) {
            logger.debug("Media player size changed {}x{}", width, height);
        }

        @Override
        public void mediaPlayerPlaying() {
            // The stop method resets this background when playback ends.
            displayLayout.setBackgroundColor(getResources().getColor(R.color.macaron_background_paper));
            mediaPlayerLayout.setVisibility(View.VISIBLE);
            controlPanel.showPtzButtons();

            updateUserInterface(false);
        }

        @Override
        public void mediaPlayerPaused() {

        }

        @Override
        public void mediaPlayerPlayOn(Playback playback) {
            logger.info("{} Play media: {}", streamService, playback);
            updateUserInterface(false);
        }

        @Override
        public void mediaPlayerEndReached() {
            // End and error detach the shared player, so the next playMedia attaches it again.
            stopMediaPlayer();

            updateUserInterface(true);
        }

        @Override
        public void mediaPlayerEncounteredError() {
            stopMediaPlayer();

            updateUserInterface(true);
        }
    };


    private void updateControlPanelCommandsUiStatus() {
        controlPanel.updateCommandsUiStatus();
    }

    /**
     * Offline: device unknown or offline. Loading: device online or a player starting. NoVideo:
     * both players stopped or reconnect shown. None: any other player combination.
     */
    private enum LiveViewState {
        LiveViewStateNone, LiveViewStateOffline, LiveViewStateLoading, LiveViewStateNoVideo, LiveViewStatePlaying
    }

    private View.OnClickListener reconnectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // stopMediaPlayer already detaches, so the next deinit does nothing; initMediaPlayer
            // attaches and playMedia then only logs that it is already attached.
            stopMediaPlayer();
            deinitMediaPlayer();
            // With an online device this shows Loading and schedules the 20 s fallback to the
            // reconnect panel.
            updateUserInterface(true);
            initMediaPlayer();
            playMedia();
        }
    };
    /**
     * After confirmation this sends STREAM_STOP and hides the banner at once, without waiting for
     * the reply.
     */
    private View.OnClickListener liveStopBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(activity).setTitle(R.string.ask_stop_live_stream)
                    .setPositiveButton(R.string.stop_live_stream,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    DeviceClient deviceClient = satDevice.getDeviceClient();
                                    DeviceLiveStreamCommand deviceLiveStreamCommand = new DeviceLiveStreamCommand(DeviceLiveStreamCommand.LiveStreamAction.STREAM_STOP,
                                            "", "", "", "", "", "", "");
                                    deviceLiveStreamCommand.setCommandCallback(commandCallback);
                                    deviceClient.invoke(deviceLiveStreamCommand);
                                    liveStreamLayout.setVisibility(View.GONE);
                                    dialog.dismiss();
                                }
                            })
                    .setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    };

    /**
     * Replies are plain strings matched by substring, and the order of the tests matters.
     */
    private DeviceClient.CommandCallback commandCallback = new DeviceClient.CommandCallback() {
        @Override
        public void onExecuteFinished(String tag, Object resultObject) {
            // Replies come on the client's thread, maybe after the fragment left its activity, so
            // they go through the activity it was attached to.
            String result = (String) resultObject;
            Log.e("====", "偵測有無直播==" + result);
            logger.error("Client result: {} , {}", resultObject.getClass().getName(), resultObject);
            logger.error("Client response: {}, {}", result.getClass().getName(), result);
            // Must come before the "running" test, because contains("running") also matches "no
            // running".
            if (result.contains("no running")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        liveStreamLayout.setVisibility(View.GONE);
                        // Either definite answer ends polling; only a later enter starts it again.
                        handler.removeMessages(UPDATE_LIVE_STREAM_STATUS);
                    }
                });
            } else if (result.contains("no process")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            } else if (result.contains("success")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            } else if (result.contains("running")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        liveStreamLayout.setVisibility(View.VISIBLE);
                        handler.removeMessages(UPDATE_LIVE_STREAM_STATUS);
                    }
                });
            } else if (result.contains("book_broadcast_id_result")) {

                // A reply carrying a booked broadcast id is parsed with Gson; when the id is
                // non-empty, the id and e-mail are posted as JSON.
                Gson gson = new Gson();
                final CamreaBroadcastInfo cameraBroadcastInfoData = gson.fromJson(result, CamreaBroadcastInfo.class);
                if (cameraBroadcastInfoData.getBook_broadcast_id_result().length() != 0) {
                    JSONObject closeResult = new JSONObject();
                    try {
                        closeResult.put("id", cameraBroadcastInfoData.getBook_broadcast_id_result());
                        closeResult.put("email", cameraBroadcastInfoData.getBook_email_result());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    OkHttpClient client = new OkHttpClient();
                    // Builds the JSON body from the two fields; if put failed, the object holds
                    // whatever was added before.
                    RequestBody body = RequestBody.create(JSON, closeResult.toString());
                    Request request = new Request.Builder().url("http://broadcast.example:3500/api/closebroadcast").post(body).build();
                    // enqueue runs the call on OkHttp's threads; both callbacks only log.
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("====", "停止連線失敗");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Log.e("====", response.body().string());

                        }
                    });

                }


            }

        }

        @Override
        public void onErrorOccurred(String tag, String message, int errorCode) {

        }
    };
}
