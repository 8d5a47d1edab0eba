/*
 * Button that switches EPTZ on the shared MediaPlayer. The player's isEptzEnable flag decides the
 * state. A click reads it, sets the opposite and records the matching state, and updateUiStatus
 * brings the icon, text color and state back in line with it. Only the icon and the text color
 * change with the state.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.view.View;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.sva2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EptzCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {

	private static final Logger logger = LoggerFactory.getLogger(EptzCommand.class);
	public static enum State {
		ENABLE(0), DISABLE(1);
		public int stateId;

		private State(int stateId) {
			this.stateId = stateId;
		}
	}

	private State state;
	private MediaPlayer mediaPlayer;

	public EptzCommand(Activity activity, int buttonWidth) {
		super(activity, buttonWidth);
		// Starts as DISABLE whatever the player reports, until a click or updateUiStatus syncs it.
		state = State.DISABLE;
		mediaPlayer = MediaPlayer.getInstance();
	}
	
	public State getState() {
		return state;
	}

	@Override
	public void onClick() {
		toggleEptz();
		// Clears the background; uiActive and uiInactive here set none, so after a click the
		// button has no background resource.
		layout.setBackgroundResource(0);
		if(state == State.ENABLE){
			uiActive();
		}
		else{
			uiInactive();
		}
		if (stateListener != null) {
			// The previous state is taken as the opposite of the new one, since toggleEptz always
			// flips it. A new ENABLE state gives stateChanged(1, 0).
			State previousState = this.state == State.ENABLE ? State.DISABLE
					: State.ENABLE;
			stateListener.stateChanged(previousState.stateId, this.state.stateId);
		}
	}
	
	private void toggleEptz() {
		if (isEptz()) {
			mediaPlayer.setEptz(false);
			state = State.DISABLE;
		}
		else {
			mediaPlayer.setEptz(true);
			state = State.ENABLE;
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.btn_function_eptz;
	}

	@Override
	public int getTitle() {
		return R.string.eptz;
	}

	@Override
	public void setEnable(boolean isEnable) {
	}

	@Override
	public void updateUiStatus() {
		if(isEptz()){
			uiActive();
			state = State.ENABLE;
		}
		else{
			uiInactive();
			state = State.DISABLE;
		}
	}

	@Override
	public void initOnclick(View layout) {
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EptzCommand.this.onClick();
			}
		});
	}
	
	private boolean isEptz(){
		return mediaPlayer.isEptzEnable();
	}
	
	private void uiActive(){
		image.setBackgroundResource(R.drawable.btn_function_eptz_active);
		text.setTextColor(activity.getResources().getColor(R.color.macaron_indicator_focused));
	}
	
	private void uiInactive(){
		image.setBackgroundResource(R.drawable.btn_function_eptz);
		text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
	}

}
