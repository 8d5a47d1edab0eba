/*
 * Wraps one LibVLC instance as a process-wide playlist player that renders into an inflated
 * SurfaceView held inside a zoomable frame. init inflates the layout, sets up LibVLC and starts a
 * handler thread; start and stop always run on that thread, so queued play and stop requests keep
 * their order. VLC events reach VlcEventHandler, which updates playerState and the paused and end
 * flags, then forwards them to the MediaPlayerHandler. Video geometry that VLC reports through
 * setSurfaceSize is applied on the UI thread by changeSurfaceSize, which fits the video to the
 * screen orientation and multiplies the result by the zoom scale. The calls depend on each other
 * in order: init, then attachParentView, setPlaylist and play; detachParentView and destroy tear
 * things down.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syvavio.android.R;
import com.syvavio.android.view.sva2.ZoomView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class MediaPlayer implements IVideoPlayer, StatefulPlayer {
	private static final Logger logger = LoggerFactory.getLogger(MediaPlayer.class);
	/**
	 * Created lazily by getInstance and never cleared, so every caller shares one player, its
	 * surface and its playlist.
	 */
	private static MediaPlayer instance;

	// Used to detect VLC log path switch
	private static boolean libVlcVerboseMode = false;

	// Activity is declared for layout handling on the UI thread.
	private Activity activity;

	private ViewGroup parentView = null;
	private View rootView = null;
	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
	 * singleton (the first getInstance caller). VLC events are handled there, but only between
	 * attachParentView and detachParentView.
	 */
	private Handler vlcEventHandler = new VlcEventHandler(this);

	public LibVLC libVlc; // Media library

	/**
	 * A non-null value marks the player as initialized; init checks it and destroy clears it.
	 */
	private HandlerThread mHandlerThread;
	private Handler mHandler;

	// Either pause or end reached is triggered by VLC native event and
	// updates the status of the player. These two flags will be set before
	// playerState update itself.
	// Those flags should be reset by the event MediaPlayerPlaying

	// Designed for preventing player state switch by later events
	// (Currently pause and end reach)
	private boolean isMediaPlayerPaused = false;
	/**
	 * Only a Playing event clears this flag, so a Vout event that arrives after the end cannot
	 * report Playing again.
	 */
	private boolean isMediaPlayerEnd = false;

	private List<Playback> mediaPlaylist = null;
	/**
	 * -1 means nothing is selected; emptyPlaylist treats any negative index as an empty playlist.
	 */
	private int currentMediaPlaylistIndex = -1;

	// Surface information
    private int videoWidth = 0;
    /**
     * Filled in by setSurfaceSize; if width or height is still zero, changeSurfaceSize logs and
     * skips the resize.
     */
    private int videoHeight = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mSarNum = 0;
    private int mSarDen = 0;
    
    // VLC surface zoom scale
    private float scale = 1f;

	/**
	 * In the shown code, detectOrientation picks only FIT_HORIZONTAL or FIT_VERTICAL.
	 */
	private enum SURFACE_DISPLAY_MODE {
    	SURFACE_ORIGINAL,
        SURFACE_FIT_HORIZONTAL,
        SURFACE_FIT_VERTICAL,
        SURFACE_FILL,
        SURFACE_16_9,
        SURFACE_4_3,
    };
    
    private SURFACE_DISPLAY_MODE surfaceDisplayMode;
	private ZoomView mSurfaceFrame;
	private SurfaceView vlcSurfaceView;
	private SurfaceHolder vlcSurfaceHolder;

	private MediaPlayerHandler mediaPlayerHandler;

	/**
	 * surfaceCreated attaches the surface directly on the callback thread. Changed and destroyed
	 * are posted to the handler thread, so they queue behind any pending play or stop, which means
	 * init must have created mHandler first.
	 */
	private SurfaceHolder.Callback vlcSurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
				}
			});
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					libVlc.detachSurface();
				}
			});
		}

	};

	/**
	 * Volatile because the event handler thread and the handler thread write it while other
	 * threads read it, for example snapshot and getPlayerState.
	 */
	private volatile PlayerState playerState = PlayerState.PlayerStateStop;

	private static class VlcEventHandler extends Handler {
		private MediaPlayer mediaPlayer;

		public VlcEventHandler(MediaPlayer mp) {
			mediaPlayer = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			// The event id travels in the message's "event" bundle entry; ids not listed below are
			// only logged.
			int eventId = msg.getData().getInt("event");
			switch (eventId) {
			case EventHandler.MediaPlayerEncounteredError:
				logger.warn("MediaPlayerEncounteredError");
				// Error and stop clear the paused flag, so a later play() restarts through start()
				// instead of resuming.
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEncounteredError();
				}
				break;
			case EventHandler.MediaPlayerStopped:
				logger.debug("MediaPlayerStopped");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerStopped();
				}
				break;
			case EventHandler.MediaPlayerEndReached:
				logger.debug("MediaPlayerEndReached");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = true;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEndReached();
				}
				break;
			// Only the flag changes; playerState keeps its previous value while paused.
			case EventHandler.MediaPlayerPaused:
				logger.debug("MediaPlayerPaused");
				mediaPlayer.isMediaPlayerPaused = true;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerPaused();
				}
				break;
			case EventHandler.MediaPlayerPlaying:
				logger.debug("MediaPlayerPlaying");
				// The first playback is reported through Vout. This branch reports Playing only
				// when resuming after a pause.
				if (mediaPlayer.isMediaPlayerPaused) {
					mediaPlayer.playerState = PlayerState.PlayerStatePlaying;
					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}
				}
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = false;
				break;
			case EventHandler.MediaPlayerVout:
				logger.debug("MediaPlayerVout");
				if (!mediaPlayer.isMediaPlayerEnd) { // Don't switch state
														// after end reached
					mediaPlayer.playerState = PlayerState.PlayerStatePlaying;
					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}
					mediaPlayer.isMediaPlayerEnd = false;
				}
				break;
			case EventHandler.MediaPlayerTimeChanged:
			case EventHandler.MediaPlayerPositionChanged:
				break; // Ignore these
			default:
				logger.warn("Unhandle VLC event 0x{}", Integer.toHexString(eventId));
				break;
			}
		}
	};

	/**
	 * The null check sits inside the class lock, so concurrent first calls cannot create two
	 * players.
	 */
	public static MediaPlayer getInstance() {
		synchronized (MediaPlayer.class) {
			if (instance == null) {
				instance = new MediaPlayer();
			}
		}

		return instance;
	}

	private MediaPlayer() {
	}

	// This function will switch media player mode to VLC verbose mode
	// in order to provide VLC log for debugging
	public static void setLogPath(String logPath) {
		// init reads this flag, so it must be called before init to take effect.
		libVlcVerboseMode = true;
		LibVLC.setLogPath("--logfile=" + logPath);
	}

	/**
	 * Turning ePTZ off also resets the zoom to 1 and the translation to zero.
	 */
	public void setEptz(boolean ePTZ) {
	    eptzEnabled = ePTZ;
		mSurfaceFrame.setePTZ(ePTZ);
		
		if (!ePTZ) {
			resetEptz();
		}
	}

	/**
	 * The listener gets a zero translation, then the surface is resized; changeSurfaceSize does
	 * nothing while no activity is attached.
	 */
	public void resetEptz() {
		scale = 1f;
		if (listener != null)
			listener.onTrans(0, 0);
		mSurfaceFrame.resetEptzSize();
		changeSurfaceSize();
	}

	public boolean isEptzEnable() {
		return eptzEnabled;
	}

	public void init(Context context) {
		// A second init is ignored while the thread exists. After destroy clears it, init runs
		// again and reuses the rootView inflated earlier.
		if (mHandlerThread != null) {
			logger.warn("MediaPlayer has been initialized");
			return;
		}

		mHandlerThread = new HandlerThread(MediaPlayer.class.getName());

		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against a throwaway FrameLayout with attachToRoot false gives the view
			// layout params but no parent until attachParentView adds it.
			rootView = inflater.inflate(R.layout.layout_media_player, new FrameLayout(context), false);
			if (rootView == null) {
				logger.error("Cannot inflate media player layout.");
				return;
			}

			initPlayerView(context);
		}

		// A LibVLC failure is only logged; init still starts the handler thread.
		try {
			LibVLC.setContext(context);
			libVlc = LibVLC.getInstance();
			libVlc.setVerboseMode(libVlcVerboseMode);
			libVlc.init(context);
		} catch (LibVlcException e) {
			logger.error("VLC initialize failed.");
		}

		// This thread is used for required long-time blocked media play/stop
		// event
		mHandlerThread.start();
		// HandlerThread.getLooper blocks until the started thread has prepared its Looper, so
		// mHandler is usable as soon as init returns.
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	private void initPlayerView(Context context) {
		vlcSurfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
		vlcSurfaceHolder = vlcSurfaceView.getHolder();
		vlcSurfaceHolder.setKeepScreenOn(true);
		vlcSurfaceHolder.addCallback(vlcSurfaceHolderCallback);

		// Set surface format
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// 得到默认的显示器
		int format = windowManager.getDefaultDisplay().getPixelFormat();
		
		vlcSurfaceHolder.setFormat(getFormat(format));

		vlcSurfaceView.setVisibility(View.VISIBLE);

        mSurfaceFrame = (ZoomView) rootView.findViewById(R.id.player_surface_frame); 
        
        setEptz(false);
        resetEptz();
        
        // Translations are passed straight to the external listener. A changed scale resizes the
        // surface before the listener hears of it.
        mSurfaceFrame.addOnZoomListener(new ZoomView.OnZoomListener() {

        	@Override
        	public void onTrans(float mx, float my) {
        		if (listener != null)
        		    listener.onTrans(mx, my);
        	}
        	
			@Override
			public void onScale(float newScale) {
				if (scale != newScale) {
					scale = newScale;
					changeSurfaceSize();
				}
				
				if (listener != null)
				    listener.onScale(newScale);
			}

        });

        // Does nothing until attachParentView sets activity; setSurfaceSize triggers the resize
        // again once VLC reports the video size.
        postChangeSurfaceSize();
	}

	private ZoomView.OnZoomListener listener;
	private boolean eptzEnabled;
	
	public float getZoom() {
		return scale;
	}
	
	/**
	 * Stores the scale and notifies the listener without resizing the surface. A listener must
	 * already be registered, because it is called without a null check.
	 */
	public void setZoom(float scale) {
		this.scale = scale;
		listener.onScale(scale);
	}

	/**
	 * Holds a single listener; a new call replaces the previous one.
	 */
	public void addOnZoomListener(ZoomView.OnZoomListener listener) {
		this.listener = listener;
	}

	// Maps the display pixel format to the surface format; unknown formats
	// are passed through unchanged
	private int getFormat(int format) {
		// Some codes collapse onto others, for example 5 becomes 1, 22 becomes 20, and 32 to 34
		// become 17; the other listed codes map to themselves.
		switch (format) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 1;
		case 6:
			return 6;
		case 7:
			return 7;
		case 16:
			return 16;
		case 17:
			return 17;
		case 20:
			return 20;
		case 22:
			return 20;
		case 32:
		case 33:
		case 34:
			return 17;
		case 35:
			return 16;
		case 36:
			return 842094169;
		}

		return format;
	}

	private void addVlcEventHandler() {
		EventHandler eventHandler = EventHandler.getInstance();
		eventHandler.addHandler(vlcEventHandler);
	};

	private void removeVlcEventHandler() {
		EventHandler eventHandler = EventHandler.getInstance();
		eventHandler.removeHandler(vlcEventHandler);
	};

	public void attachParentView(ViewGroup parentView, Activity activity) {
		this.activity = activity;
		// MUST call remove view before add
		ViewGroup originParentView = (ViewGroup) rootView.getParent();
		if (originParentView != null) {
			originParentView.removeView(rootView);
		}
		parentView.addView(rootView);

		this.parentView = parentView;

		// From here on, VLC events reach vlcEventHandler.
		addVlcEventHandler();
	}

	public void detachParentView() {
		// The handler is removed first, so no event callbacks arrive while the view is being
		// detached.
		removeVlcEventHandler();

		if (parentView != null) {
			parentView.removeView(rootView);
			parentView = null;
		}
		this.activity = null;
	}

	/**
	 * This is a no-op unless init has run. The handler thread finishes the play and stop work
	 * already queued and ends before libVlc is released and cleared.
	 */
	public void destroy() {
		if (mHandlerThread != null) {
			mHandlerThread.quitSafely();
			try {
				mHandlerThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mHandlerThread = null;

			LibVLC.setContext(null);
			this.activity = null;
			libVlc.destroy();
			libVlc = null;
		}
	}

	public void setMediaPlayerHandler(MediaPlayerHandler handler) {
		mediaPlayerHandler = handler;
	}

	public void setPlaylist(List<Playback> playlist, int playlistIndex) {
		currentMediaPlaylistIndex = playlistIndex;
		// The copy protects the player from later changes to the caller's list. The index is not
		// checked against the size here, yet start() calls get with it, so it must be below
		// playlist.size().
		mediaPlaylist = new ArrayList<Playback>(playlist); // Copy list
		logger.info("Add {} media(s) with index {}", mediaPlaylist.size(), currentMediaPlaylistIndex);
	}

	/**
	 * Empty when there is no list, the index is negative, or the list has no entries.
	 */
	private boolean emptyPlaylist() {
		return !validatePlaylist() || mediaPlaylist.size() == 0;
	}

	private boolean validatePlaylist() {
		return (mediaPlaylist != null
				&& currentMediaPlaylistIndex >= 0);
	}

	/**
	 * Called from any other thread, it re-posts itself and returns at once, so the media opens
	 * later on the handler thread.
	 */
	private void start() {
		// Run on mHandlerThread so that it is queued after a pending stop()
		// and keeps order.
		if (Looper.myLooper() != mHandlerThread.getLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					start();
				}
			});
			return;
		}

		if (emptyPlaylist()) {
			logger.warn("No media");
			return;
		}

		// A length of -1 counts as nothing loaded; otherwise the current media is stopped before
		// the next one opens.
		if (hasLoadedMedia()) {
			libVlc.stop();
		}

		final Playback playback = mediaPlaylist.get(currentMediaPlaylistIndex);
		logger.info("Media: play [{}] {}", currentMediaPlaylistIndex, playback);
		// A null mrl leaves playerState and the previous stop as they were.
		if (playback.mrl == null) {
			logger.warn("playback.mrl == null");
			return;
		}

		// The state becomes Play, not Playing, before the media opens, so the VLC events that set
		// Playing always come after it.
		playerState = PlayerState.PlayerStatePlay;

		// Volume is reset to the library default on every start, so any setAudioVolume change does
		// not carry over.
		libVlc.setVolume(LibVLC.defaultVolume);
		libVlc.playMRL(playback.mrl);
		// A startTime of 0 or less plays from the beginning.
		if (playback.startTime > 0) // We start player from the time of interest
			libVlc.setTime(playback.startTime);

		// This callback runs on the handler thread, not the UI thread.
		if (mediaPlayerHandler != null) {
			mediaPlayerHandler.mediaPlayerPlayOn(playback);
		}
	}

	public void setAudioVolume(int volume) {
		libVlc.setAudioVolume(volume);
	}

	public void snapshot(final String path) {
		// Only Playing qualifies, which is reached after a Vout event or a resume, not the Play
		// state that start sets.
		if (playerState != PlayerState.PlayerStatePlaying) {
			logger.warn("Media player is not ready to take a snapshot");
			return;
		}

		logger.info("Media: snapshot");
		libVlc.snapshot(path);
	}

	private boolean hasLoadedMedia() {
		return libVlc.getLength() != -1;
	}

	/**
	 * Wraps backward, for example with 3 entries index 0 becomes 2, then start() plays it.
	 */
	public void previous() {
		if (emptyPlaylist()) {
			return;
		}

		currentMediaPlaylistIndex = currentMediaPlaylistIndex <= 0 ? mediaPlaylist.size() - 1
				: currentMediaPlaylistIndex - 1;
		start();
	}

	/**
	 * Only sends the pause; the paused flag and callback follow from the VLC Paused event.
	 */
	public void pause() {
		if (libVlc.isPlaying()) {
			logger.info("Media: pause");
			libVlc.pause();
		}
	}

	public void play() {
		// If paused, resumes the current media; otherwise it restarts the selected playlist entry
		// from its startTime.
		if (isMediaPlayerPaused) {
			logger.info("Media: play");
			libVlc.play();
		} else {
			start();
		}
	}

	/**
	 * Wraps forward, for example with 3 entries index 2 becomes 0.
	 */
	public void next() {
		if (emptyPlaylist()) {
			return;
		}

		currentMediaPlaylistIndex = currentMediaPlaylistIndex == mediaPlaylist.size() - 1 ? 0
				: currentMediaPlaylistIndex + 1;
		start();
	}

	public void replay() {
		start();
	}

	/**
	 * Posted to the handler thread like start(), so a stop and a start issued in sequence execute
	 * in that order.
	 */
	public void stop() {
		if (Looper.myLooper() != mHandlerThread.getLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
			return;
		}

		if (libVlc != null) {
			logger.info("Media: stop");
			libVlc.stop();
		}
	}

	public boolean isReachEnd() {
		return isMediaPlayerEnd;
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
	    logger.debug("Surface, frame width: {} x {}", width, height);
        logger.debug("Surface, visible frame width: {} x {}", visible_width, visible_height);
        logger.debug("Surface, aspect ratio: num = {}, den = {}", sar_num, sar_den);
        
        videoWidth = width;
        videoHeight = height;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        
        postChangeSurfaceSize();
	}
	
	public void postChangeSurfaceSize() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	changeSurfaceSize();
                }
            });
        }
	}
	
	/**
	 * Example: a 1920x1080 landscape screen picks FIT_VERTICAL; a 1280x720 video with sar 1/1
	 * gives aspect 1.777, so dw is 1.777*1080=1920 and dh stays 1080. On a 1080x1920 portrait
	 * screen FIT_HORIZONTAL gives dh = 1080/1.777 = 607.
	 */
	private void changeSurfaceSize() {
        if (activity != null) {
        	logger.trace("Change surface size:");
        	DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

            // get screen size
            int dw = width;
            int dh = height;

            detectOrientation();

            if (dw * dh == 0 || videoWidth * videoHeight == 0)
            {
            	logger.warn("Invalid surface size.");
            	return;
            }
  
            double density = (double)mSarNum / (double)mSarDen;
            double aspect_ratio;
            // Visible video width corrected by the sample aspect ratio
            double vw;
            
            // With a sample aspect ratio other than 1, the visible width is stretched, for example
            // 720 wide at 4/3 becomes vw=960.
            if (density == 1.0) {
                vw = mVideoVisibleWidth;
                aspect_ratio = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
            } else {
            	vw = mVideoVisibleWidth * density;
                aspect_ratio = vw / (double)mVideoVisibleHeight;
            }
            
            logger.trace("Density: {}", density);
            logger.trace("Aspect ratio: {}", aspect_ratio);
            
            // Current screen ratio 
            double frame_ratio = (double) dw / (double) dh;
            
            switch (surfaceDisplayMode) {
            case SURFACE_ORIGINAL:
            	dh = mVideoVisibleHeight;
            	dw = (int) vw;
            	break;
            case SURFACE_FIT_HORIZONTAL:
            	dh = (int) ( dw / aspect_ratio );
                break;
            case SURFACE_FIT_VERTICAL:
            	dw = (int) (aspect_ratio * dh);
            	// If the fitted width exceeds the screen, width is clamped and height recomputed,
            	// keeping the aspect ratio.
            	if (dw > width) {
            		dw = width;
            		dh = (int) (dw / aspect_ratio);
            	}
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
            	if (frame_ratio < (16.0/9.0)) {
            		dh = (int) ( dw / ( 16.0 / 9.0 ) );
            	} else {
            		dw = (int) ( dh * ( 16.0 / 9.0 ) );
            	}
                break;
            case SURFACE_4_3:
            	if (frame_ratio < (4.0/3.0)) {
            		dh = (int) ( dw / ( 4.0 / 3.0 ) );
            	} else {
            		dw = (int) ( dh * ( 4.0 / 3.0 ) );
            	}
                break;
            }

            // set player size
            vlcSurfaceHolder.setFixedSize(videoWidth, videoHeight);
    		ViewGroup.LayoutParams lp = vlcSurfaceView.getLayoutParams();
    		// When the decoded frame is wider than the visible area, the view is enlarged by
    		// videoWidth/visibleWidth so the visible part fills dw, for example 1920*1920/1904 is
    		// 1936. The integer division happens before the multiplication by scale.
    		if (videoWidth == mVideoVisibleWidth) {
    			lp.width = (int) (dw  * scale);
    		} else {
    		    lp.width = (int) (videoWidth * dw / mVideoVisibleWidth * scale);
    		}
    		
    		if (videoHeight == mVideoVisibleHeight) {
    			lp.height = (int) (dh * scale);
    		} else {
    		    lp.height = (int) (videoHeight * dh / mVideoVisibleHeight * scale);
    		}
    		 
    		vlcSurfaceView.setLayoutParams(lp);

            // The frame gets the unscaled fit size; the zoomed surface inside it can be larger
            // than the frame.
            lp = mSurfaceFrame.getLayoutParams();
            lp.width = dw;
            lp.height = dh;
            mSurfaceFrame.setLayoutParams(lp);
            
            vlcSurfaceView.invalidate();

            if (mediaPlayerHandler != null) {
            	// Reports the unscaled display size on the UI thread.
            	mediaPlayerHandler.mediaPlayerSizeChange(dw, dh);
            }
        } 
    }
	
	/**
	 * Landscape (width greater than height) fits to height; portrait or square fits to width.
	 */
	private void detectOrientation() {
    	Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
           
		if(w > h){
			//horizontal
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_VERTICAL;
		}else{
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL;
		}
		
		logger.trace("Display mode: {}", surfaceDisplayMode.name());
	}

	@Override
	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * mediaPlayerPlayOn runs on the handler thread and mediaPlayerSizeChange runs on the UI
	 * thread. The event callbacks run on vlcEventHandler's thread.
	 */
	public interface MediaPlayerHandler {
		public void mediaPlayerPlayOn(Playback playback);

		public void mediaPlayerPlaying();

		public void mediaPlayerPaused();

		public void mediaPlayerStopped();

		public void mediaPlayerEndReached();

		public void mediaPlayerEncounteredError();

		public void mediaPlayerSizeChange(int displayWidth, int displayHeight);
	}
}
