/*
 * Shows one hour's Event objects as list rows, each with the event's time and download, cancel,
 * delete and play controls whose visibility follows the event's type and status. getView inflates
 * one of two row layouts and keeps the row's views in a RowHolder stored as the row's tag. It
 * registers that holder as the event's callback, so download progress and status changes reach
 * whichever row currently shows the event. Progress updates redraw only that row's circle on the
 * UI thread, while status changes call notifyDataSetChanged so the list rebinds its rows.
 * Deletions are reported through a weakly held Callback.
 */
package com.syvavio.android.sva2.ui.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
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
import com.syvavio.sat.event.Event;
import com.syvavio.sat.event.EventManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHourlyTimelineAdapter extends BaseAdapter {
    private static final Logger logger = LoggerFactory.getLogger(EventHourlyTimelineAdapter.class);

    /**
     * Held weakly, so the adapter does not keep the listener alive; once it is collected,
     * getCallback returns null and deletions are not reported.
     */
    private WeakReference<Callback> callbackRef;

    private ListFragment listFragment;
    private List<Event> hourlyEvents;
    private Activity activity;
    /**
     * Shared by every row of this adapter, so a first play tap on one row also blocks play on
     * other rows until the next bind or list update.
     */
    private int playEventCount = 0;
    /**
     * Static, so all adapters share one typeface, and each construction sets it again from
     * FontManager.
     */
    private static Typeface robotoLight;

    public EventHourlyTimelineAdapter(ListFragment listFragment, List<Event> hourlyEvents, Activity activity, Callback callback) {
        FontManager fontManager = FontManager.getInstance();
        robotoLight = fontManager.getTypefaceRobotoLight();

        this.listFragment = listFragment;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.hourlyEvents = (hourlyEvents == null) ? new ArrayList<Event>() : hourlyEvents;
        this.activity = activity;
        setCallback(callback);
    }

    /**
     * Callers must pass a non-null list here; only the constructor replaces null with an empty
     * list.
     */
    public void setHourlyEvents(List<Event> hourlyEvents) {
        this.hourlyEvents = hourlyEvents;
        // The list is set again each time its screen resumes, so play works again on return even
        // when no row is redrawn.
        playEventCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return hourlyEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return hourlyEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list is replaced or reordered.
        return position;
    }

    // BOTH events have their own row layout, so a row is only recycled for an event of its kind.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for BOTH and 0 for every other type; both values must stay below
        // getViewTypeCount.
        return (hourlyEvents.get(position).getEventType() == Event.EventType.BOTH) ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final Event event = hourlyEvents.get(position);
        // This is reset on every row bind (and list update), so the play guard below only counts
        // taps made since the last redraw of any row.
        playEventCount = 0;

        RowHolder rowHolder;
        // The layout is chosen from the event's type; a recycled row comes from an event of the
        // same view type (see getItemViewType).
        if (rowView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(listFragment.getActivity());
            // The progress circle radius is 48 dp for the default layout and 40 dp for the BOTH
            // layout.
            int downloadProgressCircleRadiusInDP = 48;

            Event.EventType eventType = event.getEventType();
            if (eventType == Event.EventType.BOTH) {
                rowView = layoutInflater.inflate(R.layout.row_event_hourly_timeline_list_view_isat, parent, false);
                downloadProgressCircleRadiusInDP = 40;
            }
            else {
                rowView = layoutInflater.inflate(R.layout.row_event_hourly_timeline_list_view, parent, false);
            }

            rowHolder = new RowHolder();
            rowHolder.controlButtonDividerViewInProgressCircle = rowView.findViewById(R.id.controlButtonDividerInProgressCircle);
            rowHolder.controlButtonDividerView = rowView.findViewById(R.id.controlButtonDivider);
            rowHolder.buttonDownload = (ImageButton) rowView.findViewById(R.id.downloadButton);
            rowHolder.buttonCancel = (ImageButton) rowView.findViewById(R.id.cancelButton);
            rowHolder.buttonDelete = (ImageButton) rowView.findViewById(R.id.deleteButton);
            rowHolder.buttonPlay = (ImageButton) rowView.findViewById(R.id.playButton);
            rowHolder.eventLabelTextView = (TextView) rowView.findViewById(R.id.labelTextView);
            rowHolder.downloadProgressCircle = (DownloadProgressCircle) rowView.findViewById(R.id.progressCircle);
            rowHolder.iconEventDownload  = (ImageView) rowView.findViewById(R.id.icon_event_download);
            rowHolder.dotDivider  = (ImageView) rowView.findViewById(R.id.dotDivider);
            rowHolder.downloadProgressCircle.setRadiusInDP(downloadProgressCircleRadiusInDP);
            rowHolder.waitingForDownloadTextView = (TextView) rowView.findViewById(R.id.waitingForDownloadTextView);
            // Only the default layout's waiting text gets the Roboto Light typeface; the BOTH
            // layout keeps its own.
            if (eventType != Event.EventType.BOTH) {
                rowHolder.waitingForDownloadTextView.setTypeface(robotoLight);
            }
            // Listeners are attached once, when the row is created; they read the holder's event
            // at tap time, so after recycling they act on the newly bound event.
            rowHolder.initOnclickFunctions();
            rowView.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) rowView.getTag();
            // The event the row was bound to last time is detached before the row is reused, even
            // if the list was replaced since; an event already bound to another row keeps it.
            Event lastEvent = rowHolder.event;
            if (lastEvent.getCallback() == rowHolder) {
                lastEvent.setCallback(null);
            }
        }
        // bind the event's download callbacks to this row
        event.setCallback(rowHolder);
        // A cloud icon marks an event that has a Google Drive URL; otherwise the plain dot is
        // shown.
        if (event.getGoogleDriveUrl() != null) {
            rowHolder.dotDivider.setImageResource(R.drawable.ic_googledrivecloud);
        }
        else {
            rowHolder.dotDivider.setImageResource(R.drawable.dot_event);
        }
        rowHolder.setPosition(position);
        rowHolder.setEvent(event);
        // Every control is first returned to its base state, so a recycled row keeps nothing from
        // its previous event; statuses not handled in the switch below show only this base state.
        rowHolder.resetUI();

        String time = event.getTime();
        // The time string must have at least 14 characters, or substring throws; for example
        // "20240102053015" yields "05:30:15".
        String label = time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
        rowHolder.eventLabelTextView.setText(label);

        switch (event.getEventStatus()) {
            case DOWNLOADING:
                rowHolder.buttonDownload.setClickable(false);
                int progress = event.getProgress();
                // Progress 35 shows the circle with the cancel button, -1 shows the circle without
                // the cancel button, and 0 shows the download and cancel buttons without the
                // circle.
                if (progress > 0 || progress == -1) {
                    rowHolder.downloadingCircleUpdate(progress);
                }
                else {
                    rowHolder.downloadingUISetup();
                }
                break;
            case DOWNLOAD_COMPLETE:
                rowHolder.downloadCompleteUISetup();
                break;
            case WAITING_FOR_DOWNLOAD:
                rowHolder.buttonDownload.setClickable(false);
                rowHolder.waitingForDownloadUISetup();
                break;
        }
        return rowView;
    }

    /**
     * One holder exists per inflated row; it caches the row's views and acts as the download
     * callback of the event it currently shows.
     */
    private class RowHolder implements Event.Callback {
        private int position;
        private Event event;
        private ImageButton buttonDownload;
        private ImageButton buttonCancel;
        private ImageButton buttonDelete;
        private ImageButton buttonPlay;
        private DownloadProgressCircle downloadProgressCircle;
        private TextView eventLabelTextView;
        private ImageView iconEventDownload;
        private ImageView dotDivider;
        private View controlButtonDividerView;
        private View controlButtonDividerViewInProgressCircle;
        private TextView waitingForDownloadTextView;

        /**
         * Created in getView on the UI thread with the no-argument constructor, so it runs on that
         * thread's looper; status updates from any thread thus redraw the list there.
         */
        private Handler redrawHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (buttonDownload.getVisibility() == View.INVISIBLE) {
                    buttonDownload.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        };

        private void initOnclickFunctions() {
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.EventStatus status = event.getEventStatus();
                    // Taps while the event is downloading or waiting are ignored, and the button
                    // is made unclickable before download() starts.
                    if (status != Event.EventStatus.DOWNLOADING && status != Event.EventStatus.WAITING_FOR_DOWNLOAD) {
                        waitingForDownloadUISetup();
                        buttonDownload.setClickable(false);
                        event.download();
                    }
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row returns to its base state before the event is asked to cancel.
                    cancelUISetup();
                    event.downloadCancel();
                }
            });

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventManager eventManager = EventManager.getInstance();
                    // Only a successful delete resets the row, redraws the list and notifies the
                    // callback; a failed delete leaves the row as it is.
                    boolean deleted = eventManager.deleteEvent(event);
                    if (deleted) {
                        deleteUISetup();
                        notifyDataSetChanged();
                        EventHourlyTimelineAdapter.Callback callback = getCallback();
                        if (callback != null) {
                            callback.eventDeleted();
                        }
                    }
                    else {
                        logger.warn("[EventHourlyTimelineAdapter] {} delete fail", event.getTime());
                    }
                }
            });

            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playEventCount += 1;
                    // Only the first tap since the last row bind or list update opens the player,
                    // which keeps a quick double tap from starting two player activities.
                    if (playEventCount < 2) {
                        if (event.getEventType() == Event.EventType.STREAMING) {

                        }
                        else if (event.getEventType() == Event.EventType.BOTH && event.getEventStatus() != Event.EventStatus.DOWNLOAD_COMPLETE) {

                        }

                        // The player gets the event's uid, its raw time string as the title, and
                        // its MRL, and it is started from the adapter's activity.
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        Bundle bundleExtras = new Bundle();
                        bundleExtras.putString(PlayerActivity.PLAYER_ACTIVITY_ARGS_UID, event.getUid());
                        bundleExtras.putString(PlayerActivity.PLAYER_ACTIVITY_ARGS_TITLE, event.getTime());
                        bundleExtras.putString(PlayerActivity.PLAYER_ACTIVITY_ARGS_MRL, event.getMrl());
                        intent.putExtras(bundleExtras);
                        activity.startActivity(intent);
                    }
                }
            });
        }

        private void setPosition(int position) {
            this.position = position;
        }

        private void setEvent(Event event) {
            this.event = event;
        }

        /**
         * BOTH rows always show play and both dividers in the base state. Other rows hide those
         * and the waiting text. Every row shows an enabled download button and the label, and
         * hides cancel, delete and the reset circle.
         */
        private void resetUI() {
            if (event.getEventType() == Event.EventType.BOTH){
                controlButtonDividerViewInProgressCircle.setVisibility(View.VISIBLE);
                controlButtonDividerView.setVisibility(View.VISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
            }
            else {
                waitingForDownloadTextView.setVisibility(View.INVISIBLE);
                controlButtonDividerViewInProgressCircle.setVisibility(View.INVISIBLE);
                controlButtonDividerView.setVisibility(View.INVISIBLE);
                buttonPlay.setVisibility(View.INVISIBLE);
            }
            buttonDownload.setClickable(true);
            buttonDownload.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.INVISIBLE);
            buttonDelete.setVisibility(View.INVISIBLE);
            eventLabelTextView.setVisibility(View.VISIBLE);

            downloadProgressCircle.setVisibility(View.INVISIBLE);
            downloadProgressCircle.resetProgress();
        }

        /**
         * Only DOWNLOAD and STREAMING rows show the waiting text; a BOTH row shows no waiting
         * state.
         */
        private void waitingForDownloadUISetup() {
            logger.debug("[EventHourlyTimelineAdapter] waitingForDownloadUISetup");
            Event.EventType eventType = event.getEventType();
            if (eventType == Event.EventType.DOWNLOAD || eventType == Event.EventType.STREAMING) {
                waitingForDownloadTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows download and cancel for every type; the dividers and download icon are added only
         * for DOWNLOAD and STREAMING.
         */
        private void downloadingUISetup() {
            Event.EventType eventType = event.getEventType();
            if (eventType == Event.EventType.DOWNLOAD || eventType == Event.EventType.STREAMING) {
                controlButtonDividerViewInProgressCircle.setVisibility(View.VISIBLE);
                iconEventDownload.setVisibility(View.VISIBLE);
                controlButtonDividerView.setVisibility(View.VISIBLE);
            }
            buttonDownload.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the waiting text only for DOWNLOAD events. Cancel and the dividers appear only for
         * progress of 0 or more, and the in-circle divider never appears for BOTH.
         */
        private void downloadingCircleUpdate(int progress) {
            if (event.getEventType() == Event.EventType.DOWNLOAD) {
                waitingForDownloadTextView.setVisibility(View.INVISIBLE);
            }
            buttonDownload.setVisibility(View.VISIBLE);
            iconEventDownload.setVisibility(View.VISIBLE);
            if (progress >= 0) {
                buttonCancel.setVisibility(View.VISIBLE);
                controlButtonDividerView.setVisibility(View.VISIBLE);
                if (event.getEventType() != Event.EventType.BOTH) {
                    controlButtonDividerViewInProgressCircle.setVisibility(View.VISIBLE);
                }
            }
            downloadProgressCircle.setVisibility(View.VISIBLE);
            downloadProgressCircle.drawDownloadingCircle(progress);
        }

        /**
         * STREAMING rows swap download for play only; other types also show delete and the
         * divider, plus the in-circle divider except for BOTH.
         */
        private void downloadCompleteUISetup() {
            if (event.getEventType() == Event.EventType.STREAMING) {
                buttonDownload.setVisibility(View.INVISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
            }
            else {
                buttonDownload.setVisibility(View.INVISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
                buttonDelete.setVisibility(View.VISIBLE);
                controlButtonDividerView.setVisibility(View.VISIBLE);
                if (event.getEventType() != Event.EventType.BOTH) {
                    controlButtonDividerViewInProgressCircle.setVisibility(View.VISIBLE);
                }
            }
        }

        private void cancelUISetup() {
            logger.debug("[EventHourlyTimelineAdapter] cancelUISetup");
            resetUI();
        }

        private void deleteUISetup() {
            logger.debug("[EventHourlyTimelineAdapter] deleteUISetup");
            resetUI();
        }

        /**
         * The event may report progress from any thread, so the view change is run through
         * runOnUiThread.
         */
        @Override
        public void downloading(final int progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadingCircleUpdate(progress);
                }
            });
        }

        @Override
        public void downloadStatusUpdate(Event.EventStatus from, Event.EventStatus to) {
            redrawHandler.sendEmptyMessage(0);
        }
    }

    public interface Callback {
        void eventDeleted();
    }

    /**
     * A new weak reference replaces the old one on each call; passing null makes getCallback
     * return null.
     */
    public void setCallback(Callback callback) {
        this.callbackRef = new WeakReference<Callback>(callback);
    }

    public Callback getCallback() {
        return (this.callbackRef != null) ? this.callbackRef.get() : null;
    }
}
