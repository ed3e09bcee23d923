/*
 * Draws a glowing ring as a radial gradient: transparent up to 0.41666666 of the radius, then
 * white fading to transparent out to radiusFraction. startAnimation swings radiusFraction between
 * 0.47333333 and 0.7, and onDraw rebuilds the gradient from that value on each frame.
 */
package services.singularity.smartlock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import services.singularity.smartlock.utils.AppUtils;

public class GlowView extends View {

	float[] gradientPositions;
	float radiusFraction, animationFraction;
	/**
	 * The gradient arrays hold stopCount + 2 entries: two transparent stops at each end and fading
	 * white stops between them.
	 */
	int viewWidth, viewHeight, stopCount, transparentColor;
	Paint glowPaint, strokePaint;
	ValueAnimator animator;
	int[] gradientColors;

	public GlowView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initPaints(context);
	}

	// Transparent centre, then a white ring fading out from 0.41666666 to radiusFraction.
	void updateGradient() {
		gradientColors[0] = gradientColors[1] = gradientColors[stopCount] = gradientColors[stopCount + 1] = transparentColor;

		gradientPositions[0] = 0f;
		gradientPositions[1] = 0.41666666f;
		gradientPositions[stopCount] = gradientPositions[stopCount + 1] = radiusFraction;
		// With stopCount 25, stops 2 to 24 are spaced evenly and alpha falls in integer steps: i=2
		// gives 255 - 255/24 = 245, and i=24 gives 255 - 5865/24 = 11. Stop 25 then drops to
		// transparent at radiusFraction.
		for (int i = 2; i < stopCount; i++) {
			gradientPositions[i] = 0.41666666f + (radiusFraction - 0.41666666f) * (i - 1) / (stopCount - 1);
			gradientColors[i] = Color.argb((255 - (((i - 1) * 255) / (stopCount - 1))), 255, 255, 255);
		}
	}

	void initPaints(Context context) {
		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(AppUtils.dpToPx(5f));
		strokePaint.setColor(Color.argb(255, 255, 255, 255));

		viewWidth = viewHeight = 0;
		animationFraction = 0f;
		transparentColor = Color.argb(0, 255, 255, 255);
		// This start value places every ring stop at the same position until the animator moves
		// radiusFraction.
		radiusFraction = 0.41666666f;
		stopCount = 25;
		gradientColors = new int[stopCount + 2];
		gradientPositions = new float[stopCount + 2];
	}

	public void startAnimation() {
		AppUtils.logDebug("Starting animation");
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(1000);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// The fraction runs 0 to 1 and back, so radiusFraction goes from 0.47333333 to 0.7
				// and back, taking 1000 ms each way.
				animationFraction = valueAnimator.getAnimatedFraction();
				radiusFraction = (0.47333333f + (0.22666666f * animationFraction));
				invalidate();
			}
		});
		animator.start();
	}

	public void stopAnimation() {
		AppUtils.logDebug("Stopping animation");
		if (animator != null) {
			// On KITKAT and later the animator is paused and keeps its current fraction; earlier
			// versions cancel it, since pause() only exists from KITKAT onward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				animator.pause();
			} else {
				animator.cancel();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Size is cached on the first nonzero draw. Because the fields are ints, the centre and
		// radius use integer division; for example, a 301 px width gives a centre of 150.
		if (viewWidth == 0 || viewHeight == 0) {
			viewWidth = canvas.getWidth();
			viewHeight = canvas.getHeight();
		}
		updateGradient();
		// A new shader is built every frame because the stops change with radiusFraction; CLAMP
		// keeps the last, transparent colour beyond the radius.
		glowPaint.setShader(new RadialGradient(viewWidth / 2, viewHeight / 2, Math.min(viewWidth, viewHeight) / 2,
				gradientColors, gradientPositions, Shader.TileMode.CLAMP));

		canvas.drawCircle(viewWidth / 2, viewHeight / 2, Math.min(viewWidth, viewHeight) / 2, glowPaint);
	}
}
