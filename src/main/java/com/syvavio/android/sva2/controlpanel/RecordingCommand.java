/*
 * Recording button that only supplies its icon and title and routes the layout's clicks to
 * onClick, which does nothing. setEnable and updateUiStatus are also empty.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.view.View;

import com.syvavio.android.sva2.R;

public class RecordingCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {

	public RecordingCommand(Activity activity, int buttonWidth) {
		super(activity, buttonWidth);
	}

	@Override
	public void onClick() {

	}

	@Override
	public int getIcon() {
		return R.drawable.button_command_recording;
	}

	@Override
	public int getTitle() {
		return R.string.recording;
	}

	@Override
	public void setEnable(boolean isEnable) {
	}

	@Override
	public void updateUiStatus() {
	}

	@Override
	public void initOnclick(View layout) {
		// Each click on the layout goes to onClick; adding recording logic there needs no change
		// to the wiring.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RecordingCommand.this.onClick();
			}
		});
	}

}
