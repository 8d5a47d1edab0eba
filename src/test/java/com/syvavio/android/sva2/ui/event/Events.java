package com.syvavio.android.sva2.ui.event;

import static com.syvavio.android.sva2.LoggedIn.await;
import static com.syvavio.android.sva2.LoggedIn.text;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.stub.sat.SatServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Event tab steps shared by the event and player tests. */
public final class Events {
    /**
     * The same uid as Push.CAMERA.
     */
    public static final String LIVING = "SYVC2A7F10001";

    /** The camera's recorded events (yyyyMMddHHmmss), newest first. */
    public static List<String> recorded() throws Exception {
        // Read from the stub camera's JSON state, in the order the stub keeps.
        JSONArray a = new JSONObject(SatServer.camera(LIVING)).getJSONArray("events");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    /** Day numbers shown highlighted (bold) in the calendar. */
    static TreeSet<String> bold(View v, TreeSet<String> out) {
        // Compared by identity: only the shared DEFAULT_BOLD instance counts as highlighted.
        if (v instanceof TextView && ((TextView) v).getTypeface() == Typeface.DEFAULT_BOLD) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) bold(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Day numbers of the events with this prefix (yyyyMM). */
    static TreeSet<String> days(List<String> events, String prefix) {
        TreeSet<String> s = new TreeSet<>();
        // parseInt drops a leading zero, "05" becomes "5", to match the calendar's day text.
        for (String e : events) if (e.startsWith(prefix)) s.add(String.valueOf(Integer.parseInt(e.substring(6, 8))));
        return s;
    }

    /** Opens the Event tab, steps back to the event's month until its days are highlighted and taps its day. */
    public static ListView day(NavigationActivity home, String event) throws Exception {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        await("calendar", () -> home.findViewById(R.id.calendar_view) != null);
        View calendar = home.findViewById(R.id.calendar_view);
        String now = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()), month = event.substring(0, 6);
        // Months back from now: each yyyyMM becomes year*12+month. An event one year and two
        // months old gives 14.
        int back = Integer.parseInt(now) / 100 * 12 + Integer.parseInt(now) % 100 - Integer.parseInt(month) / 100 * 12 - Integer.parseInt(month) % 100;
        for (int i = 0; i < back; i++) home.findViewById(R.id.calendar_left_arrow).performClick();
        List<String> events = recorded();
        // Waits until the camera's events for that month have loaded and exactly their days are
        // bold.
        await("event days of " + month, () -> bold(calendar, new TreeSet<>()).equals(days(events, month)));
        text(calendar, String.valueOf(Integer.parseInt(event.substring(6, 8)))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.diary_list_view);
    }

    /** The list's row at position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, not from the top of the list.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** From the day's timeline, taps the event's hour and returns the hour's event list. */
    public static ListView hour(NavigationActivity home, ListView hours, String event) {
        // The hour row's count button opens that hour's event list.
        row(hours, Integer.parseInt(event.substring(8, 10))).findViewById(R.id.button_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(android.R.id.list);
    }
}
