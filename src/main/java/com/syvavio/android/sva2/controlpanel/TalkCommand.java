/*
 * A control-panel button that switches two-way audio with a device's "CM" service on and off, and
 * shows whether talking is active. startTwoWayAudio must run first; it builds a TwoWayAudio
 * session that starts muted. After that, each click flips the session's enable flag and the button
 * state, restyles the button, and reports the old and new state ids to any state listener.
 * stopTwoWayAudio ends the session and resets the flag, so a later start begins muted again.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sat.module.TwoWayAudio;
import com.syvavio.android.sva2.R;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {

  private final static Logger logger = LoggerFactory.getLogger(TalkCommand.class);
  /**
   * Button state. It starts at DISABLE and flips on every click, whether or not an audio session
   * exists.
   */
  private State state = State.DISABLE;
  private SatService moduleService;
  private TwoWayAudio twoWayAudio;
  /**
   * Whether the session's audio is enabled. It is set to false whenever a session is created or
   * stopped.
   */
  private boolean twoWayAudioEnable = false;
  private SatDeviceProfile profile;

  public enum State {
    /**
     * These ids go to the state listener: 0 for ENABLE and 1 for DISABLE.
     */
    ENABLE(0), DISABLE(1);
    public int stateId;

    private State(int state) {
      this.stateId = state;
    }
  }

  public TalkCommand(Activity act, int width, SatDeviceProfile profile) {
    super(act, width);
    this.profile = profile;

    SatManager satManager = SatManager.getInstance();
    // Looks up the device by the profile's uid and takes its "CM" service. The result may be null,
    // which startTwoWayAudio checks for.
    this.moduleService = satManager.getSatDevice(profile.uid).getSatService("CM");
  }

  @Override
  public int getIcon() {
    return R.drawable.button_command_talk;
  }

  @Override
  public int getTitle() {
    return R.string.talk;
  }

  @Override
  public void setEnable(boolean isEnable) {
  }

  @Override
  public void updateUiStatus() {

  }

  @Override
  public void initOnclick(View view) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TalkCommand.this.onClick();
      }
    });
  }

  @Override
  public void onClick() {
    toggleTwoWayAudio();
    
    // toggle the state
    State previousState = this.state;
    // DISABLE becomes ENABLE, and ENABLE becomes DISABLE.
    this.state = (previousState == State.DISABLE) ? State.ENABLE : State.DISABLE;

    // Clears any background resource before the new look is applied. uiInactive sets a plain
    // colour instead of a resource.
    layout.setBackgroundResource(0);

    // The active look follows the new state.
    if (state == State.ENABLE) {
      uiActive();
    } else {
      uiInactive();
    }

    if (stateListener != null) {
      stateListener.stateChanged(previousState.stateId, state.stateId);
    }
  }

  public boolean startTwoWayAudio() {
    boolean ret = false;

    // The do/while(false) lets each failed check break out to a single return, with ret still
    // false.
    do {
      if (moduleService == null) {
        logger.warn("{} has no camera module service.", profile);
        break;
      }

      if (!moduleService.isConnected()) {
        logger.warn("{} is not ready.", moduleService);
        break;
      }

      logger.info("Start two way audio.");
      twoWayAudioEnable = false; // Set to false in the beginning.
      // The service's local port is turned into a string for the TwoWayAudio constructor.
      String port = "" + moduleService.localPort;
      twoWayAudio = new TwoWayAudio(moduleService.localIp, port, twoWayAudioEnable);
      ret = true;
    } while (false);

    return ret;
  }

  public void stopTwoWayAudio() {
    if (twoWayAudio != null) {
      logger.info("Stop two way audio.");
      twoWayAudio.stop();
      twoWayAudio = null;
      twoWayAudioEnable = false;
    }
  }

  private boolean toggleTwoWayAudio() {
    // Toggle the audio
    boolean ret = false;
    // With no session started, the audio is left alone and false is returned.
    if (twoWayAudio != null) {
      twoWayAudioEnable = !twoWayAudioEnable;
      logger.info("{} Toggle two way audio: {}", moduleService, twoWayAudioEnable);
      twoWayAudio.setEnable(twoWayAudioEnable);
      ret = twoWayAudioEnable;
    }
    return ret;
  }

  private void uiActive() {
    layout.setBackgroundResource(R.color.macaron_controlpanel_command_button_active);
    image.setBackgroundResource(R.drawable.btn_function_talk_active);
    text.setTextColor(Color.WHITE);
  }

  private void uiInactive() {
    // The inactive background uses the user's custom "bgtablecolor" instead of a fixed colour
    // resource.
    int bgtableColor = User.getCustomColor(activity, "bgtablecolor");
    layout.setBackgroundColor(bgtableColor);
    image.setBackgroundResource(R.drawable.button_command_talk);
    text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
  }
}
