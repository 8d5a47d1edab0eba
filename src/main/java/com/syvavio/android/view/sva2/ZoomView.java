/*
 * A FrameLayout with one child that the user can pan and zoom when setePTZ(true) is on. The scale
 * and double-tap gestures update scale and translation. adjustPosition clamps the translation and
 * applies it to the child. The scale itself is only tracked and reported through OnZoomListener;
 * the child receives translations only. A child must be added before anything reaches
 * adjustPosition, such as setePTZ or resetEptzSize.
 */
package com.syvavio.android.view.sva2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {
	public static final int DOUBLE_TAP_MAX_SCALE = 2;
	public static final float MAX_SCALE = 5.0f;
	public static final float MIN_SCALE = 1.0f;
	private static final int DETECTION_DURATION = 300;// ms

	/**
	 * Static, so it is shared by all ZoomView instances; it holds the time of the last double-tap
	 * event that was handled.
	 */
	private static long firstDoubleTapTime = 0;
	private float scale = 1f;
	private float translationX = 0;
	private float translationY = 0;
	private View zoomChild;
	private OnZoomListener listener;
	private boolean ePTZControl;

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The other addView overloads delegate to this one, so this check also holds for children
		// added from XML.
		if (getChildCount() > 0) {
			throw new IllegalStateException("ZoomView can host only one direct child");
		}
		this.zoomChild = child;
		super.addView(child, index, params);
	}

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomView(Context context) {
		super(context);
	}

	public interface OnZoomListener {
		void onScale(float scale);

		void onTrans(float transX, float transY);
	}

	public void setePTZ(boolean enabled) {
		this.ePTZControl = enabled;
		// Either toggle puts the view back at scale 1 with no pan.
		resetEptzSize();
	}

	public void resetEptzSize() {
		this.translationX = 0;
		this.translationY = 0;
		this.scale = 1f;
		adjustPosition();
	}

	private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float initScale = scale;
			// Clamped to 1 through 5 before the shift, so the shift uses the scale change that was
			// actually applied.
			scale = between(scale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
			// The content point under the fingers is (focus - translation) / initScale; shifting by
			// the scale change times that point keeps it under the fingers. Example: scale 1 to 2
			// with focus x=100 and no pan moves translationX by -100.
			translationX -= (scale - initScale) * (detector.getFocusX() - translationX) / initScale;
			translationY -= (scale - initScale) * (detector.getFocusY() - translationY) / initScale;
			adjustPosition();

			if (listener != null) {
				listener.onScale(scale);
				listener.onTrans(translationX, translationY);
			}
			return true;
		}
	});

	private GestureDetector mDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			float initScale = scale;
			// onDoubleTapEvent fires for the down, move and up events of the second tap; this 300
			// ms window lets only the first of them toggle, so the up event does not undo the
			// zoom.
			if (System.currentTimeMillis() - firstDoubleTapTime < DETECTION_DURATION) {
				return false;
			} else {
				firstDoubleTapTime = System.currentTimeMillis();
				// Any zoom above 1 returns to 1; otherwise it zooms to 2.
				scale = (scale > MIN_SCALE) ? MIN_SCALE : DOUBLE_TAP_MAX_SCALE;
				float diffScale = scale - initScale;
				// Keeps the tapped point in place when starting unpanned, e.g. a tap at x=200
				// going from 1 to 2 gives translationX -200.
				translationX -= e.getX() * diffScale;
				translationY -= e.getY() * diffScale;
				adjustPosition();
				if (listener != null) {
					listener.onScale(scale);
					listener.onTrans(translationX, translationY);
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The scroll distances are the old position minus the new one, so subtracting them
			// moves the content with the finger.
			translationX -= distanceX;
			translationY -= distanceY;
			adjustPosition();

			if (listener != null) {
				listener.onTrans(translationX, translationY);
			}
			return false;
		}
	});

	public void addOnZoomListener(OnZoomListener listener) {
		this.listener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true even when control is off, so this view keeps receiving the rest of the
		// gesture.
		super.onTouchEvent(event);
		if (ePTZControl) {
			mScaleDetector.onTouchEvent(event);
			mDetector.onTouchEvent(event);
		}
		return true;
	}

	private void adjustPosition() {
		// The content must keep covering the view, e.g. width 1000 at scale 2 allows -1000 to 0;
		// at scale 1 both bounds are 0, so no pan is possible.
		translationX = between(translationX, -getWidth() * (scale - 1), 0);
		translationY = between(translationY, -getHeight() * (scale - 1), 0);
		zoomChild.setTranslationX(translationX);
		zoomChild.setTranslationY(translationY);
	}

	private float between(float value, float lower, float upper) {
		return Math.max(lower, Math.min(upper, value));
	}
}
