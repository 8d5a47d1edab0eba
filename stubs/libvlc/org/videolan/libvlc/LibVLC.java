// Stand-in for org.videolan.libvlc.LibVLC (libVLC for Android, the old singleton API): a renderer without a decoder.
// playMRL opens the MRL on a background thread (file:// reads the file; http:// sends a GET and needs a 2xx status;
// any other scheme, e.g. tcp:// or rtsp://, is a plain TCP connection to host:port) and posts the player events to
// EventHandler: Playing and Vout once open, EncounteredError if opening fails, EndReached when the stream closes,
// Paused/Playing on pause/play, Stopped on stop. The time runs while playing; the length is 0 while the stream is
// open (unknown, as for live streams; a file:// clip plays at 4 KiB/s and its length is known), the time reached once
// it ended, and -1 with no media.
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Surface;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LibVLC {
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 240;

    public static int defaultVolume = 100;

    private static LibVLC instance;
    private static String logFile;

    private boolean verbose;
    private IVideoPlayer videoPlayer;
    private int volume = defaultVolume;

    private Session session; // the loaded media, or null
    private boolean paused;
    private long timeBase;
    private long since = -1; // uptime when the time started running, -1 while it stands
    private long length = -1;

    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    /** Takes VLC's "--logfile=PATH" option; the log is written in verbose mode. */
    public static void setLogPath(String option) {
        logFile = option.startsWith("--logfile=") ? option.substring(10) : option;
    }

    public static void setContext(Context context) {
        // Nothing here needs a context.
    }

    public void setVerboseMode(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Only logs. libVLC for Android starts its native instance here and can throw LibVlcException,
     * which never happens here.
     */
    public void init(Context context) throws LibVlcException {
        log("init");
    }

    public void destroy() {
        stop();
        log("destroy");
    }

    public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
        videoPlayer = player;
        if (since >= 0) {
            player.setSurfaceSize(FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT, 1, 1);
        }
    }

    public synchronized void detachSurface() {
        videoPlayer = null;
    }

    /**
     * The volume is only stored and written to the log at the next playMRL. There is no audio, so
     * unlike libVLC this changes nothing audible.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setAudioVolume(int volume) {
        this.volume = volume;
    }

    public synchronized void playMRL(String mrl) {
        if (session != null) {
            session.close();
        }
        log("play " + mrl + " at volume " + volume);
        session = new Session(mrl);
        paused = false;
        timeBase = 0;
        since = -1;
        length = 0;
        session.start();
    }

    public synchronized void stop() {
        if (session == null) {
            return;
        }
        log("stop " + session.mrl);
        session.close();
        session = null;
        paused = false;
        timeBase = 0;
        since = -1;
        length = -1;
        notifyAll();
        EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
    }

    public synchronized void pause() {
        if (since >= 0) {
            timeBase = getTime();
            since = -1;
            paused = true;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
        }
    }

    public synchronized void play() {
        if (paused) {
            paused = false;
            since = SystemClock.uptimeMillis();
            notifyAll();
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
        }
    }

    public synchronized boolean isPlaying() {
        return since >= 0;
    }

    /**
     * Only the clock moves. The stream keeps reading from where it is, whereas libVLC would seek
     * in the media.
     */
    public synchronized void setTime(long time) {
        timeBase = time;
        if (since >= 0) {
            since = SystemClock.uptimeMillis();
        }
    }

    public synchronized long getTime() {
        return since < 0 ? timeBase : timeBase + SystemClock.uptimeMillis() - since;
    }

    public synchronized long getLength() {
        return length;
    }

    /** Writes the current frame as a PNG; with nothing playing or paused there is no frame and nothing is written. */
    public void snapshot(String path) {
        synchronized (this) {
            if (since < 0 && !paused) {
                log("snapshot: no picture");
                return;
            }
        }
        // The frame is always a plain dark grey 320x240 picture, whatever the media; libVLC saves
        // the decoded video frame.
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            log("snapshot failed: " + e);
        }
        frame.recycle();
    }

    private void log(String line) {
        if (verbose && logFile != null) {
            try (Writer w = new FileWriter(logFile, true)) {
                w.write(line + "\n");
            } catch (IOException e) {
                // The log is best effort.
            }
        }
    }

    private class Session extends Thread {
        final String mrl;
        private volatile Closeable source;
        private volatile boolean closed;

        Session(String mrl) {
            super("libvlc " + mrl);
            this.mrl = mrl;
            setDaemon(true);
        }

        void close() {
            closed = true;
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
                // Closing anyway.
            }
        }

        @Override
        public void run() {
            try {
                InputStream in = open();
                synchronized (LibVLC.this) {
                    if (closed) {
                        return;
                    }
                    since = SystemClock.uptimeMillis();
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerVout);
                    if (videoPlayer != null) {
                        videoPlayer.setSurfaceSize(FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT, 1, 1);
                    }
                }
                byte[] buffer = new byte[8192];
                while (true) {
                    synchronized (LibVLC.this) {
                        while (paused && !closed) {
                            LibVLC.this.wait();
                        }
                    }
                    boolean file = in instanceof FileInputStream;
                    // A file is read 512 bytes every 125 ms, which is 4 KiB/s. An 8192-byte file
                    // therefore ends after about 2000 ms, matching the length estimated in open.
                    // libVLC plays at the media's own rate.
                    if (closed || in.read(buffer, 0, file ? 512 : buffer.length) < 0) {
                        break;
                    }
                    if (file) {
                        Thread.sleep(125);
                    }
                }
                synchronized (LibVLC.this) {
                    if (!closed) {
                        log("end of stream " + mrl);
                        timeBase = getTime();
                        length = timeBase;
                        since = -1;
                        EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
                    }
                }
            } catch (IOException | RuntimeException e) {
                synchronized (LibVLC.this) {
                    if (!closed) {
                        log("error " + mrl + ": " + e);
                        session = null;
                        timeBase = 0;
                        since = -1;
                        length = -1;
                        EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
                    }
                }
            } catch (InterruptedException e) {
                // Closed.
            } finally {
                close();
            }
        }

        private InputStream open() throws IOException {
            URI uri = URI.create(mrl);
            if ("file".equals(uri.getScheme())) {
                FileInputStream file = new FileInputStream(uri.getPath());
                source = file;
                synchronized (LibVLC.this) {
                    length = new java.io.File(uri.getPath()).length() * 1000 / 4096;
                }
                return file;
            }
            boolean http = "http".equals(uri.getScheme());
            Socket socket = new Socket();
            source = socket;
            if (closed) {
                throw new IOException("closed");
            }
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 && http ? 80 : uri.getPort()), 10000);
            InputStream in = socket.getInputStream();
            if (http) {
                String target = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                StringBuilder request = new StringBuilder("GET ").append(target)
                        .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n")
                        .append("Host: ").append(uri.getHost()).append(':').append(socket.getPort()).append("\r\n")
                        .append("Connection: close\r\n");
                if (uri.getUserInfo() != null) {
                    request.append("Authorization: Basic ").append(Base64.getEncoder()
                            .encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8))).append("\r\n");
                }
                socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder status = new StringBuilder();
                for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                    status.append((char) c);
                }
                String[] parts = status.toString().trim().split(" ");
                if (parts.length < 2 || !parts[1].startsWith("2")) {
                    throw new IOException("HTTP status: " + status);
                }
            }
            return in;
        }
    }
}
