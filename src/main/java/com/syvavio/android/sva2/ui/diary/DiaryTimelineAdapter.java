/*
 * Shows a day as 24 hour rows and places in each row the diary whose time falls in that hour,
 * taking the list from DiaryManager for a uid and a date. Each row's HourHolder turns its diary's
 * status into a UI state, registers itself as that diary's callback, and rebuilds button
 * visibility from the state. Status callbacks post their redraw to the main looper. Clicks start a
 * fetch, delete the diary or open PlayerActivity with the diary's uri. Changing the uid or date
 * detaches the old diaries' callbacks before the slots are rebuilt and the list is notified.
 */
package com.syvavio.android.sva2.ui.diary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.player.PlayerActivity;
import com.syvavio.android.util.FontManager;
import com.syvavio.android.view.DownloadProgressCircle;
import com.syvavio.sat.diary.Diary;
import com.syvavio.sat.diary.DiaryManager;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiaryTimelineAdapter extends BaseAdapter {
    private static final Logger logger = LoggerFactory.getLogger(DiaryTimelineAdapter.class);
    private static final int PROGRESS_CIRCLE_RADIUS_IN_DP = 60;
    /**
     * Builds the eight-digit year-month-day key passed to DiaryManager.getDiaries.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Shared by every holder and overwritten by each constructed adapter; holders read them when
     * they are created.
     */
    private static Typeface robotoRegular, robotoLight;

    /**
     * Row-level state, finer than Diary.Status: WAITING_FOR_DOWNLOAD is entered only from a
     * successful download click, DOWNLOADING only from setDiary.
     */
    private enum DiaryUiState {
        NONE, DOWNLOADABLE, WAITING_FOR_DOWNLOAD, DOWNLOADING, PLAYABLE
    }

    private LayoutInflater inflater;
    /**
     * Indexed by hour 0 to 23; an hour with no diary holds null, which renders as an empty row.
     */
    private Diary[] diaryArray;
    private Collection<Diary> diaries;
    private Activity activity;

    public DiaryTimelineAdapter(Activity activity, String uid, Date date) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;

        FontManager fontManager = FontManager.getInstance();
        robotoRegular = fontManager.getTypefaceRobotoRegular();
        robotoLight = fontManager.getTypefaceRobotoLight();

        setDiaryManagerUidAndDate(uid, date);
    }

    public void setDiaryManagerUidAndDate(String uid, Date date) {
        // Clearing the old diaries' callbacks stops them from redrawing rows after the day has
        // changed.
        if(diaryArray != null) {
            for(Diary diary : diaryArray) {
                if(diary != null) {
                    diary.setCallback(null);
                }
            }
        }

        // A fresh array is needed so that hours filled on the previous day become null again.
        diaryArray = new Diary[24];

        DiaryManager diaryManager = DiaryManager.getInstance();
        diaries = diaryManager.getDiaries(uid, dateFormat.format(date));
        if (diaries != null) {
            for (Diary diary : diaries) {
                // characters 8-9 of the diary time hold the hour of day
                int hour = Integer.valueOf(diary.getTime().substring(8, 10));
                // A time whose characters 8 and 9 are "14" lands at index 14. When two diaries
                // share an hour, the later one in iteration wins. An hour above 23 throws
                // ArrayIndexOutOfBoundsException, and a time shorter than ten characters makes
                // substring throw.
                diaryArray[hour] = diary;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always 24 rows, whatever the number of diaries.
        return diaryArray.length;
    }

    @Override
    public Object getItem(int position) {
        return diaryArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // May be null for an hour without a diary; setDiary then leaves the state at NONE and
        // every action button hidden.
        Diary diary = (Diary) getItem(position);
        HourHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.row_diary_timeline_list_view, parent, false);
            holder = new HourHolder(v);
            v.setTag(holder);
        } else {
            holder = (HourHolder) v.getTag();
        }

        // Order matters: setDiary computes the state and moves the callback to the new diary
        // before updateUi draws it, so a recycled row never shows the previous hour's buttons.
        holder.setDiary(diary);
        holder.setupHourAndNoonSeparateLine(position);
        holder.updateUi();

        return v;
    }

    /**
     * Caches one row's views and acts as the Diary.Callback for the diary currently bound to it;
     * it is reused as rows recycle.
     */
    class HourHolder implements Diary.Callback {
        Diary diary;
        DiaryUiState diaryUiState = DiaryUiState.NONE;
        View downloadButtonLinkline, cancelAndDeleteLinkline;
        TextView textviewDottedLine, textviewNoon, textviewHourClock, textviewWaitingForDownload;
        ImageView iconDownload;
        ImageButton buttonDownload, buttonPlay, buttonCancel, buttonDelete;
        DownloadProgressCircle progressCircle;

        public HourHolder(View view) {
            downloadButtonLinkline = view.findViewById(R.id.download_button_linkline);
            cancelAndDeleteLinkline = view.findViewById(R.id.cancel_and_delete_linkline);
            textviewDottedLine = (TextView) view.findViewById(R.id.textview_separation_dotted_line);
            textviewNoon = (TextView) view.findViewById(R.id.textview_noon);
            textviewHourClock = (TextView) view.findViewById(R.id.textview_hour_clock);

            textviewWaitingForDownload = (TextView) view.findViewById(R.id.textview_waiting_for_download);
            iconDownload = (ImageView) view.findViewById(R.id.icon_download);
            buttonDownload = (ImageButton) view.findViewById(R.id.button_download);
            buttonPlay = (ImageButton) view.findViewById(R.id.button_play);
            buttonCancel = (ImageButton) view.findViewById(R.id.button_cancel);
            buttonDelete = (ImageButton) view.findViewById(R.id.button_delete);
            progressCircle = (DownloadProgressCircle) view.findViewById(R.id.imageview_downloading);
            progressCircle.setRadiusInDP(PROGRESS_CIRCLE_RADIUS_IN_DP);

            textviewWaitingForDownload.setTypeface(robotoLight);
            textviewDottedLine.setText(R.string.dotted_line);
            textviewDottedLine.setTypeface(robotoLight);
            textviewNoon.setTypeface(robotoRegular);
            textviewNoon.setText(R.string.noon);
            textviewHourClock.setTypeface(robotoLight);

            initOnclickFunctions();
        }

        /**
         * Listeners read the holder's diary field at click time, so after recycling they act on
         * the newly bound diary.
         */
        private void initOnclickFunctions() {
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the row waits with the button disabled until statusChanged or
                    // sourceFetchError moves the state; setupDownloadableUi makes it clickable
                    // again.
                    boolean fetchSuccess = diary.fetch();
                    if (fetchSuccess) {
                        diaryUiState = DiaryUiState.WAITING_FOR_DOWNLOAD;
                        setupWaitingForDownloadUi();
                        buttonDownload.setClickable(false);
                    }
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only swaps the layout back to the download button; diaryUiState is
                    // untouched, so the next updateUi redraws the stored state.
                    setupDownloadableUi();
                }
            });

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a successful delete the button stays disabled until setupPlayableUi
                    // runs again; the row is redrawn when the diary reports its new status.
                    boolean isRemoveSuccess = diary.delete();
                    if (!isRemoveSuccess) {
                        logger.debug("[Delete] remove source fail");
                    } else {
                        buttonDelete.setClickable(false);
                    }
                }
            });

            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The diary time string becomes the player title. A null uri is only logged,
                    // and nothing is opened.
                    String uri = diary.getUri();
                    if (uri != null) {
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(PlayerActivity.PLAYER_ACTIVITY_ARGS_TITLE, diary.getTime());
                        bundle.putString(PlayerActivity.PLAYER_ACTIVITY_ARGS_MRL, uri);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else {
                        logger.debug("[Hourholder] can't get playable uri from {}", diary.getTime());
                    }
                }
            });
        }

        /**
         * The previous diary's callback is cleared first, so its events cannot redraw a row that
         * now shows another hour.
         */
        public void setDiary(Diary diary) {
            if (this.diary != null) {
                this.diary.setCallback(null);
            }
            this.diary = diary;
            diaryUiState = DiaryUiState.NONE;
            if (this.diary != null) {
                switch (this.diary.getStatus()) {
                    case PLAYABLE:
                        diaryUiState = DiaryUiState.PLAYABLE;
                        break;

                    case SOURCE_AVAILABLE:
                        // A source with progress 0 has not started, so it is DOWNLOADABLE; any
                        // other progress counts as DOWNLOADING. Statuses not listed leave the
                        // state at NONE.
                        diaryUiState = diary.getProgress() == 0 ? DiaryUiState.DOWNLOADABLE : DiaryUiState.DOWNLOADING;
                        break;
                }
                this.diary.setCallback(this);
            }
        }

        /**
         * Replaces the circle used by resetUi and the waiting layout; the radius set in the
         * constructor is not applied to the replacement.
         */
        public void setDownloadProgressCircle(DownloadProgressCircle progressCircle) {
            this.progressCircle = progressCircle;
        }

        /**
         * Hides every action view as a baseline. Each setup method starts here, so views from the
         * previous state do not carry over. The hour label and noon line are left alone.
         */
        public void resetUi() {
            downloadButtonLinkline.setVisibility(View.GONE);
            cancelAndDeleteLinkline.setVisibility(View.GONE);

            textviewWaitingForDownload.setVisibility(View.GONE);

            iconDownload.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);
            progressCircle.setVisibility(View.GONE);
        }

        public void setupDownloadableUi() {
            resetUi();
            // Re-enabled because a successful download click disables it.
            buttonDownload.setClickable(true);
            buttonDownload.setVisibility(View.VISIBLE);
        }

        private void setupWaitingForDownloadUi() {
            resetUi();
            textviewWaitingForDownload.setVisibility(View.VISIBLE);
            buttonDownload.setVisibility(View.VISIBLE);
            progressCircle.setVisibility(View.VISIBLE);
        }

        private void setupDownloadingUi(int progress) {
            resetUi();
            setupWaitingForDownloadUi();
        }

        private void setupPlayableUi() {
            resetUi();
            downloadButtonLinkline.setVisibility(View.VISIBLE);
            cancelAndDeleteLinkline.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.VISIBLE);
            // Re-enabled because a successful delete disables it.
            buttonDelete.setClickable(true);
            buttonDelete.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on every bind because recycled rows keep their old visibility. Position 12 shows
         * the dotted line and noon label, and position 7 reads "07:00". INVISIBLE rather than GONE
         * keeps the row height constant.
         */
        public void setupHourAndNoonSeparateLine(int position) {
            textviewDottedLine.setVisibility(View.INVISIBLE);
            textviewNoon.setVisibility(View.INVISIBLE);
            textviewHourClock.setVisibility(View.VISIBLE);
            if (position == 12) {
                textviewDottedLine.setVisibility(View.VISIBLE);
                textviewNoon.setVisibility(View.VISIBLE);
            }
            textviewHourClock.setText(String.format("%02d:00", position));
        }

        @Override
        public void statusChanged(Diary source, Diary.Status oldStatus, Diary.Status newStatus) {
            if(newStatus == Diary.Status.SOURCE_AVAILABLE) {
                diaryUiState = DiaryUiState.DOWNLOADABLE;
                updateUiOnMainThread();
            } else if(newStatus == Diary.Status.PLAYABLE) {
                diaryUiState = DiaryUiState.PLAYABLE;
                updateUiOnMainThread();
            } else if (newStatus == Diary.Status.NONE) {
                diaryUiState = DiaryUiState.NONE;
                updateUiOnMainThread();
            }
        }

        @Override
        public void sourceFetchError(Diary source, Diary.Status currentStatus) {
            if(currentStatus == Diary.Status.SOURCE_AVAILABLE) {
                diaryUiState = DiaryUiState.DOWNLOADABLE;
                updateUiOnMainThread();
            }
        }

        private void updateUiOnMainThread() {
            // The callbacks may arrive on any thread, and views may only be touched on the main
            // thread. The posted task reads diaryUiState when it runs, so the latest state is
            // drawn.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                }
            });
        }

        private void updateUi() {
            switch (diaryUiState) {
                case NONE:
                    resetUi();
                    break;
                case DOWNLOADABLE:
                    setupDownloadableUi();
                    break;
                case WAITING_FOR_DOWNLOAD:
                    setupWaitingForDownloadUi();
                    break;
                case DOWNLOADING:
                    // The downloading layout matches the waiting layout, and 0 is passed as its
                    // progress.
                    setupDownloadingUi(0);
                    break;
                case PLAYABLE:
                    setupPlayableUi();
                    break;
            }
        }
    }
}
