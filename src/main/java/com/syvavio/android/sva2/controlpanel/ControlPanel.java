/*
 * Builds and drives the on-screen control panel for one camera device: a paged row of command
 * buttons, a pan/tilt/zoom pad and a display-mode selector. setParentView is the entry point; it
 * inflates the three layouts, reads the device's feature list, builds the command buttons, wires
 * the views and installs touch handlers, in that order, because each step uses fields set by the
 * one before. Button clicks turn into PtzCommands or ChangeDisplayModeCommand requests sent
 * through the device's DeviceClient. Replies update cameraDisplayMode and are posted to
 * mainHandler, which enables every mode button except the one now active. Command state listeners
 * keep PTZ, display mode and ePTZ mutually consistent and report ePTZ changes to an optional
 * weakly held Callback.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.dm.ChangeDisplayModeCommand;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceModuleCommand;
import com.syvavio.sat.dm.PtzCommands;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPanel {
    private static final Logger logger = LoggerFactory.getLogger(ControlPanel.class);
    /**
     * Action codes passed to switchViewFlipper to choose which way the flipper pages on a released
     * touch.
     */
    private static final int VIEW_FLIPPER_SHOW_NEXT = 0;
    private static final int VIEW_FLIPPER_SHOW_PREVIOUS = 1;

    /**
     * Receives ePTZ activation changes. It is held only through a WeakReference, so the caller
     * must keep its own strong reference or notifications silently stop.
     */
    public interface Callback {
        public void controlPanelCommandActivated(
                ControlPanelCommand command, boolean activated);
    };
    private enum PtzFocusView {
        DOUBLE_LEFT ("double_left"),
        DOUBLE_RIGHT ("double_right"),
        TRIPLE_TOP ("triple_top"),
        TRIPLE_LEFT ("triple_left"),
        TRIPLE_RIGHT ("triple_right");

        private String mode;
        PtzFocusView(String mode) {
            this.mode = mode;
        }
        public String toString() {
            return mode;
        }
    };

    /**
     * Each string is compared by exact match against entries of the device's comma-separated
     * feature list in getDeviceFeatures and initCommands.
     */
    private enum CameraFeature {
        AUDIO ("audio"),
        MOVE_HORIZONTAL ("pan"),
        MOVE_VERTICAL ("tilt"),
        ZOOM ("zoom"),
        MOVE_TO_HOME ("home"),
        DISPLAY_MODE ("fisheye_multiwindow");

        private String feature;
        CameraFeature(String feature) {
            this.feature = feature;
        }
        public String toString() {
            return feature;
        }
    }

    private Activity activity;
    private SatDeviceProfile profile;

    // features
    private List<String> features;

    // view group
    private LinearLayout controlPanelMain;
    private LinearLayout controlPanelSub;
    private RelativeLayout ptzControlLayout;

    // views
    private ViewFlipper controlPanelViewFlipper;
    private RelativeLayout displayModeControlLayout;
    private ImageView controlPanelLeftArrowButton;
    private ImageView controlPanelRightArrowButton;

    // ptz
    private boolean hasPan = false;
    private boolean hasTilt = false;
    private boolean hasZoom = false;
    private boolean hasHome = false;
    private ImageButton ptzLeftButton;
    private ImageButton ptzRightButton;
    private ImageButton ptzUpButton;
    private ImageButton ptzDownButton;

    private ImageButton ptzUpLeftButton;
    private ImageButton ptzUpRightButton;
    private ImageButton ptzDownLeftButton;
    private ImageButton ptzDownRightButton;

    private ImageButton ptzZoomInButton;
    private ImageButton ptzZoomOutButton;

    private ImageButton ptzHomeButton;

    // display mode
    private ImageView broadModeButton;
    private ImageView doubleModeButton;
    private ImageView tripleModeButton;

    private ControlPanelController controller;

    // buttons per row
    private static int rowButtonsCount = 4;
    /**
     * Number of pages in the view flipper, 1 or 2. It is bumped in initCommands and read by
     * updateArrowVisibility to know which index is the last page.
     */
    private int controlPanelLayoutCount = 1;

    // commands
    private ControlPanelCommand eptzCommand;
    private ControlPanelCommand ptzCommand;
    private ControlPanelCommand displayModeCommand;
    private ControlPanelCommand muteCommand;
    private ControlPanelCommand recordingCommand;
    private ControlPanelCommand talkCommand;
    private ControlPanelCommand snapshotCommand;

    //CALLBACKS
    private WeakReference<Callback> callbackReference;

    // VARIABLES
    private ChangeDisplayModeCommand.DisplayMode cameraDisplayMode;

    // CONSTRUCTOR
    public ControlPanel(Activity activity, SatDeviceProfile profile) {
        this.activity = activity;
        this.profile = profile;
    }

    /**
     * The three int arguments are layout resource ids inflated here, and the ViewGroups are the
     * parents they are attached to. This must run before any other public method, since they all
     * dereference views or commands created in this chain.
     */
    public void setParentView (ViewGroup panelMainView,
                               ViewGroup panelSubView,
                               ViewGroup ptzControlView,
                               int panelMain,
                               int panelSub,
                               int ptzControl) {    // need to pass layout id
        // Inflating with a null root means the layout params of each XML root are dropped, so
        // addView below gives each panel its parent's default params.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controlPanelMain = (LinearLayout) inflater.inflate(panelMain, null);
        controlPanelSub = (LinearLayout) inflater.inflate(panelSub, null);
        ptzControlLayout = (RelativeLayout) inflater.inflate(ptzControl, null);

        controlPanelViewFlipper = (ViewFlipper) controlPanelMain.findViewById(R.id.viewFlipper);

        if (controlPanelMain == null || controlPanelSub == null
                || ptzControlLayout == null) {
            return;
        }

        panelMainView.addView(controlPanelMain);
        panelSubView.addView(controlPanelSub);
        ptzControlView.addView(ptzControlLayout);

        // Order matters: initCommands needs the feature flags, initViews calls
        // updateArrowVisibility, which needs the page count from initCommands, and
        // initOnclickFunctions needs the arrow and mode views found by initViews.
        getDeviceFeatures();
        initCommands();
        initViews();
        initOnclickFunctions();
    }

    /**
     * Only the main and sub panels are affected; the PTZ pad's visibility is driven separately by
     * PtzCommandListener.
     */
    public void setControlPanelVisibility(int visibility) {
        controlPanelMain.setVisibility(visibility);
        controlPanelSub.setVisibility(visibility);
    }

    /**
     * Finds the arrow and display-mode views. Each PTZ button gets its PtzCommands.Action as the
     * view tag, which ptzButtonsClickListener reads back on click. The diagonal buttons need both
     * pan and tilt.
     */
    private void initViews() {
        // find all views
        displayModeControlLayout = (RelativeLayout) controlPanelSub.findViewById(R.id.displayModeControlLayout);
        controlPanelLeftArrowButton = (ImageView) controlPanelMain.findViewById(R.id.controlPanelLeftArrow);
        controlPanelRightArrowButton = (ImageView) controlPanelMain.findViewById(R.id.controlPanelRightArrow);

        if (hasPan) {
            ptzLeftButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzLeft);
            ptzLeftButton.setTag(PtzCommands.Action.GO_LEFT);
            ptzLeftButton.setOnClickListener(ptzButtonsClickListener);
            ptzRightButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzRight);
            ptzRightButton.setTag(PtzCommands.Action.GO_RIGHT);
            ptzRightButton.setOnClickListener(ptzButtonsClickListener);
        }

        if (hasTilt) {
            ptzUpButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzUp);
            ptzUpButton.setTag(PtzCommands.Action.GO_UP);
            ptzUpButton.setOnClickListener(ptzButtonsClickListener);
            ptzDownButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzDown);
            ptzDownButton.setTag(PtzCommands.Action.GO_DOWN);
            ptzDownButton.setOnClickListener(ptzButtonsClickListener);
        }

        if (hasPan && hasTilt) {
            ptzUpLeftButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzUpLeft);
            ptzUpLeftButton.setTag(PtzCommands.Action.GO_UPLEFT);
            ptzUpLeftButton.setOnClickListener(ptzButtonsClickListener);
            ptzUpRightButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzUpRight);
            ptzUpRightButton.setTag(PtzCommands.Action.GO_UPRIGHT);
            ptzUpRightButton.setOnClickListener(ptzButtonsClickListener);
            ptzDownLeftButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzDownLeft);
            ptzDownLeftButton.setTag(PtzCommands.Action.GO_DOWNLEFT);
            ptzDownLeftButton.setOnClickListener(ptzButtonsClickListener);
            ptzDownRightButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzDownRight);
            ptzDownRightButton.setTag(PtzCommands.Action.GO_DOWNRIGHT);
            ptzDownRightButton.setOnClickListener(ptzButtonsClickListener);
        }

        if (hasZoom) {
            ptzZoomInButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzZoomIn);
            ptzZoomInButton.setTag(PtzCommands.Action.ZOOM_IN);
            ptzZoomInButton.setOnClickListener(ptzButtonsClickListener);
            ptzZoomOutButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzZoomOut);
            ptzZoomOutButton.setTag(PtzCommands.Action.ZOOM_OUT);
            ptzZoomOutButton.setOnClickListener(ptzButtonsClickListener);
        }

        if (hasHome) {
            ptzHomeButton = (ImageButton) this.ptzControlLayout.findViewById(R.id.ptzHome);
            ptzHomeButton.setTag(PtzCommands.Action.GO_HOME);
            ptzHomeButton.setOnClickListener(ptzButtonsClickListener);
        }

        // display mode
        broadModeButton = (ImageView) controlPanelSub.findViewById(R.id.broadMode);
        doubleModeButton = (ImageView) controlPanelSub.findViewById(R.id.doubleMode);
        tripleModeButton = (ImageView) controlPanelSub.findViewById(R.id.tripleMode);

        // The tag carries the target mode to displayModeButtonsClickListener, so one listener
        // serves all three mode buttons.
        broadModeButton.setTag(ChangeDisplayModeCommand.DisplayMode.BROAD);
        doubleModeButton.setTag(ChangeDisplayModeCommand.DisplayMode.DOUBLE);
        tripleModeButton.setTag(ChangeDisplayModeCommand.DisplayMode.TRIPLE);

        updateArrowVisibility();
    }

    /**
     * Builds every command button in display order, registers each with the controller under its
     * position index, and splits them across at most two flipper pages. Example: an unshared
     * device with audio and pan but no display mode and no recording config gives eptz, talk, ptz,
     * snapshot and mute, so 5 commands on two pages.
     */
    private void initCommands() {
        //create commands' GUI
        List<ControlPanelCommand> buttonCommands = new ArrayList<ControlPanelCommand>();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Button width is based on the shorter screen side
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Takes the shorter screen side whatever the orientation. Example: 1080x1920 in portrait
        // gives height 1080, and 1920x1080 in landscape keeps height 1080, so buttonWidth is 216
        // either way.
        if (width < height) {
            height = displayMetrics.widthPixels;
        }

        int buttonWidth = height / 5;

        SatManager satManager = SatManager.getInstance();
        SatDevice device = satManager.getSatDevice(profile.uid);
        // Shared devices lose the talk, PTZ, display-mode and recording buttons below; ePTZ,
        // snapshot and mute are added regardless.
        boolean isShared = device != null && device.isShared();

        controller = new ControlPanelController();

        // ePTZ is always created, which is why updateCommandsUiStatus calls it without a null
        // check.
        eptzCommand = new EptzCommand(activity, buttonWidth);
        EptzCommandListener eptzCommandListener = new EptzCommandListener();
        eptzCommand.setStateListener(eptzCommandListener);
        buttonCommands.add(eptzCommand);

        //add talking
        if(!isShared && features.contains(CameraFeature.AUDIO.toString())) {
            talkCommand = new TalkCommand(activity, buttonWidth, profile);
            buttonCommands.add(talkCommand);
        }

        //add PTZ Command
        if (!isShared && (hasPan || hasTilt || hasZoom || hasHome)) {
            ptzCommand = new PtzCommand(activity, buttonWidth);
            PtzCommandListener ptzCommandListener = new PtzCommandListener();
            ptzCommand.setStateListener(ptzCommandListener);
            buttonCommands.add(ptzCommand);
        }

        {
            String name;

            // Snapshots are named after the device MAC address when SatManager knows the device,
            // and after the profile uid otherwise.
            if (device != null) {
                name = device.macAddress;
            } else {
                name = profile.uid;
            }
            snapshotCommand = new SnapshotCommand(activity, buttonWidth, name);
            buttonCommands.add(snapshotCommand);
        }

        if (!isShared && features.contains(CameraFeature.DISPLAY_MODE.toString())) {
            displayModeCommand = new DisplayModeCommand(activity, buttonWidth);
            DisplayModeCommandListener displayModeCommandListener = new DisplayModeCommandListener();
            displayModeCommand.setStateListener(displayModeCommandListener);
            buttonCommands.add(displayModeCommand);
        }

        muteCommand = new MuteCommand(activity, buttonWidth);
        buttonCommands.add(muteCommand);

        ConfigLoader configLoader = ConfigLoader.getInstance();
        // Recording is switched on by the app configuration key, not by the device feature list.
        boolean recordEnabled = configLoader.getBoolean("control_panel.record");
        if (!isShared && recordEnabled) {
            recordingCommand = new RecordingCommand(activity, buttonWidth);
            buttonCommands.add(recordingCommand);
        }

        LinearLayout linearLayout1 = new LinearLayout(activity);
        linearLayout1.setGravity(Gravity.CENTER);
        LinearLayout linearLayout2 = null;
        // The second row exists only when there are more commands than fit in one row. It is
        // non-null whenever the else branch in the loop runs, because an index of rowButtonsCount
        // or more implies size is larger than rowButtonsCount.
        if (buttonCommands.size() > rowButtonsCount) {
            linearLayout2 = new LinearLayout(activity);
            linearLayout2.setGravity(Gravity.CENTER);
        }

        for (int i=0; i<buttonCommands.size(); i++) {
            if (i < rowButtonsCount) {
                linearLayout1.addView(buttonCommands.get(i).createView());
            } else {
                linearLayout2.addView(buttonCommands.get(i).createView());
            }

            // The controller index equals the button's position in the combined list, so it shifts
            // when optional commands are absent.
            controller.setCommand(i, buttonCommands.get(i));
        }

        controlPanelViewFlipper.addView(linearLayout1);

        if (buttonCommands.size() > rowButtonsCount) {
            controlPanelViewFlipper.addView(linearLayout2);
            controlPanelLayoutCount++;
        }
    }

    private void initOnclickFunctions() {
        // switch view flipper
        controlPanelLeftArrowButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchViewFlipper(v, event, VIEW_FLIPPER_SHOW_PREVIOUS);
                return true;
            }
        });
        controlPanelRightArrowButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchViewFlipper(v, event, VIEW_FLIPPER_SHOW_NEXT);
                return true;
            }
        });

        // display mode
        broadModeButton.setOnClickListener(displayModeButtonsClickListener);
        doubleModeButton.setOnClickListener(displayModeButtonsClickListener);
        tripleModeButton.setOnClickListener(displayModeButtonsClickListener);
    }

    /**
     * ACTION_DOWN shows a pressed background. ACTION_UP pages the flipper, refreshes the arrow
     * states and clears the background. ACTION_CANCEL only clears the background, so a cancelled
     * gesture never changes the page.
     */
    private void switchViewFlipper(View v, MotionEvent event, int action) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.color.macaron_controlpanel_arrow_disable);
                break;
            case MotionEvent.ACTION_UP:
                if (action == VIEW_FLIPPER_SHOW_NEXT) {
                    controlPanelViewFlipper.showNext();
                } else {
                    controlPanelViewFlipper.showPrevious();
                }
                updateArrowVisibility();
                v.setBackgroundResource(0);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundResource(0);
                break;
            default:
                break;
        }
    }

    /**
     * Disables the left arrow on the first page and the right arrow on the last. With one page,
     * index 0 is also the last index, so both arrows end up disabled.
     */
    private void updateArrowVisibility() {
        int index = controlPanelViewFlipper.getDisplayedChild();

        if (index == 0) {
            controlPanelLeftArrowButton.setEnabled(false);
        } else {
            controlPanelLeftArrowButton.setEnabled(true);
        }

        if (index == (controlPanelLayoutCount - 1)) {
            controlPanelRightArrowButton.setEnabled(false);
        } else {
            controlPanelRightArrowButton.setEnabled(true);
        }
    }

    ////////////////////////////
    ///    BUTTON HANDLERS   ///
    ////////////////////////////

    private View.OnClickListener ptzButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SatManager satManager = SatManager.getInstance();
            SatDevice satDevice = satManager.getSatDevice(profile.uid);

            PtzCommands ptzCommand = new PtzCommands((PtzCommands.Action)v.getTag(), "");
            DeviceClient deviceClient = satDevice.getDeviceClient();

            deviceClient.invoke(ptzCommand);
        }
    };

    private View.OnClickListener displayModeButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChangeDisplayModeCommand.DisplayMode newMode = (ChangeDisplayModeCommand.DisplayMode)v.getTag();

            changeDisplayMode(newMode);
        }
    };

    /**
     * Sends a mode change only once cameraDisplayMode is known, so getDisplayMode must have had a
     * reply first. The reply goes to commandHandler, which updates the state; this method does not
     * change cameraDisplayMode itself.
     */
    private void changeDisplayMode(ChangeDisplayModeCommand.DisplayMode newMode) {
        if (cameraDisplayMode == null) {
            logger.debug("Can not get camera display mode OR newMode = currentMode");
            return;
        }

        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(profile.uid);
        DeviceClient deviceClient = satDevice.getDeviceClient();

        ChangeDisplayModeCommand changeDisplayModeCommand = new ChangeDisplayModeCommand(newMode);
        changeDisplayModeCommand.setCommandCallback(commandHandler);

        deviceClient.invoke(changeDisplayModeCommand);
    }

    /**
     * Parses an ampersand-separated key=value reply. Example: "DisplayMode=double&x=1" yields key
     * DisplayMode and value "double", upper-cased to DOUBLE. Other keys are ignored, and a value
     * naming no DisplayMode makes valueOf throw IllegalArgumentException.
     */
    private DeviceClient.CommandCallback commandHandler = new DeviceClient.CommandCallback() {
        @Override
        public void onExecuteFinished(String tag, Object arg) {
            String content = (String) arg;
            Pattern pattern = Pattern.compile("(\\w+)=(.+)");
            String[] results = content.split("&");
            for (String line : results) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (key.equals("DisplayMode")) {
                        ChangeDisplayModeCommand.DisplayMode newMode = ChangeDisplayModeCommand.DisplayMode.valueOf(value.toUpperCase());
                        updateDisplayModeButtonStatus(newMode);
                        cameraDisplayMode = newMode;
                    }
                }
            }
        }

        @Override
        public void onErrorOccurred(String tag, String errorMessage, int errno) {
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructed ControlPanel, so
     * button changes run there whatever thread delivers the command callback. It first enables all
     * three buttons, then disables the one for the active mode so it cannot be picked again.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ChangeDisplayModeCommand.DisplayMode newDisplayMode = (ChangeDisplayModeCommand.DisplayMode) message.obj;

            broadModeButton.setEnabled(true);
            doubleModeButton.setEnabled(true);
            tripleModeButton.setEnabled(true);

            switch (newDisplayMode) {
                case BROAD:
                    broadModeButton.setEnabled(false);
                    break;
                case DOUBLE:
                    doubleModeButton.setEnabled(false);
                    break;
                case TRIPLE:
                    tripleModeButton.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The only path to mainHandler; callers pass the mode reported by the camera.
     */
    private void updateDisplayModeButtonStatus(ChangeDisplayModeCommand.DisplayMode newDisplayMode) {
        Message message = new Message();
        message.obj = newDisplayMode;
        mainHandler.sendMessage(message);
    }

    /**
     * Requests the device "status" module and reads the "displaymode" JSON field, upper-cased,
     * into cameraDisplayMode before refreshing the mode buttons. A malformed reply is swallowed
     * and leaves the previous mode in place; a field that names no DisplayMode makes valueOf
     * throw.
     */
    public void getDisplayMode() {
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(profile.uid);
        DeviceClient deviceClient = satDevice.getDeviceClient();

        DeviceModuleCommand deviceModuleCommand = new DeviceModuleCommand("status");
        deviceModuleCommand.setCommandCallback(new DeviceClient.CommandCallback() {
            @Override
            public void onExecuteFinished(String tag, Object arg) {
                String content = (String) arg;
                try {
                    JSONObject json = new JSONObject(content);
                    ChangeDisplayModeCommand.DisplayMode newMode = ChangeDisplayModeCommand.DisplayMode.valueOf(json.getString("displaymode").toUpperCase());
                    cameraDisplayMode = newMode;
                    updateDisplayModeButtonStatus(cameraDisplayMode);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onErrorOccurred(String tag, String errorMessage, int errno) {
            }
        });

        deviceClient.invoke(deviceModuleCommand);
    }

    /**
     * Must run before initCommands and initViews, which both branch on the features list and the
     * has* flags set here.
     */
    private void getDeviceFeatures() {
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(profile.uid);

        // Features are a comma-separated list matched by exact string. An entry with surrounding
        // spaces matches no CameraFeature. A device SatManager does not know has none.
        String[] cameraFeature = satDevice != null ? satDevice.features.split(",") : new String[0];
        features = Arrays.asList(cameraFeature);

        this.hasPan = features.contains(CameraFeature.MOVE_HORIZONTAL.toString());
        this.hasTilt = features.contains(CameraFeature.MOVE_VERTICAL.toString());
        this.hasZoom = features.contains(CameraFeature.ZOOM.toString());
        this.hasHome = features.contains(CameraFeature.MOVE_TO_HOME.toString());
    }

    /**
     * Each check mirrors the one in initViews, so only buttons that were actually looked up are
     * touched. It requires setParentView to have run first.
     */
    public void hidePtzButtons() {
        if (hasPan) {
            this.ptzLeftButton.setVisibility(View.INVISIBLE);
            this.ptzRightButton.setVisibility(View.INVISIBLE);
        }

        if (hasTilt) {
            this.ptzUpButton.setVisibility(View.INVISIBLE);
            this.ptzDownButton.setVisibility(View.INVISIBLE);
        }

        if (hasPan && hasTilt) {
            this.ptzUpLeftButton.setVisibility(View.INVISIBLE);
            this.ptzUpRightButton.setVisibility(View.INVISIBLE);
            this.ptzDownLeftButton.setVisibility(View.INVISIBLE);
            this.ptzDownRightButton.setVisibility(View.INVISIBLE);
        }

        if (hasZoom) {
            this.ptzZoomInButton.setVisibility(View.INVISIBLE);
            this.ptzZoomOutButton.setVisibility(View.INVISIBLE);
        }

        if (hasHome) {
            this.ptzHomeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Exact inverse of hidePtzButtons, using the same flag checks, so a hide and show pair
     * restores every wired button.
     */
    public void showPtzButtons() {
        if (this.hasPan) {
            this.ptzLeftButton.setVisibility(View.VISIBLE);
            this.ptzRightButton.setVisibility(View.VISIBLE);
        }

        if (this.hasTilt) {
            this.ptzUpButton.setVisibility(View.VISIBLE);
            this.ptzDownButton.setVisibility(View.VISIBLE);
        }

        if (this.hasPan && this.hasTilt) {
            this.ptzUpLeftButton.setVisibility(View.VISIBLE);
            this.ptzUpRightButton.setVisibility(View.VISIBLE);
            this.ptzDownLeftButton.setVisibility(View.VISIBLE);
            this.ptzDownRightButton.setVisibility(View.VISIBLE);
        }

        if (this.hasZoom) {
            this.ptzZoomInButton.setVisibility(View.VISIBLE);
            this.ptzZoomOutButton.setVisibility(View.VISIBLE);
        }

        if (hasHome) {
            this.ptzHomeButton.setVisibility(View.VISIBLE);
        }
    }

    // listener
    private class DisplayModeCommandListener implements ControlPanelCommand.StateListener {
        public void stateChanged(int oldState, int newState) {
            if (newState==DisplayModeCommand.State.DISABLE.stateId)
                displayModeControlLayout.setVisibility(View.INVISIBLE);
            else {
                displayModeControlLayout.setVisibility(View.VISIBLE);

                //Disable Ptz Command
                if (ptzCommand != null && ((PtzCommand)ptzCommand).getState() == PtzCommand.State.ENABLE) {
                    ((PtzCommand)ptzCommand).onClick();
                }
            }
        }
    }

    /**
     * Disabling hides the PTZ pad. Enabling shows it only when the device lacks display mode or
     * the mode is unknown or not BROAD; in BROAD the pad stays hidden. When it is shown, an active
     * display-mode selector is turned off by replaying its click.
     */
    private class PtzCommandListener implements ControlPanelCommand.StateListener {
        public void stateChanged(int oldState, int newState) {
            if (newState== PtzCommand.State.DISABLE.stateId)
                ptzControlLayout.setVisibility(View.INVISIBLE);
            else if (!features.contains(CameraFeature.DISPLAY_MODE.toString()) || cameraDisplayMode == null || cameraDisplayMode != ChangeDisplayModeCommand.DisplayMode.BROAD) {
                ptzControlLayout.setVisibility(View.VISIBLE);
                //Disable Display Mode Command
                if (features.contains(CameraFeature.DISPLAY_MODE.toString()) && ((DisplayModeCommand)displayModeCommand).getState()==DisplayModeCommand.State.ENABLE) {
                    ((DisplayModeCommand)displayModeCommand).onClick();
                }
            }
        }
    }

    /**
     * Activating ePTZ disables the PTZ button and deactivating re-enables it, and each change is
     * reported to the callback with the matching flag when one is still reachable.
     */
    private class EptzCommandListener implements ControlPanelCommand.StateListener {
        public void stateChanged(int oldState, int newState) {
            if (newState== EptzCommand.State.DISABLE.stateId) {
                if (ptzCommand != null)
                    ptzCommand.setEnable(true);

                Callback callback = getCallback();

                if (callback != null)
                    callback.controlPanelCommandActivated(eptzCommand, false);
            } else {
                if (ptzCommand != null)
                    ptzCommand.setEnable(false);

                Callback callback = getCallback();

                if (callback != null)
                    callback.controlPanelCommandActivated(eptzCommand, true);
            }
        }
    }

    /**
     * Delegates to the talk command held by the controller; nothing happens when the device got no
     * talk button because it is shared or lacks audio.
     */
    public void startTwoWayAudio() {
        TalkCommand talkCommand = controller.getTalkCommand();

        if (talkCommand != null)
            talkCommand.startTwoWayAudio();
    }

    public void stopTwoWayAudio() {
        TalkCommand talkCommand = controller.getTalkCommand();

        if (talkCommand != null)
            talkCommand.stopTwoWayAudio();
    }

    /**
     * Builds divider overlays for a split view: null for BROAD; a 3-pixel-wide full-height white
     * strip for DOUBLE; for TRIPLE, a 3-pixel-tall full-width strip plus a 3-pixel-wide strip
     * placed below it.
     */
    private View getGridView(ChangeDisplayModeCommand.DisplayMode displayMode) {
        RelativeLayout v = new RelativeLayout(activity);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        switch (displayMode) {
            case BROAD:
                v = null;
                break;
            case DOUBLE:
                TextView tv = new TextView(activity);
                tv.setLayoutParams(new ViewGroup.LayoutParams(3, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundColor(Color.WHITE);
                v.addView(tv);
                break;
            case TRIPLE:
                TextView tv1 = new TextView(activity);
                // The explicit id lets the second strip's RelativeLayout.BELOW rule refer to the
                // first one.
                tv1.setId(1);
                tv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
                tv1.setGravity(Gravity.CENTER);
                tv1.setBackgroundColor(Color.WHITE);

                TextView tv2 = new TextView(activity);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(3, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.BELOW, tv1.getId());
                tv2.setLayoutParams(lp2);
                tv2.setGravity(Gravity.CENTER_HORIZONTAL);
                tv2.setBackgroundColor(Color.WHITE);

                v.addView(tv1);
                v.addView(tv2);

                break;
        }

        return v;
    }

    /**
     * Refreshes the ePTZ button, which always exists, and the PTZ button only when it was created.
     */
    public void updateCommandsUiStatus() {
        eptzCommand.updateUiStatus();
        if (ptzCommand != null) ptzCommand.updateUiStatus();
    }

    private View getPtzFocusView(PtzFocusView state) {
        RelativeLayout layout = new RelativeLayout(activity);

        if (state.equals(PtzFocusView.DOUBLE_LEFT.toString())) {

        } else if (state.equals(PtzFocusView.DOUBLE_RIGHT.toString())) {

        } else if (state.equals(PtzFocusView.TRIPLE_TOP.toString())) {

        } else if (state.equals(PtzFocusView.TRIPLE_LEFT.toString())) {

        } else if (state.equals(PtzFocusView.TRIPLE_RIGHT.toString())) {

        }

        return layout;
    }

    // CALLBACK
    public void setCallback(Callback callback) {
        this.callbackReference = new WeakReference<Callback>(callback);
    }

    /**
     * Returns null when no callback was set or when the registered one has already been
     * garbage-collected, so callers must always null-check the result.
     */
    public Callback getCallback() {
        Callback callback = null;

        if (callbackReference != null)
            callback = callbackReference.get();

        return callback;
    }
}
