/*
 * Custom view that draws a filled circle with an inner circle whose radius is the outer radius
 * times progress. startPulseAnimation loops progress between 0 and 0.7 so the inner circle
 * breathes. playUnlockAnimation replaces that loop with a single run from the current progress up
 * to 0.98, while blending the outer fill colour. Both animators write the shared progress field
 * and call invalidate, and onDraw reads it.
 */
package services.singularity.smartlock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.AppUtils;

public class CustomUnlockView extends View {

	Paint fillPaint, innerPaint;
	Context context;
	/**
	 * progress scales the inner radius (0 to 1); the two end fractions are the upper limits of the
	 * pulse and unlock runs; viewWidth and viewHeight stay 0 until the first draw.
	 */
	float viewWidth, viewHeight, radius, progress, pulseEndFraction, unlockEndFraction;
	/**
	 * RGB channels of the outer fill at the start and end of the unlock colour blend, read from
	 * colour resources.
	 */
	int startRed, startGreen, startBlue, endRed, endGreen, endBlue;
	ValueAnimator pulseAnimator, unlockAnimator;

	public CustomUnlockView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initPaints(context);
	}

	void initPaints(Context context) {
		this.context = context;
		viewWidth = viewHeight = 0f;

		progress = 0f;

		pulseEndFraction = 0.7f;
		unlockEndFraction = 0.98f;

		startRed = Color.red(AppUtils.getColor(this.context, R.color.white));
		startGreen = Color.green(AppUtils.getColor(this.context, R.color.white));
		startBlue = Color.blue(AppUtils.getColor(this.context, R.color.white));
		endRed = Color.red(AppUtils.getColor(this.context, R.color.white));
		endGreen = Color.green(AppUtils.getColor(this.context, R.color.white));
		endBlue = Color.blue(AppUtils.getColor(this.context, R.color.white));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.rgb(startRed, startGreen, startBlue));

		innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerPaint.setStyle(Paint.Style.FILL);
		innerPaint.setColor(AppUtils.getColor(this.context, R.color.lock_animation_inner));
	}

	public void playUnlockAnimation() {
		unlockAnimator = ValueAnimator.ofFloat(0f, 1f);
		unlockAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each channel is interpolated linearly and truncated to int; for example, a start
				// channel of 100 and an end of 200 at fraction 0.5 gives 150.
				float fraction = (float) valueAnimator.getAnimatedValue();
				fillPaint.setColor(Color.rgb((int) (startRed + ((endRed - startRed) * fraction)),
						(int) (startGreen + ((endGreen - startGreen) * fraction)),
						(int) (startBlue + ((endBlue - startBlue) * fraction))));
				invalidate();
			}
		});

		unlockAnimator.setDuration(500);
		unlockAnimator.start();
		// Cancelling the running pulse first keeps two animators from writing progress at once.
		// The new run starts from the current progress, so the inner circle grows from where it
		// was (e.g. 0.35 to 0.98 over 700 ms) without jumping.
		if (pulseAnimator != null)
			pulseAnimator.cancel();
		pulseAnimator = ValueAnimator.ofFloat(progress, unlockEndFraction);
		pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				progress = (float) valueAnimator.getAnimatedValue();
				invalidate();
			}
		});

		pulseAnimator.setDuration(700);
		pulseAnimator.start();

	}

	public void startPulseAnimation() {
		// Resets the outer colour in case an earlier unlock animation blended it toward the end
		// colour.
		fillPaint.setColor(Color.rgb(startRed, startGreen, startBlue));

		if (pulseAnimator != null)
			pulseAnimator.cancel();
		pulseAnimator = ValueAnimator.ofFloat(0f, pulseEndFraction);
		pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				progress = (float) valueAnimator.getAnimatedValue();
				invalidate();
			}
		});

		pulseAnimator.setDuration(2500);
		// Infinite REVERSE repeat makes progress go from 0 to 0.7 and back every 5 seconds (2500
		// ms each way), eased at both ends.
		pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
		pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
		pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		pulseAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Size is captured only on the first draw with a nonzero canvas, so later size changes are
		// not picked up. The radius is half the smaller side, so the circle fits a non-square
		// view.
		if (viewWidth == 0f || viewHeight == 0f) {
			viewWidth = canvas.getWidth();
			viewHeight = canvas.getHeight();
			radius = Math.min(viewWidth, viewHeight) / 2f;
		}

		canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius, fillPaint);
		// The inner circle is drawn second so it covers the centre of the outer one.
		canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius * progress, innerPaint);
	}
}
