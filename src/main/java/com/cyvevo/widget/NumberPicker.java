/*
 * Draws a three-row wheel of integers between min_value and max_value and changes the value only
 * through changeValue. changeValue clamps or wraps the number, redraws, and tells the listener
 * only when the value really differs. Touch handling measures a drag in whole rows. Once the
 * finger moves a quarter row from the down point the scroll state becomes touch scroll, and each
 * full row of travel steps the value. A release without such movement steps by one when it lands
 * above or below the middle row. Up and cancel both end in doStop, which resets the drag and
 * returns the state to idle.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical wheel of whole numbers from min to max. Dragging moves it a value per row height
 * (the row above, the value and the row below are shown); tapping above or below the value steps
 * it. Listeners hear each value change (fromUser true for the user's) and the scroll state:
 * 0 idle, 1 touch scrolling.
 */
public class NumberPicker extends View {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_TOUCH_SCROLL = 1;

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal, boolean fromUser);
	}

	public interface OnScrollListener {
		void onScrollStateChange(NumberPicker picker, int scrollState);
	}

	private final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlight_paint = new Paint();
	private OnValueChangeListener value_listener;
	private OnScrollListener scroll_listener;
	private Drawable divider;
	private int min_value;
	private int max_value;
	private int value;
	private boolean wrap;
	private int scroll_state = SCROLL_STATE_IDLE;
	private float down_y;
	private float drag_y;
	private boolean moved;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		text_paint.setTextAlign(Paint.Align.CENTER);
		text_paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		text_paint.setColor(0xff202020);
		highlight_paint.setColor(0x6633B5E5);
		setClickable(true);
	}

	public void setOnValueChangedListener(OnValueChangeListener l) {
		value_listener = l;
	}

	public void setOnScrollListener(OnScrollListener l) {
		scroll_listener = l;
	}

	/**
	 * Pulls max and value up so that min is never above max and the value stays in range; that
	 * adjustment does not reach the value listener.
	 */
	public void setMinValue(int min) {
		min_value = min;
		if (max_value < min)
			max_value = min;
		if (value < min)
			value = min;
		invalidate();
	}

	public void setMaxValue(int max) {
		max_value = max;
		if (min_value > max)
			min_value = max;
		if (value > max)
			value = max;
		invalidate();
	}

	public int getValue() {
		return value;
	}

	/** Sets the value without telling the listener as a user change. */
	public void setValue(int v) {
		changeValue(v, false);
	}

	/** Steps the value by delta as a tap above or below the wheel does, a user change. */
	public void stepValue(int delta) {
		changeValue(value + delta, true);
	}

	public void setWrapSelectorWheel(boolean wrap) {
		this.wrap = wrap;
	}

	public void setSelectionDivider(Drawable dr) {
		divider = dr;
		invalidate();
	}

	public void setHighlightColor(int color) {
		highlight_paint.setColor(color);
		invalidate();
	}

	/** Takes the text size, colour and typeface of tv. */
	public void copyTextStyle(TextView tv) {
		text_paint.setTextSize(tv.getTextSize());
		text_paint.setColor(tv.getCurrentTextColor());
		text_paint.setTypeface(tv.getTypeface());
		invalidate();
	}

	/** Ends any scrolling at the value reached. */
	public void doStop() {
		moved = false;
		setScrollState(SCROLL_STATE_IDLE);
	}

	private void setScrollState(int state) {
		if (scroll_state == state)
			return;
		scroll_state = state;
		if (scroll_listener != null)
			scroll_listener.onScrollStateChange(this, state);
	}

	/**
	 * Out-of-range values go to the far end when wrapping, else to the nearest bound. With 1..12
	 * and wrap on, 0 becomes 12 and 13 becomes 1. A jump further out, such as 15, also lands on 1.
	 */
	private void changeValue(int v, boolean from_user) {
		if (v < min_value)
			v = wrap ? max_value : min_value;
		if (v > max_value)
			v = wrap ? min_value : max_value;
		int old = value;
		value = v;
		invalidate();
		if (old != v && value_listener != null)
			value_listener.onValueChange(this, old, v, from_user);
	}

	/**
	 * Drag row height is a third of the view, but at least 1.5 text heights: 18px text in a 30px
	 * view gives 27, not 10.
	 */
	private float rowHeight() {
		return Math.max(getHeight() / 3f, text_paint.getTextSize() * 1.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for three rows of 1.5 text heights, and a width of 1.5 times the text of max_value
		// or 1000, whichever number is larger; resolveSize lets the parent's spec limit both.
		int h = (int)(text_paint.getTextSize() * 1.5f * 3);
		int w = (int)(text_paint.measureText(Integer.toString(Math.max(Math.abs(max_value), 1000))) * 1.5f);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float row = getHeight() / 3f;
		float cx = getWidth() / 2f;
		canvas.drawRect(0, row, getWidth(), 2 * row, highlight_paint);
		if (divider != null) {
			int dh = Math.max(divider.getIntrinsicHeight(), 1);
			divider.setBounds(0, (int)row - dh, getWidth(), (int)row);
			divider.draw(canvas);
			divider.setBounds(0, (int)(2 * row), getWidth(), (int)(2 * row) + dh);
			divider.draw(canvas);
		}
		// Baseline offset that centres a line in a row. Ascent is negative, so (row - ascent -
		// descent) / 2 puts the middle of the glyphs at the middle of the row.
		float base = (row - text_paint.ascent() - text_paint.descent()) / 2;
		// The rows show value-1, value and value+1; a neighbour outside the range is left blank
		// even when wrapping is on.
		for (int i = -1; i <= 1; i++) {
			int v = value + i;
			if (v < min_value || v > max_value)
				continue;
			canvas.drawText(Integer.toString(v), cx, row * (i + 1) + base, text_paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down_y = drag_y = ev.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE: {
			float row = rowHeight();
			float dy = ev.getY() - drag_y;
			// Movement counts as a drag only after a quarter row from the down point; before that,
			// the release is treated as a tap.
			if (!moved && Math.abs(ev.getY() - down_y) > row / 4) {
				moved = true;
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			}
			// Dragging down (positive dy) lowers the value. With row 40 and dy 95, steps is 2,
			// drag_y advances by 80, and the 15 left over carries into later moves.
			if (moved && Math.abs(dy) >= row) {
				int steps = (int)(dy / row);
				drag_y += steps * row;
				changeValue(value - steps, true);
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (!moved) {
				// Taps use the drawn thirds rather than rowHeight. The top third steps down and
				// the bottom third steps up, while the middle third only clicks.
				float row = getHeight() / 3f;
				if (ev.getY() < row)
					changeValue(value - 1, true);
				else if (ev.getY() > 2 * row)
					changeValue(value + 1, true);
				performClick();
			}
			doStop();
			return true;
		case MotionEvent.ACTION_CANCEL:
			doStop();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
