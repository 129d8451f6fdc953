/*
 * Progress is kept as a float between 0 and 1 and mirrored into the progress drawable's level,
 * from 0 to 10000. onDraw turns it into a thumb position, and progressAt turns a touch point back
 * into a progress with the same geometry, so the thumb stays under the finger. onTouchEvent
 * brackets each drag with the listener's start and stop calls, and every change in between is
 * reported as coming from the user.
 */
package net.lanlelin.ui.theme.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar that shows a progress from 0 to 1 and lets the user drag it. It lies along its longer
 * side; a vertical bar grows from the bottom. A sector progress drawable (a ring or a disk) makes
 * it a wheel, turned around its centre clockwise from the top.
 */
public class Seeker extends View {

	/**
	 * Seeker calls onStartTrackingTouch on a press, onProgressChanged on each change, and
	 * onStopTrackingTouch when the press is lifted or cancelled.
	 */
	public interface OnWheelChangeListener {
		void onProgressChanged(View wheel, float progress, boolean fromUser);

		void onStartTrackingTouch(View wheel);

		void onStopTrackingTouch(View wheel);

		void onCheckedChanged(View view, boolean isChecked);
	}

	/** A progress drawable drawn as a sector of a circle. */
	public interface SeekerSectorDrawable {
		void setAngles(float angTotal, float angPad, float angFrom);
	}

	/**
	 * Stays within 0..1, because only the private setProgress writes it and it clamps first; it
	 * starts at 0.
	 */
	private float progress;
	private Drawable progress_drawable;
	private Drawable thumb;
	private OnWheelChangeListener listener;
	/**
	 * True from a press on the view until the press is lifted or cancelled; moves are ignored
	 * while it is false.
	 */
	private boolean tracking;

	public Seeker(Context context) {
		this(context, null);
	}

	public Seeker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = context.getResources().getDisplayMetrics().density;
		GradientDrawable thumb = new GradientDrawable();
		thumb.setShape(GradientDrawable.OVAL);
		thumb.setColor(0xff33b5e5);
		// The default thumb is a 16 dp circle, for example 32 px across at density 2, and its size
		// also sets the bar's thickness in onMeasure.
		thumb.setSize(Math.round(16 * dp), Math.round(16 * dp));
		setThumbDrawable(thumb);
		setFocusable(true);
	}

	public void setOnWheelChangeListener(OnWheelChangeListener listener) {
		this.listener = listener;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		setProgress(progress, false);
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * Clamps first, so 1.3 becomes 1 and -0.2 becomes 0. A value equal to the current one does
	 * nothing, so the listener hears only real changes. The level is the progress scaled to 10000,
	 * so 0.25 gives 2500.
	 */
	private void setProgress(float value, boolean fromUser) {
		if (value < 0)
			value = 0;
		if (value > 1)
			value = 1;
		if (value != progress) {
			progress = value;
			if (progress_drawable != null)
				progress_drawable.setLevel(Math.round(progress * 10000));
			invalidate();
			if (listener != null)
				listener.onProgressChanged(this, progress, fromUser);
		}
	}

	public void setProgressDrawable(Drawable dr) {
		progress_drawable = dr;
		if (dr != null) {
			if (dr instanceof SeekerSectorDrawable)
				((SeekerSectorDrawable) dr).setAngles(360, 0, 270);
			// The callback lets the drawable's own invalidations reach this view, which
			// verifyDrawable must then accept; setting the level shows the current progress at
			// once.
			dr.setCallback(this);
			dr.setLevel(Math.round(progress * 10000));
		}
		invalidate();
	}

	public void setThumbDrawable(Drawable dr) {
		thumb = dr;
		invalidate();
	}

	/**
	 * Decided from the current size, so a square bar, or one not yet laid out, counts as
	 * horizontal.
	 */
	private boolean isVertical() {
		return getHeight() > getWidth();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == progress_drawable || who == thumb || super.verifyDrawable(who);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a bar four times as long as the thumb's larger side and one thumb thick, for
		// example 128 by 32 px for a 32 px thumb, within what the parent allows; a vertical bar
		// needs the parent to make it taller than it is wide.
		int thick = thumb == null ? 0 : Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
		setMeasuredDimension(resolveSize(4 * thick, widthMeasureSpec), resolveSize(thick, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int l = getPaddingLeft(), t = getPaddingTop();
		// A sector drawable fills the whole padded area, and the thumb is not drawn.
		if (progress_drawable instanceof SeekerSectorDrawable) {
			progress_drawable.setBounds(l, t, l + w, t + h);
			progress_drawable.draw(canvas);
			return;
		}
		int tw = thumb == null ? 0 : thumb.getIntrinsicWidth(), th = thumb == null ? 0 : thumb.getIntrinsicHeight();
		int cx, cy;
		if (isVertical()) {
			cx = l + w / 2;
			// The thumb's centre runs from half a thumb above the bottom at progress 0 to half a
			// thumb below the top at 1. With h of 200 and a 32 px thumb, progress 0 puts it 184 px
			// below the top padding and progress 1 puts it 16 px below.
			cy = t + th / 2 + Math.round((h - th) * (1 - progress));
			if (progress_drawable != null) {
				// The track is centred on the thumb, at most the content width and at least 1 px
				// wide, and it spans only the range the thumb's centre can reach.
				int pw = Math.max(1, Math.min(w, progress_drawable.getIntrinsicWidth()));
				progress_drawable.setBounds(cx - pw / 2, t + th / 2, cx - pw / 2 + pw, t + h - th / 2);
			}
		} else {
			// The same mapping runs across: with w of 128, a 32 px thumb and progress 0.5, the
			// centre lands at 16 + 48 = 64 px from the left padding.
			cx = l + tw / 2 + Math.round((w - tw) * progress);
			cy = t + h / 2;
			if (progress_drawable != null) {
				int ph = Math.max(1, Math.min(h, progress_drawable.getIntrinsicHeight()));
				progress_drawable.setBounds(l + tw / 2, cy - ph / 2, l + w - tw / 2, cy - ph / 2 + ph);
			}
		}
		if (progress_drawable != null)
			progress_drawable.draw(canvas);
		if (thumb != null) {
			thumb.setBounds(cx - tw / 2, cy - th / 2, cx - tw / 2 + tw, cy - th / 2 + th);
			thumb.draw(canvas);
		}
	}

	private float progressAt(float x, float y) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (progress_drawable instanceof SeekerSectorDrawable) {
			// atan2 of the horizontal offset and the negated vertical offset gives 0 degrees
			// straight up and grows clockwise, because screen y points down. A touch right of the
			// centre gives 90, which is 0.25; a touch to the left gives -90, which is shifted to
			// 270, which is 0.75.
			double ang = Math.toDegrees(Math.atan2(x - getPaddingLeft() - w / 2f, -(y - getPaddingTop() - h / 2f)));
			return (float) ((ang + 360) % 360 / 360);
		}
		int tw = thumb == null ? 0 : thumb.getIntrinsicWidth(), th = thumb == null ? 0 : thumb.getIntrinsicHeight();
		// Inverts onDraw's mapping. The max keeps the divisor at least 1 when the bar is no longer
		// than the thumb, and setProgress clamps any result past either end.
		if (isVertical())
			return 1 - (y - getPaddingTop() - th / 2f) / Math.max(1, h - th);
		return (x - getPaddingLeft() - tw / 2f) / Math.max(1, w - tw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			// Stops a scrolling parent from taking over the drag once it has started.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onStartTrackingTouch(this);
			// The press itself jumps the progress to the touched point.
			setProgress(progressAt(ev.getX(), ev.getY()), true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (tracking)
				setProgress(progressAt(ev.getX(), ev.getY()), true);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (tracking) {
				// Only a lift applies the final point; a cancel keeps the last progress.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP)
					setProgress(progressAt(ev.getX(), ev.getY()), true);
				tracking = false;
				if (listener != null)
					listener.onStopTrackingTouch(this);
			}
			return true;
		}
		// Other actions, such as extra pointers, go to View's default handling.
		return super.onTouchEvent(ev);
	}
}
