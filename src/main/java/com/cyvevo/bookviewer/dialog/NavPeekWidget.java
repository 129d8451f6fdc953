/*
 * Shows the reader's current page in a themed number picker and lets the user pick another page to
 * jump to. The picker holds 1-based page numbers, while ReaderContext holds a 1-based pending
 * request (0 means none) and the 0-based page last drawn. update() copies the page into the
 * picker. onValueChange() turns user changes into a pending request and scrolls the primary reader
 * once the picker is idle. onScrollStateChange() replays the final value when a fling or drag
 * settles.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.widget.NumberPicker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class NavPeekWidget extends ProgressReportWidget implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {

  private NumberPicker np_navigate;
  /**
   * Page last pushed into the picker; -1 forces the next update() to refresh it.
   */
  private int last_drawn_vpage = -1;
  /**
   * True while update() writes to the picker, so the value changes it causes are not taken as user
   * requests.
   */
  private boolean updating;
  // 0 means the picker is idle
  private int scroll_state = NumberPicker.SCROLL_STATE_IDLE;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle saved) {
    int res_id;
    // A layout mode other than HORZ or VERT gives no view, leaves np_navigate null and turns
    // update() into a no-op.
    switch (Utils.bestLayoutMode(this)) {
      case HORZ:
        res_id = R.layout.nav_peek_widget_horz;
        break;
      case VERT:
        res_id = R.layout.nav_peek_widget_vert;
        break;
      default:
        res_id = 0;
        break;
    }
    final View view;
    if (res_id == 0)
      view = null;
    else {
      Utils.setBackground(view = inflater.inflate(res_id, container, false), this, getConfig());
      np_navigate = (NumberPicker)view.findViewById(R.id.np_navigate);
      np_navigate.setOnValueChangedListener(this);
      np_navigate.setOnScrollListener(this);
      // Starts with a 0..0 range until update() knows the page count.
      np_navigate.setMinValue(0);
      np_navigate.setMaxValue(0);
      np_navigate.setValue(0);

      final IWidget cfg = getConfig();
      Utils.styleButton(getGuiParent(), view.findViewById(R.id.btn_decr), cfg.getGuiObject("button-decr"));
      Utils.styleButton(getGuiParent(), view.findViewById(R.id.btn_incr), cfg.getGuiObject("button-incr"));
      final View.OnClickListener step = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // One listener serves both buttons; the view id picks a step of +1 or -1.
          np_navigate.stepValue(v.getId() == R.id.btn_incr ? 1 : -1);
        }
      };
      view.findViewById(R.id.btn_decr).setOnClickListener(step);
      view.findViewById(R.id.btn_incr).setOnClickListener(step);
      np_navigate.setSelectionDivider(Utils.makeDrawable(inflater.getContext(),
          cfg.getString("divider", "drawableNavPeekDivider"), null));
      if (getConfig().hasOther("highlight-color"))
        np_navigate.setHighlightColor(Utils.getColor(inflater.getContext(), getConfig()
            .getString("highlight-color", "#6633B5E5"), 0x6633B5E5));
      // A throwaway TextView is styled from the theme only so its text style can be copied into
      // the picker.
      TextView tview = new TextView(inflater.getContext());
      Utils.styleTextView(inflater.getContext(), getConfig(), "textview", "NavPeekerText", tview);
      if (tview instanceof TextView)
        np_navigate.copyTextStyle(tview);
    }
    return view;
  }
  private static final List<LayoutMode> NAV_PEEK_LOUT_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.HORZ,
      LayoutMode.VERT));

  @Override
  public List<LayoutMode> getLayoutModes() {
    return NAV_PEEK_LOUT_MODES;
  }
  @Override
  public void onStart() {
    // Clears any pending request and the cached page, so the first update() after a start always
    // resyncs the picker.
    ReaderContext.request_progress_pageno = 0;
    last_drawn_vpage = -1;
    super.onStart();
  }
  @Override
  public void onValueChange(final NumberPicker picker,
      @SuppressWarnings("unused") final int oldVal, int newVal, final boolean fromUser) {
    final DialogManager dmgr = (DialogManager)getDlgMgr();
    // Prefers a pending request, but a user change or no request uses the picker value instead.
    // For example, newVal 5 gives vpage 4.
    int vpage = ReaderContext.request_progress_pageno - 1;
    if (vpage < 0 || fromUser)
      vpage = newVal - 1;
    final Document doc = ReaderContext.getDocument();
    final int page_count = doc == null ? 0 : doc.getPageCount();
    // Clamps to 0..page_count-1, so with no document vpage ends at 0.
    if (vpage >= page_count)
      vpage = page_count - 1;
    if (vpage < 0)
      vpage = 0;
    if (updating || !fromUser) {
      if (Log.D)
        Log.d("nav peek", "Updated progrs vpage " + vpage + " out of " + page_count);
    } else {
      if (Log.D)
        Log.d("nav peek", "User requested vpage " + vpage + " out of " + page_count);
      ReaderContext.request_progress_pageno = vpage + 1;
      // Records the request (1-based) first, so sibling widgets can show it even while the picker
      // is still scrolling.
      dmgr.updateAll();
      // jump only once the picker has stopped scrolling
      if (scroll_state == NumberPicker.SCROLL_STATE_IDLE
          && vpage != ReaderContext.last_drawn_vpage) {

        GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageNumber);
        // The reader's page URI takes the 0-based page, so picker value 5 scrolls to page=4.
        final String uri = "pbr:/page?page=" + vpage;
        final ReaderView prim_reader = dmgr.ract.frame.getPrimaryReader();
        if (prim_reader != null)
          prim_reader.smgr.scrollToUri(uri, true);
      }
    }
  }
  @Override
  public void onScrollStateChange(final NumberPicker picker, final int scrollState) {
    final int prev_scroll_state = scroll_state;
    scroll_state = scrollState;
    switch (scrollState) {
      case NumberPicker.SCROLL_STATE_IDLE:
        // Only a change from moving to idle replays the current value as a user change, which
        // performs the jump held back while scrolling.
        if (prev_scroll_state != NumberPicker.SCROLL_STATE_IDLE)
          onValueChange(picker, picker.getValue(), picker.getValue(), true);
        break;
    }
  }
  @Override
  public void update() {
    if (np_navigate != null) {
      updating = true;
      super.update();
      int vpage = ReaderContext.request_progress_pageno - 1;
      if (vpage < 0)
        vpage = ReaderContext.last_drawn_vpage;
      // Rebuilds the picker only when the page to show has changed.
      if (last_drawn_vpage != vpage) {
        final Document doc = ReaderContext.getDocument();
        final int page_count = doc == null ? 0 : doc.getPageCount();
        last_drawn_vpage = vpage;
        if (page_count <= 0) {
          np_navigate.setMinValue(0);
          np_navigate.setMaxValue(0);
          np_navigate.setValue(0);
        } else {
          // Raises the maximum before lifting the minimum to 1, so the range never has its minimum
          // above its maximum. For example, going from 0..0 to 1..120 passes through 0..120.
          np_navigate.setMaxValue(page_count);
          np_navigate.setMinValue(1);
          np_navigate.setValue(last_drawn_vpage + 1);
          np_navigate.setWrapSelectorWheel(false);
        }
      }
      updating = false;
    }
  }
  @Override
  public void onStop() {
    if (np_navigate != null)
      np_navigate.doStop();
    super.onStop();
  }
}
