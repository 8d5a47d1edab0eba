/*
 * Acts as a process-wide registry that loads and serves diaries per device uid. loadDiaries
 * throttles requests per uid and starts a GetDiaryListThread, which scans the local diary
 * directory for .avi files and asks Google Drive for a file list, filling a DiaryTreeBuilder
 * stored per uid. getDatesContainDiary and getDiaries answer from whatever builder is stored for
 * that uid. The weakly held DiaryListener is told when a load finishes. setDiaryDir must be called
 * before a load, because local paths are resolved against it.
 */
package com.syvavio.sat.diary;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.source.FileSource;
import com.syvavio.source.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiaryManager {

    private static final Logger logger = LoggerFactory.getLogger(DiaryManager.class);

    /**
     * This is the minimum gap between two loads for the same uid: 300 seconds.
     */
    private static final int DIARY_EXPIRE_IN_SECONDS = 60 * 5;

    private static DiaryManager diaryManager = null;


    /**
     * The single instance is created lazily under the class lock, so concurrent first calls share
     * one object.
     */
    public static DiaryManager getInstance() {
        synchronized (DiaryManager.class) {
            if (diaryManager == null) {
                diaryManager = new DiaryManager();
            }
        }

        return diaryManager;
    }


    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private File diaryDir;
    private Map<String, DiaryTreeBuilder> uidToDiaryTreeBuilder;
    private Map<String, Date> uidToExpiration;
    private WeakReference<DiaryListener> diaryListenerRef;

    private DiaryManager() {
        uidToDiaryTreeBuilder = new HashMap<String, DiaryTreeBuilder>();
        uidToExpiration = new HashMap<String, Date>();
    }


    public void setDiaryDir(final File dir) {
        diaryDir = dir;
    }


    /**
     * Suppose a load at time T stores an expiration of T+300s. A second call at T+299s or at
     * exactly T+300s returns early, because now is not after the expiration, and a later call
     * starts a new load. The expiration is stored before the thread starts, so even a slow or
     * empty load blocks retries for the full interval.
     */
    public void loadDiaries(final String uid) {
        synchronized (uidToExpiration) {
            // Expiration check
            final Calendar calendar = Calendar.getInstance();
            final Date now = calendar.getTime();
            final Date expiration = uidToExpiration.get(uid);
            if (expiration != null && !now.after(expiration)) {
                logger.warn("{} Load diaries is NOT expired", uid);
                return;
            }

            // Check passed, reset expiration date
            calendar.add(Calendar.SECOND, DIARY_EXPIRE_IN_SECONDS);
            uidToExpiration.put(uid, calendar.getTime());
        }

        logger.info("{} Load diaries", uid);
        // Loading runs on its own thread, so the listener callback arrives on that thread, not on
        // the caller's.
        final GetDiaryListThread getDiaryListThread = new GetDiaryListThread(uid);
        getDiaryListThread.start();
    }


    /**
     * Returns null when no load has yet stored a builder for the uid, whereas getDiaries returns
     * an empty list. Date keys that fail yyyyMMdd parsing are left out.
     */
    public Collection<Date> getDatesContainDiary(final String uid) {
        Collection<Date> dates = null;
        final DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
        if (diaryTreeBuilder != null) {
            dates = new ArrayList<Date>();
            final Collection<String> dateStrings = diaryTreeBuilder.getDates();
            for (String dateString : dateStrings) {
                try {
                    final Date date = dateFormat.parse(dateString);
                    dates.add(date);
                }
                catch (ParseException e) {
                }
            }
        }
        return dates;
    }


    public Collection<Diary> getDiaries(final String uid, final String date) {
        Collection<Diary> diaries = Collections.emptyList();

        final DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
        if (diaryTreeBuilder != null) {
            diaries = diaryTreeBuilder.getDiaries(date);
        }

        return diaries;
    }


    public void setDiaryListener(final DiaryListener listener) {
        diaryListenerRef = new WeakReference<DiaryListener>(listener);
    }

    public DiaryListener getDiaryListener() {
        return diaryListenerRef != null ? diaryListenerRef.get() : null;
    }


    /**
     * diaryLoadFinish is sent by GetDiaryListThread after the builder has committed its buffer.
     */
    public static interface DiaryListener {
        public void diaryLoadFinish(final String uid);
        public void diaryLoadFail(final String uid);
    }


    private class GetDiaryListThread extends Thread {

        private static final String aviPattern = ".avi";

        private String uid;

        private SatManagerJni.GoogleDriveGetListCallback googleDriveGetListCallback = new SatManagerJni.GoogleDriveGetListCallback() {
            @Override
            public void onNewListGet(String fileList) {
            }

            @Override
            public void onGetListEncounteredError(String errorMessage, int errorCode) {
            }

            @Override
            public void onGetListDone() {
            }

            @Override
            public void onGetListStop() {
            }
        };

        public GetDiaryListThread(final String uid) {
            this.uid = uid;
        }

        @Override
        public void run() {
            // First load fills a fresh builder and commits before publishing it. Later loads
            // fill a new buffer and commit it before the listener is told, so readers keep the
            // previous results until the new ones are complete.
            DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
            if (diaryTreeBuilder == null) {
                diaryTreeBuilder = new DiaryTreeBuilder(uid);
                diaryTreeBuilder.startBuffer();
                retrieveLocalDiaries(diaryTreeBuilder, uid);
                retrieveGoogleDriveDiaries(diaryTreeBuilder, uid);
                diaryTreeBuilder.commitBuffer();
                uidToDiaryTreeBuilder.put(uid, diaryTreeBuilder);
            }
            else {
                diaryTreeBuilder.startBuffer();
                retrieveLocalDiaries(diaryTreeBuilder, uid);
                retrieveGoogleDriveDiaries(diaryTreeBuilder, uid);
                diaryTreeBuilder.commitBuffer();
            }
            final DiaryListener listener = getDiaryListener();
            if (listener != null) {
                listener.diaryLoadFinish(uid);
            }
        }

        private void retrieveLocalDiaries(final DiaryTreeBuilder diaryTreeBuilder, final String uid) {
            final File diaryUidDir = new File(diaryDir, uid);
            searchLocalDiaries(diaryTreeBuilder, diaryUidDir);
        }

        /**
         * Recurses into every subdirectory; listFiles returns null for a missing or unreadable
         * directory, which simply yields no diaries.
         */
        private void searchLocalDiaries(final DiaryTreeBuilder diaryTreeBuilder, final File dir) {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    final File file = files[i];
                    if (file.isDirectory()) {
                        searchLocalDiaries(diaryTreeBuilder, file);
                    }
                    else {
                        final String filename = file.getName();
                        if (filename.endsWith(aviPattern)) {
                            // The first ten characters of the file name become the diary time, and
                            // the builder uses the first eight of those as its yyyyMMdd date key.
                            final String time = filename.substring(0, 10);
                            final Source source = new FileSource(file);
                            diaryTreeBuilder.putDiary(time, source);
                        }
                    }
                }
            }
        }

        private void retrieveGoogleDriveDiaries(final DiaryTreeBuilder diaryTreeBuilder, final String uid) {
            final GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
            // The Drive listing is skipped when no GoogleDriveClient instance is available.
            if (googleDriveClient != null) {
                googleDriveClient.getFileList(googleDriveGetListCallback, GoogleDriveClient.GoogleDriveSearchType.BABY_DIARY, uid , null, null);
            }
        }

        private String makeOutputFilePath(final String uid, final String time) {
            return diaryDir.getPath() + "/" + uid + "/" + time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8) + "/" + time + aviPattern;
        }
    }
}
