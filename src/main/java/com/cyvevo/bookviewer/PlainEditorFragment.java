/*
 * Draws the areas of the selected plain scaled to the view and lets a tap pick one. The spinner
 * lists the plain names from ReaderAreas, and choosing one passes its position to a
 * SettingsActivity host. The inner AreasView reads the fragment's plain and area fields: it paints
 * areas in list order, so later ones cover earlier ones. On a tap it turns the point into
 * fractions, and findArea searches from the last area back, so the pick matches what is visible on
 * top. The picked area is highlighted and handed to the host's setSelectedArea.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a plain: its areas drawn over the screen's shape, the later over the earlier. A tap
 * on the map chooses the topmost area there; the spinner above chooses the plain.
 */
public class PlainEditorFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	private ReaderAreas.Plain plain;
	private ReaderAreas.Area area;
	private AreasView areas_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		Context ctx = inflater.getContext();
		LinearLayout all = new LinearLayout(ctx);
		all.setOrientation(LinearLayout.VERTICAL);
		// Names follow the order of getPlains, so a spinner position is an index into that list.
		ArrayList<String> names = new ArrayList<String>();
		for (ReaderAreas.Plain p : ReaderAreas.getInstance(ctx).getPlains())
			names.add(p.getName());
		Spinner spinner = new Spinner(ctx);
		spinner.setId(R.id.plain_spinner);
		spinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, names));
		spinner.setOnItemSelectedListener(this);
		all.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		areas_view = new AreasView(ctx);
		areas_view.setId(R.id.plain_areas);
		// Zero height with weight 1 gives the map all the height left under the spinner.
		all.addView(areas_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return all;
	}

	public void setSelectedPlain(ReaderAreas.Plain plain) {
		this.plain = plain;
		area = null;
		// Before onCreateView there is no view to redraw; onDraw reads plain when the view first
		// draws.
		if (areas_view != null)
			areas_view.invalidate();
	}

	public ReaderAreas.Plain getSelectedPlain() {
		return plain;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (getActivity() instanceof SettingsActivity)
			((SettingsActivity) getActivity()).setSelectedPlain(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** The topmost area of the plain holding the point, in fractions of the map; null if none. */
	ReaderAreas.Area findArea(float fx, float fy) {
		if (plain == null)
			return null;
		List<ReaderAreas.Area> areas = plain.areas;
		// Rects are half-open: left and top inclusive, right and bottom exclusive. With a
		// full-view area first and a 0..0.33 strip second, fx 0.2 hits the strip, while fx 0.5
		// misses it and falls to the full area.
		for (int i = areas.size() - 1; i >= 0; i--) {
			ReaderAreas.Area a = areas.get(i);
			if (fx >= a.rect.left && fx < a.rect.right && fy >= a.rect.top && fy < a.rect.bottom)
				return a;
		}
		return null;
	}

	class AreasView extends View {
		private final Paint fill = new Paint();
		private final Paint frame = new Paint();
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

		AreasView(Context context) {
			super(context);
			frame.setStyle(Paint.Style.STROKE);
			frame.setColor(0xFF303030);
			text.setColor(0xFF000000);
			// 12 times density gives 12 dp, so at density 2 the text is 24 px.
			text.setTextSize(12 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			canvas.drawColor(0xFFFFFFFF);
			if (plain == null)
				return;
			for (ReaderAreas.Area a : plain.areas) {
				// The selected area is matched by reference and filled orange; the others are
				// light blue.
				fill.setColor(a == area ? 0xFFFFCC80 : 0xFFE0F0FF);
				// Fractions scale to pixels; at w 600, a left of 1/3 lands at 200.
				float l = a.rect.left * w, t = a.rect.top * h, r = a.rect.right * w, b = a.rect.bottom * h;
				canvas.drawRect(l, t, r, b, fill);
				canvas.drawRect(l, t, r, b, frame);
				if (a.cmd != null)
					canvas.drawText(getContext().getString(a.cmd.cmd_res_id), l + 4, t + text.getTextSize() + 4, text);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Only the lift ends a tap; a zero size would make the fractions divide by zero.
			if (ev.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
				// A point outside every area yields null, which clears the selection here and in
				// the host.
				area = findArea(ev.getX() / getWidth(), ev.getY() / getHeight());
				invalidate();
				if (getActivity() instanceof SettingsActivity)
					((SettingsActivity) getActivity()).setSelectedArea(area);
			}
			// Returning true for every event keeps the gesture coming through to ACTION_UP.
			return true;
		}
	}
}
