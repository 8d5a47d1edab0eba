/*
 * Shows the diaries of one device profile in two levels: a calendar that highlights the dates
 * holding a diary, and a timeline for one chosen date stacked over it. The profile is the entry of
 * the argument list at the index selected in the host Navigator. onStart and navigator selections
 * call loadAndParseDiaries, which asks DiaryManager for the dates and rebuilds or updates each
 * child fragment up to the current State. If the dates are not ready, a loading view is shown, and
 * the diary listener reloads on the main thread once that profile's load finishes.
 */
package com.syvavio.android.sva2.ui.diary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.ui.OnBackPressedListener;
import com.syvavio.android.sva2.ui.calendar.CalendarFragment;
import com.syvavio.android.sva2.ui.navigate.Navigator;
import com.syvavio.sat.diary.DiaryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class DiarySectionFragment extends Fragment implements OnBackPressedListener {

    public static final String ARGS_PROFILES = "DiarySectionFragment.Args.Profiles";

    private Handler mainHandler;
    private Navigator navigator;
    private ArrayList<SatDeviceProfile> satDeviceProfiles = new ArrayList<SatDeviceProfile>();
    private SatDeviceProfile selectedProfile;
    private DiaryManager diaryManager;
    /**
     * Null means the dates for selectedProfile were not available at the last load;
     * diaryLoadFinish reloads only while it is null.
     */
    private Collection<Date> diaryDates;
    private Date selectedDate;
    private State state;

    private Navigator.OnNavigatorListener onNavigatorListener = new Navigator.OnNavigatorListener() {

        @Override
        public void onNavigatorItemSelected(int itemPosition, long itemId) {
            // Selections made while the fragment is hidden are ignored; the next onStart loads the
            // selected profile anyway.
            if (isVisible()) {
                loadAndParseDiaries();
            }
        }
    };

    private CalendarFragment.Callback calendarCallback = new CalendarFragment.Callback() {

        @Override
        public void onCalendarDateSelected(Date date) {
            selectedDate = date;
            state = State.TIMELINE;
            // render is false, so the calendar is not switched to its weekly form here; the
            // timeline is only pushed into the second holder.
            launch(state, false);
        }

        @Override
        public void onCalendarMonthChanged(Calendar time) {
        }

        @Override
        public void exitWeeklyCalendar() {
            DiarySectionFragment.this.back();
        }
    };

    private DiaryManager.DiaryListener diaryListener = new DiaryManager.DiaryListener() {

        @Override
        public void diaryLoadFinish(String uid) {
            // Finish events for other profiles are dropped, and so are late ones once dates are
            // already known.
            if (uid.equals(selectedProfile.uid)) {
                if (diaryDates == null) {
                    // mainHandler was created in onCreate, so the reload runs on that thread's
                    // looper whatever thread reports the finish.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Not once detached (no navigator); a stopped fragment makes no commit
                            // here, as its child fragments exist from onStart on.
                            if (navigator != null) {
                                loadAndParseDiaries();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void diaryLoadFail(String uid) {
            // The navigator is gone once the fragment is detached.
            if (navigator != null && uid.equals(selectedProfile.uid)) {
                navigator.dismissLoadingView();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getCurrentProfile and loadDiaries call navigator without a null check, so loading relies
        // on this branch having run.
        if (activity instanceof Navigator) {
            navigator = (Navigator) activity;
            navigator.addOnNavigatorListener(onNavigatorListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            satDeviceProfiles = bundle.getParcelableArrayList(ARGS_PROFILES);
        }
        if (satDeviceProfiles == null) {
            satDeviceProfiles = new ArrayList<SatDeviceProfile>();
        }
        // Each creation starts at the calendar level, whatever the child back stack holds.
        state = State.CALENDAR;
        mainHandler = new Handler();
        diaryManager = DiaryManager.getInstance();
        diaryManager.setDiaryDir(StorageCenter.getDefault().DIARY_DIR);
        diaryManager.setDiaryListener(diaryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view, and the child holders that launch commits into do
        // not exist.
        return container == null ? null : inflater.inflate(R.layout.fragment_diary_section, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadAndParseDiaries();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (navigator != null) {
            navigator.dismissLoadingView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (navigator != null) {
            // Clearing navigator is what the diary listener checks to skip work after detach.
            navigator.removeOnNavigatorListener(onNavigatorListener);
            navigator = null;
        }
    }

    /**
     * Looks up the child for state by its tag. If there is none, one is created and committed with
     * replace plus a back stack entry, into holder 1 for the calendar or holder 2 for the
     * timeline. If it exists, it is only updated. On the first onStart the calendar is created and
     * committed; later calls just refresh its highlighted dates.
     */
    private void launch(State state, boolean render) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(state.id);
        boolean stacked = fragment == null;
        int holderId = R.id.diarySectionFragmentHolder1;
        switch (state) {
        case CALENDAR:
            if (fragment == null) {
                fragment = CalendarFragment.newFragment(calendarCallback);
            }
            CalendarFragment calendarFragment = (CalendarFragment) fragment;
            calendarFragment.setHighlightDates(diaryDates);
            if (render) {
                calendarFragment.renderMonthlyCalendar();
            }
            break;
        case TIMELINE:
            if (fragment == null) {
                fragment = DiaryTimelineFragment.newFragment();
            }
            DiaryTimelineFragment timelineFragment = (DiaryTimelineFragment) fragment;
            timelineFragment.setUidAndDateHint(selectedProfile.uid, selectedDate);
            if (render) {
                // The calendar is looked up by its tag here; loadAndParseDiaries always launches
                // CALENDAR before TIMELINE.
                Fragment calendarFrag = fragmentManager.findFragmentByTag(State.CALENDAR.id);
                ((CalendarFragment) calendarFrag).renderWeeklyCalendar();
            }
            holderId = R.id.diarySectionFragmentHolder2;
            break;
        }
        if (stacked) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(holderId, fragment, state.id).addToBackStack(null).commit();
        }
    }

    /**
     * Only the timeline level goes back: state drops to CALENDAR and the top child back stack
     * entry is popped. At CALENDAR it returns false, leaving the back press to the caller.
     */
    private boolean back() {
        boolean handled = false;
        switch (state) {
        case TIMELINE:
            state = State.CALENDAR;
            getChildFragmentManager().popBackStack();
            handled = true;
            break;
        default:
            break;
        }
        return handled;
    }

    /**
     * Levels decide which children are refreshed. At TIMELINE (level 2), diaries load, the
     * calendar updates without render, then the timeline is updated and the calendar drawn weekly.
     * At CALENDAR (level 1) only the first step runs, with a monthly render.
     */
    private void loadAndParseDiaries() {
        SatDeviceProfile profile = getCurrentProfile();
        if (profile != null) {
            selectedProfile = profile;
            if (state.level >= State.CALENDAR.level) {
                loadDiaries();
                boolean render = state == State.CALENDAR;
                launch(State.CALENDAR, render);
            }
            if (state.level >= State.TIMELINE.level) {
                boolean render = state == State.TIMELINE;
                launch(State.TIMELINE, render);
            }
        }
    }

    private SatDeviceProfile getCurrentProfile() {
        // A negative index means nothing is selected, so no profile is returned and
        // loadAndParseDiaries does nothing.
        int selectedIndex = navigator.getSelectedNavigatorItem();
        SatDeviceProfile profile = null;
        if (selectedIndex >= 0) {
            profile = satDeviceProfiles.get(selectedIndex);
        }
        return profile;
    }

    private void loadDiaries() {
        DiaryManager diaryManager = DiaryManager.getInstance();
        diaryManager.loadDiaries(selectedProfile.uid);
        // Null dates show the loading view; diaryLoadFinish later reloads and the view is
        // dismissed on that pass.
        diaryDates = diaryManager.getDatesContainDiary(selectedProfile.uid);
        if (diaryDates != null) {
            navigator.dismissLoadingView();
        } else {
            navigator.showLoadingView();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = back();
        // This also runs when back was not handled, so the monthly calendar is redrawn even when
        // the press goes on to the host.
        if (state == State.CALENDAR) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(state.id);
            if (fragment instanceof CalendarFragment) {
                ((CalendarFragment) fragment).renderMonthlyCalendar();
            }
        }
        return handled;
    }

    /**
     * id is the tag of each child fragment; level orders depth so that loadAndParseDiaries
     * refreshes every level up to the current one.
     */
    private enum State {
        CALENDAR("State.Calendar", 1), TIMELINE("State.Timeline", 2);

        private int level;
        private final String id;

        private State(String id, int level) {
            this.id = id;
            this.level = level;
        }
    }
}
