package com.syvavio.android.sva2.ui.option;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.DeviceConfiguration;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.NotAvailableFragment;
import com.syvavio.android.sva2.ui.OnBackPressedListener;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.dialog.SingleChoiseDialogFragment;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.navigate.Navigator;
import com.syvavio.android.sva2.ui.setting.SettingConfig;
import com.syvavio.android.sva2.ui.setting.SettingsListFragment;
import com.syvavio.android.ui.MacaronToast;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceHttpRequest;
import com.syvavio.sat.dm.DeviceLiveStreamCommand;
import com.syvavio.sat.event.EventManager;
import com.syvavio.sat.user.Logout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionSectionFragment extends Fragment implements OnBackPressedListener {

  private enum State {
    NOT_AVAILABLE("State.NotAvailable"),
    SETTINGS("State.Settings");

    private final String id;

    private State(String id) {
      this.id = id;
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(OptionSectionFragment.class);

  public static final String ARGS_PROFILES = "OptionSectionFragment.Args.Profiles";

  public static final int SETTING_CONFIG_NOTIFICATION_POSITION = 1;
  // Youtube Video Stream
  private CamreaBroadcastInfo camreaBroadcastInfoData;
  ProgressDialog progressDialog;

  public static final String LIVE_STREAM_CREATE = "LIVE_STREAM_CREATE";
  public static final String LIVE_STREAM_BOOKED = "LIVE_STREAM_BOOKED";
  public static final String LIVE_STREAM_STARTING = "LIVE_STREAM_STARTING";

  private String youtubeStatus;

  private static final String DEVICE_FEATURE_AP_MODE = "ap";
  private static final String DEVICE_FEATURE_SD = "sd_card_manage";
  private static final String DEVICE_FEATURE_LIVE_STREAM = "live_broadcast";
  private static final String DEVICE_FEATURE_DETECTION = "ivs";

  private ArrayList<SatDeviceProfile> satDeviceProfiles;
  private SatDeviceProfile selectedProfile;

  private Navigator navigator;

  private State state;

  private String currentFavoriteDevice;

  private Activity navigationActivity;

  private int renameResultCode = 1;

  private int selectedItem;

  public final int GOOGLE_LOGIN_REQUEST_CODE_PICK_ACCOUNT = 220;
  public final int REQUEST_CODE_GRANT_PERMISSION = 330;
  private String email;
  private String token;
  private int camreaRequestCount = 0;

  private String scope =
      "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl";
  private SatDevice satDevice;

  private final int CAMERA_COMMAND_FAILURE = 100;

  private int defaultVideoQualityItem;

  private boolean notificationEnabled;

  private List<String> videoQualityPurposes = new ArrayList<>();

  private CharSequence[] videoQualityItems = new CharSequence[0];

  private SettingConfig notificationSettingConfig;

  private List<SettingConfig> settingConfigs = new ArrayList<>();

  private UserPreferences userPreferences = UserPreferences.getDefault();

  private DeviceConfiguration deviceConfiguration;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof Navigator) {
      navigator = ((Navigator) activity);
      navigator.addOnNavigatorListener(onNavigatorListener);
      this.navigationActivity = activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    currentFavoriteDevice =
        (String) userPreferences.get(UserPreferences.Key.MY_FAVORITE_DEVICE);

    Bundle bundle = getArguments();
    if (bundle != null) {
      satDeviceProfiles =
          bundle.getParcelableArrayList(OptionSectionFragment.ARGS_PROFILES);
    }

    if (satDeviceProfiles == null) {
      satDeviceProfiles = new ArrayList<>();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return container == null ? null : inflater.inflate(R.layout.fragment_section, container,
        false);
  }

  @Override
  public void onStart() {
    super.onStart();

    load();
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
   * Shows the child fragment for the current state, reusing one already registered under the
   * state's id as its tag. In SETTINGS the rows are rebuilt from scratch on every call, so the
   * list always matches the selected profile.
   */
  private void launch() {
    FragmentManager fragmentManager = getChildFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag(state.id);

    switch (state) {
      case SETTINGS: {
        // Cleared first because the same list object is handed to SettingsListFragment and is
        // indexed by position in the click callback.
        settingConfigs.clear();

        SatManager satManager = SatManager.getInstance();
        SatDevice device = satManager.getSatDevice(selectedProfile.uid);

        boolean shared = device != null && device.isShared();

        if (fragment == null) {
          fragment = SettingsListFragment.newFragment(settingsListCallback);
        }

        // A shared device gets no setting rows. load() already routes shared devices to
        // NOT_AVAILABLE, so this branch only matters if launch runs with SETTINGS for a shared
        // device.
        if (!shared) {
          // Must run before loadDeviceConfig(), which looks up the saved quality in
          // videoQualityPurposes. With the list still empty, indexOf would give -1.
          prepareVideoQualityItems();

          loadDeviceConfig();

          if (checkVideoQualitySettingEnable() && isStreamingWithRtsp()) {
            SettingConfig videoQualityConfig =
                new SettingConfig(R.drawable.ic_videoquality, R.string.video_quality);
            settingConfigs.add(videoQualityConfig);
          }

          // The order of the rows added below is the order shown and the order positions map to.
          notificationSettingConfig =
              new SettingConfig(R.drawable.ic_notification, R.string.notification, notificationEnabled,
                  notificationOnCheckedChangeListener);

          if (checkDeleteDeviceFeatureEnable()) {
            SettingConfig deleteDevice =
                new SettingConfig(R.drawable.ic_deletedevice, R.string.delete_device);
            settingConfigs.add(deleteDevice);
          }

          SettingConfig renameDevice =
              new SettingConfig(R.drawable.ic_cameraname, R.string.rename_device);

          settingConfigs.add(notificationSettingConfig);
          settingConfigs.add(renameDevice);

          // Detection is offered only on API level 17 and above, and only when both the device and
          // the app config allow it.
          if (checkHasDetectionFeature() && Build.VERSION.SDK_INT >= 17) {
            SettingConfig detection = new SettingConfig(R.drawable.ic_ivs, R.string.ivs);
            settingConfigs.add(detection);
          }

          if (checkHasApModeFeature()) {
            SettingConfig switchToApModeConfig =
                new SettingConfig(R.drawable.ic_apmode, R.string.ap_mode);
            settingConfigs.add(switchToApModeConfig);
          }

          if (checkShowDeviceInfoFeatureEnable()) {
            SettingConfig showDeviceInfo =
                new SettingConfig(R.drawable.ic_deviceinfo, R.string.device_info);
            settingConfigs.add(showDeviceInfo);
          }

          if (checkShareCameraFeatureEnable()) {
            SettingConfig shareCamera =
                new SettingConfig(R.drawable.ic_cameraname, R.string.share_camera);
            settingConfigs.add(shareCamera);
          }

          SettingConfig deleteDownloadEvent =
              new SettingConfig(R.drawable.ic_deletevideo, R.string.delete_downloaded_event);
          settingConfigs.add(deleteDownloadEvent);


          if (checkHasSdFeature()) {
            SettingConfig formatDeviceSDcard =
                new SettingConfig(R.drawable.ic_formatsd, R.string.format_sd_card);
            settingConfigs.add(formatDeviceSDcard);
          }

          if (checkLiveStreamEnable() == true) {
            SettingConfig liveStream =
                new SettingConfig(R.drawable.ic_liveevent, R.string.LiveStreamTitle);
            settingConfigs.add(liveStream);
          }

          SettingsListFragment settingsListFragment = (SettingsListFragment) fragment;
          settingsListFragment.setSettingConfigs(settingConfigs);
        }

        break;
      }
      case NOT_AVAILABLE: {
        if (fragment == null) {
          fragment = NotAvailableFragment.newFragment();
        }

        break;
      }
      default: {
        return;
      }
    }

    // replace() swaps in the state's fragment under its tag, so a later
    // findFragmentByTag(state.id) finds it again.
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.sectionFragmentHolder, fragment, state.id)
        .addToBackStack(null).commit();
  }

  /**
   * Request code 1 refreshes the navigation items. The two Google codes continue the live stream
   * flow once an account or a permission grant comes back.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
      Log.e("=====", "====requestCode出來=="+requestCode);
      Log.e("=====", "====resultCode出來=="+resultCode);
    switch (requestCode) {
      case 1: {
        ((NavigationActivity) navigationActivity).reloadNavigationItems();
        return;
      }
      // The account picker returned. The token is fetched on a worker thread because
      // GoogleAuthUtil.getToken blocks on network I/O and must not run on the main thread.
      case GOOGLE_LOGIN_REQUEST_CODE_PICK_ACCOUNT: {
        if (resultCode == Activity.RESULT_OK) {
          email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Thread loginThread = new Thread( new Runnable(){
            @Override
            public void run() {
              token = getToken();
              Log.e("getToken","====== token received: " + (token != null));
              // A null or empty token means getToken failed. If consent is still needed, getToken
              // has already started the grant screen, which comes back as
              // REQUEST_CODE_GRANT_PERMISSION.
              if (token != null && token.length() >0) {

                // Youtube Livestream
                Intent intent =new Intent(getActivity(),LiveStreamActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LiveStreamActivity.Args.DeviceId",
                        selectedProfile.uid);
                intent.putExtras(bundle);
                intent.putExtra("Token",token);
                intent.putExtra("email",email);
                intent.putExtra("youtube_status",youtubeStatus);
                if(progressDialog.isShowing()){
                  progressDialog.dismiss();
                }
                startActivity(intent);
              }}
          });
          loginThread.start();
          return;
        }else{
          // The user backed out of the picker. The pending 12 s timeout is dropped so it cannot
          // show a network error after the progress dialog is gone.
          if (resultCode == Activity.RESULT_CANCELED) {
            handler.removeMessages(CAMERA_COMMAND_FAILURE);
            if(progressDialog.isShowing()){
              progressDialog.dismiss();
            }

          }
            return;
        }
      }
      // The user granted the requested scope. Fetching the token again now succeeds without
      // another consent prompt, and the stored email from the picker is reused.
      case REQUEST_CODE_GRANT_PERMISSION:
          if (resultCode == Activity.RESULT_OK) {
              Thread loginThread = new Thread(new Runnable() {
                  @Override
                  public void run() {
                      token = getToken();
                      if (token != null && token.length() > 0) {

                          // Youtube Livestream
                          Intent intent = new Intent(getActivity(), LiveStreamActivity.class);
                          Bundle bundle = new Bundle();
                          bundle.putString("LiveStreamActivity.Args.DeviceId",
                                  selectedProfile.uid);
                          intent.putExtras(bundle);
                          intent.putExtra("Token", token);
                          intent.putExtra("email", email);
                          intent.putExtra("youtube_status", youtubeStatus);
                          if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                          }
                          startActivity(intent);
                      }
                  }
              });
              loginThread.start();
          }
          break;
      default:
          break;
    }
  }


  private void showSwitchCameraToApModeDialog() {
    String dialogMessage =
        getResources().getString(R.string.ap_mode_message);
    String dialogTitle = getResources().getString(R.string.important_info);
    NoticeDialogFragment deleteDeviceDialog =
        NoticeDialogFragment.newFragment(dialogTitle, dialogMessage, positiveListener,
            negativeListener);
    deleteDeviceDialog.show(getChildFragmentManager(), getTag());

  }

  /**
   * Does nothing when there are no profiles, or when the navigator still points at the profile
   * already shown. The settings list is therefore rebuilt only when the selection actually
   * changes, not on every onStart.
   */
  private void load() {
    if (satDeviceProfiles.size() == 0) {
      return;
    }

    Activity activity = getActivity();
    if (activity instanceof NavigationActivity) {
      NavigationActivity acitivty = (NavigationActivity) activity;
      int selectedIndex = acitivty.getSelectedNavigatorItem();
      // The navigator index is used directly as an index into satDeviceProfiles, so both lists
      // must be in the same order.
      SatDeviceProfile profile = satDeviceProfiles.get(selectedIndex);

      // Identity comparison. A different profile object with the same uid still counts as a
      // change.
      if (profile == selectedProfile) {
        return;
      }

      selectedProfile = profile;

      logger.info("Select {}", selectedProfile);

      SatManager satManager = SatManager.getInstance();
      SatDevice satDevice = satManager.getSatDevice(selectedProfile.uid);

      boolean isShared = satDevice != null && satDevice.isShared();

      state = isShared ? State.NOT_AVAILABLE : State.SETTINGS;

      launch();
    }
  }

  /**
   * Builds two parallel lists: display labels in videoQualityItems and service purposes in
   * videoQualityPurposes, always in low, medium, high order. For example, a device with only RVLO
   * and RVHI gives items [low, high] and purposes ["RVLO", "RVHI"]; picking index 1 saves "RVHI".
   */
  private void prepareVideoQualityItems() {
    videoQualityPurposes.clear();
    List<CharSequence> items = new ArrayList<>();

    SatManager satManager = SatManager.getInstance();
    SatDevice device = satManager.getSatDevice(selectedProfile.uid);

    if (device != null) {
      SatService rvloService = device.getSatService("RVLO");
      if (rvloService != null) {
        items.add(getString(R.string.low));
        videoQualityPurposes.add("RVLO");
      }

      SatService rvmeService = device.getSatService("RVME");
      if (rvmeService != null) {
        items.add(getString(R.string.medium));
        videoQualityPurposes.add("RVME");
      }

      SatService rvhiService = device.getSatService("RVHI");
      if (rvhiService != null) {
        items.add(getString(R.string.high));
        videoQualityPurposes.add("RVHI");
      }

      // An unknown device leaves an empty choice list, not the previous device's items.
      videoQualityItems = items.toArray(new CharSequence[0]);
    } else {
      videoQualityItems = new CharSequence[0];
    }
  }

  /**
   * Resets to defaults first so values from a previously selected device never carry over. A
   * defaultVideoQualityItem of -1 means no entry is preselected in the choice dialog.
   */
  private void loadDeviceConfig() {
    defaultVideoQualityItem = -1;
    notificationEnabled = true;

    deviceConfiguration = DeviceConfiguration.getDefault(selectedProfile.uid);

    String videoQuality = deviceConfiguration.getVideoQuality();
    logger.info("{} Get video quality {}", selectedProfile, videoQuality);
    // A saved choice wins. Otherwise the purpose of the device's current "RV" service is matched.
    // With purposes ["RVLO", "RVHI"] and an RV purpose of "RVHI", the result is 1.
    if (videoQuality != null) {
      defaultVideoQualityItem = videoQualityPurposes.indexOf(videoQuality);
    } else {
      SatManager satManager = SatManager.getInstance();
      SatDevice device = satManager.getSatDevice(selectedProfile.uid);
      if (device != null) {
        SatService satService = device.getSatService("RV");
        if (satService != null) {
          defaultVideoQualityItem = videoQualityPurposes.indexOf(satService.purpose);
        }
      }
    }

    notificationEnabled = deviceConfiguration.getNotificationEnabled();
    logger.info("{} Get notification {}", selectedProfile, notificationEnabled);
  }

  private boolean checkVideoQualitySettingEnable() {
    return ConfigLoader.getInstance().getBoolean("isat.video_quality");
  }

  /**
   * These feature checks need a device known to SatManager for the selected uid. Each one requires
   * both the device feature flag and the app config switch.
   */
  private boolean checkHasDetectionFeature() {
    SatManager satManager = SatManager.getInstance();
    SatDevice device = satManager.getSatDevice(selectedProfile.uid);
    boolean detectionEnabled =
        ConfigLoader.getInstance().getBoolean("camera.detection");
    return device.features.contains(DEVICE_FEATURE_DETECTION) && detectionEnabled;
  }

  private boolean checkHasApModeFeature() {
    SatManager satManager = SatManager.getInstance();
    SatDevice device = satManager.getSatDevice(selectedProfile.uid);
    boolean wifiSettingEnabled =
        ConfigLoader.getInstance().getBoolean("camera.wifi_setting");
    return device.features.contains(DEVICE_FEATURE_AP_MODE) && wifiSettingEnabled;
  }

  private boolean checkHasSdFeature() {
    SatManager satManager = SatManager.getInstance();
    SatDevice device = satManager.getSatDevice(selectedProfile.uid);
    boolean sdManageEnabled =
        ConfigLoader.getInstance().getBoolean("option.manage_device_sd");

    return device.features.contains(DEVICE_FEATURE_SD) && sdManageEnabled;
  }

  private boolean checkDeleteDeviceFeatureEnable() {
    return ConfigLoader.getInstance().getBoolean("option.delete_camera");
  }

  private boolean checkShowDeviceInfoFeatureEnable() {
    return ConfigLoader.getInstance().getBoolean("option.show_device_info");
  }

  private boolean checkShareCameraFeatureEnable() {
    return ConfigLoader.getInstance().getBoolean("option.share_camera");
  }


  private boolean checkLiveStreamEnable(){
    SatManager satManager = SatManager.getInstance();
    SatDevice device = satManager.getSatDevice(selectedProfile.uid);
    ConfigLoader configLoader = ConfigLoader.getInstance();
    Log.e("===","判斷========" +device.features);
    return device.features.contains(DEVICE_FEATURE_LIVE_STREAM) && configLoader.getBoolean("live.stream");
  }

  /**
   * videoQualityItem is an index into videoQualityPurposes, as produced by
   * prepareVideoQualityItems. The in-memory default and the device's RV alias change only if the
   * configuration saved successfully.
   */
  private void saveVideoQuality(int videoQualityItem) {
    String videoQuality = videoQualityPurposes.get(videoQualityItem);

    boolean ret = deviceConfiguration.setVideoQuality(videoQuality);
    if (ret) {
      SatManager satManager = SatManager.getInstance();
      SatDevice satDevice = satManager.getSatDevice(selectedProfile.uid);
      if (satDevice != null) {
        satDevice.setSatServiceAlias("RV", videoQuality);
      }

      defaultVideoQualityItem = videoQualityItem;
      logger.info("{} Set video quality {}", selectedProfile, videoQuality);
    }

  }

  /**
   * Sends the complete block list for this install (keyed by ANDROID_ID). The selected profile
   * uses the new value and every other profile uses its stored setting. The network call runs on a
   * worker thread.
   */
  private void updateNotificationBlockList(final boolean enabled) {
    final String androidId =
        Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

    final MacaronToast macaronToast = new MacaronToast(getActivity());
    Thread deleteThread = new Thread(new Runnable() {
      @Override
      public void run() {
        List<String> blockUids = new ArrayList<>();
        for (SatDeviceProfile profile : satDeviceProfiles) {
          if (profile.uid.equals(selectedProfile.uid)) {
            if (!enabled) {
              blockUids.add(profile.uid);
            }
          } else {
            DeviceConfiguration config = DeviceConfiguration.getDefault(profile.uid);
            if (!config.getNotificationEnabled()) {
              blockUids.add(profile.uid);
            }
          }
        }

        SatWebClient satWebClient = SatWebClient.getInstance();
        boolean success = satWebClient.updateEventNotificationBlockUids(androidId, blockUids);
        // Local state is saved only after the server accepts. On failure the switch is redrawn
        // from notificationEnabled, which still holds the old value.
        if (success) {
          saveNotificationEnabled(enabled);
        } else {
          if (enabled) {
            macaronToast.showToast(true,
                String.format(getString(R.string.fail_to_turn_on_notification),
                    selectedProfile.uid));
          } else {
            macaronToast.showToast(true,
                String.format(getString(R.string.fail_to_turn_off_notification),
                    selectedProfile.uid));
          }
          updateNotificationUiState();

          logger.info("{} Set notification fail.", selectedProfile);
        }
      }
    });
    deleteThread.start();
  }

  /**
   * isChecked on the row and the notificationEnabled field are kept equal. The change listener
   * compares against that field to skip redundant updates.
   */
  private void saveNotificationEnabled(boolean enabled) {
    boolean ret = deviceConfiguration.setNotificationEnabled(enabled);
    if (ret) {
      notificationSettingConfig.isChecked = enabled;
      notificationEnabled = enabled;

      logger.info("{} Set notification {}", selectedProfile, enabled);
    }
  }

  /**
   * Called from a worker thread, so the list is rebuilt on the UI thread. Skipped if the fragment
   * is no longer attached.
   */
  private void updateNotificationUiState() {
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          FragmentManager fragmentManager = getChildFragmentManager();
          Fragment fragment = fragmentManager.findFragmentByTag(state.id);

          SettingConfig notificationSettingConfig =
              new SettingConfig(R.drawable.ic_notification, R.string.notification,
                  notificationEnabled, notificationOnCheckedChangeListener);
          // Replaces the notification row wherever launch() put it, and keeps the field on it.
          settingConfigs.set(settingConfigs.indexOf(OptionSectionFragment.this.notificationSettingConfig),
              OptionSectionFragment.this.notificationSettingConfig = notificationSettingConfig);

          SettingsListFragment settingsListFragment = (SettingsListFragment) fragment;
          settingsListFragment.setSettingConfigs(settingConfigs);
        }
      });
    }
  }

  private boolean isStreamingWithRtsp() {
    SatManager satManager = SatManager.getInstance();
    SatService rtspStreamService = satManager.getSatDevice(selectedProfile.uid).getSatService("RV");

    return rtspStreamService != null;
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  // Shows an error when the camera does not answer a live stream command in time, or the
  // YouTube account's token cannot be had.
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      OptionSectionFragment.this.getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {

          switch (msg.what) {
            case CAMERA_COMMAND_FAILURE:
              if (progressDialog.isShowing()) {
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.no_network_error_message));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    });
                builder.create().show();
              }
              break;
            default:
              break;
          }
        }
      });
    }
  };

  private Navigator.OnNavigatorListener onNavigatorListener = new Navigator.OnNavigatorListener() {
    public void onNavigatorItemSelected(int itemPosition, long itemId) {
      // Ignores selection changes while hidden. onStart calls load() again when the fragment
      // becomes visible.
      if (!isVisible()) {
        return;
      }

      load();
    }
  };

  private SettingsListFragment.Callback settingsListCallback =
      new SettingsListFragment.Callback() {
        @Override
        public void onSettingsListItemClick(int position) {

          Resources res = getResources();
          SatManager satManager = SatManager.getInstance();
          satDevice = satManager.getSatDevice(selectedProfile.uid);
          // The device name comes from the "CM" service, falling back to "RV" when CM is absent.
          SatService satService = satDevice.getSatService("CM");

          if(satService == null){
            satService = satDevice.getSatService("RV");
            logger.warn("Use rtsp info");
          }

          String deviceName = satService.name;
          // Remembered so the shared positiveListener can tell whether the confirmation came from
          // the delete row or the AP mode row.
          selectedItem = position;

          if (settingConfigs.get(position).titleId == R.string.video_quality) {
            SingleChoiseDialogFragment dialogFragment =
                SingleChoiseDialogFragment.newFragment(videoQualityItems,
                    defaultVideoQualityItem, itemsOnClickListener);
            dialogFragment.show(getChildFragmentManager(), getTag());
          } else if (settingConfigs.get(position).titleId
              == R.string.delete_device) {
            String dialogMessage =
                String.format(res.getString(R.string.delete_device_message), deviceName);
            NoticeDialogFragment deleteDeviceDialog =
                NoticeDialogFragment.newFragment(dialogMessage, positiveListener,
                    negativeListener);
            deleteDeviceDialog.show(getChildFragmentManager(), getTag());
          } else if (settingConfigs.get(position).titleId
              == R.string.rename_device) {
            Intent intent = new Intent(getActivity(), CameraRenameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceName);
            bundle.putString("device_id", selectedProfile.uid);
            intent.putExtras(bundle);
            startActivityForResult(intent, renameResultCode);
          } else if (settingConfigs.get(position).titleId
              == R.string.ivs) {
            Intent intent = new Intent(getActivity(), IvsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("IvsActivity.Args.DeviceId", selectedProfile.uid);
            intent.putExtras(bundle);
            startActivity(intent);
          } else if (settingConfigs.get(position).titleId
              == R.string.ap_mode) {

            showSwitchCameraToApModeDialog();

          } else if (settingConfigs.get(position).titleId == R.string.device_info){
            Intent intent = new Intent(getActivity(), CameraDeviceInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("DeviceInfoActivity.Args.DeviceId", selectedProfile.uid);
            intent.putExtras(bundle);
            startActivity(intent);
          } else if (settingConfigs.get(position).titleId == R.string.share_camera){
            Intent intent = new Intent(getActivity(), ShareCameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("DeviceInfoActivity.Args.DeviceId", selectedProfile.uid);
            intent.putExtras(bundle);
            startActivity(intent);

          } else if (settingConfigs.get(position).titleId == R.string.delete_downloaded_event){

            NoticeDialogFragment deleteDownloadedEventDialog =
                    NoticeDialogFragment.newFragment(R.string.delete_downloaded_event_msg,
                            deleteEventpositiveListener, deleteEventnegativeListener);
            deleteDownloadedEventDialog.show(getChildFragmentManager(), getTag());

          } else if (settingConfigs.get(position).titleId == R.string.format_sd_card){
            Intent intent = new Intent(getActivity(), SdcardFormatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("SdcardFormatActivity.Args.DeviceId", selectedProfile.uid);
            intent.putExtras(bundle);
            startActivity(intent);

            // Youtube Livestream
          } else if (settingConfigs.get(position).titleId == R.string.LiveStreamTitle){
            // Starts the live stream flow: ask the camera for stream status, and arm the 12 s
            // timeout in case it does not answer.
            progressDialog =  ProgressDialog.show(getActivity(), null, getResources().getString(R.string.progress_dialog_message), true);

            DeviceClient deviceClient = satDevice.getDeviceClient();
            DeviceLiveStreamCommand deviceLiveStreamCommand = new DeviceLiveStreamCommand(
                DeviceLiveStreamCommand.LiveStreamAction.STREAM_STATUS,"","","","","","","");
            deviceLiveStreamCommand.setCommandCallback(commandCallback);
            deviceClient.invoke(deviceLiveStreamCommand);
            handler.sendEmptyMessageDelayed(CAMERA_COMMAND_FAILURE,12000);
          }
        }
      };

  /**
   * Handles the status and booking answers. "no running" must be tested before "running", because
   * it also contains "running". No running leads to a booking check with this same callback.
   * Running leads to a booking check handled by runningCommandCallback. No booking leads to
   * account selection to create one. Any other answer is parsed as booking JSON for an already
   * booked broadcast.
   */
  private DeviceClient.CommandCallback commandCallback = new DeviceClient.CommandCallback() {

    @Override
    public void onExecuteFinished(String uid, Object result) {
      String response = (String) result;
        Log.e("第一","第一"+result);

      logger.error("Client result: {} , {}", result.getClass().getName(), result);

        Log.e("第二","第二"+result);

      logger.error("Client response: {}, {}", response.getClass().getName(), response);

        Log.e("response結果",response);


        if (response.contains("no running")) {
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(selectedProfile.uid);
        DeviceClient deviceClient = satDevice.getDeviceClient();
        DeviceLiveStreamCommand deviceLiveStreamCommand = new DeviceLiveStreamCommand(
            DeviceLiveStreamCommand.LiveStreamAction.STREAM_CHECK_BOOKING,"","","","","","","");
        deviceLiveStreamCommand.setCommandCallback(commandCallback);
        deviceClient.invoke(deviceLiveStreamCommand);
        // Each follow-up command restarts the 12 s window rather than adding a second timeout.
        handler.removeMessages(CAMERA_COMMAND_FAILURE);
        handler.sendEmptyMessageDelayed(CAMERA_COMMAND_FAILURE,12000);


      } else if (response.contains("running")) {

          // 進入直播頁面
        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(selectedProfile.uid);
        DeviceClient deviceClient = satDevice.getDeviceClient();
        DeviceLiveStreamCommand deviceLiveStreamCommand = new DeviceLiveStreamCommand(
            DeviceLiveStreamCommand.LiveStreamAction.STREAM_CHECK_BOOKING,"","","","","","","");
        deviceLiveStreamCommand.setCommandCallback(runningCommandCallback);
        deviceClient.invoke(deviceLiveStreamCommand);
        handler.removeMessages(CAMERA_COMMAND_FAILURE);
        handler.sendEmptyMessageDelayed(CAMERA_COMMAND_FAILURE,12000);


      } else if(response.contains("no book info")) {
        // The timeout is cancelled before the account picker opens, since the user may take longer
        // than 12 s there.
        handler.removeMessages(CAMERA_COMMAND_FAILURE);
          Log.e("====", "進入開活動頁面");
          youtubeStatus = LIVE_STREAM_CREATE;
          googleLogin();

      }else{

          Log.e("====", "進入已預約頁面");
        Intent intent = new Intent(getActivity(), LiveStreamActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LiveStreamActivity.Args.DeviceId",
                selectedProfile.uid);
        intent.putExtras(bundle);
        intent.putExtra("youtube_status",LIVE_STREAM_BOOKED);
        Gson gson = new Gson();
        CamreaBroadcastInfo camreaBroadcastInfoData = gson.fromJson(response, CamreaBroadcastInfo.class);
        intent.putExtra("start_time",camreaBroadcastInfoData.getStart_time());
        intent.putExtra("end_time",camreaBroadcastInfoData.getEnd_time());
        intent.putExtra("email",camreaBroadcastInfoData.getBook_email_result());
        intent.putExtra("broadcast_id",camreaBroadcastInfoData.getBook_broadcast_id_result());
        intent.putExtra("share_url",camreaBroadcastInfoData.getBook_play_addr_result());
          if(progressDialog.isShowing()){
              progressDialog.dismiss();
          }
          startActivity(intent);
        }
    }

    @Override
    public void onErrorOccurred(String uid, String method, int errorCode) {
    }
  };

  /**
   * Handles the booking answer for a stream that is already running. The progress dialog closes
   * either way, but the page opens only when the answer carries a booking email.
   */
  private DeviceClient.CommandCallback runningCommandCallback = new DeviceClient.CommandCallback() {

    @Override
    public void onExecuteFinished(String uid, Object result) {
      String response = (String) result;

        Log.e("====", "進入直播頁面");

          Intent intent = new Intent(getActivity(), LiveStreamActivity.class);
          Bundle bundle = new Bundle();
          bundle.putString("LiveStreamActivity.Args.DeviceId",
                  selectedProfile.uid);
          intent.putExtras(bundle);
          intent.putExtra("youtube_status", LIVE_STREAM_STARTING);

         Log.e("====", "response＝＝＝" +response);
          Gson gson = new Gson();
          Log.e("====", "準備解析＝＝＝");
          CamreaBroadcastInfo camreaBroadcastInfoData = gson.fromJson(response, CamreaBroadcastInfo.class);
          Log.e("====", "camreaBroadcastInfoData＝＝＝" + camreaBroadcastInfoData.getBook_email_result()
                  +"camreaRequestCount:"+camreaRequestCount);
                  intent.putExtra("email",camreaBroadcastInfoData.getBook_email_result());
                  intent.putExtra("broadcast_id",camreaBroadcastInfoData.getBook_broadcast_id_result());
                  intent.putExtra("share_url",camreaBroadcastInfoData.getBook_play_addr_result());
          if(progressDialog.isShowing()){
              progressDialog.dismiss();
          }
          // The live stream page is only opened once the camera reports the broadcast email
          if(camreaBroadcastInfoData.getBook_email_result() != null){
              camreaRequestCount = 0;
              startActivity(intent);
          }
      }

    @Override
    public void onErrorOccurred(String uid, String method, int errorCode) {
    }
  };



  private DialogInterface.OnClickListener itemsOnClickListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          saveVideoQuality(which);
          dialog.dismiss();
        }
      };

  private CompoundButton.OnCheckedChangeListener notificationOnCheckedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Acts only on a real change. This keeps a redraw that reapplies the current value from
          // sending another server update.
          if (isChecked != notificationEnabled) {
            updateNotificationBlockList(isChecked);
          }
        }
      };

  /**
   * Shared by the delete device and AP mode dialogs. selectedItem decides which action runs, and
   * the work is done on a worker thread because both actions make network calls.
   */
  private NoticeDialogFragment.OnDialogListener positiveListener = new NoticeDialogFragment.OnDialogListener() {

    @Override
    public void onClick() {
      final MacaronToast macaronToast = new MacaronToast(getActivity());
      Thread deleteThread = new Thread(new Runnable() {
        @Override
        public void run() {
          if (settingConfigs.get(selectedItem).titleId == R.string.delete_device) {
            SatManager satManager = SatManager.getInstance();
            SatWebClient satWebClient = SatWebClient.getInstance();
            boolean deleteSuccess = satWebClient.deleteCamera(selectedProfile.uid);
            String deleteduid = selectedProfile.uid;
            if (deleteSuccess) {
              // After a successful delete, the SAT services are stopped and the favorite is
              // cleared if it pointed at the deleted device. The app then restarts at MainActivity
              // in a fresh task.
              satManager.stopP2pService();
              satManager.destroySatService();

              if (currentFavoriteDevice != null && currentFavoriteDevice.equals(deleteduid)) {
                userPreferences.put(UserPreferences.Key.MY_FAVORITE_DEVICE, "");
              }

              Intent intent = new Intent(getActivity(), MainActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              startActivity(intent);

            } else {
              macaronToast.showToast(true, getString(R.string.connecting_failed));
            }
          } else if (settingConfigs.get(selectedItem).titleId == R.string.ap_mode) {
            SatManager satManager = SatManager.getInstance();
            SatDevice satDevice = satManager.getSatDevice(selectedProfile.uid);
            // Sends the camera the request to switch to AP mode, then logs out.
            DeviceClient deviceClient = satDevice.getDeviceClient();
            DeviceHttpRequest deviceHttpRequest =
                new DeviceHttpRequest("/cgi-bin/wifimode.cgi?cmd=wifimode.cgi&-action=ap");
            deviceClient.invoke(deviceHttpRequest);
            Logout.start(getActivity());
          }
        }
      });
      deleteThread.start();
    }
  };


  private NoticeDialogFragment.OnDialogListener deleteEventpositiveListener = new NoticeDialogFragment.OnDialogListener() {

    @Override
    public void onClick() {
      EventManager eventManager = EventManager.getInstance();
      eventManager.deleteTargetUidEventTree(selectedProfile.uid);
    }

  };

  private NoticeDialogFragment.OnDialogListener negativeListener = new NoticeDialogFragment.OnDialogListener() {

    @Override
    public void onClick() {
      // Nothing
    }
  };

  private NoticeDialogFragment.OnDialogListener deleteEventnegativeListener = new NoticeDialogFragment.OnDialogListener() {

    @Override
    public void onClick() {
      // Nothing
    }
  };

  /**
   * The flag set to true forces the picker to appear even when only one Google account is present.
   * The chosen account comes back under GOOGLE_LOGIN_REQUEST_CODE_PICK_ACCOUNT.
   */
  private void googleLogin(){
    String[] types = {"com.google"};
    Intent intent = AccountPicker.newChooseAccountIntent(null, null, types, true, null, null,
            null, null);
    startActivityForResult(intent, GOOGLE_LOGIN_REQUEST_CODE_PICK_ACCOUNT);
  }
  /**
   * Returns the OAuth token for the chosen email and the YouTube scopes, or null on any failure.
   * A network or fatal auth failure also closes the progress dialog with the error message.
   * It also stores the token in the field. If the user still has to grant access, the consent
   * screen is started and its result comes back as REQUEST_CODE_GRANT_PERMISSION.
   */
  private String getToken() {
    try {
        token = GoogleAuthUtil.getToken(MainApplication.getContext(), email, scope);
        return token;
    } catch (UserRecoverableAuthException userRecoverableException) {
      userRecoverableException.printStackTrace();
        startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_GRANT_PERMISSION);

    } catch (GoogleAuthException fatalException) {
      fatalException.printStackTrace();
      handler.sendEmptyMessage(CAMERA_COMMAND_FAILURE);
    } catch (IOException e) {
      e.printStackTrace();
      handler.sendEmptyMessage(CAMERA_COMMAND_FAILURE);
    }
    return null;
  }

}
