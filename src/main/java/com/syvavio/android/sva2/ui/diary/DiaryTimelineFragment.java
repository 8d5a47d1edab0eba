/*
 * Shows a date heading above the hour-by-hour diary list for a chosen uid and date.
 * setUidAndDateHint only stores the pair until onCreateView builds the adapter from it. After the
 * view exists, the same call also updates the heading and reloads the adapter. The date must be
 * set before the view is created, because onCreateView formats selectedDate.
 */
package com.syvavio.android.sva2.ui.diary;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiaryTimelineFragment extends Fragment {

    /**
     * Abbreviated month, two-digit day and year, followed by a trailing space.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy ", Locale.US);
    private DiaryTimelineAdapter diaryTimelineAdapter;
    private TextView selectDateHintTextView;
    private ListView timelineListView;
    private String uid;
    private Date selectedDate;

    public DiaryTimelineFragment() {
    }

    public static DiaryTimelineFragment newFragment() {
        return new DiaryTimelineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_timeline, container, false);
        assert rootView != null;

        // Uses whatever uid and date were stored earlier; a null selectedDate makes the date
        // formatting here or in the adapter throw.
        diaryTimelineAdapter = new DiaryTimelineAdapter(getMyActivity(), uid, selectedDate);
        selectDateHintTextView = (TextView) rootView.findViewById(R.id.select_date_hint_textview);
        timelineListView = (ListView) rootView.findViewById(R.id.diary_list_view);
        timelineListView.setAdapter(diaryTimelineAdapter);
        timelineListView.setVisibility(View.VISIBLE);

        FontManager fontManager = FontManager.getInstance();
        selectDateHintTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
        selectDateHintTextView.setText(formatter.format(selectedDate));

        return rootView;
    }

    public void setUidAndDateHint(String uid, Date date) {
        this.uid = uid;
        this.selectedDate = date;
        // The text view is non-null only after onCreateView, which also created the adapter, so
        // this check covers both.
        if(selectDateHintTextView!= null) {
            selectDateHintTextView.setText(formatter.format(date));
            diaryTimelineAdapter.setDiaryManagerUidAndDate(uid, date);
        }
    }

    private Activity getMyActivity() {
        // Returns the hosting activity, or null while the fragment is not attached.
        return getActivity() != null ? getActivity() : null;
    }
}
