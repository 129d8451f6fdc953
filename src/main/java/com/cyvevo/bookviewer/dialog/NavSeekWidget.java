/*
 * Shows reading progress on a themed seek wheel and lets the user drag it to choose a page. The
 * wheel holds a fraction of the document. Drag changes become a 1-based pending page request in
 * ReaderContext. The jump to that page happens only when the touch ends, which also clears the
 * request. update() maps the requested or last drawn page back to a fraction for display.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

public class NavSeekWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener {
  private Seeker sb_navigate;
  /**
   * Page last shown on the wheel; -1 forces the next update() to redraw it.
   */
  private int last_drawn_vpage = -1;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle saved) {
    int res_id;
    switch (Utils.bestLayoutMode(this)) {
    case HORZ:
      res_id = R.layout.nav_seek_widget_horz;
      break;
    case VERT:
      res_id = R.layout.nav_seek_widget_vert;
      break;
    default:
      res_id = 0;
      break;
    }
    final View view;
    if (res_id == 0)
      view = null;
    else {
      view = inflater.inflate(res_id, container, false);
      Utils.setBackground(view, this, getConfig());
      sb_navigate = (Seeker)view.findViewById(R.id.sb_navigate);
      sb_navigate.setOnWheelChangeListener(this);
      Utils.styleButton(getGuiParent(), sb_navigate, getConfig().getGuiObject("thumb-icon"));
      // A themed progress bar is built only when the config has a "progress-drawable" entry;
      // otherwise the seeker keeps its own drawable.
      final GUIObject progr_cfg = getConfig().getGuiObject("progress-drawable");
      if (progr_cfg != null) {
        final int sz = Math.round(Utils.getDimension(inflater.getContext(), progr_cfg.getString("size", "2dp")));
        final int bg_color = Utils.getColor(inflater.getContext(), progr_cfg.getString("remain-color",
            "#ff808080"), 0xff808080), pg_color = Utils.getColor(inflater.getContext(), progr_cfg.getString(
            "progress-color", "#ff000000"), 0xff000000);
        final GradientDrawable bg = new GradientDrawable();
        bg.setSize(sz, sz);
        bg.setColor(bg_color);
        final GradientDrawable pg = new GradientDrawable();
        pg.setSize(sz, sz);
        pg.setColor(pg_color);
        final ClipDrawable cl;
        // The filled part grows from the bottom in the vertical layout and from the left in the
        // horizontal one.
        if (res_id == R.layout.nav_seek_widget_vert)
          cl = new ClipDrawable(pg, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        else
          cl = new ClipDrawable(pg, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        final LayerDrawable lldr = new LayerDrawable(new Drawable[] {
            bg, cl
        });
        // Gives the layers the standard background and progress ids, so the clip layer can be
        // found and scaled with progress.
        lldr.setId(0, android.R.id.background);
        lldr.setId(1, android.R.id.progress);
        sb_navigate.setProgressDrawable(lldr);
      }
    }
    return view;
  }
  private static final List<LayoutMode> NAV_SEEK_LOUT_MODES = Collections.unmodifiableList(Arrays.asList(
      LayoutMode.HORZ, LayoutMode.VERT));

  @Override
  public List<LayoutMode> getLayoutModes() {
    return NAV_SEEK_LOUT_MODES;
  }
  @Override
  public void onStart() {
    // Clears any pending request and the cached page, so the first update() after a start redraws
    // the wheel.
    ReaderContext.request_progress_pageno = 0;
    last_drawn_vpage = -1;
    super.onStart();
  }
  private int requestedVPage(final int page_count, final float progress) {
    // Scales the seeker's current fraction to a 0-based page and clamps it to 0..page_count-1. For
    // example, 0.5 of 200 pages gives 100, and 1.0 gives 200, clamped to 199.
    int vpage = (int)(page_count * sb_navigate.getProgress());
    if (vpage >= page_count)
      vpage = page_count - 1;
    if (vpage < 0)
      vpage = 0;
    return vpage;
  }
  @Override
  public void onProgressChanged(@SuppressWarnings("unused") final View wheel, final float progress,
      final boolean fromUser) {
    if (sb_navigate != null) {
      final Document doc = ReaderContext.getDocument();
      final int page_count = doc == null ? 0 : doc.getPageCount();
      final int vpage = requestedVPage(page_count, progress);
      if (!fromUser) {
        if (Log.D)
          Log.d("nav seek", "Updated progrs vpage " + vpage + " out of " + page_count + "; progress "
              + progress);
      } else {
        if (Log.D)
          Log.d("nav seek", "User requested vpage " + vpage + " out of " + page_count + "; progress "
              + progress);
        // Only records the request and refreshes the other widgets here; the jump itself waits for
        // onStopTrackingTouch.
        ReaderContext.request_progress_pageno = vpage + 1;
        reportProgress("Jump to Page <b>" + (vpage + 1) + "</b>");
        getDlgMgr().updateAll();
      }
    }
  }
  @Override
  public void onStartTrackingTouch(@SuppressWarnings("unused") final View wheel) {
    GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageSlide);
  }
  @Override
  public void onStopTrackingTouch(@SuppressWarnings("unused") final View wheel) {
    final DialogManager dmgr = (DialogManager)getDlgMgr();
    final ReaderView prim_reader = dmgr.ract.frame.getPrimaryReader();
    final Document doc = ReaderContext.getDocument();
    final int page_count = doc == null ? 0 : doc.getPageCount();
    if (prim_reader != null && page_count > 0) {
      // Takes the pending request and clears it. The jump is skipped when no request exists or the
      // page is already drawn.
      final int vpage = ReaderContext.request_progress_pageno - 1;
      ReaderContext.request_progress_pageno = 0;
      if (vpage >= 0 && vpage != ReaderContext.last_drawn_vpage) {
        final String uri = "pbr:/page?page=" + vpage;
        prim_reader.smgr.scrollToUri(uri, true);
      }
    }
  }

  @Override
  public void onCheckedChanged(final View view, final boolean isChecked) {

  }
  @Override
  public void update() {
    super.update();
    if (sb_navigate != null) {
      int vpage = ReaderContext.request_progress_pageno - 1;
      if (vpage < 0)
        vpage = ReaderContext.last_drawn_vpage;
      if (last_drawn_vpage != vpage) {
        final Document doc = ReaderContext.getDocument();
        final int page_count = doc == null ? 0 : doc.getPageCount();
        last_drawn_vpage = vpage;
        // Page 0, a missing page (-1) or an empty document all show an empty bar. Otherwise page
        // 49 of 200 shows (49+1)/200 = 0.25.
        if (page_count <= 0 || last_drawn_vpage <= 0)
          sb_navigate.setProgress(0.0F);
        else
          sb_navigate.setProgress(((float)(last_drawn_vpage + 1)) / page_count);
      }
    }
  }
}
