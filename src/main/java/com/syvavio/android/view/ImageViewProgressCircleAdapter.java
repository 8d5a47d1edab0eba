/*
 * Replaces the drawn circle with the AnimationDrawable taken from an ImageView's background: the
 * first positive progress shows the ImageView and starts the animation, and resetProgress stops it
 * and hides the ImageView. The running flag makes repeated calls to either method do nothing.
 * setImageView only changes which view is shown or hidden; the animation stays the one read in the
 * constructor.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewProgressCircleAdapter extends DownloadProgressCircle {
	private final static Logger logger = LoggerFactory.getLogger(ImageViewProgressCircleAdapter.class);
	private ImageView imageView;
	private AnimationDrawable animationDrawable;
	private boolean running;

	public ImageViewProgressCircleAdapter(Context context, ImageView imageView) {
		super(context);
		this.imageView = imageView;
		// The background must be an AnimationDrawable, or this cast throws ClassCastException.
		this.animationDrawable = (AnimationDrawable) imageView.getBackground();
		this.running = false;
	}

	public ImageViewProgressCircleAdapter(Context context, AttributeSet attrs, ImageView imageView) {
		super(context, attrs);
		this.imageView = imageView;
		this.animationDrawable = (AnimationDrawable) imageView.getBackground();
		this.running = false;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * Left empty, so the base init never runs; since the base progress is never set here, the base
	 * onDraw draws nothing.
	 */
	@Override
	public void setRadiusInDP(int radius) {
	}

	@Override
	public void resetProgress() {
		if (running) {
			logger.debug("[resetProgress]");
			animationDrawable.stop();
			imageView.setVisibility(View.INVISIBLE);
			running = false;
		}
	}

	@Override
	public void drawDownloadingCircle(int progress) {
		// Progress 0 and -1 do not start the animation, and positive values while it runs are
		// ignored.
		if ((progress > 0) && (!running)) {
			logger.debug("[drawDownloadingCircle]");
			running = true;
			imageView.setVisibility(View.VISIBLE);
			animationDrawable.start();
		}
	}
}
