/*
 * Base for renderers that map drawing coordinates through a stack of matrices and a stack of clip
 * rectangles, both kept in absolute screen coordinates. Subclasses supply the drawing primitives
 * and the public push/pop methods, while the internal push/pop helpers and quickReject work on the
 * shared stacks. drawSelections reads every selection from a ScrManager, draws bookmark icons and
 * highlight rectangles through the abstract primitives, and stores their screen-mapped rectangles
 * back on each selection (irects, drects). For the selection being edited it calls drawCtrl, which
 * draws the drag handles and writes their flip mode, bounds and anchor into each ScrControl.
 */
package com.cyvevo.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrCoords;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.util.Arrays;
import java.util.Stack;

/**
 * Wrap abstract class simplifying creation of the drawers. Mostly does recalculation of the
 * drawer coordinates to the mapped. Mapped clip area and mapping itself are stored within the
 * matrices and cliprects stacks in absolute coordinates. Any draw operation get recalculated
 * with appropriate matrix, corresponding so the latest non-processed matrix in the matrices stack.
 * @see Matrix
 * */
public abstract class DrawWrapper {
	/**
	 * Bit flags combined with OR into the draw_flags and flags arguments; drawSelections tests
	 * DRAW_FLAG_SCREENSHOT to skip the bookmark icon step.
	 */
	public static final int DRAW_FLAG_TRANSIT 	 = 		0x00000001;
	public static final int DRAW_FLAG_SMOOTH 	 = 		0x00000002;
	public static final int DRAW_FLAG_SCREENSHOT = 		0x00000004;
	public static final int DRAW_FLAG_TRANSIT_OLD=		0x00000008;
	public static final int DRAW_FLAG_TRANSPARENT= 		0x00000010;
	public static final int DRAW_FLAG_COLUMNS  	 = 		0x00000020;

	/**
	 * Scratch coordinate buffers reused by drawCtrl for stroke points and by drawSelections for
	 * one mapped point, so their contents last only until the next such call.
	 */
	protected final float[] linesX 	= new float[4];
	protected final float[] linesY 	= new float[4];

	public final ReaderFrame frame;

	/**
	 * The constructor pushes an identity matrix, so peek has a top entry as long as pops never
	 * outnumber pushes.
	 */
	protected final Stack<Matrix> matrices;

	/**
	 * May be empty; quickReject then tests against the full screen size instead.
	 */
	protected final Stack<RectF> cliprects;

	/**
	 * Reused by quickReject so that visibility tests allocate nothing.
	 */
	private final RectF temp_mapped_rect;

	/**
	 * A 0.75 mm stroke converted to pixels; it sets the border inset and the thickness below which
	 * a border is filled instead of outlined.
	 */
	protected final float slkt_stroke_width;

	public boolean page_drawn;

	public boolean is_theme_dark;

	/**
	 * Scratch rectangle for drag control geometry in drawCtrl.
	 */
	protected final RectF ctrl_frect;

	/**
	 * Default ARGB highlight colours for light and dark themes, used when a selection has no
	 * colour of its own and for the edited bookmark's icon background.
	 */
	protected final static int SELECTION_BG_COLOR_LGHT = 0xFFE86673;
	protected final static int SELECTION_BG_COLOR_DARK = 0xFF334C56;

	public DrawWrapper(ReaderFrame frame) {
		super();
		this.frame = frame;
		matrices = new Stack<>();
		cliprects = new Stack<RectF>();
		temp_mapped_rect = new RectF();
		slkt_stroke_width = frame.mmToPixels(0.75f);
		ctrl_frect = new RectF();
		// With only the identity on the stack, coordinates map to themselves.
		matrices.push(new Matrix());
	}

	protected void drawDebugCross(int state, int x, int y) {}

	protected void drawDebugCache(ScrManager m) {}

	/**
	 * Stores the caller's Matrix object, not a copy, so later changes to it change the mapping.
	 */
	protected final void pushMatrixInternal(Matrix m) {
		matrices.push(m);
	}

	protected final void popMatrixInternal() {
		matrices.pop();
	}

	/**
	 * Returns the live top matrix rather than a copy.
	 */
	public Matrix peekMatrix() { return matrices.peek(); }

	protected final void pushClipRectInternal(RectF r, boolean intersect) {
		// Copy so the caller's rectangle is left untouched. When there is no overlap setIntersect
		// returns false without changing r, so setEmpty is needed to make the clip reject
		// everything.
		r = new RectF(r);
		if (intersect && !cliprects.isEmpty())
			if (!r.setIntersect(r, cliprects.peek())) r.setEmpty();
		cliprects.push(r);
	}

	protected final void popClipRectInternal() {
		cliprects.pop();
	}

	/**
	 * True when the rectangle is degenerate or, once mapped by the top matrix, misses the current
	 * clip. For example, with the identity matrix and no clip on a 1080x1920 screen, (-5,-5,-1,-1)
	 * is rejected and (0,0,1,1) is not.
	 */
	private boolean quickReject(float l, float t, float r, float b) {
		if (l >= r || t >= b) return true;
		temp_mapped_rect.set(l, t, r, b);
		matrices.peek().mapRect(temp_mapped_rect);
		if (cliprects.size() == 0)
			return !temp_mapped_rect.intersect(0, 0,
				 frame.full_scrn_rect.width(), frame.full_scrn_rect.height());
		return temp_mapped_rect.intersect(cliprects.peek()) ? false : true;
	}

	public abstract boolean drawScrTileImage(ScrImage srcimage, int draw_flags);

	public abstract boolean drawScrFullImage(ScrImage srcimage, int draw_flags);

	public abstract void drawRect(RectF coord, int argbcolor);
	public abstract void drawRects(float[] rects, int stroke_index, int stroke_count);
	
	public abstract void drawPageBorders(int sect_color, int page_color);

	public abstract void drawBookBinding(int start_pno, int end_pno, int total_pcnt, int spread_width);

	public abstract void drawBusyImage(String name, int x, int y);

	/**
	 * Draws strokes through the given points.
	 * @param count count of points.
	 * @param xs array of points x coordinates.
	 * @param ys array of points y coordinates.
	 * @param color stroke color (ARGB).
	 * */
	public abstract void drawStroke(int count, float[] xs, float[] ys, int color, float stroke_width);

	/**
	 * Draw book status and progress.
	 * */
	public abstract void drawStatusAndProgress(final Bitmap bm4messages,
			int percent, boolean showTimeInToc);

	public abstract void drawCropStrokes(float maxw, float maxh, float leftmargin,
			float topmargin, boolean is_cmark_visible);

    public abstract int pushMatrix(Matrix mat);

    public abstract void popMatrix(int flags);

    public abstract int pushClipRect(RectF rect, boolean mapped);

    public abstract void popClipRect(int flags);
    
	/**
	 * Draw all highlighted elements: bookmarks, searches, selections which fall within the current
	 * screen and section.
	 * */
	public final void drawSelections(ScrManager m, int phys_section_index, int phys_screen_index, int flags) {
		// Nothing to draw without selections, so the matrix stack is not even read.
		ScrSelection[] scrsels = m.getAllSelections();
		if (scrsels == null || scrsels.length == 0) return;

		// Taken once; every point mapped below uses this same top matrix.
		final Matrix mid = matrices.peek();

		selections:
		for (ScrSelection ss : scrsels) {
			if (ss.is_deleted) continue;

			// Bookmark icons are skipped for screenshots, and irects is then left as it is.
			if ((flags & DrawWrapper.DRAW_FLAG_SCREENSHOT) == 0) {
				boolean ok0 = false;
				// The do/while(false) lets break jump to the irects cleanup below, while continue
				// selections drops the whole selection.
				if (ss.type == SelectionType.BOOKMARK
						&& (ss.icon != null && ss.icon != BookmarkIcon.NONE || ss.is_mark))
					do {
						int sy = 0;
						int[] anchor = ss.anchor;
						if (anchor==null||anchor.length<4) break;
						int sect = anchor[0];
						// Integer.MIN_VALUE selects offset positioning: the anchor y is shifted by
						// the distance between sections and kept only if its mapped y falls within
						// half a screen of zero. Otherwise the anchor's section and screen must
						// match exactly.
						if (phys_screen_index==Integer.MIN_VALUE) {
							if (sect != phys_section_index) {
								// The ±0x7fff8000 bound keeps the later cast to int from
								// overflowing.
								long sofs = m.getSectionsOffs(phys_section_index, sect);
								// anchor section too far away: skip this selection entirely
								if (sofs > 0x7fff8000l || sofs < -0x7fff8000l) continue selections;
								sy = (int)sofs;
							}
							float[] xy = linesX;
							xy[0] = 0;
							xy[1] = anchor[3]-sy;
							mid.mapPoints(xy, 0, xy, 0, 1);
							// For example, with scrn_height 1000 a mapped y from -500 up to, but
							// not including, 500 counts as on screen.
							ok0 = (xy[1] >= -m.scrn_height / 2
									&& xy[1] < m.scrn_height/2);
						} else {
							int scrn = anchor[1];
							if (sect != phys_section_index || scrn != phys_screen_index) break;
							ok0 = true;
						}
						if (ok0) {
							// Four floats that drawBookmarkIcon fills as bck_irect and that are
							// later read as left, top, right, bottom.
							if (ss.irects == null || ss.irects.length != 4)
								ss.irects = new float[4];
							if (ss.icon != null && ss.icon != BookmarkIcon.NONE)
								drawBookmarkIcon(ss.icon, 0, anchor[3]-sy, ss.irects);
							if (ss.is_mark) {
								ss.tmp_not_drawn = false;
								ss.is_visible = true;
							}
							if (ss == ReaderContext.ctx_dlg_ssel) {
								int clr = is_theme_dark? SELECTION_BG_COLOR_DARK : SELECTION_BG_COLOR_LGHT;
								drawSelectionRect(clr, true, ss.irects[0], ss.irects[1], ss.irects[2], ss.irects[3]);
							}
							// Maps both corners in place into screen coordinates.
							mid.mapPoints(ss.irects, 0, ss.irects, 0, 2);
						} else if (ss.irects != null) {
							Arrays.fill(ss.irects, 0);
						}
					} while (false);
				// Selections that drew no icon, non-bookmarks included, lose their icon rectangle.
				if (!ok0 && ss.irects != null) ss.irects = null;
			}

			// Six ints per rectangle: section, screen, left, top, width, height; any ints left
			// over after the division by six are ignored.
			int[] coords = ss.coords;
			int tot_len = coords.length / 6;
			if (tot_len==0) {
				ss.drects = null;
				ss.frects = null;
				continue;
			}
			// Reallocated only when the rectangle count changes; entries for rectangles skipped
			// below keep their previous values.
			if (ss.drects==null || ss.drects.length/4 != tot_len)
				ss.drects = new float[tot_len*4];
			
			int clr;
			if (ss.color != null && ss.color != BookmarkColor.NONE)
				clr = is_theme_dark? ss.color.background_color_dark() : ss.color.background_color();
			else
				clr = is_theme_dark? SELECTION_BG_COLOR_DARK : SELECTION_BG_COLOR_LGHT;

			// Record whether the first and last rectangles were reached, which decides which drag
			// handle may be drawn.
			boolean ss_bgn_drawn = false, ss_end_drawn = false;
			for (int k=0; k<tot_len; k++) {
				int sect = coords[6*k];
				int sy;
				if (phys_screen_index==Integer.MIN_VALUE) {
					sy = 0;
					if (sect != phys_section_index) {
						long sofs = m.getSectionsOffs(phys_section_index, sect);
						// Unlike the anchor check above, a far-away rectangle skips only itself.
						if (sofs > 0x7fff8000l || sofs < -0x7fff8000l) continue;
						sy = (int)sofs;
					}
				} else {
					int scrn = coords[6*k+1];
					if (sect != phys_section_index || scrn != phys_screen_index)
						continue;
					sy = 0;
				}
				float l = coords[6*k+2];
				// For example, coords 10, 20, 30, 5 with sy 0 give l=10, t=20, r=40, b=25.
				float t = coords[6*k+3] -sy;
				float r = (l + coords[6*k+4]);
				float b = (t + coords[6*k+5]);
				if (k == 0) ss_bgn_drawn = true;
				if (k+1 == tot_len) ss_end_drawn = true;

				// Bookmarks without a colour are filled only when bookmarks are sticked or this
				// one is being edited, but their border is still drawn.
				if (ss.type==SelectionType.BOOKMARK && (ss.color == null || ss.color == BookmarkColor.NONE)) {
					if (ReaderContext.isBookmarkSticked() || ReaderContext.ctx_dlg_ssel == ss)
						drawSelectionRect(clr, true, l, t, r, b);
				} else
					drawSelectionRect(clr, true, l, t, r, b);
				if (ss.border) {
					// A rectangle thinner than the stroke is filled, not outlined. Masking the
					// colour with 0xc0ffffff lowers its alpha, e.g. 0xFFE86673 becomes 0xC0E86673.
					if (b - t <= slkt_stroke_width || r - l <= slkt_stroke_width) {
						drawSelectionRect(clr & 0xc0ffffff, true, l, t, r, b);
					} else {
						// Inset by half the stroke so the outline stays inside the rectangle.
						float stk_width = slkt_stroke_width * 0.5f;
						drawSelectionRect(clr & 0xc0ffffff, false, l + stk_width, t + stk_width, r - stk_width, b - stk_width);
					}
				}
				ss.tmp_not_drawn = false;
				boolean old_vis = ss.is_visible;
				// A one-pixel square at the top-left corner, then one at the bottom-right, is
				// tested. Each rectangle overwrites the flag, so it ends up describing the last
				// rectangle processed.
				ss.is_visible = !quickReject(l,t, l + 1, t + 1);
				if (!ss.is_visible)
					ss.is_visible = !quickReject(r - 1, b - 1, r, b);
				if (Log.V &&ss.is_visible != old_vis) Log.v("ssel vis", "ScrSel [%03d] is fully visible: %s (drawn)", ss.getIndex(), Boolean.valueOf(ss.is_visible));
				ss.drects[4*k+0] = l;
				ss.drects[4*k+1] = t;
				ss.drects[4*k+2] = r;
				ss.drects[4*k+3] = b;

				// Maps both corners of this rectangle in place.
				mid.mapPoints(ss.drects, 4*k, ss.drects, 4*k, 2);
			}// for (int k=0; k<tot_len; k++)

			// Handle 0 is the start handle and handle 1 the end handle; each is drawn only when
			// its end rectangle was drawn on this pass.
			if (ss==ReaderContext.ctx_dlg_ssel && ReaderContext.drag_controls != null) {
				for (ScrControl sc : ReaderContext.drag_controls.sctrls) {
					if (sc.stk == 0 && ss_bgn_drawn) drawCtrl(m, sc, phys_section_index);
					if (sc.stk == 1 && ss_end_drawn) drawCtrl(m, sc, phys_section_index);
				}
			}
		} 
	}

	/** bit 0 of flip places the control on the right side, bit 1 places it above the anchor */
	private void setCtrlRect(int flip, Rect tpos, int tip_w, int tip_h) {
		// A flip value outside 0..3 leaves ctrl_frect unchanged.
		switch (flip) {
		case 0:
			ctrl_frect.set(tpos.left - tip_w,tpos.bottom,  tpos.left,tpos.bottom + tip_h);
			break;
		case 1:
			ctrl_frect.set(tpos.right,tpos.bottom,  tpos.right + tip_w,tpos.bottom + tip_h);
			break;
		case 2:
			ctrl_frect.set(tpos.left - tip_w,tpos.top - tip_h,  tpos.left,tpos.top);
			break;
		case 3:
			ctrl_frect.set(tpos.right,tpos.top - tip_h,  tpos.right + tip_w,tpos.top);
			break;
		}
	}
	
	public void drawCtrl(ScrManager m, ScrControl sc, int phys_section_index) {
		// Controls belonging to another manager are ignored.
		if (m.smgr_id != sc.smgr_id) return;

		Rect tpos = sc.getPosition(m, phys_section_index);
		// Tick length is a quarter of the anchor height, negated for the end handle so its ticks
		// point the other way; a height of 40 gives 10 or -10.
		int length = tpos.height() / 4;
		if (sc.stk == 1) {
			length = -length;
		} else if (sc.stk != 0) return;
		sc.not_drawn_yet = false;

		ReaderContext.DragControls drag = ReaderContext.getDragControls();
		if (drag == null) return;
		// The control being dragged is drawn as an X at the pointer with arms of a third of the
		// tick length, e.g. 10/3 = 3.
		if (sc == drag.getCurrControl()) {
			length /= 3;
			ScrCoords coords = m.convertPageCoords(drag.getDragPointerX(), drag.getDragPointerY());
			if (coords==null) return;
			linesX[0] = coords.getXoffs() - length;
			linesY[0] = coords.getYoffs() - length;
			linesX[1] = coords.getXoffs() + length;
			linesY[1] = coords.getYoffs() + length;
			drawStroke(2, linesX, linesY, 0xff000000, 1f);
			linesX[0] = coords.getXoffs() - length;
			linesY[0] = coords.getYoffs() + length;
			linesX[1] = coords.getXoffs() + length;
			linesY[1] = coords.getYoffs() -length;
			drawStroke(2, linesX, linesY, 0xff000000, 1f);
		} else {
			// A bracket made of a top tick, a vertical line and a bottom tick, passed as four
			// points.
			linesX[0] = tpos.left + length;
			linesY[0] = tpos.top;
			linesX[1] = tpos.left;
			linesY[1] = tpos.top;
			linesX[2] = tpos.left;
			linesY[2] = tpos.bottom;
			linesX[3] = tpos.left + length;
			linesY[3] = tpos.bottom;
			drawStroke(4, linesX, linesY, 0xff000000, 1f);

			// Start handles begin on the left of the anchor and end handles on the right.
			int flip = 0;
			if (sc.stk == 1) flip = 1;
			final Matrix mid = matrices.peek();
			int tip_w = frame.CROP_SELECTOR_SIZE;
			int tip_h = tip_w;
			// Handles other than 0 and 1 have already returned, so the text selector size always
			// replaces the crop size here.
			if (sc.stk==0 || sc.stk==1) {
				tip_w = frame.TEXT_SELECTOR_WIDTH;
				tip_h = frame.TEXT_SELECTOR_HEIGHT;
			}
			if ((flip&1)==0) 
				ctrl_frect.set(tpos.left - tip_w,tpos.bottom,  tpos.left,tpos.bottom + tip_h);
			else
				ctrl_frect.set(tpos.right,tpos.bottom,  tpos.right + tip_w,tpos.bottom + tip_h);

			// The tentative rectangle is tested in screen coordinates: a horizontal overflow flips
			// bit 0 and a bottom overflow flips bit 1 so the tip moves above the anchor.
			mid.mapRect(ctrl_frect);
			if (ctrl_frect.left < 0 && (flip&1)==0) flip ^= 1;
			else if (ctrl_frect.right >= frame.getWidth() && (flip&1)!=0) flip ^= 1;

			if (ctrl_frect.bottom >= frame.getHeight() && (flip&2)==0) flip ^= 2;
			else if (ctrl_frect.top < 0 && (flip&2)!=0) flip ^= 2;

			sc.flip_mode = flip;

			// Recomputed with the chosen flip and mapped again, giving the stored hit bounds.
			setCtrlRect(flip, tpos, tip_w, tip_h);
			mid.mapRect(ctrl_frect);
			sc.bounds.set(ctrl_frect);

			// The anchor is the screen-space centre of the handle's position rectangle.
			ctrl_frect.set(tpos);
			mid.mapRect(ctrl_frect);
			sc.anchor.set(ctrl_frect.centerX(), ctrl_frect.centerY());
		}
	}

	protected abstract void drawBookmarkIcon(final BookmarkIcon icon, int x, int y, float[] bck_irect);

	/**
	 * drawSelections passes true for filled highlights and false for the inset border outline.
	 */
	protected abstract void drawSelectionRect(int clr, boolean is_quick_drawing, float left, float top, float right, float bottom);

}
