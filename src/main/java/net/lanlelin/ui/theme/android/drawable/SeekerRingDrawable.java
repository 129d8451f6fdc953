/*
 * Draws a seek control as a thin arc of the remaining range, overlaid by an arc of the progress
 * and placed drawables. A thumb sits at the progress point, and two end drawables sit at the start
 * and end. draw calls updateBounds first, which recomputes angles, the arc rectangle and child
 * bounds from the level, angle settings and bounds while is_valid is false. Level, bounds and
 * angle changes clear that flag. State changes are forwarded to the three child drawables.
 */
package net.lanlelin.ui.theme.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import net.lanlelin.ui.theme.android.view.Seeker;

public class SeekerRingDrawable extends Drawable implements Seeker.SeekerSectorDrawable {
	/**
	 * Ratios, not pixels: the arc radius is OUTER_SIZE/TOTAL_SIZE and the end drawables' radius
	 * INNER_SIZE/TOTAL_SIZE of half the smaller bounds side.
	 */
	private final static float TOTAL_SIZE = 110;
	private final static float OUTER_SIZE = 90;
	private final static float INNER_SIZE = 60;
	private final static float MATH_PI = 3.1415927f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF mBounds = new RectF();

	private int mProgressColor = 0xFF676566;
	private int mRemainColor = 0xFFA4A19A;
	private boolean is_valid;
	private float angleSweep;
	private float angleProgress;
	private float angleFrom;

	private float angleTotal = 360;
	private float anglePadding = 5;
	private float angleCenter = 270;

	private Drawable mThumb,mDrawNeg,mDrawPos;
	private boolean mStateful,mHaveStateful;
	@Override
	public void setAngles(float angTotal, float angPad, float angFrom) {
		if (angTotal < 5 * 3) {
			angTotal = 5 * 3;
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

	public SeekerRingDrawable(Context context) {
		// The default stroke width is 2 dp converted to pixels for this display.
		float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(radius);

		onStateChange(getState());
	}

	/**
	 * bsize is applied directly as a stroke width in pixels, without dp conversion.
	 */
	public void setProgressColors(int pcolor, int rcolor, int bsize) {
		mProgressColor = pcolor;
		mRemainColor = rcolor;
		mPaint.setStrokeWidth(bsize);
	}

	public void setThumbDrawable(Drawable dr) {
		mThumb = dr;
	}
		
	public void setPosNegDrawables(Drawable posdr,Drawable negdr) {
		mDrawPos = posdr;
		mDrawNeg = negdr;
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
		final Paint paint = mPaint;
		
		updateBounds();
		
		// End drawables are drawn first so the arcs and thumb paint over them.
		if(mDrawNeg!=null){
			mDrawNeg.draw(canvas);
		}
		if(mDrawPos!=null){
			mDrawPos.draw(canvas);
		}
		int color;
		color = mRemainColor;
		paint.setColor(color);
		canvas.drawArc(mBounds, (angleFrom), angleSweep, false, paint);

		// The progress arc is skipped at level 0, leaving only the remaining-range arc.
		boolean need_draw = (getLevel() > 0);

		if (need_draw) {
			paint.setColor(mProgressColor);
			canvas.drawArc(mBounds, (angleFrom), angleProgress, false, paint);
		}

		if (mThumb != null) {
			mThumb.draw(canvas);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		is_valid = false;
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		is_valid = false;
	}

	@Override
    public boolean isStateful() {
        if (mHaveStateful) {
            return mStateful;
        }

        boolean stateful = false;
        if (mThumb != null && mThumb.isStateful()) {
            stateful = true;
        } else if (mDrawNeg != null && mDrawNeg.isStateful()) {
            stateful = true;
        } else if (mDrawPos != null && mDrawPos.isStateful()) {
            stateful = true;
        }

        mStateful = stateful;
        mHaveStateful = true;
        return stateful;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;

        // Each child is given the state even if an earlier one already reported a change, since
        // the checks are separate ifs.
        if (mThumb != null && mThumb.setState(state)) {
            changed = true;
        }
        if (mDrawNeg != null && mDrawNeg.setState(state)) {
            changed = true;
        }
        if (mDrawPos != null && mDrawPos.setState(state)) {
            changed = true;
        }

        return changed;
    }
	
	private void updateBounds() {
		if (!is_valid) {
			float level = getLevel() / 10000f;

			// With defaults (center 270, total 360, padding 5) and level 2500: start 95, sweep
			// 350, progress 87.5 degrees.
			angleFrom = angleCenter - angleTotal / 2 + anglePadding;
			angleSweep = (angleTotal - 2 * anglePadding);
			angleProgress = (angleSweep * level);

			Rect r = getBounds();

			int width = r.width();
			int height = r.height();

			float x0 = r.exactCenterX();
			float y0 = r.exactCenterY();

			float ms = Math.min(width, height) * 0.5f;

			float rO = OUTER_SIZE * ms / TOTAL_SIZE;
			float rI = (INNER_SIZE * ms) / TOTAL_SIZE;
			
			// For 220x220 bounds, ms is 110, so the arc radius is 90 and the end drawables' radius
			// 60 pixels.
			mBounds.set(x0 - rO, y0 - rO, x0 + rO, y0 + rO);

			// The thumb rides the arc at the progress angle; the negative and positive drawables
			// sit on the inner radius at the start and end angles.
			setBounds(mThumb, angleFrom+angleProgress, x0, y0, rO);
			setBounds(mDrawNeg, angleFrom, x0, y0, rI);
			setBounds(mDrawPos, angleFrom+angleSweep, x0, y0, rI);

		}
	}
	
	/**
	 * Centers d at its intrinsic size on the point at angl degrees and radius rD from (x0, y0); a
	 * null d is ignored.
	 */
	private void setBounds(Drawable d, float angl,float x0,float y0,float rD){
		if(d==null){
			return;
		}
		
		final float offsetX = d.getIntrinsicWidth() * 0.5f;
		final float offsetY = d.getIntrinsicHeight() * 0.5f;
		float x,y;
		
		x = (float) (x0 + (rD) * Math.cos(MATH_PI * angl / 180f));
		y = (float) (y0 + (rD) * Math.sin(MATH_PI * angl / 180f));
		d.setBounds((int) (x - offsetX), (int) (y - offsetY), (int) (x + offsetX), (int) (y + offsetY));		
	}
}
