// Stand-in for com.squareup.timessquare.CalendarPickerView (the modified times-square build the app used): shows one
// month (initMonth) or one week (initWeek) as rows of day cells, weeks starting on Sunday. Highlighted days are bold
// on a light background, the selected day is white on blue; tapping a day selects it and tells the listener.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarPickerView extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public class FluentInitializer {
        public FluentInitializer withSelectedDate(Date date) {
            selected = date == null ? null : dayOf(date).getTime();
            render();
            return this;
        }

        public void withHighlightedDates(Collection<Date> dates) {
            highlighted = dates == null ? Collections.<Date>emptyList() : new ArrayList<Date>(dates);
            render();
        }
    }

    private OnDateSelectedListener listener;
    private Date first;
    private int days;
    private Date title;
    private Date selected;
    private List<Date> highlighted = Collections.emptyList();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the month that starts at firstOfMonth. */
    public void initMonth(Date firstOfMonth, Date selectedDate, Collection<Date> highlightedDates) {
        Calendar c = dayOf(firstOfMonth);
        c.set(Calendar.DAY_OF_MONTH, 1);
        first = c.getTime();
        days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        title = first;
        new FluentInitializer().withSelectedDate(selectedDate).withHighlightedDates(highlightedDates);
    }

    /** Shows the seven days from weekStart; the title names the month of day. */
    public FluentInitializer initWeek(Date weekStart, Date day) {
        first = dayOf(weekStart).getTime();
        days = 7;
        title = day == null ? first : day;
        selected = null;
        highlighted = Collections.emptyList();
        render();
        return new FluentInitializer();
    }

    private static Calendar dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private boolean isHighlighted(Date day) {
        for (Date d : highlighted) {
            if (dayOf(d).getTime().equals(day)) {
                return true;
            }
        }
        return false;
    }

    private void render() {
        removeAllViews();
        if (first == null) {
            return;
        }
        Context context = getContext();
        TextView header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(title));
        addView(header);

        LinearLayout row = newRow();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            row.addView(newCell(names[i]));
        }
        addView(row);

        Calendar c = dayOf(first);
        row = newRow();
        // Weeks always start on Sunday here, whatever the locale. The library lays weeks out from
        // the locale's first day of the week.
        for (int i = Calendar.SUNDAY; i < c.get(Calendar.DAY_OF_WEEK); i++) {
            row.addView(newCell(""));
        }
        for (int n = 0; n < days; n++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            if (row.getChildCount() == 7) {
                addView(row);
                row = newRow();
            }
            final Date day = c.getTime();
            TextView cell = newCell(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            if (day.equals(selected)) {
                cell.setTextColor(Color.WHITE);
                cell.setBackgroundColor(0xFF3F7FD0);
            } else if (isHighlighted(day)) {
                cell.setBackgroundColor(0xFFD6E6F7);
            }
            if (isHighlighted(day)) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any shown day can be tapped and selected. Unlike the library, there is no
                    // date range, no selectable-date filter and no multiple or range selection
                    // mode.
                    select(day);
                }
            });
            row.addView(cell);
        }
        while (row.getChildCount() < 7) {
            row.addView(newCell(""));
        }
        addView(row);
    }

    private void select(Date day) {
        Date old = selected;
        selected = day;
        render();
        if (listener != null) {
            if (old != null && !old.equals(day)) {
                listener.onDateUnselected(old);
            }
            listener.onDateSelected(day);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView newCell(String text) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 8, 0, 8);
        cell.setText(text);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }
}
