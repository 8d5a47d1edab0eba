/*
 * A square view that shows download state in one of two ways: a filled pie wedge for a numeric
 * progress, or, for progress -1, a single ring arc that steps around the circle. setRadiusInDP
 * must come first, since it builds the paint and the drawing rectangles; until then
 * drawDownloadingCircle only logs a warning. For -1, a background thread calls postInvalidate and
 * each onDraw advances the arc by one step. Detaching from the window interrupts that thread, and
 * attaching restarts it if progress is still -1.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProgressCircle extends View {
	private final static Logger logger = LoggerFactory.getLogger(DownloadProgressCircle.class);
	private Paint paint;
	private RectF oval;
	private RectF ringOval;
	private Context context;
	private boolean isInitial = false;
	/**
	 * volatile because the indeterminate loop reads it on its own thread while the UI thread
	 * writes it.
	 */
	private volatile int progress = 0;
	/**
	 * Used as both the width and height of the view and of the drawing ovals, so it is really the
	 * circle's diameter.
	 */
	private int downloadingCircleRadius; // in pixels
	private String downloadingCircleColor = "#75c7e6";
	private float strokeWidth;
	/**
	 * Index 0 to 7 of the eighth of the ring that the next indeterminate frame draws.
	 */
	private int indeterminateProgressStart;
	private Thread indeterminateThread;

	/**
	 * Background loop that redraws every 150 ms while progress is indeterminate (-1), so the arc
	 * keeps stepping; it ends when progress changes (resetProgress or a numeric progress) or the
	 * thread is interrupted, as it is when the view leaves its window.
	 */
	private Runnable indeterminateProgressCircleRunnable = new Runnable() {
		@Override
		public void run() {
			while (progress == -1) {
				postInvalidate();
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};

	public DownloadProgressCircle(Context context) {
		super(context);
		this.context = context;
	}

	public DownloadProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private void init(int radiusInDP) {
		setWillNotDraw(false);// onDraw() works
		// Converts dp to pixels, e.g. 40 dp at density 2.0 gives 80 px.
		downloadingCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusInDP, context.getResources().getDisplayMetrics());
		oval = new RectF(0, 0, downloadingCircleRadius, downloadingCircleRadius);
		strokeWidth = 8;
		float margin = strokeWidth / 2;
		// Inset by half the 8 px stroke so the ring stays inside the bounds, e.g. 80 px gives a
		// ring rectangle from 4 to 76.
		ringOval = new RectF(margin, margin, downloadingCircleRadius - margin, downloadingCircleRadius - margin);
		paint = new Paint();
		paint.setColor(Color.parseColor(downloadingCircleColor));
	}

	public void setRadiusInDP(int radius) { // don't forget to call it before draw!!
		init(radius);
		isInitial = true;
	}

	public void resetProgress() {
		progress = 0;
		indeterminateProgressStart = 0;
		// Only drops the reference; a running loop sees progress 0 at its next check, within 150
		// ms, and ends.
		indeterminateThread = null;
	}

	public void drawDownloadingCircle(int progress) {
		if (isInitial == false) {
			logger.warn("[DownloadProgressCircle] Set progress circle's radius before draw!");
		} else {
			this.progress = progress;
			if (progress == -1) { // indeterminate progress
				// Keeps to one loop: a new thread starts only when none exists or the last one has
				// finished.
				if (indeterminateThread == null || !indeterminateThread.isAlive()) {
					indeterminateThread = new Thread(indeterminateProgressCircleRunnable);
					indeterminateThread.start();
				}
			} else {
				// invalidate must run on the UI thread, so numeric progress has to be set from
				// there.
				invalidate();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// An indeterminate run stopped when the view left its window goes on when it comes back.
		if (progress == -1) {
			drawDownloadingCircle(-1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (indeterminateThread != null) {
			indeterminateThread.interrupt();
			indeterminateThread = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the measure specs; before setRadiusInDP the size is 0, so the view measures 0 by
		// 0.
		setMeasuredDimension(downloadingCircleRadius, downloadingCircleRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (progress > 0) {
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			// Draws the outline, then a wedge from the top (270 degrees) clockwise; progress is
			// the sweep in degrees, so 90 fills a quarter and 360 the whole circle.
			canvas.drawArc(oval, 270, 360, true, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, 270, progress, true, paint);
		} else if (progress == -1) {
			final int nArcs = 8;
			final int sweepAngle = 360 / nArcs;
			// Eight 45-degree steps per turn, e.g. index 3 draws from 135 to 180; at 150 ms per
			// frame a full turn takes 1.2 s.
			final int startAngle = indeterminateProgressStart * 360 / nArcs;

			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawArc(ringOval, startAngle, sweepAngle, false, paint);

			// The step advances on every redraw, not only on the loop's, so extra invalidations
			// speed the arc up.
			indeterminateProgressStart = (indeterminateProgressStart + 1) % nArcs;
		}
	}
}
