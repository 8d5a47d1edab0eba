/*
 * Holds one diary entry for a device uid and time, collecting Source objects and deriving a Status
 * from them: NONE when empty, SOURCE_AVAILABLE with only non-playable sources, PLAYABLE once any
 * PlayableSource is present. Each added source gets this diary's own source callback, so fetch
 * progress and completion flow back into progress and addSource. Status transitions are reported
 * to a weakly held Callback, which receives nothing once the caller drops its own reference.
 */
package com.syvavio.sat.diary;

import com.syvavio.source.PlayableSource;
import com.syvavio.source.Source;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Diary {

    private static final Logger logger = LoggerFactory.getLogger(Diary.class);

    /**
     * Held weakly, so the diary never keeps its listener alive; getCallback returns null before
     * setCallback or after the listener is collected.
     */
    private WeakReference<Callback> callbackReference;

    // Uid of the device which this diary belong to.
    private String uid;
    // Diary time
    private String time;
    // Current status of this diary
    private Status status;
    // Source of this diary
    private Set<Source> sources;
    // Number of playable source of this diary
    private int nPlayableSources;
    // If diary is being fetched store the progress here
    private int progress;

    // Diary status
    public static enum Status {
        // No source
        NONE,
        // Only non-playable sources
        SOURCE_AVAILABLE,
        // A playable source is available
        PLAYABLE
    }

    public static interface Callback {
        public void sourceFetchError(final Diary diary, final Diary.Status status);
        public void statusChanged(final Diary diary, final Diary.Status oldStatus, final Diary.Status newStatus);
    }

    /**
     * One instance is shared by every source of this diary and is detached again in removeSource.
     */
    private Source.Callback sourceCallback = new Source.Callback() {
        @Override
        public void onFetchStart(Source source) {
        }

        @Override
        public void onFetchProgressUpdate(Source source, int progress) {
            Diary.this.progress = progress;
        }

        @Override
        public void onFetchComplete(Source source) {
            // Completion resets progress, so getProgress reads 0 between fetches.
            progress = 0;

            final Status oldStatus = status;
            addSource(source);

            // A completed fetch that leaves the status unchanged counts as a failure. For example,
            // if the fetched source is already in the set, addSource returns false, status stays
            // SOURCE_AVAILABLE and sourceFetchError is sent instead of statusChanged.
            if (oldStatus == status) {
                final Diary.Callback diaryCallback = getCallback();
                if (diaryCallback != null) {
                    diaryCallback.sourceFetchError(Diary.this, status);
                }
            }
        }
    };

    public Diary(final String uid, final String time) {
        this.uid = uid;
        this.time = time;
        status = Diary.Status.NONE;
        sources = new HashSet<Source>();
        nPlayableSources = 0;
        progress = 0;
    }

    public String getUid() {
        return uid;
    }

    public String getTime() {
        return time;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean addSource(final Source source) {
        final boolean modified = sources.add(source);
        // A duplicate, as judged by the Source's equals and hashCode in the HashSet, changes
        // nothing and returns false.
        if (!modified) {
            return false;
        }

        source.setCallback(sourceCallback);

        final Diary.Status oldStatus = status;
        if (source instanceof PlayableSource) {
            ++nPlayableSources;
            status = Status.PLAYABLE;
        }
        else if (nPlayableSources == 0){
            // A playable source might already added to the diary
            status = Status.SOURCE_AVAILABLE;
        }

        // Notify callback
        if (oldStatus != status) {
            final Diary.Callback callback = getCallback();
            if (callback != null) {
                callback.statusChanged(this, oldStatus, status);
            }
        }

        return true;
    }

    public boolean removeSource(final Source source) {
        final boolean modified = sources.remove(source);
        if (!modified) {
            return false;
        }

        // This mirrors the increment in addSource, so the counter stays equal to the number of
        // PlayableSource objects in the set.
        if (source instanceof PlayableSource) {
            --nPlayableSources;
        }
        source.setCallback(null);

        final Diary.Status oldStatus = status;
        // Removing the only playable source from a set that still holds another source moves
        // PLAYABLE to SOURCE_AVAILABLE. Removing a non-playable source while a playable one
        // remains leaves PLAYABLE.
        if (sources.size() == 0) {
            status = Status.NONE;
        } else if (nPlayableSources == 0) {
            // A playable source might already added to the diary
            status = Status.SOURCE_AVAILABLE;
        }

        // Notify callback
        if (oldStatus != status) {
            final Diary.Callback callback = getCallback();
            if (callback != null) {
                callback.statusChanged(this, oldStatus, status);
            }
        }

        return true;
    }

    public PlayableSource getPlayableSource() {
        PlayableSource playableSource = null;

        // HashSet order is unspecified, so with several playable sources any one of them may be
        // returned.
        for (Source source : sources) {
            if (source instanceof PlayableSource) {
                playableSource = (PlayableSource) source;
                break;
            }
        }

        return playableSource;
    }

    /**
     * Only one non-playable source is fetched, and the method returns false when none exists; that
     * source's completion arrives through sourceCallback.
     */
    public boolean fetch() {
        boolean result = false;

        // Fetch non-playable source
        Source nonPlayableSource = null;
        for (Source source : sources) {
            if (!(source instanceof PlayableSource)) {
                nonPlayableSource = source;
                break;
            }
        }

        if (nonPlayableSource != null) {
            result = nonPlayableSource.fetch();
        }

        return result;
    }

    public boolean delete() {
        boolean success = false;

        Source playableSource = (Source) getPlayableSource();
        if (playableSource != null) {
            success = playableSource.delete();
            // The source is removed only after its own delete reports success, so a failed delete
            // leaves the sources and status untouched.
            if (success) {
                removeSource(playableSource);
            }
        }

        return success;
    }

    public String getUri() {
        String uri = null;
        final PlayableSource playableSource = getPlayableSource();
        if (playableSource != null) {
            uri = playableSource.getUri();
        }
        else {
            logger.warn("{} found no playable source", time);
        }
        return uri;
    }


    public void setCallback(final Callback callback) {
        this.callbackReference = new WeakReference<Callback>(callback);
    }

    public Callback getCallback() {
        Callback callback = null;
        if (callbackReference != null) {
            callback = callbackReference.get();
        }
        return callback;
    }

}
