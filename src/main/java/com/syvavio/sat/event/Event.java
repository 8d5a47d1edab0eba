/*
 * Represents one recorded event of a device and manages getting its video onto local storage.
 * setData fills in source locations from a JSON record and works out whether the event is
 * streamed, downloaded or both. download then starts one of three background runnables (cloud
 * server, device web service, Google Drive), which write into a folder built from the device MAC
 * address and the event time. All runnables share this object's status, progress and cancel flag,
 * and report changes through a weakly held Callback. A completed event goes back to EVENT_EXIST or
 * NONE through delete.
 */
package com.syvavio.sat.event;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;
import com.syvavio.thirdparty.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event {

    /**
     * Lifecycle of the local copy: NONE has no known source, EVENT_EXIST has a remote source but
     * no local file, and WAITING_FOR_DOWNLOAD and DOWNLOADING are set by download and its
     * runnables before they end in DOWNLOAD_COMPLETE or fall back to EVENT_EXIST.
     */
    public enum EventStatus {
        NONE, WAITING_FOR_DOWNLOAD, DOWNLOADING, DOWNLOAD_COMPLETE, EVENT_EXIST
    }

    /**
     * How the event can be played: setData picks STREAMING or BOTH when a stream URL was built,
     * and DOWNLOAD otherwise.
     */
    public enum EventType {
        DOWNLOAD, STREAMING, BOTH
    }

    private static final Logger logger = LoggerFactory.getLogger(Event.class);
    /**
     * Set only when the record also carries a url; when present it sends downloads to the cloud
     * server and makes a streamed event BOTH rather than STREAMING.
     */
    private String iSatEventId;
    private String url;
    private String googleDriveUrl;
    /**
     * Weak, so a registered listener is not kept alive by the event; once it is collected, status
     * and progress updates are silently dropped.
     */
    private WeakReference<Callback> callbackReference;
    /**
     * Volatile because downloadCancel sets it on the caller's thread while the download loop reads
     * it on its worker thread.
     */
    private volatile boolean isDownloadCancel = false;
    private String uid;
    private String time;
    private String fileExtension;
    private EventType eventType;
    private EventStatus eventStatus;
    /**
     * Scaled to 0–360 while bytes arrive, -1 during a Google Drive download, and reset to 0 when a
     * download finishes.
     */
    private int progress;
    private String outputFolderPath;
    /**
     * Non-null only when a finished file exists; getMrl prefers it over the stream URL, and delete
     * clears it.
     */
    private String localPath;

    /**
     * The first ten characters of time are split 4/2/2/2 into nested folders, so "abcdefghij"
     * gives ".../mac/abcd/ef/gh/ij/"; a shorter time throws StringIndexOutOfBoundsException. If
     * the device is unknown, uid is used in place of the MAC address.
     */
    public Event(String uid, String time) {
        this.uid = uid;
        this.time = time;
        this.fileExtension = ".avi";
        this.eventStatus = EventStatus.NONE;
        this.progress = 0;

        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(uid);
        String macAddress = satDevice != null ? satDevice.macAddress : uid;
        File eventDir = EventManager.getInstance().getEventDir();
        this.outputFolderPath = eventDir.getPath() + "/"
                    + macAddress + "/"
                    + time.substring(0, 4) + "/"
                    + time.substring(4, 6) + "/"
                    + time.substring(6, 8) + "/"
                    + time.substring(8, 10) + "/";
    }

    public EventType getEventType() {
        return eventType;
    }

    public EventStatus getEventStatus() {
        return eventStatus;
    }

    public String getUid() {
        return uid;
    }

    public String getTime() {
        return time;
    }

    /**
     * Status is assigned directly here, not through updateEventStatus, so no callback fires. A
     * download in progress keeps DOWNLOADING; otherwise the event becomes DOWNLOAD_COMPLETE if a
     * local file is already known, else EVENT_EXIST.
     */
    public void setData(JSONObject obj) throws JSONException, ParseException {
        if (obj.has("url")) {
            url = obj.getString("url");
            if (obj.has("id")) {
                iSatEventId = obj.getString("id");
            }
        }
        if (obj.has("googleDriveUrl")) {
            googleDriveUrl = obj.getString("googleDriveUrl");
        }
        // Only the extension is kept, from the last dot, so "clip.mp4" gives ".mp4"; a name
        // without a dot keeps the default ".avi".
        if (obj.has("filename")) {
            String filename = obj.getString("filename");
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                fileExtension = filename.substring(index);
            }
        }

        if (eventStatus != EventStatus.DOWNLOADING) {
            if (localPath == null) {
                eventStatus = EventStatus.EVENT_EXIST;
            } else {
                eventStatus = EventStatus.DOWNLOAD_COMPLETE;
            }
        }

        boolean isStreaming = false;
        boolean isUsePublicStreaming = false;
        if (obj.has("purpose")) {
            if (obj.getString("purpose").equals("RVEV")) {
                isStreaming = true;
            }
        }
        // A stream server record replaces url with its relative path; the public or local address
        // is chosen from the manager's setting below.
        if (obj.has("stream_server_uid")) {
            if (obj.has("path")) {
                url = obj.getString("path");
            }
            isStreaming = true;

            SatManager satManager = SatManager.getInstance();
            isUsePublicStreaming = satManager.isUsePublicStreaming();
        }

        if (isStreaming) {
            SatManager satManager = SatManager.getInstance();
            SatDevice satDevice = satManager.getSatDevice(uid);
            SatService satService = satDevice.getStreamService();
            // The relative url is prefixed with the stream service's scheme prefix and either its
            // public ip:port or its local ip:port.
            url = isUsePublicStreaming ? satService.urlPrefix + satService.ip + ":" + satService.port + url
                    : satService.urlPrefix + satService.localIp + ":" + satService.localPort + url;

            // A streamed event that also has a cloud id can be downloaded too; a stream-only event
            // is marked DOWNLOAD_COMPLETE so it counts as ready to play.
            if (iSatEventId != null) {
                eventType = EventType.BOTH;
            } else {
                eventType = EventType.STREAMING;
                eventStatus = EventStatus.DOWNLOAD_COMPLETE;
            }

        } else {
            eventType = EventType.DOWNLOAD;
        }
    }

    /**
     * Ignored while a download is running, so a runnable's own result is not overwritten; also
     * bypasses the status callback.
     */
    public void setLocalPath(String path) {
        if (eventStatus != EventStatus.DOWNLOADING) {
            localPath = path;
            eventStatus = EventStatus.DOWNLOAD_COMPLETE;
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * A finished local file wins over the stream URL; a DOWNLOAD-type event with no local file
     * returns null.
     */
    public String getMrl() {
        String mrl = null;
        if (eventType == EventType.BOTH || eventType == EventType.STREAMING) {
            mrl = url;
        }
        if (eventStatus == EventStatus.DOWNLOAD_COMPLETE && localPath != null) {
            mrl = "file://" + localPath;
        }
        return mrl;
    }

    public String getUrl() {
        return url;
    }

    public String getGoogleDriveUrl() {
        return googleDriveUrl;
    }

    public void setCallback(Callback callback) {
        this.callbackReference = new WeakReference<>(callback);

    }

    public Callback getCallback() {
        Callback callback = null;
        if (callbackReference != null) {
            callback = callbackReference.get();
        }
        return callback;
    }

    /**
     * Returns false when there is no local file or the file system refuses the delete, and state
     * is then left unchanged. On success the status becomes EVENT_EXIST if a remote source is
     * still known, otherwise NONE.
     */
    public boolean delete() {
        boolean result = false;
        if (localPath == null) {
            result = false;
        } else {
            File eventFile = new File(localPath);
            result = eventFile.delete();
            if (result) {
                localPath = null;
                if (url == null && googleDriveUrl == null){
                    eventStatus = EventStatus.NONE;
                } else {
                    eventStatus = EventStatus.EVENT_EXIST;
                }
            }
        }

        return result;
    }

    /**
     * The WAITING_FOR_DOWNLOAD notice goes out on the caller's thread before the worker starts. A
     * url with a cloud id goes to the server, a url alone goes to the device, and only without a
     * url is Google Drive tried. Each call starts a new thread.
     */
    public void download() {
        this.updateEventStatus(EventStatus.WAITING_FOR_DOWNLOAD);
        // download from device or iSat Server
        if (url != null) {
            if (iSatEventId != null) {
                Thread downloadThread = new Thread(new DownloadFromIsatServer());
                downloadThread.start();
            } else {
                Thread downloadThread = new Thread(new DownloadFromDevice());
                downloadThread.start();
            }

        } else {
            // download from Google Drive
            if (googleDriveUrl != null) {
                Thread downloadThread = new Thread(new DownloadFromGoogle());
                downloadThread.start();
            } else {
                logger.warn("No available download url");
            }
        }
    }

    /**
     * Only raises the flag; the worker notices it after its next read, deletes the partial file
     * and clears the flag itself.
     */
    public void downloadCancel() {
        if (!isDownloadCancel) {
            isDownloadCancel = true;
        }
    }

    private void resetDownloadingProgress() {
        progress = 0;
    }

    /**
     * Notifies only on a real change, so the DOWNLOADING update set for every chunk triggers the
     * callback only once per download.
     */
    private void updateEventStatus(EventStatus status) {
        if (eventStatus != status) {
            EventStatus preEventStatus = eventStatus;
            eventStatus = status;

            Callback callback = getCallback();
            if (callback != null) {
                callback.downloadStatusUpdate(preEventStatus, status);
            }
        }
    }

    private void createOutputFolder() {
        File outputFolder = new File(outputFolderPath);
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    /**
     * Canonical paths resolve "..", so a name such as "../x.avi" that lands outside the event
     * folder is rejected. The separator suffix also rejects a sibling folder whose name only
     * starts with the base path. Any IOException counts as outside.
     */
    private boolean isInsideOutputFolder(String filePath) {
        try {
            String basePath = new File(outputFolderPath).getCanonicalPath();
            String targetPath = new File(filePath).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the output file itself after a cancel or failure; a failed delete is only logged.
     */
    private void deleteTempFile(String tempFilePath) {
        File tempFile = new File(tempFilePath);
        boolean isDeleted = tempFile.delete();
        if (!isDeleted) {
            logger.warn("Temp file delete fail");
        }
    }

    private class DownloadFromIsatServer implements Runnable {
        @Override
        public void run() {
            createOutputFolder();
            String outputFilePath = outputFolderPath + time + fileExtension;
            if (!isInsideOutputFolder(outputFilePath)) {
                logger.warn("Invalid output file path for event download");
                updateEventStatus(EventStatus.EVENT_EXIST);
                return;
            }

            SatWebClient satWebClient = SatWebClient.getInstance();
            SatWebClient.QueryInfo queryInfo = satWebClient.getSatUrlFor("/backstage_cloud_event.php");
            // Puts this event's id in place of the event_id placeholder in the query template
            // before the POST.
            String queryString = queryInfo.queryString.replace("event_id=%25s", "event_id=" + iSatEventId);
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                connection = WebRequest.create()
                                        .setHttpMethod(WebRequest.HttpMethod.POST)
                                        .buildHttpUrlConnection(queryInfo.url, queryString);
                // a non-200 response is only logged; the body is still saved
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    logger.warn("[EventDownloadAsyncTask] Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(outputFilePath);

                // Reads in 4 KB chunks. The cancel check comes after a read, so the chunk read
                // when the flag is seen is never written.
                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {

                    if (isDownloadCancel) {
                        break;
                    }

                    updateEventStatus(EventStatus.DOWNLOADING);

                    total += count;
                    // Progress uses a 0–360 scale: 2048 of 4096 bytes gives 2048 * 360 / 4096 =
                    // 180. It is only published when the server reported a positive length.
                    progress = (int) (total * 360 / fileLength);
                    // publishing the progress....
                    if (fileLength > 0) {
                        Callback callback = getCallback();
                        if (callback != null) {
                            callback.downloading(progress);
                        }
                    }
                    output.write(data, 0, count);
                }
                // Either branch leaves the output stream to be closed in finally; only the success
                // branch records localPath.
                if (isDownloadCancel) {
                    deleteTempFile(outputFilePath);
                    updateEventStatus(EventStatus.EVENT_EXIST);
                    isDownloadCancel = false;
                    logger.debug("[EventDownloadAsyncTask] onCancelled");
                } else {
                    localPath = outputFilePath;
                    updateEventStatus(EventStatus.DOWNLOAD_COMPLETE);
                    logger.debug("[DownloadAsyncTask] save downloaded file to {}", localPath);
                }
                resetDownloadingProgress();
                return;
            } catch (Exception ex) {
                logger.warn("Fail to download event with error {}", ex.getMessage());
                deleteTempFile(outputFilePath);
                updateEventStatus(EventStatus.EVENT_EXIST);
            } finally {
                // Flushes and closes the streams, then disconnects, for success, cancel and
                // failure alike; close errors are ignored because the outcome has already been
                // reported.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private class DownloadFromDevice implements Runnable {
        @Override
        public void run() {
            SatManager satManager = SatManager.getInstance();
            SatDevice satDevice = satManager.getSatDevice(uid);
            // Stays an empty host and port 0 when the device or its WBSS service is unknown, and
            // the URL is built anyway.
            String ip = "";
            int port = 0;
            if (satDevice != null) {
                SatService satService = satDevice.getSatService("WBSS");
                if (satService != null) {
                    // Uses the same public or local address choice as stream URLs in setData.
                    if (satManager.isUsePublicStreaming()) {
                        ip = satService.ip;
                        port = satService.port;
                    } else {
                        ip = satService.localIp;
                        port = satService.localPort;
                    }
                }
            }

            String downloadUrlString = "http://" + ip + ":" + port + url;

            logger.debug("[EventDownloadAsyncTask] downloadUrlString: {}", downloadUrlString);

            // Output filename
            createOutputFolder();
            String outputFilePath = outputFolderPath + time + fileExtension;
            if (!isInsideOutputFolder(outputFilePath)) {
                logger.warn("Invalid output file path for event download");
                updateEventStatus(EventStatus.EVENT_EXIST);
                return;
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL downloadUrl = new URL(downloadUrlString);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                String userPassword = satDevice.defaultId + ":" + satDevice.defaultPw;
                // NO_WRAP keeps the encoded id:password on one line so the Basic Authorization
                // header has no line break.
                String userPasswordEncoded = new String(Base64.encode(userPassword.getBytes(), android.util.Base64.NO_WRAP));
                connection.setRequestProperty("Authorization", "Basic " + userPasswordEncoded);
                connection.connect();

                // a non-200 response is only logged; the body is still saved
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    logger.warn("[EventDownloadAsyncTask] Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(outputFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {

                    if (isDownloadCancel) {
                        break;
                    }

                    updateEventStatus(EventStatus.DOWNLOADING);
                    total += count;

                    // Same 0–360 scaling as the server download, for example 1024 of 4096 bytes
                    // gives 90.
                    progress = (int) (total * 360 / fileLength);
                    // publishing the progress....
                    if (fileLength > 0) {
                        Callback callback = getCallback();
                        if (callback != null) {
                            callback.downloading(progress);
                        }
                    }
                    output.write(data, 0, count);
                }
                // After a cancel the flag is cleared so a later download call starts fresh.
                if (isDownloadCancel) {
                    deleteTempFile(outputFilePath);
                    updateEventStatus(EventStatus.EVENT_EXIST);
                    isDownloadCancel = false;
                    logger.debug("[EventDownloadAsyncTask] onCancelled");
                } else {
                    localPath = outputFilePath;
                    updateEventStatus(EventStatus.DOWNLOAD_COMPLETE);
                    logger.debug("[DownloadAsyncTask] save downloaded file to {}", localPath);
                }
                resetDownloadingProgress();
                return;
            } catch (Exception ex) {
                logger.warn("Fail to download event with error {}", ex.getMessage());
                deleteTempFile(outputFilePath);
                updateEventStatus(EventStatus.EVENT_EXIST);

            } finally {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private class DownloadFromGoogle implements Runnable {
        @Override
        public void run() {
            GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
            if (googleDriveClient != null) {
                // -1 tells the callback that no byte progress is available for this source; it is
                // sent once, before the transfer.
                progress = -1;
                updateEventStatus(EventStatus.DOWNLOADING);
                Callback callback = getCallback();
                if (callback != null) {
                    callback.downloading(progress);
                }

                createOutputFolder();
                // The Drive reference doubles as the local file name, so the folder check below is
                // what keeps the result inside the event folder.
                String outputFilePath = outputFolderPath + googleDriveUrl;
                if (!isInsideOutputFolder(outputFilePath)) {
                    logger.warn("Invalid output file path for event download");
                    updateEventStatus(EventStatus.EVENT_EXIST);
                    resetDownloadingProgress();
                    return;
                }
                // Blocks this worker thread until the client reports success or failure; the
                // cancel flag is not consulted on this path.
                boolean isDownloadSuccess = googleDriveClient.downloadFile(uid, googleDriveUrl, outputFilePath);
                if (isDownloadSuccess) {
                    localPath = outputFilePath;
                    updateEventStatus(EventStatus.DOWNLOAD_COMPLETE);
                } else {
                    deleteTempFile(outputFilePath);
                    updateEventStatus(EventStatus.EVENT_EXIST);
                }
                resetDownloadingProgress();
            }
        }
    }

    /**
     * Both methods are called on whichever thread changes the event: the caller of download for
     * WAITING_FOR_DOWNLOAD, and the worker thread for everything after it.
     */
    public interface Callback {
        /**
         * Receives the 0–360 scaled progress, or -1 for a Google Drive download.
         */
        void downloading(int progress);

        void downloadStatusUpdate(EventStatus preEventStatus, EventStatus newEventStatus);
    }
}
