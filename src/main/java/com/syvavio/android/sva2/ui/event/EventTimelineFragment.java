/*
 * Shows a formatted date line above a list of event counts, and forwards hour selection to a
 * caller-supplied callback through EventTimelineAdapter. The date and counts can be set before the
 * view exists: they are kept in fields, and onCreateView pushes them into the text view and
 * adapter once both are built. After that, setDateHintAndEventCount updates the views directly.
 * The callback is held through a weak reference, while the adapter receives it as passed.
 */
package com.syvavio.android.sva2.ui.event;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.util.FontManager;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventTimelineFragment extends Fragment {

    public static interface Callback {
        public void onEventTimelineHourSelected(int hour);
    }

    private TextView selectDateHintTextView;
    private Date selectDate;
    private int[] dateHourEventCount;
    /**
     * Weak, so this fragment does not by itself keep the callback object alive; getCallback
     * returns null once it has been collected.
     */
    private WeakReference<Callback> callbackRef;
    private ListView timelineListView;
    private EventTimelineAdapter eventTimelineAdapter;
    /**
     * Uses English month abbreviations whatever the device locale, then a two-digit day, a
     * four-digit year and a trailing space.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy ", Locale.US);

    public static EventTimelineFragment newFragment(Callback cb) {
        EventTimelineFragment fragment = new EventTimelineFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public static EventTimelineFragment newFragment(Date date,
                                                    int[] dateHourEventCount, Callback cb) {
        EventTimelineFragment fragment = new EventTimelineFragment();
        fragment.setDateHintAndEventCount(date, dateHourEventCount);
        fragment.setCallback(cb);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_timeline, container, false);
        assert view != null;
        // The adapter is built before the text view is looked up, so whenever
        // selectDateHintTextView is non-null the adapter is too, which setDateHintAndEventCount
        // relies on.
        eventTimelineAdapter = new EventTimelineAdapter(getMyActivity());
        eventTimelineAdapter.setEventTimelineCallback(getCallback());

        selectDateHintTextView = (TextView) view.findViewById(R.id.select_date_hint_textview);

        timelineListView = (ListView) view.findViewById(R.id.diary_list_view);

        timelineListView.setAdapter(eventTimelineAdapter);
        timelineListView.setVisibility(View.VISIBLE);

        FontManager fontManager = FontManager.getInstance();

        selectDateHintTextView.setTypeface(fontManager.getTypefaceRobotoRegular());

        selectDateHintTextView.setText(formatter.format(selectDate));

        eventTimelineAdapter.setEventCounts(dateHourEventCount);

        int bgtimelinecolor = User.getCustomColor(getActivity(), "bgtimelinecolor");
        view.setBackgroundColor(bgtimelinecolor);


        return view;
    }

    public void setDateHintAndEventCount(Date selectDate, int[] dateHourEventCount) {
        this.selectDate = selectDate;
        this.dateHourEventCount = dateHourEventCount;

        // A null text view means onCreateView has not run yet; the stored fields are applied there
        // instead.
        if (selectDateHintTextView != null) {
            selectDateHintTextView.setText(formatter.format(selectDate));

            eventTimelineAdapter.setEventCounts(dateHourEventCount);
        }
    }

    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<Callback>(cb);
        // Before the view exists there is no adapter yet; onCreateView then hands it
        // getCallback(), the weakly held value.
        if (eventTimelineAdapter != null)
            eventTimelineAdapter.setEventTimelineCallback(cb);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    private Activity getMyActivity() {
        return getActivity() != null ? getActivity() : null;
    }

}
