/*
 * Supplies 24 timeline rows, one per hour of the day. Each row shows a padded hour label, row 12
 * adds a noon separator, and a count button appears when that hour has events. Counts arrive
 * through setEventCounts, which redraws the list, and a tap on a row's button reports the row's
 * hour to the EventTimelineFragment callback. The callback is held only weakly, so the adapter
 * does not keep it alive. Rows are recycled through the HourHolder stored as the view tag, and
 * each bind resets the holder's views before applying the row's own state.
 */
package com.syvavio.android.sva2.ui.event;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;

public class EventTimelineAdapter extends BaseAdapter {
    private Activity activity;

    private LayoutInflater inflater;

    private Typeface robotoRegular;
    private static Typeface robotoLight;

    /**
     * Indexed by row position 0 to 23; setEventCounts replaces it whole.
     */
    private int[] eventCount = new int[24];

    private WeakReference<EventTimelineFragment.Callback> callbackRef;

    //////////////////////////////////////////////////////////////////////
    public EventTimelineAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        robotoRegular = Typeface.createFromAsset(this.activity.getAssets(),
                "fonts/Roboto/Roboto-Regular.ttf");
        robotoLight = Typeface.createFromAsset(this.activity.getAssets(),
                "fonts/Roboto/Roboto-Light.ttf");
    }

    //////////////////////////////////////////////////////////////////////
    @Override
    public int getCount() {
        return 24;
    }

    /**
     * Items are just hour indexes, so the item and its id are both the position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Labels are zero-padded: position 7 gives " 07:00 " and position 15 gives " 15:00 ".
     * Resetting first matters because a recycled view may come from the noon row or from a row
     * with events. A count of 0 hides the button, and a count above 99 shows 99 on the more-circle
     * background, so 150 shows 99.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HourHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.row_event_timeline_list_view, parent, false);
            holder = new HourHolder();
            holder.textviewDottedLine = (TextView) convertView
                    .findViewById(R.id.textview_separation_dotted_line);
            holder.textviewNoon = (TextView) convertView.findViewById(R.id.textview_noon);
            holder.textviewHourClock = (TextView) convertView.findViewById(R.id.textview_hour_clock);
            holder.buttonDownload = (Button) convertView.findViewById(R.id.button_download);

            convertView.setTag(holder);
        } else {
            holder = (HourHolder) convertView.getTag();
            holder.rowIndex = position;
        }

        holder.initOnclickFunctions(position);
        if (position < 10) {
            holder.resetUI();
            holder.noonSeparateLineUIReset();
            holder.textviewHourClock.setText(" 0" + position + ":00 ");
            holder.textviewHourClock.setTypeface(robotoLight);
        } else if (position >= 10) {
            holder.resetUI();
            holder.noonSeparateLineUIReset();
            holder.textviewHourClock.setText(" " + position + ":00 ");
            holder.textviewHourClock.setTypeface(robotoLight);

            if (position == 12) {
                holder.resetUI();
                holder.noonSeparateLineUIReset();

                // setup separation lines
                holder.textviewDottedLine.setVisibility(View.VISIBLE);
                holder.textviewDottedLine.setText(R.string.dotted_line);

                holder.textviewNoon.setVisibility(View.VISIBLE);
                holder.textviewNoon.setText(R.string.noon);
                holder.textviewNoon.setTypeface(robotoRegular);
            }
        }

        if (eventCount[position] == 0) {
            holder.resetUI();
        } else {
            holder.buttonDownload
                    .setBackgroundResource(R.drawable.icon_indicator_circle);

            if (eventCount[position] > 99) {
                holder.setCount(99);
                holder.buttonDownload
                        .setBackgroundResource(R.drawable.icon_indicator_more_circle);
            } else {
                holder.setCount(eventCount[position]);
            }

            holder.fileExistUISetup();
        }

        // The row background comes from the user's custom color under the key bgtimelinecolor on
        // every bind.
        int color = User.getCustomColor(activity, "bgtimelinecolor");
        convertView.setBackgroundColor(color);

        return convertView;
    }

    //////////////////////////////////////////////////////////////////////
    public void setEventCounts(int[] eventCount) {
        // The given array is kept as the field itself. Because getView reads indexes 0 to 23, the
        // array needs at least 24 entries.
        this.eventCount = eventCount;
        notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////
    public void setEventTimelineCallback(EventTimelineFragment.Callback callback) {
        // The weak reference lets the callback's owner be collected; after that
        // getEventTimelineCallback returns null and taps are ignored.
        callbackRef = new WeakReference<EventTimelineFragment.Callback>(callback);
    }

    public EventTimelineFragment.Callback getEventTimelineCallback() {
        return (callbackRef != null) ? callbackRef.get() : null;
    }

    //////////////////////////////////////////////////////////////////////
    private class HourHolder {
        /**
         * Hour this holder currently shows; the click listener reads it at tap time, not at bind
         * time.
         */
        int rowIndex;

        TextView textviewDottedLine;
        TextView textviewNoon;
        TextView textviewHourClock;
        Button buttonDownload;

        /**
         * Runs on every bind, so a recycled row's listener reports the new position. It also sets
         * the button text to size 30 in white.
         */
        private void initOnclickFunctions(int position) {
            rowIndex = position;
            buttonDownload.setTextSize(30);
            buttonDownload.setTextColor(Color.WHITE);
            buttonDownload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventTimelineFragment.Callback timelineCallback = getEventTimelineCallback();
                    if ( timelineCallback != null) {
                        timelineCallback.onEventTimelineHourSelected(rowIndex);
                    }
                }
            });
        }

        public void fileExistUISetup() {
            buttonDownload.setVisibility(View.VISIBLE);
        };

        public void resetUI() {
            buttonDownload.setVisibility(View.INVISIBLE);
        }

        /**
         * Hides the noon decorations so that, after recycling, only row 12 shows them.
         */
        public void noonSeparateLineUIReset() {
            textviewDottedLine.setVisibility(View.INVISIBLE);
            textviewNoon.setVisibility(View.INVISIBLE);
            textviewHourClock.setVisibility(View.VISIBLE);
        }

        /**
         * The shown number is whatever getView passes in, already capped at 99.
         */
        public void setCount(int count) {
            buttonDownload.setText(count + "");
        }
    }
}
