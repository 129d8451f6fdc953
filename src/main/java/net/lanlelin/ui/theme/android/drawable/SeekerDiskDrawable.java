/*
 * Draws a seek control as a curved band with rounded ends, shading the part of the band past the
 * current level. setAngles, level changes and bounds changes clear is_valid. draw then calls
 * buildPaths, which rebuilds the outline and background paths while the flag is false. From the
 * level, the angle settings and the bounds, buildPaths derives two radii, the outline path, the
 * remaining-part path and the gradient. draw clips the background to the outline, fills it, then
 * strokes the outline.
 */
package net.lanlelin.ui.theme.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import net.lanlelin.ui.theme.android.view.Seeker;

public class SeekerDiskDrawable extends Drawable implements Seeker.SeekerSectorDrawable {
	/**
	 * Sizes are ratios, not pixels: each radius is OUTER_SIZE or INNER_SIZE divided by TOTAL_SIZE,
	 * times half the smaller side of the bounds.
	 */
	private final static float TOTAL_SIZE = 152;
	private final static float OUTER_SIZE = 105;
	private final static float INNER_SIZE = 98;
	
	/**
	 * Degrees by which each rounded end cap reaches past the end of the arc; it is also the
	 * default padding and the basis of the minimum total angle.
	 */
	private final static float ROUND_ANGLE = 5;

	private final static float MATH_PI = 3.1415927f;

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final static int BRODER_COLOR = 0xAAB1A8A7;
	private final static int[] BG_COLORS = { 0x80000000, 0x45000000, 0xA0000000 };
	/**
	 * The stops are fractions of the outer radius: 98/105 ≈ 0.9333 puts the first stop on the
	 * inner edge, 0.9667 on the band's middle and 1 on the outer edge.
	 */
	private final static float[] BG_COLOR_POSITIONS = { 0.93333334f, 0.9666667f, 1 };

	private final RectF mOuterBounds = new RectF();
	private final RectF mInnerBounds = new RectF();
	
	private final Path mBorderPath = new Path();
	private final Path mBgPath = new Path();

	/**
	 * buildPaths recomputes geometry only while this is false; angle, level and bounds changes set
	 * it false.
	 */
	private boolean is_valid;

	private float angleTotal = 360;
	private float anglePadding = ROUND_ANGLE;
	private float angleCenter = 270;

	private Drawable mThumb;

	@Override
	public void setAngles(float angTotal, float angPad, float angFrom) {
		if (angTotal < ROUND_ANGLE * 3) {
			angTotal = ROUND_ANGLE * 3;
		}

		if (angTotal > 360) {
			angTotal = 360;
		}

		if (angPad < 0) {
			angPad = 0;
		}
		if (angPad * 3 > angTotal) {
			angPad = angTotal / 3;
		}

		this.angleTotal = angTotal;
		this.anglePadding = angPad;
		this.angleCenter = angFrom;
		is_valid = false;
	}

	public SeekerDiskDrawable(Context context) {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(BRODER_COLOR);

		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(BRODER_COLOR);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) {
		final Paint paint = mBgPaint;

		buildPaths();

		canvas.save();
		// Clipping to the outline keeps the background, which runs ROUND_ANGLE past the end,
		// inside the rounded end cap.
		canvas.clipPath(mBorderPath);

		canvas.drawPath(mBgPath, paint);

		canvas.restore();
		// The outline is stroked after restore so the stroke is not clipped to half its width.
		canvas.drawPath(mBorderPath, mBorderPaint);

		if (mThumb != null) {
			mThumb.draw(canvas);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true tells the caller that the look depends on the level and should be
		// redrawn.
		is_valid = false;
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		is_valid = false;
	}

	private void buildPaths() {
		if (!is_valid) {
			float level = getLevel() / 10000f;

			// The arc is centered on angleCenter: with defaults 270, 360 and 5, it starts at 95
			// and sweeps 350 degrees, leaving a 10-degree gap at the bottom (90), as Android
			// angles run clockwise from the positive x axis.
			float angleFrom = angleCenter - angleTotal / 2 + anglePadding;
			float angleMax = angleTotal - 2 * anglePadding;

			float angleFgSw = (angleMax * level);
			float angleBgSw = angleMax - angleFgSw;

			Rect r = getBounds();

			int width = r.width();
			int height = r.height();

			float x0 = r.exactCenterX();
			float y0 = r.exactCenterY();

			// For 304x304 bounds, ms is 152, so rO = 105 and rI = 98 pixels.
			float ms = Math.min(width, height) * 0.5f;

			float rO = OUTER_SIZE * ms / TOTAL_SIZE;
			float rI = (INNER_SIZE * ms) / TOTAL_SIZE;

			mOuterBounds.set(x0 - rO, y0 - rO, x0 + rO, y0 + rO);
			mInnerBounds.set(x0 - rI, y0 - rI, x0 + rI, y0 + rI);

			mBorderPath.reset();
			mBorderPath.arcTo(mOuterBounds, angleFrom, angleMax, false);

			// The rounded cap is a quadratic curve whose control point sits at the middle radius,
			// ROUND_ANGLE past the arc's end, bending from the outer edge to the inner edge.
			float x1 = (float) (x0 + (rI + rO) * 0.5f * Math.cos((angleFrom + angleMax + ROUND_ANGLE) * MATH_PI / 180f));
			float y1 = (float) (y0 + (rI + rO) * 0.5f * Math.sin((angleFrom + angleMax + ROUND_ANGLE) * MATH_PI / 180f));
			float x2 = (float) (x0 + (rI) * Math.cos((angleFrom + angleMax) * MATH_PI / 180f));
			float y2 = (float) (y0 + (rI) * Math.sin((angleFrom + angleMax) * MATH_PI / 180f));
			mBorderPath.quadTo(x1, y1, x2, y2);

			// The inner arc runs backwards so the path traces a single closed band.
			mBorderPath.arcTo(mInnerBounds, angleFrom + angleMax, -angleMax, false);
			x1 = (float) (x0 + (rO + rI) * 0.5f * Math.cos((angleFrom - ROUND_ANGLE) * MATH_PI / 180f));
			y1 = (float) (y0 + (rO + rI) * 0.5f * Math.sin((angleFrom - ROUND_ANGLE) * MATH_PI / 180f));
			x2 = (float) (x0 + (rO) * Math.cos(MATH_PI * angleFrom / 180f));
			y2 = (float) (y0 + (rO) * Math.sin(MATH_PI * angleFrom / 180f));
			mBorderPath.quadTo(x1, y1, x2, y2);

			mBorderPath.close();

			mBgPath.reset();
			mBgPath.setFillType(Path.FillType.EVEN_ODD);
			// Covers only the remaining part, from the level angle to the end plus the cap; at
			// level 5000 with defaults that is 175 + 5 degrees starting at 270.
			mBgPath.arcTo(mOuterBounds, angleFrom + angleFgSw, angleBgSw + ROUND_ANGLE, false);
			mBgPath.arcTo(mInnerBounds, angleFrom + angleFgSw + angleBgSw + ROUND_ANGLE, -angleBgSw - ROUND_ANGLE, false);
			mBgPath.close();
			mBgPaint.setShader(new RadialGradient(x0, y0, rO, BG_COLORS, BG_COLOR_POSITIONS, Shader.TileMode.REPEAT));

			if (mThumb != null) {
				final float offsetX = mThumb.getIntrinsicWidth() * 0.5f;
				final float offsetY = mThumb.getIntrinsicHeight() * 0.5f;

				// The thumb is centered on the band's middle radius at the level angle, at its
				// intrinsic size.
				x1 = (float) (x0 + (rI + rO) * 0.5f * Math.cos((angleFrom + angleFgSw) * MATH_PI / 180f));
				y1 = (float) (y0 + (rI + rO) * 0.5f * Math.sin((angleFrom + angleFgSw) * MATH_PI / 180f));
				mThumb.setBounds((int) (x1 - offsetX), (int) (y1 - offsetY), (int) (x1 + offsetX), (int) (y1 + offsetY));
			}
		}
	}
}
