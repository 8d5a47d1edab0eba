/*
 * Mute button for the music stream. Muting saves the current volume and sets the stream to 0.
 * Unmuting restores the saved volume. Whether the stream is muted is read from AudioManager each
 * time, so a volume of 0 set elsewhere also counts as muted. The state and the UI style follow
 * each toggle, and the listener gets the old and new state ids.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;

import com.syvavio.android.sva2.R;
import com.syvavio.sat.user.User;

public class MuteCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {

	public static enum State {
		ENABLE(0), DISABLE(1);
		public int stateId;

		private State(int stateId) {
			this.stateId = stateId;
		}
	}

	private State state;
	/**
	 * Holds the same activity as the inherited field, which it hides.
	 */
	private Activity activity = null;
	private AudioManager audioManager ;
	private int previousVolume;
	/**
	 * Restored on unmute when no volume has been saved, for example when the stream was already at
	 * 0 before the first click.
	 */
	private static final int DEFAULT_VOLUME = 7;
	
	public MuteCommand(Activity activity, int buttonWidth) {
		super(activity,buttonWidth);
		state = State.DISABLE;
		this.activity = activity; 
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = DEFAULT_VOLUME;
	}

	@Override
	public void onClick() {
		toggleMute();
		layout.setBackgroundResource(0);
		if(state == State.ENABLE){
			uiActive();
		}
		else{
			uiInactive();
		}
		if (stateListener != null) {
			// The previous state is taken as the opposite of the new one, because toggleMute
			// always flips it.
			State previousState = this.state == State.ENABLE ? State.DISABLE
					: State.ENABLE;
			stateListener.stateChanged(previousState.stateId, this.state.stateId);
		}

	}
	
	private void toggleMute() {
		if (isMute()) {
			// A flags value of 0 asks for no volume UI or sound with the change.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
			state = State.DISABLE;
		}
		else {
			// Saved before zeroing so the next unmute brings back this level.
			previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
			state = State.ENABLE;
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.button_command_mute;
	}

	@Override
	public int getTitle() {
		return R.string.mute;
	}

	@Override
	public void setEnable(boolean isEnable) {
	}

	@Override
	public void updateUiStatus() {
	}

	@Override
	public void initOnclick(View layout) {
		// Matches the starting state to a stream that is already muted. This runs from createView
		// after the views exist, which uiActive needs.
		if(isMute()){
			uiActive();
			state = State.ENABLE;
		}
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MuteCommand.this.onClick();
			}
		});
	}
	
	private boolean isMute(){
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}
	
	private void uiActive(){
		layout.setBackgroundResource(R.color.macaron_controlpanel_command_button_active);
		image.setBackgroundResource(R.drawable.btn_function_mute_active);
		text.setTextColor(Color.WHITE);
	}
	
	private void uiInactive(){
	    int bgtablecolor = User.getCustomColor(activity, "bgtablecolor");
		layout.setBackgroundColor(bgtablecolor);
		image.setBackgroundResource(R.drawable.button_command_mute);
		text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
	}

}
