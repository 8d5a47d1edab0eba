/*
 * Indexes one uid's diaries by date, taken as the first eight characters of the time, and then by
 * time, keeping one Diary object per time across reloads. Between startBuffer and commitBuffer,
 * putDiary writes into a separate buffer map. getDates and getDiaries keep reading the last
 * committed map until commitBuffer swaps the buffer in.
 */
package com.syvavio.sat.diary;

import com.syvavio.source.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DiaryTreeBuilder {

    private String uid;

    // Date pattern: yyyyMMdd
    private Map<String, Map<String, DiaryWrapper>> dateToTimeToDiaryWrapper;
    private Map<String, Map<String, DiaryWrapper>> dateToTimeToDiaryWrapperBuffer;
    /**
     * This map is never cleared, so a time seen in an earlier load maps to the same Diary, with
     * its sources and callback, in every later buffer.
     */
    private Map<String, Diary> timeToDiary;
    private boolean buffered;

    public DiaryTreeBuilder(final String uid) {
        this.uid = uid;
        dateToTimeToDiaryWrapper = new TreeMap<String, Map<String,DiaryWrapper>>();
        dateToTimeToDiaryWrapperBuffer = new TreeMap<String, Map<String,DiaryWrapper>>();
        timeToDiary = new TreeMap<String, Diary>();
        buffered = false;
    }

    public void startBuffer() {
        // Calling this again while already buffered keeps the partly filled buffer instead of
        // discarding it.
        if (!buffered) {
            dateToTimeToDiaryWrapperBuffer = new HashMap<String, Map<String,DiaryWrapper>>();
            buffered = true;
        }
    }

    public void commitBuffer() {
        if (buffered) {
            buffered = false;
            dateToTimeToDiaryWrapper = dateToTimeToDiaryWrapperBuffer;
        }
    }

    public Diary putDiary(final String time, final Source source) {
        final Diary diary = putDiary(time);
        diary.addSource(source);
        return diary;
    }

    public Diary putDiary(final String time) {
        Diary diary = null;

        final DiaryWrapper diaryWrapper = putDiaryWrapper(time);
        diary = diaryWrapper.getDiary();

        // A wrapper in a new buffer starts empty, so the Diary is looked up in timeToDiary before
        // a new one is made.
        if (diary == null) {
            diary = timeToDiary.get(time);
            if (diary == null) {
                diary = new Diary(uid, time);
                timeToDiary.put(time, diary);
            }
            diaryWrapper.setDiary(diary);
        }

        return diary;
    }

    private DiaryWrapper putDiaryWrapper(final String time) {
        // Diaries are grouped by date
        final String date = time.substring(0, 8);

        Map<String, Map<String, DiaryWrapper>> targetDateToTimeToDiaryWrapper;
        if (buffered) {
            targetDateToTimeToDiaryWrapper = this.dateToTimeToDiaryWrapperBuffer;
        }
        else {
            targetDateToTimeToDiaryWrapper = dateToTimeToDiaryWrapper;
        }
        Map<String, DiaryWrapper> timeToDiaryWrapper = targetDateToTimeToDiaryWrapper.get(date);
        if (timeToDiaryWrapper == null) {
            timeToDiaryWrapper = new TreeMap<String, DiaryWrapper>();
            targetDateToTimeToDiaryWrapper.put(date, timeToDiaryWrapper);
        }

        DiaryWrapper diaryWrapper = timeToDiaryWrapper.get(time);
        if (diaryWrapper == null) {
            diaryWrapper = new DiaryWrapper();
            timeToDiaryWrapper.put(time, diaryWrapper);
        }

        return diaryWrapper;
    }

    public Collection<String> getDates() {
        // Returns the committed map's live key set rather than a copy; a set obtained earlier
        // keeps reflecting the map that was committed at that time.
        return dateToTimeToDiaryWrapper.keySet();
    }

    /**
     * Returns a new list, which is empty for a date with no entries, and skips wrappers whose
     * Diary is still unset.
     */
    public Collection<Diary> getDiaries(final String date) {
        final Collection<Diary> diaries = new ArrayList<Diary>();

        final Map<String, DiaryWrapper> timeToDiaryWrapper = dateToTimeToDiaryWrapper.get(date);
        if (timeToDiaryWrapper != null) {
            for (DiaryWrapper diaryWrapper : timeToDiaryWrapper.values()) {
                final Diary diary = diaryWrapper.getDiary();
                if (diary != null) {
                    diaries.add(diary);
                }
            }
        }

        return diaries;
    }
}
