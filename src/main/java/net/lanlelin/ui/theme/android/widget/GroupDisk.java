/*
 * DiskLayout sizes itself from its largest child and the number of children, then places each
 * child's centre on a circle at equal angles.
 */
package net.lanlelin.ui.theme.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.android.Utils;

/**
 * A group that shows its widgets around a circle, the first at the top, going clockwise.
 */
public class GroupDisk extends AndroidWidget {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		if (getConfig() == null)
			return null;
		ViewGroup group = new DiskLayout(inflater.getContext());
		group.setId(View.generateViewId());
		Utils.setBackground(group, this, getConfig());
		return group;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		addWidgets(this, getChildFragmentManager(), (ViewGroup) view, getConfig().widgets);
	}

	static class DiskLayout extends ViewGroup {
		DiskLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int child_size = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				// Each child is measured at its own preferred size, with no limit from this
				// layout.
				measureChild(v, MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				child_size = Math.max(child_size, Math.max(v.getMeasuredWidth(), v.getMeasuredHeight()));
			}
			// The circle through the children's centres is long enough for them all, at least
			// twice a child's size across.
			int n = Math.max(getChildCount(), 1);
			// With 8 children of 40 px, ceil(320 / π) = 102 beats 80, so the diameter is 102 and
			// the side is 142. With 3 such children, 2 × 40 = 80 wins, giving a side of 120.
			// Adding one child size leaves room for half a child outside the circle on each side.
			int diam = Math.max(2 * child_size, (int) Math.ceil(n * child_size / Math.PI));
			int size = diam + child_size;
			setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int n = getChildCount();
			int cx = (r - l) / 2, cy = (b - t) / 2;
			int child_size = 0;
			for (int i = 0; i < n; i++)
				child_size = Math.max(child_size, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
			// The radius keeps the largest child inside the shorter half-side, for example 71 − 20
			// = 51 in a 142 px square.
			int radius = Math.min(cx, cy) - child_size / 2;
			for (int i = 0; i < n; i++) {
				View v = getChildAt(i);
				// Child 0 sits at −90°, which is the top. Because screen y points down, rising
				// angles go clockwise, so with 4 children child 1 is on the right.
				double ang = 2 * Math.PI * i / n - Math.PI / 2;
				int x = cx + (int) Math.round(radius * Math.cos(ang)), y = cy + (int) Math.round(radius * Math.sin(ang));
				int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
				v.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
			}
		}
	}
}
