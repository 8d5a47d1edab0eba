/*
 * Base for one control-panel button. createView builds a vertical layout holding an icon, a
 * spacer, a title and a hidden active sign, then passes it to the subclass's initOnclick.
 * Subclasses supply the icon and title resource ids. They may also implement the click or touch
 * interfaces that ControlPanelController dispatches to. The layout, image, text and sign fields
 * stay null until createView runs, so subclass UI updates depend on it running first.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;

public abstract class ControlPanelCommand {
	/**
	 * Set through setStateListener; subclasses check it for null before reporting a state change.
	 */
	protected StateListener stateListener;

	public interface ClickCommand {
		void onClick();
	}

	public interface TouchDownCommand {
		void onTouchDown();
	}

	public interface TouchUpCommand {
		void onTouchUp();
	}

	public interface StateListener {
		void stateChanged(int preState, int newState);
	}

	protected Activity activity;
	protected int buttonWidth;
	protected LinearLayout layout;
	protected ImageView image;
	protected TextView text;
	protected ImageView sign;

	public ControlPanelCommand(Activity activity, int buttonWidth) {
		this.activity = activity;
		this.buttonWidth = buttonWidth;
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	/**
	 * Children copy the parent's state, so pressed states on the clickable layout reach their
	 * drawables. The image and sign are made non-clickable so touches go to the layout.
	 */
	public View createView() {
		layout = new LinearLayout(activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setClickable(true);

		image = new ImageView(activity);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		image.setBackgroundResource(getIcon());
		// Shifted 18 pixels down, the same as the height of the spacer view below.
		image.setY(18.0f);
		image.setDuplicateParentStateEnabled(true);
		image.setClickable(false);

		View padding = new View(activity);
		padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 18));
		padding.setDuplicateParentStateEnabled(true);

		text = new TextView(activity);
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setText(getTitle());
		text.setTextSize(10f);
		text.setTextColor(activity.getResources().getColor(
				R.color.macaron_controlpanel_command_button_text));
		text.setGravity(Gravity.CENTER);
		text.setDuplicateParentStateEnabled(true);

		sign = new ImageView(activity);
		sign.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		sign.setBackgroundResource(R.drawable.sign_active);
		// Invisible rather than gone, so it still takes space and showing it later does not resize
		// the button.
		sign.setVisibility(View.INVISIBLE);
		sign.setY(10f);
		sign.setDuplicateParentStateEnabled(true);
		sign.setClickable(false);

		layout.addView(image);
		layout.addView(padding);
		layout.addView(text);
		layout.addView(sign);
		// Called last, after every field is set, because subclasses use those views from here.
		initOnclick(layout);
		return layout;
	}

	public abstract int getIcon();

	public abstract int getTitle();

	public abstract void initOnclick(View layout);

	public abstract void setEnable(boolean isEnable);

	public abstract void updateUiStatus();
}
