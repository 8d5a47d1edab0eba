/*
 * Shows a device's events as a drill-down of up to three child fragments: a calendar in the first
 * holder, and either a day timeline or one hour's event list in the second. The state field tracks
 * the deepest layer shown. The calendar and timeline callbacks move deeper, while back() pops one
 * child back-stack entry and lowers the state by one level. loadAndParseEvents runs on start, on a
 * navigator selection and after a deletion, and rebuilds every layer up to the current state from
 * the EventManager singleton. That singleton's listener later refreshes the layers or reports load
 * errors by posting to the main-thread handler.
 */
package com.syvavio.android.sva2.ui.event;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.ui.OnBackPressedListener;
import com.syvavio.android.sva2.ui.calendar.CalendarFragment;
import com.syvavio.android.sva2.ui.navigate.Navigator;
import com.syvavio.android.sva2.ui.widget.ErrorHint;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.sat.event.Event;
import com.syvavio.sat.event.EventManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the three layers and answers back presses for the activity, returning whether a layer was
 * closed.
 */
public class EventSectionFragment extends Fragment implements OnBackPressedListener {
    private static final Logger logger = LoggerFactory.getLogger(EventSectionFragment.class);

    /**
     * Layers of the drill-down. The id is the child fragment tag used by launch and
     * findFragmentByTag. The level orders the layers, so loadAndParseEvents rebuilds each layer
     * whose level is at or below the current state's. For example, TIMELINE (2) rebuilds the
     * calendar and the timeline but not the hourly list.
     */
    private enum State {
        /**
         * EventCalendar is selected
         */
        CALENDAR("State.Calendar", 1),

        /**
         * EventTimeline is selected
         */
        TIMELINE("State.Timeline", 2),

        /**
         * EventHourlyTimeline is selected
         */
        HOURLY_TIMELINE("State.HourlyTimeline", 3);

        private final String id;
        private final int level;
        State(String id, int level) {
            this.id = id;
            this.level = level;
        }
    }

    /**
     * Pass a ArrayList<SatDeviceProfile> object
     */
    public static final String ARGS_PROFILES = "EventSectionFragment.Args.Profiles";

    //////////////////////////////////////////////////////////////////////
    // Time format
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    //////////////////////////////////////////////////////////////////////
    private ErrorHint errorHint;
    /**
     * Shown in place of both holders when the selected device is unknown, or is shared while
     * shared events are hidden.
     */
    private TextView deviceNotAvailableTextView;
    private Navigator navigator;
    /**
     * Created in onCreate on the main thread, so runnables posted from the EventManager listener
     * run there.
     */
    private Handler mainHandler;

    /**
     * Deepest layer currently shown; it starts at CALENDAR and only the callbacks and back()
     * change it.
     */
    private State state;
    /**
     * Indexed by navigator position in getCurrentProfile; onCreate leaves it non-null.
     */
    private ArrayList<SatDeviceProfile> satDeviceProfiles = new ArrayList<SatDeviceProfile>();
    private SatDeviceProfile selectedProfile;
    /**
     * Holder 1 always hosts the calendar; holder 2 hosts the timeline or the hourly list, which
     * replace each other there.
     */
    private FrameLayout fragmentHolder1, fragmentHolder2;

    /**
     * Set by onCalendarDateSelected; the timeline and hourly layers format it as yyyyMMdd for
     * EventManager lookups.
     */
    private Date selectedDate;
    /**
     * Hour of day chosen on the timeline, combined with selectedDate into the hour key.
     */
    private int selectedHour;
    private List<Event> hourlyEvents;

    /**
     * Month the calendar shows; eventLoadFinish compares loaded months against it to decide
     * whether to refresh.
     */
    private Calendar calendarTime;
    /**
     * Dates with events for the selected profile, highlighted by the calendar; an empty list when
     * the device gives no events.
     */
    private Collection<Date> eventDates;
    /**
     * One count per hour, index 0 to 23, handed to the timeline fragment.
     */
    private int[] hourlyEventsCount = new int[24];

    /** Error message when fail to load events, this will be constant since resource */
    private String failToFetchEventFromDeviceMessage = "";
    private String failToFetchEventFromGoogleMessage = "";
    /**
     * The combined message is chosen by eventLoadFail when one source fails while the other
     * source's hint is already showing.
     */
    private String failToFetchEventFromDeviceAndGoogleMessage = "";

    /** User settings */
    private boolean showShareDeviceEvent = false;

    /**
     * Registers for navigator selections only when the host activity implements Navigator, and
     * onDetach removes the listener. The error strings are read here so eventLoadFail can compare
     * the current hint text against them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Navigator) {
            navigator = (Navigator)activity;
            navigator.addOnNavigatorListener(onNavigatorListener);
        }

        errorHint = new ErrorHint(activity);

        Resources resources = activity.getResources();
        failToFetchEventFromDeviceMessage
                = resources.getString(R.string.fail_to_fetch_from_device);
        failToFetchEventFromGoogleMessage
                = resources.getString(R.string.fail_to_fetch_from_google);
        failToFetchEventFromDeviceAndGoogleMessage
                = resources.getString(R.string.fail_to_fetch_from_google_and_device);
    }

    /**
     * Falls back to an empty list when the arguments are missing or hold no profiles, so
     * getCurrentProfile can index it. Installs this fragment's listener on the EventManager
     * singleton and reads whether shared-device events are shown.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            satDeviceProfiles = args.getParcelableArrayList(ARGS_PROFILES);
        }

        if (satDeviceProfiles == null) {
            // SAFE
            satDeviceProfiles = new ArrayList<SatDeviceProfile>();
        }

        // initialize the status
        state = State.CALENDAR;

        mainHandler = new Handler();

        // initialize the EventManager
        EventManager em = EventManager.getInstance();
        // The event directory is set before onStart requests any load.
        em.setEventDir(StorageCenter.getDefault().EVENT_DIR);
        em.setEventListener(eventListener);


        ConfigLoader conf = ConfigLoader.getInstance();
        showShareDeviceEvent = conf.getBoolean("event.show_share_event");
    }

    /**
     * Returns no view when there is no container. Otherwise it binds the two holders and the
     * unavailable-device text, and starts calendarTime at the current time until the calendar
     * reports a month.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;

        if (container == null) {
            // SAFE: This fragment can not be instantiate without a container layout.
            result = null;
        } else {
            result = inflater.inflate(R.layout.fragment_event_section, container, false);
            fragmentHolder1 = (FrameLayout)result.findViewById(R.id.eventSectionFragmentHolder1);
            fragmentHolder2 = (FrameLayout)result.findViewById(R.id.eventSectionFragmentHolder2);
            deviceNotAvailableTextView =
                    (TextView) result.findViewById(R.id.device_not_available_textview);

            calendarTime = Calendar.getInstance();
        }

        return result;
    }

    /**
     * Each start reloads for the profile currently chosen in the navigator and rebuilds the layers
     * up to the state kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadAndParseEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the error hint the same way a navigator change does, so it is not left behind
        // when the fragment stops.
        errorHint.dismiss("");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (navigator != null) {
            navigator.removeOnNavigatorListener(onNavigatorListener);
            navigator = null;
        }
    }

    /**
     * Looks up the layer's child fragment by its tag. A missing fragment is created with this
     * fragment's callback and committed below; an existing one only gets fresh data. isScrollToTop
     * re-renders the calendar: monthly for CALENDAR, weekly for a deeper layer, and the weekly
     * case expects the calendar fragment to be found under its tag. For example, the first date
     * tap creates the timeline in holder 2 and pushes one entry, which back() later pops.
     */
    private void launch(final State state, boolean isScrollToTop) {
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment f = fragmentManager.findFragmentByTag(state.id);
        boolean isNew = (f == null);

        // The calendar goes to holder 1; the two deeper layers switch this to holder 2.
        int holder = R.id.eventSectionFragmentHolder1;

        switch (state) {
            case CALENDAR: {
                if (f == null) {
                    // Create an EventCalendar
                    f = CalendarFragment.newFragment(calendarCallback);
                }

                CalendarFragment calendarFragment = (CalendarFragment)f;
                calendarFragment.setHighlightDates(eventDates);

                if (isScrollToTop) {
                    calendarFragment.renderMonthlyCalendar();
                }
            } // CALENDAR

            break;

            case TIMELINE: {
                holder = R.id.eventSectionFragmentHolder2;

                if (f == null) {
                    // Create an EventTimeline
                    f = EventTimelineFragment.newFragment(eventTimelineCallback);
                }

                EventTimelineFragment timelineFragment = (EventTimelineFragment)f;
                timelineFragment.setDateHintAndEventCount(selectedDate, hourlyEventsCount);

                if (isScrollToTop) {
                    // Shrink the EventCalendar
                    CalendarFragment eventCal = (CalendarFragment)fragmentManager.findFragmentByTag(State.CALENDAR.id);
                    eventCal.renderWeeklyCalendar();
                }
            } // TIMELINE
            break;

            case HOURLY_TIMELINE: {
                holder = R.id.eventSectionFragmentHolder2;

                if (f == null) {
                    // Create an EventHourlyTimeline
                    f = EventHourlyTimelineFragment.newFragment(eventHourlyTimelineCallback);
                }

                EventHourlyTimelineFragment hourlyTimelineFragment = (EventHourlyTimelineFragment)f;
                hourlyTimelineFragment.setSelectedTime(selectedDate, selectedHour);
                hourlyTimelineFragment.setSelectedHourlyEvents(hourlyEvents);

                if (isScrollToTop) {
                    // Shrink the EventCalendar
                    CalendarFragment eventCal = (CalendarFragment)fragmentManager.findFragmentByTag(State.CALENDAR.id);
                    eventCal.renderWeeklyCalendar();
                }
            } // HOURLY_TIMELINE
            break;
        }

        // Only a new fragment needs a transaction. Using the state id as the tag lets the next
        // launch find the fragment, and the back-stack entry is what back() pops.
        if (isNew) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(holder, f, state.id).addToBackStack(null).commit();
        }
    }

    /**
     * Drops one layer by popping the last child transaction and lowering the state to match. In
     * CALENDAR nothing is popped and false is returned, so the host handles the back press.
     */
    private boolean back() {
        boolean handled = false;

        // We must check the current status
        switch (state) {
            case TIMELINE:
            {
                // The EventTimeline is removed and the EventCalendar is
                // restored its size
                this.state = State.CALENDAR;
                getChildFragmentManager().popBackStack();
                handled = true;
            }
            break;

            case HOURLY_TIMELINE: {
                // The EventHourlyTimeline is removed and the EventTimeline is
                // restored its size
                this.state = State.TIMELINE;
                getChildFragmentManager().popBackStack();
                handled = true;
            }
            break;
        }

        return handled;
    }

    /**
     * Does nothing when no profile is selected. Otherwise it toggles the unavailable-device text,
     * then rebuilds the layers in order up to the current state: calendar dates, then hourly
     * counts for selectedDate, then the selected hour's events. Only the layer equal to the state
     * is launched with isScrollToTop true. With state TIMELINE, for example, the calendar is
     * launched without a monthly re-render and is then shrunk to weekly by the timeline launch.
     */
    private void loadAndParseEvents() {
        SatDeviceProfile p = getCurrentProfile();
        if (p != null) {
            // The profile is changed
            selectedProfile = p;
            SatManager service = SatManager.getInstance();
            SatDevice sd = service.getSatDevice(selectedProfile.uid);
            // A camera no longer known, like a shared one, shows no events, as in loadEvents.
            if (sd == null || (sd.isShared() && !showShareDeviceEvent)) {
                showShareDeviceMessage();
            } else {
                dismissShareDeviceMessage();
            }
            // Always true, since CALENDAR has the lowest level; the load is asked for with the
            // current time.
            if (state.level >= State.CALENDAR.level) {
                loadEvents(Calendar.getInstance());

                boolean isScrollToTop = (state == State.CALENDAR);
                launch(State.CALENDAR, isScrollToTop);
            }
            if (state.level >= State.TIMELINE.level) {
                countEventsAtEachHour();

                boolean isScrollToTop = (state == State.TIMELINE);
                launch(State.TIMELINE, isScrollToTop);
            }
            if (state.level == State.HOURLY_TIMELINE.level) {
                loadEventsAtSelectedHour();
                launch(State.HOURLY_TIMELINE, true);
            }
        }
    }

    /**
     * Maps the navigator's selected position onto the profile list; a negative position or a
     * missing navigator gives null. A position at or past the list size throws
     * IndexOutOfBoundsException, so navigator positions are expected to stay below the number of
     * profiles passed in.
     */
    private SatDeviceProfile getCurrentProfile() {
        SatDeviceProfile result = null;

        if (navigator != null) {
            int selectedNavigatorItem = navigator.getSelectedNavigatorItem();
            if (selectedNavigatorItem >= 0) {
                result = satDeviceProfiles.get(selectedNavigatorItem);
            }
        } else {
            logger.warn("profile == null");
        }

        return result;
    }


    /**
     * Needs selectedProfile to be set. It asks EventManager to load events for the given time,
     * then reads back the dates with events for the selected profile. For an unknown device, or a
     * shared one while shared events are hidden, nothing is requested and the dates become an
     * empty list.
     */
    private void loadEvents(Calendar time) {
        SatManager service = SatManager.getInstance();
        SatDevice sd = service.getSatDevice(selectedProfile.uid);
        if (sd == null || (sd.isShared() && !showShareDeviceEvent)) {
            logger.warn("Not support event {}", selectedProfile.uid);
            eventDates = Collections.emptyList();
        } else {
            EventManager eventManager = EventManager.getInstance();

            boolean success = eventManager.loadEvents(selectedProfile.uid, time);

            eventDates = eventManager.getDatesContainEvent(selectedProfile.uid);

            if (!success || eventDates == null) {
                // fail to load events
            }
        }
    }

    /**
     * Needs selectedDate. It formats the date as yyyyMMdd and replaces hourlyEventsCount with
     * EventManager's per-hour counts for that day.
     */
    private void countEventsAtEachHour() {
        String date = dateFormat.format(selectedDate);

        EventManager em = EventManager.getInstance();
        // count events for each hour of the selected date
        hourlyEventsCount = em.countEventsAtEachHour(selectedProfile.uid,
                date);
    }

    /**
     * Builds the hour key as the yyyyMMdd date followed by a two-digit hour; hour 7 adds 07,
     * giving ten characters in all. The events for that key are stored for the hourly layer.
     */
    private void loadEventsAtSelectedHour() {
        String date = dateFormat.format(selectedDate);
        String eventDateHourInString = String.format(Locale.US, "%s%02d", date,
                selectedHour);

        EventManager em = EventManager.getInstance();
        // obtain events for a specific hour
        hourlyEvents = em.getEvents(selectedProfile.uid, eventDateHourInString);
    }

    /**
     * Hides both holders, so no layer is visible until dismissShareDeviceMessage restores them.
     */
    private void showShareDeviceMessage() {
        fragmentHolder1.setVisibility(View.GONE);
        fragmentHolder2.setVisibility(View.GONE);
        deviceNotAvailableTextView.setVisibility(View.VISIBLE);
    }

    private void dismissShareDeviceMessage() {
        fragmentHolder1.setVisibility(View.VISIBLE);
        fragmentHolder2.setVisibility(View.VISIBLE);
        deviceNotAvailableTextView.setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////////////

    private Navigator.OnNavigatorListener onNavigatorListener = new Navigator.OnNavigatorListener() {
        // Clears the current error hint and reloads for the new profile only while the fragment is
        // visible; a hidden fragment reloads in onStart instead.
        @Override
        public void onNavigatorItemSelected(int position, long id) {
            errorHint.dismiss("");

            if (isVisible()) {
                // Reload events while the selected profile is changed
                loadAndParseEvents();
            }
        }
    };

    private CalendarFragment.Callback calendarCallback = new CalendarFragment.Callback() {

        // Recounts the hours for the tapped date and shows the timeline. From CALENDAR this
        // creates the timeline, and from TIMELINE it updates the existing one. From
        // HOURLY_TIMELINE, back() first pops the hourly list, so the timeline reappears with the
        // new date.
        @Override
        public void onCalendarDateSelected(Date day) {
            selectedDate = day;

            countEventsAtEachHour();
            if (state == State.CALENDAR || state == State.TIMELINE) {
                state = State.TIMELINE;
            } else if (state == State.HOURLY_TIMELINE){
                back();
            }
            launch(state, false);
        }

        // Returns all the way to CALENDAR: from HOURLY_TIMELINE two back() calls pop two entries,
        // from TIMELINE one call pops one, and in CALENDAR the call changes nothing.
        @Override
        public void exitWeeklyCalendar() {
            if (state == State.HOURLY_TIMELINE) {
                back();
            }
            back();
        }

        // For a time at midnight on the 1st of a 30-day month, adding one month and then
        // subtracting one second gives 23:59:59 on the 30th. Because a clone is changed,
        // calendarTime keeps the month start for eventLoadFinish.
        @Override
        public void onCalendarMonthChanged(Calendar time) {
            calendarTime = time;
            // the camera is asked from the 1st of the month to its last second
            Calendar end = (Calendar) time.clone();
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.SECOND, -1);
            loadEvents(end);
        }

    };

    private EventTimelineFragment.Callback eventTimelineCallback = new EventTimelineFragment.Callback() {

        // The hour's events are loaded before launching, because launch hands hourlyEvents to the
        // hourly fragment.
        @Override
        public void onEventTimelineHourSelected(int hourOfDay) {
            logger.debug("onEventTimelineHourSelected {}", hourOfDay);

            selectedHour = hourOfDay;
            // load event at selected hour
            loadEventsAtSelectedHour();

            state = State.HOURLY_TIMELINE;
            launch(state, false);
        }

    };

    private EventHourlyTimelineFragment.Callback eventHourlyTimelineCallback = new EventHourlyTimelineFragment.Callback() {

        @Override
        public void onEventHourlyTimelineSlideButtonClick() {
            logger.debug("onSlideButtonClick");

            // Return back to timeline
            back();
        }

        // Rebuilds every layer up to the current state so the counts and lists no longer include
        // the deleted event.
        @Override
        public void onEventDeleted() {
            loadAndParseEvents();
        }

    };

    private EventManager.EventListener eventListener = new EventManager.EventListener() {

        // Refreshes only when one of the loaded months has the same month number as calendarTime
        // and the device is the selected one. The refresh runs on the main thread and repeats the
        // layer rebuild of loadAndParseEvents, but reuses the already loaded dates instead of
        // asking for another load.
        @Override
        public void eventLoadFinish(final String deviceUid, List<String> months) {
            boolean needUpdateCurrentCalendar = false;
            // check if current month events are loaded
            // months are formatted as yyyyMM
            for (String month : months) {
                // Only characters 4 and 5 are parsed. A string ending in 03 gives 3, which matches
                // when calendarTime's MONTH is 2, because Calendar months start at 0.
                int monthInt = Integer.valueOf(month.substring(4, 6));
                if (monthInt == calendarTime.get(Calendar.MONTH) + 1) {
                    needUpdateCurrentCalendar = true;
                    break;
                }
            }

            if (needUpdateCurrentCalendar && deviceUid.equals(selectedProfile.uid)) {
                // pass deviceUid to mainHandler
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SatDeviceProfile profile = getCurrentProfile();
                        if(profile != null) {
                            selectedProfile = profile;

                            if (state.level >= State.CALENDAR.level) {
                                EventManager eventManager = EventManager.getInstance();
                                // Dates are read for the uid that finished loading, which the
                                // check above tied to the selected profile.
                                eventDates = eventManager.getDatesContainEvent(deviceUid);

                                boolean isScrollToTop = (state == State.CALENDAR);
                                launch(State.CALENDAR, isScrollToTop);
                            }

                            if (state.level >= State.TIMELINE.level) {
                                countEventsAtEachHour();
                                boolean isScrollToTop = (state == State.TIMELINE);
                                launch(State.TIMELINE, isScrollToTop);
                            }

                            if (state.level == State.HOURLY_TIMELINE.level) {
                                loadEventsAtSelectedHour();
                                launch(State.HOURLY_TIMELINE, true);
                            }
                        }
                    }
                });
            }
        }

        // Only the two list-fetch error codes produce a hint, and only for the selected device
        // while the fragment is visible and attached. The new message merges with the current one:
        // if the Google-failure hint is showing and the device fails, the combined message
        // replaces it, and the reverse holds too. Any other current text gives the single-source
        // message.
        @Override
        public void eventLoadFail(final String deviceUid, final EventManager.EventSourceType sourceType, final int error) {
            // Loads fail on a worker thread, so the check and the hint run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Show Error hint for permanent error
                    if (deviceUid.equals(selectedProfile.uid)) {
                        // Check the visibility but the error is permanent error
                        if (isVisible() &&
                                (error == SatManagerJni.ERROR_CODE_GET_GOOGLE_EVENT_LIST_FAIL || error == SatManagerJni.ERROR_CODE_GET_DEVICE_EVENT_LIST_FAIL)) {
                            String eventLoadErrorMessage = "";
                            Activity activity = getActivity();
                            if (activity != null) {
                                // Display message according to source type
                                String currentErrorHintMessage = errorHint.getCurrentMessage();
                                if (sourceType == EventManager.EventSourceType.DEVICE) {
                                    if (currentErrorHintMessage != null
                                            && currentErrorHintMessage
                                                    .equals(failToFetchEventFromGoogleMessage)) {
                                        eventLoadErrorMessage = failToFetchEventFromDeviceAndGoogleMessage;
                                    } else {
                                        eventLoadErrorMessage = failToFetchEventFromDeviceMessage;
                                    }
                                } else if (sourceType == EventManager.EventSourceType.GOOGLE) {
                                    if (currentErrorHintMessage != null
                                            && currentErrorHintMessage
                                                    .equals(failToFetchEventFromDeviceMessage)) {
                                        eventLoadErrorMessage = failToFetchEventFromDeviceAndGoogleMessage;
                                    } else {
                                        eventLoadErrorMessage = failToFetchEventFromGoogleMessage;
                                    }
                                }

                                errorHint.show(eventLoadErrorMessage);
                            }// activity != null
                        }// isVisible
                    }// deviceUid
                }
            });
        }
    };

    /**
     * Returns whether a layer was popped. Whenever the state ends as CALENDAR, including when it
     * already was, the calendar is launched again with isScrollToTop so it re-renders monthly.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = back();
        if (state == State.CALENDAR) {
            launch(state, true);
        }
        return result;
    }
}
