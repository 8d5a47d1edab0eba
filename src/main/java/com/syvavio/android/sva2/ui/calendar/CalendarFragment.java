/*
 * Shows a month grid in a CalendarPickerView with left and right arrows that page through months.
 * Tapping a date in month mode switches to a one-week view around that date, and the left arrow in
 * week mode returns to the month grid. Every redraw goes through initCalendar. It moves the shared
 * calendar field to the first of its month, then acts on the requested init type. calendarType
 * records which mode is showing, so the create step and the click handlers know what to do.
 * Highlight dates are cut to a window around the shown month, and events reach the host through a
 * weakly held Callback.
 */
package com.syvavio.android.sva2.ui.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvavio.android.sva2.R;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Fragment shows either a monthly calendar or a weekly calendar of the selected date.
 */
public class CalendarFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(CalendarFragment.class);

    /**
     * The mode currently on screen; initCalendar sets it on RESET and WEEK_CALENDAR.
     */
    private static enum CalendarType {
        MONTH,
        WEEK,
    }
    /**
     * Tells initCalendar which redraw to do: the current month, one month forward or back, or the
     * week holding a given date.
     */
    private static enum CalendarInitialType {
        RESET,
        NEXT_MONTH,
        PREVIOUS_MONTH,
        WEEK_CALENDAR
    }

    private CalendarType calendarType = CalendarType.MONTH;
    /**
     * Full, unfiltered set; the setter maps null to an empty list, so this is never null.
     */
    private Collection<Date> highlightDates = Collections.emptyList();
    /**
     * Last tapped date, at first the current time; it picks the week to show and is preselected
     * when RESET draws its month.
     */
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * The month being shown; initCalendar resets it to day 1 at 00:00:00 before each redraw, and
     * month steps move it from there.
     */
    private Calendar calendar = Calendar.getInstance();

    private ImageButton leftButton;
    private ImageButton rightButton;

    private CalendarPickerView calendarPickerView;

    /**
     * Held weakly, so the host must keep its own reference or callbacks silently stop.
     */
    private WeakReference<Callback> callbackRef;

    public static CalendarFragment newFragment(Callback cb) {
        CalendarFragment f = new CalendarFragment();
        f.setCallback(cb);
        return f;
    }

    /**
     * Dates are stored as given; getHighlightDates filters them for each redraw.
     */
    public static CalendarFragment newFragment(Collection<Date> highlightDates, Callback cb) {
        CalendarFragment f = new CalendarFragment();
        f.setCallback(cb);
        f.setHighlightDates(highlightDates);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentV = inflater.inflate(R.layout.fragment_calendar, container, false);
        assert(fragmentV != null);

        leftButton = (ImageButton)fragmentV.findViewById(R.id.calendar_left_arrow);
        leftButton.setOnClickListener(leftButtonOnClickListener);

        rightButton = (ImageButton)fragmentV.findViewById(R.id.calendar_right_arrow);
        rightButton.setOnClickListener(rightButtonOnClickListener);

        calendarPickerView = (CalendarPickerView)fragmentV.findViewById(R.id.calendar_view);
        calendarPickerView.setOnDateSelectedListener(calendarPickerListener);

        // Redraws in the mode last used, so a view rebuilt after a date tap opens the week of
        // selectedDate again.
        if (calendarType == CalendarType.MONTH) {
            initCalendar(CalendarInitialType.RESET, null);
        } else { // week
            initCalendar(CalendarInitialType.WEEK_CALENDAR, selectedDate.getTime());
        }

        return fragmentV;
    }

    private void initCalendar(CalendarInitialType calendarInitType, Date weekCalendarInitDay) {
        // Before onCreateView the picker is null and this method does nothing.
        if (calendarPickerView != null) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Callback callback = getCallback();
            switch (calendarInitType) {
                case RESET:
                    // Preselects selectedDate only when its MONTH field equals the shown month's.
                    if (selectedDate != null && selectedDate.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                        calendarPickerView.initMonth(calendar.getTime(), selectedDate.getTime(), getHighlightDates());
                    } else {
                        calendarPickerView.initMonth(calendar.getTime(), null, getHighlightDates());
                    }

                    // The right arrow is hidden in week mode, so it is shown again here.
                    rightButton.setVisibility(View.VISIBLE);

                    calendarType = CalendarType.MONTH;
                    break;

                case NEXT_MONTH:
                    // calendarType is left unchanged, since these steps are reached only from
                    // month mode: the right arrow is gone in week mode, and the left arrow there
                    // goes to RESET.
                    calendar.add(Calendar.MONTH, 1);

                    calendarPickerView.initMonth(calendar.getTime(), null, getHighlightDates());

                    if (callback != null) callback.onCalendarMonthChanged(calendar);
                    break;

                case PREVIOUS_MONTH:
                    calendar.add(Calendar.MONTH, -1);

                    calendarPickerView.initMonth(calendar.getTime(), null, getHighlightDates());

                    if (callback != null) callback.onCalendarMonthChanged(calendar);
                    break;

                case WEEK_CALENDAR:
                    // Cloning keeps the calendar's time zone and locale; setTime then replaces its
                    // date.
                    Calendar weekStart = (Calendar)calendar.clone();

                    weekStart.setTime(weekCalendarInitDay);
                    // move back to the first day of the week containing weekCalendarInitDay
                    int weekStartDay = weekStart.get(Calendar.DAY_OF_MONTH) - weekStart.get(Calendar.DAY_OF_WEEK) + 1;

                    // Example: Wednesday the 10th has DAY_OF_WEEK 4 (Sunday is 1), so 10 - 4 + 1 =
                    // 7, Sunday the 7th. For Tuesday the 2nd the result is 0, which a lenient
                    // Calendar turns into the last day of the previous month.
                    weekStart.set(Calendar.DAY_OF_MONTH, weekStartDay);

                    calendarPickerView.initWeek(weekStart.getTime(), weekCalendarInitDay)
                            .withSelectedDate(weekCalendarInitDay)
                            .withHighlightedDates(getHighlightDates());

                    rightButton.setVisibility(View.GONE);
                    calendarType = CalendarType.WEEK;
                    break;
            }
        }
    }

    private View.OnClickListener leftButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In month mode the arrow steps back a month; in week mode it tells the host first,
            // then redraws the month.
            if (calendarType == CalendarType.MONTH) {
                initCalendar(CalendarInitialType.PREVIOUS_MONTH, null);
            } else { // week
                Callback callback = getCallback();
                if (callback != null) callback.exitWeeklyCalendar();

                renderMonthlyCalendar();
                logger.debug("[leftButton onClick] back to month calendar");
            }
        }
    };

    private View.OnClickListener rightButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initCalendar(CalendarInitialType.NEXT_MONTH, null);
        }
    };

    private CalendarPickerView.OnDateSelectedListener calendarPickerListener = new CalendarPickerView.OnDateSelectedListener() {
        public void onDateSelected(Date date) {
            // The host is told before selectedDate changes and before any switch to week mode.
            Callback callback = getCallback();
            if (callback != null) callback.onCalendarDateSelected(date);

            selectedDate.setTime(date);
            // In week mode a tap only updates selectedDate, and the view stays as it is.
            if (calendarType == CalendarType.MONTH) {
                initCalendar(CalendarInitialType.WEEK_CALENDAR, date);
                logger.debug("[date onClick] go to week calendar");
            }
        }

        public void onDateUnselected(Date date) {
        }
    };

    public void renderMonthlyCalendar() {
        initCalendar(CalendarInitialType.RESET, null);
    }

    /**
     * Shows the week of the last tapped date, or of the current time if none was tapped.
     */
    public void renderWeeklyCalendar() {
        initCalendar(CalendarInitialType.WEEK_CALENDAR, selectedDate.getTime());
    }

    public void setHighlightDates(Collection<Date> highlightDates) {
        this.highlightDates = (highlightDates == null? Collections.<Date>emptyList() : highlightDates);
    }

    public Collection<Date> getHighlightDates() {
        // Builds a new list on each call; the stored collection is not changed.
        Collection<Date> displayHighlightDates = new ArrayList();

        // Window from one month before the shown month to two months after it, with both ends
        // excluded. If calendar is 1 March 00:00, dates strictly between 1 February and 1 May are
        // kept.
        Calendar cal = (Calendar)calendar.clone();
        cal.add(Calendar.MONTH, -1);
        Date minDate = cal.getTime();
        cal.add(Calendar.MONTH, 3);
        Date maxDate = cal.getTime();

        for (Date date : highlightDates) {
            if (date.after(minDate) && date.before(maxDate)) {
                displayHighlightDates.add(date);
            }
        }

        return displayHighlightDates;
    }

    public void setCallback(Callback cb) {
        // A null callback is wrapped too; getCallback then returns null.
        callbackRef = new WeakReference<Callback>(cb);
    }

    public Callback getCallback() {
        return callbackRef != null? callbackRef.get() : null;
    }

    public interface Callback {
        public void onCalendarDateSelected(Date date);
        /**
         * Receives the fragment's own calendar instance, which later month steps change in place.
         */
        public void onCalendarMonthChanged(Calendar calendar);
        public void exitWeeklyCalendar();
    }
}
