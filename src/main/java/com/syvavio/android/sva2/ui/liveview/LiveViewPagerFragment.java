/*
 * Hosts a pager with one live-view page per device profile from the fragment arguments, or a
 * single NoDeviceFragment page when that list is empty. Page position is kept in step with an
 * attached Navigator activity both ways: navigator selections move the pager, and selections that
 * followed a settling scroll are reported back. Page fragments implement ViewPagerInnerFragment
 * and are told enter() when they become current on resume or once a scroll comes to rest, and
 * leave() when replaced or on pause. Each selection or resume also refreshes the title, landscape
 * layout and new-firmware prompt for the current device.
 */
package com.syvavio.android.sva2.ui.liveview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.navigate.Navigator;
import com.syvavio.android.sva2.ui.setting.SettingsActivity;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.view.ViewPagerIndicator;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.Set;

public class LiveViewPagerFragment extends Fragment {
    /**
     * Contract every page fragment must meet: getItem casts each page to it, so a page class
     * without it fails with ClassCastException; controlEnabled chooses between the device name and
     * the generic live view title.
     */
    public static interface ViewPagerInnerFragment {
        public void enter();

        public void leave();

        public boolean controlEnabled();
    }

    private Tracker mTracker;
    private ViewPagerIndicator viewPagerIndicator;
    private LiveviewViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private Navigator navigator;
    /**
     * Page fragments by position, filled lazily as the adapter builds each page;
     * FragmentPagerAdapter calls getItem only when its child fragment manager has no fragment for
     * that position, so every lookup here is null-checked.
     */
    private SparseArray<ViewPagerInnerFragment> innerFragments = new SparseArray<ViewPagerInnerFragment>();

    private ArrayList<SatDeviceProfile> satDeviceProfiles;
    /**
     * Index of the page last given enter(); leave() goes to this index on the next settle and in
     * onPause.
     */
    private int savedCurrentItem;

    ConfigLoader configLoader = ConfigLoader.getInstance();
    /**
     * Read once at construction; when false, mTracker is never set and no screen hit is sent.
     */
    boolean analyticsEnable = configLoader.getBoolean("google.google_analytics");

    public static final String ARGS_PROFILES = "LiveViewPagerFragment.Args.Profiles";

    private Navigator.OnNavigatorListener onNavigatorListener = new Navigator.OnNavigatorListener() {
        @Override
        public void onNavigatorItemSelected(int itemPosition, long itemId) {
            // Selections while the fragment is not visible are dropped; onStart reads the
            // navigator's current item and applies it instead.
            if (isVisible())
                viewPager.setCurrentItem(itemPosition);
        }

    };

    private ViewPagerIndicator.OnPageChangeListener pageChangeListener = new ViewPagerIndicator.OnPageChangeListener() {
        // scrolled marks that a SETTLING state came before the next selection;
        // innerFragmentChanged marks a selection whose leave/enter has not yet run.
        private boolean scrolled, innerFragmentChanged;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The flag is read only in onPageSelected, so only a selection that follows a SETTLING
            // state is forwarded to the navigator.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                scrolled = true;
            } else if (innerFragmentChanged && state == ViewPager.SCROLL_STATE_IDLE) {
                innerFragmentChanged = false;
                // leave previous page and enter current page
                ViewPagerInnerFragment innerFragment = innerFragments.get(savedCurrentItem);
                if (innerFragment != null)
                    innerFragment.leave();

                int currentItem = viewPager.getCurrentItem();
                innerFragment = innerFragments.get(currentItem);
                if (innerFragment != null)
                    innerFragment.enter();
                savedCurrentItem = currentItem;
            }
        }

        @Override
        public void onPageSelected(int position) {
            innerFragmentChanged = true;
            // Reset so each settle reports at most one selection to the navigator.
            if (scrolled) {
                scrolled = false;
                if (navigator != null)
                    navigator.setSelectedNavigatorItem(position);
            }

            // Orientation, title and firmware prompt are refreshed on every selection, so the
            // firmware dialog can appear each time a device with a pending update becomes the
            // current page.
            int orientation = getResources().getConfiguration().orientation;
            handleScreenOrientation(orientation);
            updateUserInterface();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing Navigator is linked; otherwise navigator stays null and
        // every use of it is skipped.
        if (activity instanceof Navigator) {
            navigator = (Navigator) activity;
            navigator.addOnNavigatorListener(onNavigatorListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the arguments must hold the profile list under ARGS_PROFILES, since
        // hasDevice, getCount and updateUserInterface read it without a null check.
        satDeviceProfiles = getArguments().getParcelableArrayList(ARGS_PROFILES);
        if (analyticsEnable) {
            MainApplication application = (MainApplication) getActivity().getApplication();
            mTracker = application.getDefaultTracker();
        }
        // Created once per fragment instance and attached to each new pager in onCreateView; its
        // page fragments live in the child fragment manager.
        pagerAdapter = new LiveViewPagerAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_view_pager,
                                         container, false);
        viewPager = (LiveviewViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        viewPagerIndicator =
                (ViewPagerIndicator) rootView.findViewById(R.id.viewPagerIndicator);
        viewPagerIndicator.setViewPager(viewPager);
        viewPagerIndicator.setOnPageChangeListener(pageChangeListener);
        int bgstylecolor = User.getCustomColor(getActivity(), "bgstylecolor");
        rootView.setBackgroundColor(bgstylecolor);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (navigator != null) {
            int pos = navigator.getSelectedNavigatorItem();
            // A negative position means the navigator has no selection, so the pager keeps its own
            // item.
            if (pos >= 0)
                viewPager.setCurrentItem(pos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (analyticsEnable) {
            mTracker.setScreenName("live view page");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // adjust layout according to device orientation
        int orientation = getResources().getConfiguration().orientation;
        handleScreenOrientation(orientation);
        updateUserInterface();

        int currentItem = viewPager.getCurrentItem();
        // Only a page the adapter has already built is entered here; getItem instead passes the
        // ready argument to the page that is current when it is created.
        ViewPagerInnerFragment innerFragment = innerFragments.get(currentItem);
        if (innerFragment != null)
            innerFragment.enter();
        savedCurrentItem = currentItem;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses savedCurrentItem rather than the pager's current item, so the page that actually
        // received enter() gets the matching leave().
        ViewPagerInnerFragment innerFragment = innerFragments.get(savedCurrentItem);
        if (innerFragment != null)
            innerFragment.leave();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (navigator != null) {
            // Unregistered and cleared so a detached fragment no longer moves its pager on
            // navigator selections.
            navigator.removeOnNavigatorListener(onNavigatorListener);
            navigator = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleScreenOrientation(newConfig.orientation);
    }

    private boolean hasDevice() {
        return satDeviceProfiles.size() > 0;
    }

    // Handle system layout if device orientation is changed
    private void handleScreenOrientation(int orientation) {
        // Orientations other than landscape and portrait leave the top bar and indicator as they
        // are.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // When device orientation changes to landscape, hide action bar and
            // page indicator
            UiUtils.hideTopBar(getActivity());
            setLayoutVisibility(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // when device orientation changes to portrait, show action bar and
            // page indicator
            UiUtils.showTopBar(getActivity());
            setLayoutVisibility(true);
        }
    }

    // Set layout visibility
    private void setLayoutVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden indicator also gives up its layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;

        viewPagerIndicator.setVisibility(visibility);

    }

    public class LiveViewPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        public LiveViewPagerAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
            this.context = fragment.getActivity();
        }

        @Override
        public Fragment getItem(int position) {
            boolean ready = false;
            Fragment subfragment;

            // With no profiles getCount returns 1, so position 0 is the only page; every other
            // position indexes satDeviceProfiles directly.
            if (!hasDevice() && position == 0) {
                subfragment = Fragment.instantiate(context, NoDeviceFragment.class.getName(), null);
            } else {
                Bundle args = new Bundle();
                args.putInt(LiveViewFragment.LIVE_VIEW_FRAGMENT_ARGS_POSITION, position);
                args.putParcelable(LiveViewFragment.LIVE_VIEW_FRAGMENT_ARGS_PROFILE, satDeviceProfiles.get(position));
                // The page built for the current item gets the ready argument and triggers a UI
                // refresh, because an earlier refresh from onResume or a selection returned early
                // while its entry was absent.
                if (viewPager.getCurrentItem() == position) {
                    args.putBoolean(LiveViewFragment.LIVE_VIEW_FRAGMENT_ARGS_IS_READY, true);
                    ready = true;
                }
                subfragment = Fragment.instantiate(context, LiveViewFragment.class.getName(), args);
            }

            innerFragments.put(position, (ViewPagerInnerFragment) subfragment);
            if (ready)
                updateUserInterface();
            return subfragment;
        }

        @Override
        public int getCount() {
            // Example: three profiles give three pages; none gives one page for the no-device
            // placeholder.
            return hasDevice() ? satDeviceProfiles.size() : 1;
        }
    }

    private void updateUserInterface() {
        int position = viewPager.getCurrentItem();
        ViewPagerInnerFragment innerFragment = innerFragments.get(position);
        // Returns early before the current page is built or when there are no profiles, which also
        // keeps get(position) off an empty list on the no-device page.
        if (innerFragment == null || satDeviceProfiles.size() == 0)
            return;

        SatDeviceProfile profile = satDeviceProfiles.get(position);

        // update action bar title
        if (innerFragment.controlEnabled()) {
            getActivity().setTitle(profile.name);
        } else {
            getActivity().setTitle(getResources().getText(R.string.title_live_view));
        }

        // Captured as final so the Update handler checks and passes the uid of the device that was
        // current when the dialog opened.
        final String uid = profile.uid;

        FirmwareManager firmwareManager = FirmwareManager.getInstance();
        // Checked on each refresh, so the navigation activity's new-firmware indicator is shown or
        // cleared to match the current device.
        if (firmwareManager.deviceHasNewFirmware(uid)) {
            NavigationActivity.showHasNewFirmware();
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.new_firmware_message)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            Bundle bundle = new Bundle();
                            FirmwareManager firmwareManager = FirmwareManager.getInstance();
                            // This page's device; once its update is gone, Settings opens
                            // without the extra.
                            if (firmwareManager.deviceHasNewFirmware(uid)) {
                                bundle.putString(MainActivity.ARGS_FIRMWARE_UPDATE_UID, uid);
                                intent.putExtras(bundle);
                            }
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else
            NavigationActivity.dismissHasNewFirmware();
    }



}
