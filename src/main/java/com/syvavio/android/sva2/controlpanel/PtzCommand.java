/*
 * PTZ toggle button whose ENABLE/DISABLE state lives only in this object. Each click flips the
 * state and tells the listener the old and new state ids. It does not drive the media player; it
 * only reads the player's EPTZ flag. While EPTZ is on, updateUiStatus greys out and disables the
 * button; otherwise it shows the inactive look. setEnable switches between the inactive and
 * disabled looks without changing the state.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.sva2.R;
import com.syvavio.sat.user.User;

public class PtzCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {
		
		public static enum State {
			ENABLE(0), DISABLE(1);
			public final int stateId;

			private State(int stateId) {
				this.stateId = stateId;
			}
		}
		
		private State state = State.DISABLE;
		private MediaPlayer mediaPlayer;
		
		public PtzCommand(Activity activity, int buttonWidth) {
			super(activity, buttonWidth);
			mediaPlayer = MediaPlayer.getInstance();
		}

		@Override
		public void onClick() {
			State previousState = state;
			// With DISABLE as the start value, the first click reports stateChanged(1, 0).
			state = state == State.DISABLE ? State.ENABLE : State.DISABLE;
			layout.setBackgroundResource(0);
			if(state == State.ENABLE){
				uiActive();
			}
			else{
				uiInactive();
			}
			if (stateListener != null) {
				stateListener.stateChanged(previousState.stateId, state.stateId);
			}
		}

		@Override
		public int getIcon() {
			return R.drawable.button_command_ptz;
		}

		@Override
		public int getTitle() {
			return R.string.ptz;
		}

		@Override
		public void setEnable(boolean isEnable) {
			if (isEnable) {
				// Restores the inactive look whatever the current state is.
				uiInactive();
			} else {
				uiDisable();
			}
		}
		
		@Override
		public void updateUiStatus() {
			// EPTZ being on takes priority and disables the button.
			if(mediaPlayer.isEptzEnable()){
				uiDisable();
			}
			else{
				uiInactive();
			}
		}

		@Override
		public void initOnclick(View layout) {
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PtzCommand.this.onClick();
				}
			});
		}
		
		public State getState() {
			return state;
		}
		
		private void uiActive() {
			// Re-enables the layout, since uiDisable may have turned it off.
			layout.setEnabled(true);
			layout.setBackgroundResource(R.color.macaron_controlpanel_command_button_active);
			image.setBackgroundResource(R.drawable.btn_function_ptz_active);
			text.setTextColor(Color.WHITE);
		}
		
		private void uiInactive() {
			layout.setEnabled(true);
			int bgtablecolor = User.getCustomColor(activity, "bgtablecolor");
			layout.setBackgroundColor(bgtablecolor);
			image.setBackgroundResource(R.drawable.button_command_ptz);
			text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
		}
		
		private void uiDisable() {
			// A disabled layout does not fire its click listener, so the state cannot flip while
			// the button is greyed out.
			layout.setEnabled(false);
			layout.setBackgroundColor(Color.WHITE);
			image.setBackgroundResource(R.drawable.btn_function_ptz_disabled);
			text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
		}

	}
