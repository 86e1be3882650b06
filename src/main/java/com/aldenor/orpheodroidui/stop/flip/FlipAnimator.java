package com.aldenor.orpheodroidui.stop.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D card flip of the layout holding two views: it turns around the vertical axis through
 * (centerX, centerY); at half way (90 degrees, edge on) "from" is hidden and "to" shown, and the second
 * half turns "to" from the edge back to face the user.
 */
public class FlipAnimator extends Animation {

	private static final long DURATION = 500;

	private Camera camera;

	private View fromView;
	private View toView;

	private float centerX;
	private float centerY;

	/**
	 * +1 turns the card right to left, -1 (reverse) left to right.
	 */
	private int direction = 1;

	private boolean visibilitySwapped = false;

	public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;

		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Flips in the other direction; the views keep their roles.
	 */
	public void reverse() {
		direction = -direction;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0 to 90 degrees for the first half, then -90 to 0 so that the new face is not mirrored
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!visibilitySwapped) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
				visibilitySwapped = true;
			}
		}
		degrees *= direction;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
