/*
 * Holder for one Diary, empty until DiaryTreeBuilder.putDiary sets it.
 */
package com.syvavio.sat.diary;

public class DiaryWrapper {

    private Diary diary;

    public void setDiary(final Diary diary) {
        this.diary = diary;
    }

    public Diary getDiary() {
        return diary;
    }

}
