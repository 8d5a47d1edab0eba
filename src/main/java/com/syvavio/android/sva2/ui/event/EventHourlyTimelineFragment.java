/*
 * Shows one hour's events for the selected navigator item as a list, with a date title and a
 * two-digit hour heading above it, backed by EventHourlyTimelineAdapter. The date, hour and first
 * events are set through newFragment before onCreate builds the adapter. On every onResume the
 * list is reloaded from EventManager with a yyyyMMddHH key, so setSelectedTime must have been
 * called before the fragment resumes, and the host must be a NavigationActivity. Slide button taps
 * and the adapter's deletion notices are passed on to a weakly held Callback.
 */
package com.syvavio.android.sva2.ui.event;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.sat.event.Event;
import com.syvavio.sat.event.EventManager;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHourlyTimelineFragment extends ListFragment {
    private static final Logger logger = LoggerFactory.getLogger(EventHourlyTimelineFragment.class);

    /**
     * Held weakly, so once the host is collected, slide taps and deletions are dropped.
     */
    private WeakReference<Callback> callbackRef;
    private TextView hourClockTextView;
    private TextView titleTextView;
    private EventHourlyTimelineAdapter eventHourlyTimelineAdapter;
    /**
     * Events given before onCreate are handed to the adapter's constructor, which turns null into
     * an empty list.
     */
    private List<Event> selectedHourlyEvents;
    private Date selectedDate;
    private int selectedHour;
    private String title;
    private String hourClockTitle;

    private View.OnClickListener slideButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("onClick slide button");
            Callback callback = getCallback();
            if (callback != null) {
                callback.onEventHourlyTimelineSlideButtonClick();
            }
        }
    };

    /**
     * Sets no date or hour; setSelectedTime must be called before onResume builds the hour key.
     */
    public static EventHourlyTimelineFragment newFragment(Callback callback) {
        EventHourlyTimelineFragment eventHourlyTimelineFragment = new EventHourlyTimelineFragment();
        eventHourlyTimelineFragment.setCallback(callback);
        return eventHourlyTimelineFragment;
    }

    /**
     * Views do not exist yet here, so setSelectedTime only stores the time, and onCreateView later
     * fills the headings.
     */
    public static EventHourlyTimelineFragment newFragment(Date date, int hour, List<Event> events, Callback callback) {
        EventHourlyTimelineFragment eventHourlyTimelineFragment = new EventHourlyTimelineFragment();
        eventHourlyTimelineFragment.setSelectedTime(date, hour);
        eventHourlyTimelineFragment.setSelectedHourlyEvents(events);
        eventHourlyTimelineFragment.setCallback(callback);
        return eventHourlyTimelineFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds only a weak reference to the listener; this fragment's field keeps it
        // alive while the fragment lives.
        eventHourlyTimelineAdapter = new EventHourlyTimelineAdapter(this, selectedHourlyEvents, getActivity(), eventHourlyTimelineAdapterCallback);
        setListAdapter(eventHourlyTimelineAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, so the headings are never filled.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_event_hourly_timeline, container, false);
        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        hourClockTextView = (TextView) view.findViewById(R.id.textview_hour_clock);

        // The button with the download id serves as the slide button, with a slide-up background.
        Button slideView = (Button) view.findViewById(R.id.button_download);
        slideView.setBackgroundResource(R.drawable.button_slideup);
        slideView.setOnClickListener(slideButtonOnClickListener);

        updateUserInterface();

        // The background uses the user's custom color stored under "bgtimelinecolor".
        int bgtimeline = User.getCustomColor(getActivity(), "bgtimelinecolor");
        view.setBackgroundColor(bgtimeline);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventManager eventManager = EventManager.getInstance();
        // The cast throws if the fragment is hosted by any other activity.
        NavigationActivity navigationActivity = (NavigationActivity) getActivity();
        String selectedUid = navigationActivity.getSelectedNavigatorItemUid();
        // Builds the hour key as yyyyMMdd followed by a two-digit hour. For example, 5 o'clock on
        // 2024-01-02 becomes "2024010205". The key is ASCII digits of the Gregorian date, as stored.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String selectedDateHourString = formatter.format(selectedDate);
        String selectedHourString = String.valueOf(selectedHour);
        if (selectedHourString.length() < 2) {
            selectedHourString = "0" + selectedHourString;
        }
        selectedDateHourString = selectedDateHourString + selectedHourString;
        // The reloaded list replaces the one given at creation.
        List<Event> hourEventRenew = eventManager.getEvents(selectedUid, selectedDateHourString);
        eventHourlyTimelineAdapter.setHourlyEvents(hourEventRenew);
    }

    private void updateUserInterface() {
        if (selectedDate == null || titleTextView == null || hourClockTextView == null) {
            return;
        }
        // The title uses the device locale, for example "Jan 02, 2024" in English, and hour 9
        // becomes "09:00".
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        title = formatter.format(selectedDate);
        hourClockTitle = String.format("%02d:00", selectedHour);
        // The text change is posted to the UI thread; without an attached activity the strings are
        // stored but not shown.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleTextView.setText(title);
                    hourClockTextView.setText(hourClockTitle);
                }
            });
        }
    }

    public void setSelectedTime(Date selectedDate, int selectedHour) {
        this.selectedDate = selectedDate;
        this.selectedHour = selectedHour;
        updateUserInterface();
    }

    /**
     * Before onCreate the list is only stored; after it, the list goes straight to the adapter.
     * The next onResume reload replaces it either way.
     */
    public void setSelectedHourlyEvents(List<Event> selectedHourlyEvents) {
        this.selectedHourlyEvents = selectedHourlyEvents;
        if (eventHourlyTimelineAdapter != null) {
            eventHourlyTimelineAdapter.setHourlyEvents(selectedHourlyEvents);
        }
    }

    public interface Callback {
        void onEventHourlyTimelineSlideButtonClick();

        void onEventDeleted();
    }

    public void setCallback(Callback callback) {
        this.callbackRef = new WeakReference<Callback>(callback);
    }

    public Callback getCallback() {
        return (this.callbackRef != null) ? this.callbackRef.get() : null;
    }

    /**
     * Passes the adapter's deletion notice on to the host's callback, if that callback is still
     * reachable.
     */
    private EventHourlyTimelineAdapter.Callback eventHourlyTimelineAdapterCallback = new EventHourlyTimelineAdapter.Callback() {
        @Override
        public void eventDeleted() {
            EventHourlyTimelineFragment.Callback callback = getCallback();
            if (callback != null) {
                callback.onEventDeleted();
            }
        }
    };
}
