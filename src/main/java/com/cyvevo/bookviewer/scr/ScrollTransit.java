package com.cyvevo.bookviewer.scr;

import android.view.animation.AnimationUtils;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * Moves a scroll view over time: an auto-scroll at a steady speed (which a touch may pause), a
 * fling that slows down to a stop, or an alignment over a given distance. Velocities are pixels a
 * second, negative moving the text up (towards the end of the book).
 */
public final class ScrollTransit extends ReaderViewState {
	private final ReaderViewState base;
	private boolean auto_scroll;
	private boolean paused;
	private boolean done;
	private float velocity;
	private float deceleration;
	private float remaining = Float.NaN;
	private int min_y = Integer.MIN_VALUE, max_y = Integer.MAX_VALUE;
	private int moved;
	private float carry;
	private long last_time = -1;

	public ScrollTransit(ReaderViewState base) {
		super(base.getScrMgr());
		this.base = base instanceof ScrollTransit ? ((ScrollTransit)base).base : base;
	}

	/**
	 * Distance the scroll view should move to rest in place: 0 unless its position lies past the
	 * end of the flow, which is pulled back.
	 */
	public static int needAligning(ScrManager smgr) {
		ScrPos pos = smgr.getCurrPos();
		if (pos == null || pos.getYoffs() >= 0)
			return 0;
		return -pos.getYoffs();
	}

	/** Auto-scroll at vy, within min_y..max_y pixels from the start. */
	public void scrollY(float vy, int min_y, int max_y) {
		auto_scroll = true;
		velocity = vy;
		this.min_y = min_y;
		this.max_y = max_y;
		start();
	}

	/** Fling at vy, slowing down by deceleration pixels a second each second. */
	public void fling(float vy, float deceleration) {
		auto_scroll = false;
		velocity = vy;
		this.deceleration = Math.abs(deceleration);
		start();
	}

	/** Moves dist pixels (positive towards the end) at velocity. */
	public void scrollAlign(float velocity, int dist) {
		auto_scroll = false;
		remaining = Math.abs(dist);
		this.velocity = dist < 0 ? Math.abs(velocity) : -Math.abs(velocity);
		start();
	}

	private void start() {
		last_time = AnimationUtils.currentAnimationTimeMillis();
		install();
	}

	public void speedupY(float vy) {
		velocity = vy;
	}

	public boolean isAutoScroll() {
		return auto_scroll;
	}

	public boolean isScrollPaused() {
		return paused;
	}

	public void scrollPause() {
		paused = true;
	}

	public void scrollResume() {
		paused = false;
		last_time = AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	public boolean isTransition() {
		return !done;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		if (done)
			return 0;
		if (last_time < 0 || paused) {
			last_time = atime;
			return TRANSIT_RUNNING;
		}
		float dt = (atime - last_time) / 1000f;
		last_time = atime;
		if (dt <= 0)
			return TRANSIT_RUNNING;
		float d = -velocity * dt;
		if (!Float.isNaN(remaining)) {
			if (Math.abs(d) >= remaining)
				d = Math.signum(d) * remaining;
			remaining -= Math.abs(d);
		}
		d += carry;
		int step = (int)d;
		carry = d - step;
		if (moved + step < min_y)
			step = min_y - moved;
		if (moved + step > max_y)
			step = max_y - moved;
		int got = step == 0 ? 0 : smgr.scrollBy(step);
		moved += got;
		if (!auto_scroll && deceleration > 0) {
			float dv = deceleration * dt;
			if (Math.abs(velocity) <= dv)
				velocity = 0;
			else
				velocity -= Math.signum(velocity) * dv;
		}
		boolean ended = (step != 0 && got == 0) || velocity == 0
				|| (!Float.isNaN(remaining) && remaining <= 0.5f);
		if (ended) {
			stopTransit();
			return 0;
		}
		ReaderView rw = getReader();
		if (rw != null)
			rw.requestRenderIn(16, true);
		return TRANSIT_RUNNING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		base.drawTransit(drawer, draw_flags);
	}

	@Override
	public void stopTransit() {
		if (done)
			return;
		done = true;
		handOver(base);
	}
}
