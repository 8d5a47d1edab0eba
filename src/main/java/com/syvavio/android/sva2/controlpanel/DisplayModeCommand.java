/*
 * Toggle button for a grid display mode. Each click flips the state between DISABLE and ENABLE,
 * restyles the button and tells the listener the old and new state ids. The state lives only in
 * this object and starts as DISABLE. setEnable and updateUiStatus do nothing.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.syvavio.android.sva2.R;
import com.syvavio.sat.user.User;

public class DisplayModeCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {

	public static enum State {
		ENABLE(0), DISABLE(1);
		public final int stateId;

		private State(int stateId) {
			this.stateId = stateId;
		}
	}

	private State state = State.DISABLE;
	
	public DisplayModeCommand(Activity activity, int buttonWidth) {
		super(activity, buttonWidth);
	}

	@Override
	public void onClick() {
		// Captured before the flip, so going from DISABLE to ENABLE reports stateChanged(1, 0).
		State previousState = state;
		state = state == State.DISABLE ? State.ENABLE : State.DISABLE;
		// Clears the old background before uiActive or uiInactive sets the new one.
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
		return R.drawable.button_command_gridview;
	}

	@Override
	public int getTitle() {
		return R.string.gridview;
	}

	@Override
	public void setEnable(boolean isEnable) {
	}

	@Override
	public void updateUiStatus() {
	}

	@Override
	public void initOnclick(View layout) {
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayModeCommand.this.onClick();
			}
		});
	}
	
	public State getState() {
		return state;
	}
	
	private void uiActive() {
		// The active look also shows the sign view under the title.
		layout.setBackgroundResource(R.color.macaron_controlpanel_command_button_active);
		image.setBackgroundResource(R.drawable.btn_function_gridview_active);
		text.setTextColor(Color.WHITE);
		sign.setVisibility(View.VISIBLE);
	}
	
	private void uiInactive() {
	    // The inactive background comes from the user's custom bgtablecolor, not from a fixed
	    // resource.
	    int bgtablecolor = User.getCustomColor(activity, "bgtablecolor");
		layout.setBackgroundColor(bgtablecolor);
		image.setBackgroundResource(R.drawable.button_command_gridview);
		text.setTextColor(activity.getResources().getColor(R.color.macaron_controlpanel_command_button_text));
		sign.setVisibility(View.INVISIBLE);
	}

}
