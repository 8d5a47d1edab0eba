package com.syvavio.android.sva2.app;

import android.content.Context;
import android.os.Environment;

import com.syvavio.android.sva2.R;

import java.io.File;

/**
 * StorageCenter is used to manage the local storage whose prefix is
 * {@link #ROOT_DIR}. The application's name is used for creating
 * directories; it is read from R.string.app_name when the context has been
 * set before the instance is created, otherwise a default name is used.
 * <p/>
 * StorageCenter has 2 kinds of directory: {@link #STORAGE_DIR} is used to store
 * application's data, and {@link #SNAPSHOT_DIR} is used to store files
 * that go to the public pictures directory.
 */
public class StorageCenter {

    /**
     * Inner members
     */
    private final String DEFAULT_APP_NAME;
    private final String DEFAULT_DIARY_DIR_NAME;
    private final String DEFAULT_EVENT_DIR_NAME;
    private final String DEFAULT_LOG_DIR_NAME;
    private final String APP_NAME;

    private final File ROOT_DIR;
    private final File GALLERY_DIR;

    /* Application data files. */
    public final File STORAGE_DIR;
    public final File DIARY_DIR;
    public final File EVENT_DIR;
    public final File LOG_DIR;

    /* Public data files. */
    public final File SNAPSHOT_DIR;

    /**
     * Must be set before the first getDefault. Setting it later does not change paths already
     * built.
     */
    private static Context context;
    private static StorageCenter instance;

    /**
     * Static methods
     */
    public static void setContext(Context context) {
        StorageCenter.context = context;
    }

    public static StorageCenter getDefault() {
        synchronized (StorageCenter.class) {
            if (instance == null) {
                instance = new StorageCenter();
            }
        }
        return instance;
    }

    /**
     * Private constructor
     */
    private StorageCenter() {
        DEFAULT_APP_NAME = "Syvavio";
        DEFAULT_DIARY_DIR_NAME = "diary";
        DEFAULT_EVENT_DIR_NAME = "event";
        DEFAULT_LOG_DIR_NAME = "log";

        // Without a context the default name is used. STORAGE_DIR then becomes <external
        // storage>/Syvavio and DIARY_DIR <external storage>/Syvavio/diary.
        APP_NAME = (context != null) ?
                context.getResources().getString(R.string.app_name) :
                DEFAULT_APP_NAME;

        // Only File paths are built here and no directory is created, so callers must create them
        // before writing.
        ROOT_DIR = Environment.getExternalStorageDirectory();
        GALLERY_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        STORAGE_DIR = new File(ROOT_DIR, APP_NAME);
        DIARY_DIR = new File(STORAGE_DIR, DEFAULT_DIARY_DIR_NAME);
        EVENT_DIR = new File(STORAGE_DIR, DEFAULT_EVENT_DIR_NAME);
        LOG_DIR = new File(STORAGE_DIR, DEFAULT_LOG_DIR_NAME);

        SNAPSHOT_DIR = new File(GALLERY_DIR, APP_NAME);
    }
}
