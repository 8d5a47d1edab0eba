/*
 * Hosts the main screen: a tab host with live view, event and option fragments, plus a custom
 * action bar whose spinner picks one camera. onCreate builds the camera profile list first,
 * because the tab arguments and the spinner are both built from it and share that one list object,
 * so a spinner position is also an index into the list the tabs hold. Spinner selections are
 * passed to registered OnNavigatorListeners and saved as the last-viewed camera, while an observer
 * on each camera's stream service keeps the spinner's status lights current. reloadNavigationItems
 * refreshes names in place, and onDestroy removes the observers and the snackbar receiver added
 * during setup.
 */
package com.syvavio.android.sva2.ui.navigate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.app.listener.ScreenListener;
import com.syvavio.android.sva2.ui.OnBackPressedListener;
import com.syvavio.android.sva2.ui.event.EventSectionFragment;
import com.syvavio.android.sva2.ui.liveview.LiveViewPagerFragment;
import com.syvavio.android.sva2.ui.navigate.DeviceNavigationItem.LightState;
import com.syvavio.android.sva2.ui.option.OptionSectionFragment;
import com.syvavio.android.sva2.ui.setting.SettingsActivity;
import com.syvavio.android.sva2.ui.tutorial.TutorialActivity;
import com.syvavio.android.sva2.ui.vha.AppSelectActivity;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.ui.MacaronToast;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatDevice.SatDeviceStatus;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.event.EventManager;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the Navigator for its fragments: they register OnNavigatorListeners here and read or
 * change the spinner position through the interface methods.
 */
public class NavigationActivity extends FragmentActivity implements Navigator {
    private static final Logger logger = LoggerFactory.getLogger(NavigationActivity.class);

    public static final int REQUEST_CODE_GOOGLE_AUTH_ACTIVITY = 0;

    public SyvavioMacaronSnackbar snackbar;
	private FragmentTabHost tabHost;
	private TabWidget tabWidget;
	private ArrayList<SatDeviceProfile> satDeviceProfiles;
	/**
	 * A set, so registering the same listener twice still gives one callback per selection.
	 */
	private Set<OnNavigatorListener> onNavigatorListeners = new HashSet<OnNavigatorListener>();
	private Spinner actionbarDevicesSpinner;
	private ImageButton settingButton;
	private ImageButton tutorialButton;
	private UserPreferences userPreferences = UserPreferences.getDefault();
	private DeviceNavigationAdapter deviceNavigationAdapter;
	/**
	 * Built by initNavigator in the same order as satDeviceProfiles, so an item's index matches
	 * its profile and its spinner position; streamServiceObserver changes the items' light states
	 * in place.
	 */
	private List<DeviceNavigationItem> deviceNavigationItems;
	private ImageView shareDeviceIcon;
	private Tracker mTracker;
	private ScreenListener screenListener;
    ConfigLoader analyticsConfigLoader= ConfigLoader.getInstance();
    /**
     * Read once when the activity object is created; mTracker is only fetched when this is true,
     * and onResume uses it only under the same flag.
     */
    boolean analyticsEnable= analyticsConfigLoader.getBoolean("google.google_analytics");

    ConfigLoader liteConfigLoader = ConfigLoader.getInstance();
    /**
     * When false, createTabSpec hides every tab indicator; the tabs still exist and code such as
     * onBackPressed can still switch between them.
     */
    boolean navigationTabEnable = liteConfigLoader.getBoolean("liveview.navigationTab");
    /**
     * isLite and litePid pick which uids appear: with isLite true only uids containing litePid,
     * otherwise only uids not containing it.
     */
    boolean isLite = liteConfigLoader.getBoolean("app.lite");
    String litePid = liteConfigLoader.getString("lite.cameraPID");

    //for vha hopping
	private String hoppingDeviceUid;
	/**
	 * This is static, so showHasNewFirmware and dismissHasNewFirmware act on the button of
	 * whichever instance ran initNavigator last. Calling them before any instance has run
	 * initNavigator throws a NullPointerException.
	 */
	private static ImageButton firmwareUpdateButton;
	/**
	 * Title, icon, fragment class and arguments for one tab, kept by tag in tabSpecInfos so
	 * onTabChangeListener can look the title up later.
	 */
	private static class TabSpecInfo {
	    public int titleId;
	    public int iconId;
	    public Class<?> cls;
	    public Bundle bundle;
	}
	
	/**
	 * tabSpecInfos is a TreeMap, so tabs are added in the string order of these tags (Section1,
	 * Section2, Section4) and tab 0 is always TAG_TAB_1, the live view.
	 */
	private static final String TAG_TAB_1 = "Tab.Section1";
	private static final String TAG_TAB_2 = "Tab.Section2";
	private static final String TAG_TAB_4 = "Tab.Section4";
	private Map<String, TabSpecInfo> tabSpecInfos;

    /**
     * Intent extras: a hop uid in MainActivity.Args.Uid wins; otherwise a firmware-update uid
     * opens SettingsActivity on top with that uid and no hop uid is kept; otherwise
     * MainActivity.Args.LastView.Uid becomes the hop uid. initNavigator later selects the spinner
     * item whose uid matches the hop uid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the screen content from a layout resource. The resource will be inflated, adding all top-level views to the
        // screen.
        setContentView(R.layout.activity_navigation);

        if(analyticsEnable){
            MainApplication application = (MainApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	String firmwareUpdateUid = bundle.getString("MainActivity.Args.FirmwareUpdate.Uid");

        	if(bundle.getString("MainActivity.Args.Uid") != null)
        		hoppingDeviceUid = bundle.getString("MainActivity.Args.Uid");
        	else if (firmwareUpdateUid != null) {
        		Intent intent = new Intent(NavigationActivity.this, SettingsActivity.class);
            	Bundle firmwareArgs = new Bundle();
            	firmwareArgs.putString("MainActivity.Args.FirmwareUpdate.Uid", firmwareUpdateUid);
            	intent.putExtras(firmwareArgs);
            	startActivity(intent);
        	}

        	else if(bundle.getString("MainActivity.Args.LastView.Uid") != null)
        		hoppingDeviceUid = bundle.getString("MainActivity.Args.LastView.Uid");
        }
        
        // Created before its receiver is registered below; onDestroy unregisters the same
        // receiver.
        snackbar = new SyvavioMacaronSnackbar(this);

        // initSatDeviceProfiles must run before the next two calls, which both read
        // satDeviceProfiles; checkIsShareDevice needs the spinner and shareDeviceIcon that
        // initNavigator sets up.
        initSatDeviceProfiles();
        initTabHost();
		initNavigator();  // for action bar and the device navigation

		checkIsShareDevice();
		// register the broadcast receiver for snack bar
		registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());

		View rootView = this.getWindow().getDecorView().getRootView();
        int color = User.getCustomColor(this, "bgstylecolor");
        rootView.setBackgroundColor(color);
    }

    /**
     * Clears the application's isVHA flag on every start, asks FirmwareManager for fresh update
     * information, and applies tab bar visibility for the current orientation, as
     * onConfigurationChanged does for later changes.
     */
    @Override
    public void onStart() {
        super.onStart();	

        ((MainApplication)this.getApplication()).isVHA = false;

        // check is there any new firmware for the details page
        checkHasNewFirmware();

        // update UI if orientation changed
        int orientation = this.getResources().getConfiguration().orientation;
        handleScreenOrientation(orientation);
    }

	@Override
	protected void onResume() {
		super.onResume();

        if(analyticsEnable) {
            // mTracker is non-null here because onCreate fetched it under the same flag.
            mTracker.setScreenName("First cover page");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // close the activity when the screen turns off
        boolean reloadEnable = ConfigLoader.getInstance().getBoolean("app.reloadlist");
        if (reloadEnable && screenListener == null){
            // One ScreenListener for the activity's life, begun at the first resume and ended in
            // onDestroy; the screen turns off after the pause, so it outlives pauses.
            screenListener = new ScreenListener(this);
            screenListener.begin(new ScreenListener.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                }

                @Override
                public void onScreenOff() {
                    finish();
                }

                @Override
                public void onUserPresent() {
                }
            });
        }
	}

    /**
     * With app.reloadlist set, the activity also finishes once its UI is hidden, such as when the
     * user leaves the app.
     */
    @Override
       public void onTrimMemory(int level) {
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                // the UI is no longer visible
                boolean reloadEnable = ConfigLoader.getInstance().getBoolean("app.reloadlist");
                if (reloadEnable){
                    finish();
                }
            }
        }

	/**
	 * Undoes the setup of onCreate and onResume: dismisses a visible event snackbar, unregisters
	 * the receiver registered in onCreate, ends the screen listener if onResume made one, and
	 * removes the stream service observers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(SyvavioMacaronSnackbarInfo.isVisible())
			snackbar.dismissEventSnackbar(false);
		unregisterReceiver(snackbar.getDvevBroadcastReceiver());
		if (screenListener != null) {
			screenListener.end();
		}
        deinitNavigator();
	}

	@Override
    public void onBackPressed() {
		// tell the fragments to deal with back event at first,
		// if fragments cannot deal with this event, do super.onBackPressed().
		boolean handledByFragments = false;
		String tagId = tabHost.getCurrentTabTag();
		Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(tagId);
		// The visible tab's fragment gets back first; a tab other than tab 0 that does not consume
		// it switches to tab 0.
		if (fragment != null && fragment instanceof OnBackPressedListener
				&& fragment.isVisible() && null != tagId) {
			handledByFragments = ((OnBackPressedListener) fragment).onBackPressed();
			// Example: on the event tab, a fragment returning false switches to the live view tab
			// and the back press ends there; a further back press on the live view tab falls
			// through to the code below.
			if (!handledByFragments && !tagId.equals(TAG_TAB_1)) {
				handledByFragments = true;
				tabHost.setCurrentTab(0);
			}
		}
		if (!handledByFragments) {
			// With app.VHA set, back leaves for AppSelectActivity in a fresh task, clearing this
			// one, instead of the normal back behaviour.
			boolean isVHA = ConfigLoader.getInstance().getBoolean("app.VHA");
			if (isVHA) {
				Intent intent = new Intent(this, AppSelectActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				super.onBackPressed();
			}
		}
    }
	// handle the orientation changed event
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        handleScreenOrientation(newConfig.orientation);
	}

    /**
     * Only a result for REQUEST_CODE_GOOGLE_AUTH_ACTIVITY with RESULT_OK is handled; its
     * isBindSuccess extra, false when absent, picks which toast is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MacaronToast macaronToast = new MacaronToast(this);
        if (requestCode == REQUEST_CODE_GOOGLE_AUTH_ACTIVITY && resultCode == Activity.RESULT_OK) {
            boolean isBindSuccess = data.getBooleanExtra("isBindSuccess", false);
            if (isBindSuccess) {
                macaronToast.showToast(false, "Binding successfully");
            } else {
                macaronToast.showToast(true, "Binding failed");
            }
        }
    }

	/**
	 * Rebuilds the profile list and replaces the field: each filtered uid becomes a profile named
	 * after its first non-null service ("None" if there is none), the rest are sorted by
	 * SatDeviceProfile's own ordering, and the favorite device, if it is among them, is put first.
	 * Example: uids C, A, B with favorite B give [B, A, C] when that ordering ranks A before C.
	 * Local events are also initialised for every listed uid.
	 */
	private void initSatDeviceProfiles() {
        ArrayList<SatDeviceProfile> satDeviceProfiles = new ArrayList<SatDeviceProfile>();
        String favoriteDevice = (String) userPreferences.get(UserPreferences.Key.MY_FAVORITE_DEVICE);
        SatDeviceProfile favoriteDeviceProfile = null;

        // load the list of devices & events
        EventManager eventManager = EventManager.getInstance();
        // The event directory is set before the loop calls initLocalEvent for each uid.
        eventManager.setEventDir(StorageCenter.getDefault().EVENT_DIR);
        SatManager satManager = SatManager.getInstance();

        //filter the camera
        ArrayList<String> uidlist = new ArrayList<String>();
        for (String uid : satManager.getAllUids()) {
            if (isLite) {
                if (uid.contains(litePid))
                    uidlist.add(uid);
            }else{
                if (! uid.contains(litePid))
                    uidlist.add(uid);
            }
        }

        for (String uid : uidlist) {
        	SatDevice satDevice = satManager.getSatDevice(uid);
        	
        	String name = "None";
            for (SatService satservice : satDevice.getSatServices()) {
                if (satservice != null) {
                	name = satservice.name;
                	break;
                }
            }
        	
            SatDeviceProfile deviceProfile = new SatDeviceProfile(
                    uid,
                    "CM",
                    name,
                    satDevice.isShared());

            // The favorite gets its own profile and is kept out of the list, so sorting cannot
            // move it.
            if (uid.equals(favoriteDevice)) {
                favoriteDeviceProfile = new SatDeviceProfile(
                        uid,
                        "CM",
                        name,
                        satDevice.isShared());
            } else {
                satDeviceProfiles.add(deviceProfile);
            }

            eventManager.initLocalEvent(uid);
        }

		// Sort all remaining items, except the favorite device
		Collections.sort(satDeviceProfiles);

		// Re-add the favorite device
		// But it is possible for there to be no favorite device
        if (favoriteDevice != null && !favoriteDevice.equals("") && favoriteDeviceProfile != null)
            satDeviceProfiles.add(0, favoriteDeviceProfile);
		// The field now points to a new list; reloadNavigationItems keeps the old one beforehand
		// because the tabs hold it.
		this.satDeviceProfiles = satDeviceProfiles;
	}
	
	/**
	 * Describes the three tabs, then sets up the FragmentTabHost with the support fragment manager
	 * and the content container before adding them. The tab change listener is attached only after
	 * setCurrentTab(0), so the initial tab does not go through onTabChangeListener and its
	 * orientation and title are not set by it.
	 */
	private void initTabHost() {
	    tabSpecInfos = new TreeMap<String, TabSpecInfo>();
	    TabSpecInfo tabSpecInfo = null;
	    Bundle args = null;
	    
	    // Live View Tab
	    tabSpecInfo = new TabSpecInfo();
	    tabSpecInfo.titleId = R.string.title_live_view;
	    tabSpecInfo.iconId = R.drawable.tab_icon_live_view;
	    tabSpecInfo.cls = LiveViewPagerFragment.class;
	    args = new Bundle();
	    // Every tab receives the same list object, which reloadNavigationItems updates in place.
	    args.putParcelableArrayList(
	            "LiveViewPagerFragment.Args.Profiles", 
	            satDeviceProfiles);
	    tabSpecInfo.bundle = args;
	    tabSpecInfos.put(TAG_TAB_1, tabSpecInfo);
	    
	    // Event Tab
	    tabSpecInfo = new TabSpecInfo();
        tabSpecInfo.titleId = R.string.title_event;
        tabSpecInfo.iconId = R.drawable.tab_icon_event;
        tabSpecInfo.cls = EventSectionFragment.class;
        args = new Bundle();
        args.putParcelableArrayList(
                "EventSectionFragment.Args.Profiles", 
                satDeviceProfiles);
        tabSpecInfo.bundle = args;
        tabSpecInfos.put(TAG_TAB_2, tabSpecInfo);

	    // Option Tab
        tabSpecInfo = new TabSpecInfo();
        tabSpecInfo.titleId = R.string.title_option;
        tabSpecInfo.iconId = R.drawable.tab_icon_option;
        tabSpecInfo.cls = OptionSectionFragment.class;
        args = new Bundle();
        args.putParcelableArrayList(
                "OptionSectionFragment.Args.Profiles", 
                satDeviceProfiles);
        tabSpecInfo.bundle = args;
        tabSpecInfos.put(TAG_TAB_4, tabSpecInfo);
	    
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        for (Entry<String, TabSpecInfo> entry : tabSpecInfos.entrySet()) {
            String tag = entry.getKey();
            TabSpecInfo specInfo = entry.getValue();
            tabHost.addTab(
                    this.createTabSpec(
                            tag,
                            specInfo.titleId, 
                            specInfo.iconId), 
                    specInfo.cls, 
                    specInfo.bundle);
        }

        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(onTabChangeListener);
	}

	/**
	 * Inflates the indicator against the tab widget without attaching it, so it takes the widget's
	 * layout parameters, then fills icon and title, hides it when navigation tabs are disabled,
	 * and colours indicator and title with the user's tab bar colour.
	 */
	private TabSpec createTabSpec(String tag, int titleId, int iconId) {
		// custom tab view holding an icon and a title
    	LayoutInflater inflater = LayoutInflater.from(this);
		View tabIndicator = inflater.inflate(
                R.layout.macaron_tab_indicator, 
                tabHost.getTabWidget(),
				false);

        tabIndicator.findViewById(android.R.id.icon).setBackgroundResource(iconId);
		TextView titleTextView = (TextView) tabIndicator.findViewById(android.R.id.title);
		titleTextView.setText(titleId);
        if (!navigationTabEnable) tabIndicator.setVisibility(View.GONE);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(tabIndicator);

        int color = User.getCustomColor(this, "bgtabbarcolor");
        tabIndicator.setBackgroundColor(color);
        titleTextView.setBackgroundColor(color);

		return tabSpec;
	}
	
	private OnTabChangeListener onTabChangeListener = new OnTabChangeListener() {
	    @Override
	    public void onTabChanged(String tabId) {
	    	logger.debug("Click {}", tabId);
	    	
	    	// only the live view tab follows the sensor orientation
	    	int requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    	if (tabId.equals(TAG_TAB_1)) {
	    		requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	    	}
	    	
	    	// Example: switching to the event tab locks portrait, so a landscape screen rotates
	    	// back, and when that reaches onConfigurationChanged the tab bar is shown again.
	    	NavigationActivity.this.setRequestedOrientation(requestOrientation);
	    	
	        {
                // Tags not in tabSpecInfos leave the title unchanged.
                TabSpecInfo specInfo = tabSpecInfos.get(tabId);

                if (specInfo != null)
                {
                	setTitle(specInfo.titleId);
                }
	        }
	    }
	};
	
	// hide the tab view under landscape mode
	// show the tab view under portrait mode
	private void handleScreenOrientation(int orientation) {
	    // Values other than landscape or portrait leave the tab bar as it is.
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        tabWidget.setVisibility(View.GONE);
	    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        tabWidget.setVisibility(View.VISIBLE);
	    }
	}
	
	// initialize the spinner and listeners for each button
	private void initNavigator() {
		// Runs from onCreate and again from reloadNavigationItems; each run inflates a new action
		// bar view, rebinds the buttons including the static firmwareUpdateButton, and rebuilds
		// the items and adapter. Registering streamServiceObserver again on a rerun does not
		// double it, as java.util.Observable.addObserver ignores an observer it already holds.
		ActionBar actionBar = this.getActionBar();
		
		// Add a Re-configured Action Bar
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		RelativeLayout actionbarLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		actionbarDevicesSpinner = (Spinner) actionbarLayout.findViewById(R.id.devices_spinner);
		
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
	            Gravity.FILL);
		actionBar.setCustomView(actionbarLayout, layoutParams);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

        // when setting is clicked, go to SettingActivity
		tutorialButton = (ImageButton) actionbarLayout.findViewById(R.id.tutorial_button);
        settingButton = (ImageButton) actionbarLayout.findViewById(R.id.setting_button);
        shareDeviceIcon = (ImageView) actionbarLayout.findViewById(R.id.share_device_icon);
        // when the firmware update button is clicked,
        // pass the current device's uid to SettingsActivity
        firmwareUpdateButton = (ImageButton) actionbarLayout.findViewById(R.id.firmware_update_button);
        
        tutorialButton.setOnClickListener(onClickListener);
        settingButton.setOnClickListener(onClickListener);
        firmwareUpdateButton.setOnClickListener(onClickListener);

        ConfigLoader configLoader= ConfigLoader.getInstance();
        // The tutorialenable setting decides whether the tutorial button shows.
        boolean tutorialEnabled= configLoader.getBoolean("tutorialenable");
        int visibility = tutorialEnabled ? View.VISIBLE : View.GONE;
        tutorialButton.setVisibility(visibility);

        // get the navigation list size and the current selected item
	    SatManager satManager = SatManager.getInstance();
	    int nProfiles = satDeviceProfiles.size();
	    // The spinner is new and its adapter empty, so this is invalid and falls back to 0. A
	    // matching hop uid overrides it.
	    int selectedNavigationIndex = actionbarDevicesSpinner.getSelectedItemPosition();
	    if (selectedNavigationIndex < 0 || selectedNavigationIndex >= nProfiles) {
	        selectedNavigationIndex = 0;
	    }
	    
	    // Light state per profile: OFFLINE unless the device and its stream service exist and the
	    // device is online, then ONLINE if the stream is connected and CONNECTING if not.
	    deviceNavigationItems = new ArrayList<DeviceNavigationItem>();
	    for (int i = 0; i < nProfiles; i++) {
	        SatDeviceProfile deviceProfile = satDeviceProfiles.get(i);
	        
	    	LightState lightState = LightState.OFFLINE;
	    	SatDevice satDevice = satManager.getSatDevice(deviceProfile.uid);
	    	if (null != satDevice) {
    			SatService streamService = satDevice.getStreamService();
    			if (null != streamService) {
    				streamService.addObserver(streamServiceObserver);
    				
    				// if device has gone online
    		        if (satDevice.isOnline()) {
    		        	if (streamService.isConnected()) {
    		        		lightState = LightState.ONLINE;
    		        	} else {
    		        		lightState = LightState.CONNECTING;
    		        	}
    		        }
    			}
	    	}

	    	DeviceNavigationItem item = new DeviceNavigationItem(
	    			deviceProfile.uid,
	    			deviceProfile.name,
	    			lightState);
	    	deviceNavigationItems.add(item);

	        if (hoppingDeviceUid != null && hoppingDeviceUid.equals(deviceProfile.uid))
	        	selectedNavigationIndex = i;
	    }
        
        // Cleared so a later rebuild does not jump back to it; reloadNavigationItems sets a fresh
        // one before calling here.
        hoppingDeviceUid = null;

        // make the spinner work
        deviceNavigationAdapter = new DeviceNavigationAdapter(this, deviceNavigationItems);
		// The selection listener is attached before setSelection, so the chosen camera is passed
		// on to the navigator listeners.
		actionbarDevicesSpinner.setAdapter(deviceNavigationAdapter);
		actionbarDevicesSpinner.setOnItemSelectedListener(actionbarSpinnerSelectedListener);
		// With no profiles nothing is selected, getSelectedNavigatorItem reports -1, and
		// checkIsShareDevice then does nothing.
		if (nProfiles > 0)
		{
			// Marking the navigation item to be selected
			actionbarDevicesSpinner.setSelection(selectedNavigationIndex);
		}

        int color = User.getCustomColor(this, "bgtablecolor");
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}
    /**
     * Removes the observer from the stream service of each current profile's device; devices or
     * services that no longer exist are skipped.
     */
    private void deinitNavigator() {
	    SatManager satManager = SatManager.getInstance();
	    int nProfiles = satDeviceProfiles.size();
	    for (int i = 0; i < nProfiles; i++) {
	        SatDeviceProfile deviceProfile = satDeviceProfiles.get(i);
	    	SatDevice satDevice = satManager.getSatDevice(deviceProfile.uid);
	    	if (null != satDevice) {
    			SatService streamService = satDevice.getStreamService();
    			if (null != streamService) {
    				streamService.deleteObserver(streamServiceObserver);
    			}
	    	}
	    }
    }
	// set the action to each button
    private OnClickListener onClickListener = new OnClickListener() {
    	// One listener for all three buttons; the SettingsActivity intent is built up front and
    	// used by both the settings and the firmware cases.
    	@Override
        public void onClick(View v) {
        	Intent intent = new Intent(NavigationActivity.this, SettingsActivity.class);
        	Bundle bundle = new Bundle();
        	switch (v.getId()) {
        	case R.id.setting_button:
        		startActivity(intent);
        		break;
                case R.id.tutorial_button:
                    Intent tutorialIntent = new Intent(NavigationActivity.this, TutorialActivity.class);
                    startActivity(tutorialIntent);
                    break;
            case R.id.firmware_update_button:
        		FirmwareManager firmwareManager = FirmwareManager.getInstance();
        		String uid = getSelectedNavigatorItemUid();
        		
        		if (firmwareManager.deviceHasNewFirmware(uid)) {
        			// The current camera's uid; without an update for it, SettingsActivity opens
        			// without a uid.
        			bundle.putString("MainActivity.Args.FirmwareUpdate.Uid", uid);
        			intent.putExtras(bundle);
        		}
        		startActivity(intent);
        		break;
        	}	
		}
    };
    
	// let the action bar be responsive to the user input
    private Observer streamServiceObserver = new Observer() {
		// Called from whichever thread notifies the stream service; the item is changed directly,
		// but the adapter refresh is posted to the UI thread. Mapping: an online device gives
		// ONLINE if the stream is connected, else CONNECTING; an offline device gives ONLINE or
		// OFFLINE by connection and also rewrites the device status to match, so a connected
		// stream on an offline device marks it ONLINE.
		@Override
		public void update(Observable observable, Object data) {
	    	SatService streamService = (SatService) observable;
	        SatDevice satDevice = streamService.satDevice;
	        boolean isUpdate = false;
	        
	        String uid = satDevice.uid;
        	LightState lightState = LightState.OFFLINE;
	        if (satDevice.isOnline()) {
	        	if (streamService.isConnected()) {
	        		lightState = LightState.ONLINE;
	        	} else {
	        		lightState = LightState.CONNECTING;
	        	}
	        } else {
	        	if (streamService.isConnected()) {
	        		lightState = LightState.ONLINE;
	        	} else {
	        		lightState = LightState.OFFLINE;
	        	}

	        	if(streamService.isConnected()) {
	        		satDevice.status = SatDeviceStatus.ONLINE;
		        } else {
		        	satDevice.status = SatDeviceStatus.OFFLINE;
		        }
	        }
	        
	        // Items are matched by uid; an update for a camera not in the spinner changes nothing
	        // and triggers no refresh.
	        for (DeviceNavigationItem navigationItem : deviceNavigationItems) {
        		if (navigationItem.getId().equals(uid)) {
        			navigationItem.setLightState(lightState);
        			isUpdate = true;
        			break;
        		}
	        }
	        
	        if (isUpdate && null != deviceNavigationAdapter) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deviceNavigationAdapter.notifyDataSetChanged();
					}
				});
	        }
		}
    };

	/**
	 * Each registered listener gets the position and id; the last-viewed uid is stored inside the
	 * loop, so it is written once per listener and not at all when none are registered. The share
	 * icon is refreshed on every selection.
	 */
	private OnItemSelectedListener actionbarSpinnerSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			for (OnNavigatorListener listener : onNavigatorListeners) {
				listener.onNavigatorItemSelected(position, id);
				userPreferences.put(
				        UserPreferences.Key.MY_LASTVIEWED_DEVICE,
				        getSelectedNavigatorItemUid());
			}
		    checkIsShareDevice();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	@Override
	public void addOnNavigatorListener(OnNavigatorListener listener) {
		onNavigatorListeners.add(listener);
	}
	
	@Override
	public void removeOnNavigatorListener(OnNavigatorListener listener) {
		onNavigatorListeners.remove(listener);
	}

	/**
	 * Returns -1 when nothing is selected, as with an empty spinner.
	 */
	@Override
	public int getSelectedNavigatorItem() {
		return actionbarDevicesSpinner.getSelectedItemPosition();
	}

	/**
	 * A position change reaches actionbarSpinnerSelectedListener and through it the navigator
	 * listeners.
	 */
	@Override
	public void setSelectedNavigatorItem(int position) {
		actionbarDevicesSpinner.setSelection(position);
	}

	/**
	 * No loading view is kept here; both loading methods are empty.
	 */
	@Override
	public void showLoadingView() {
	}

	@Override
	public void dismissLoadingView() {
	}

	/**
	 * Spinner positions index satDeviceProfiles directly because the items were built from it in
	 * order; a position of -1 makes the list lookup throw an IndexOutOfBoundsException.
	 */
	public String getSelectedNavigatorItemUid() {
		int index = getSelectedNavigatorItem();
	    SatDeviceProfile deviceProfile = satDeviceProfiles.get(index);
		return deviceProfile.uid;
	}
	
	// The tabs index the list they were given by the picker's position: the reloaded profiles (a
	// renamed camera's new name) take their places in it, and the hop uid keeps the picker on the
	// camera it showed.
	public void reloadNavigationItems() {
	    // The old list is saved before initSatDeviceProfiles replaces the field, and the hop uid
	    // is read while the spinner still matches it. Each reloaded profile then overwrites the
	    // entry with the same uid: given [A "Old", B] and reloaded [A "New", B], entry 0 becomes A
	    // "New". Cameras added or removed since are neither added to nor removed from the list,
	    // and its order is kept.
	    ArrayList<SatDeviceProfile> given = satDeviceProfiles;
	    hoppingDeviceUid = getSelectedNavigatorItemUid();
	    initSatDeviceProfiles();
	    for (SatDeviceProfile profile : satDeviceProfiles) {
	        for (int i = 0; i < given.size(); i++) {
	            if (given.get(i).uid.equals(profile.uid))
	                given.set(i, profile);
	        }
	    }
	    // Pointing the field back at the shared list keeps the spinner,
	    // getSelectedNavigatorItemUid and the tabs on the same indices.
	    satDeviceProfiles = given;
		initNavigator();
	}

	/**
	 * Only asks FirmwareManager to refresh its update list; the button itself is shown or hidden
	 * through the static methods below.
	 */
	private void checkHasNewFirmware() {
		FirmwareManager firmwareManager = FirmwareManager.getInstance();
		firmwareManager.checkUpdateList();
	}

	/**
	 * Only changes visibility; the click handler checks for an update for the selected camera on
	 * its own.
	 */
	public static void showHasNewFirmware() {
		firmwareUpdateButton.setVisibility(View.VISIBLE);
	}

	public static void dismissHasNewFirmware() {
		firmwareUpdateButton.setVisibility(View.GONE);
	}

	/**
	 * Shows the share icon when the selected camera is shared; with no selection (-1) the icon is
	 * left as it is.
	 */
	private void checkIsShareDevice() {
		int index = getSelectedNavigatorItem();

		if(index >= 0) {
			SatManager satManager = SatManager.getInstance();
			SatDeviceProfile deviceProfile = satDeviceProfiles.get(index);

			SatDevice satDevice = satManager.getSatDevice(deviceProfile.uid);

			//share device is ready, show the icon
			int visibility = (satDevice.isShared()) ? View.VISIBLE : View.GONE;
			shareDeviceIcon.setVisibility(visibility);
		}
	}
}
