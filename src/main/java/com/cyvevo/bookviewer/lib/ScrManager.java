package com.cyvevo.bookviewer.lib;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.books.Log;

import java.util.ArrayList;

/**
 * Java side of one engine screen manager: the layout of the document for one view (mode, scale,
 * size) with the position shown, the page images the engine rendered for it, and its selections,
 * links and search. Screens are numbered within sections; a visual page is one screen.
 */
public final class ScrManager extends NativeHandleWrapper {

	private static final String TAG = "PBRD SMGR";

	/**
	 * Placement of one screen (sheet) in the view: the sheet's own size, the scale it is shown at
	 * and its offset from the view's top left.
	 */
	public final class PageView {
		public final int sect;
		public final int scrn;
		private final int sheet_width;
		private final int sheet_height;
		private float scale;
		private float offs_x;
		private float offs_y;
		private final Matrix mv_matrix = new Matrix();

		PageView(int sect, int scrn, int sheet_width, int sheet_height, float scale) {
			this.sect = sect;
			this.scrn = scrn;
			this.sheet_width = sheet_width;
			this.sheet_height = sheet_height;
			this.scale = scale;
			center();
		}

		/** Centres a sheet smaller than the view on that axis, else puts it at the top left. */
		public void center() {
			float w = getPageWidth(), h = getPageHeight();
			offs_x = w < view_rect.width() ? (view_rect.width() - w) / 2 : 0;
			offs_y = h < view_rect.height() ? (view_rect.height() - h) / 2 : 0;
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getOffsX() {
			return offs_x;
		}

		public float getOffsY() {
			return offs_y;
		}

		public void setOffs(float x, float y) {
			offs_x = x;
			offs_y = y;
		}

		public float getPageWidth() {
			return sheet_width * scale;
		}

		public float getPageHeight() {
			return sheet_height * scale;
		}

		public int getSheetWidth() {
			return sheet_width;
		}

		public int getSheetHeight() {
			return sheet_height;
		}

		/** Maps sheet coordinates to view coordinates. */
		public Matrix getMVMatrix() {
			mv_matrix.setScale(scale, scale);
			mv_matrix.postTranslate(view_rect.left + offs_x, view_rect.top + offs_y);
			return mv_matrix;
		}
	}

	/** Scroll placement: the scale of the flow and its vertical offset within the current screen. */
	public final class ScrollView {
		private float scale = 1;

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}
	}

	public final int smgr_id;
	public final JniWrapper jdev;
	public final ScrView reader;
	public final DisplayRole drole;
	public final DisplayMode dmode;
	public final DisplayScale dscale;
	public final DisplayPagination pagination;
	public final int display_id;
	public final int scrn_width;
	public final int scrn_height;
	public final int column_width;
	/** True when the layout puts two columns (pages) side by side. */
	public final boolean is_multi_column;
	/** Set by the drawer when the last frame showed two columns. */
	public boolean drawn_as_multi_column;

	private final float scale_page;
	private final float font_size;
	private final Rect view_rect = new Rect();
	private final ArrayList<ScrImage> images = new ArrayList<ScrImage>();
	private final ArrayList<ScrSelection> selections = new ArrayList<ScrSelection>();
	private final ArrayList<ScrLink> links = new ArrayList<ScrLink>();
	private final ArrayList<PageView> page_views = new ArrayList<PageView>();
	private final ScrollView scroll_view = new ScrollView();
	private ScrSearch search;
	private ScrPos curr_pos;
	/** Position last stored as the reading position. */
	private ScrPos saved_pos;
	private volatile boolean exiting;
	private volatile boolean exit_pending;
	private int next_request_id = -1;

	ScrManager(int handle, JniWrapper jdev, DisplayRole drole, ScrView sview) {
		super(handle);
		this.smgr_id = handle;
		this.jdev = jdev;
		this.drole = drole;
		this.reader = sview;
		int[] info = getInfo0(handle);
		display_id = info[0];
		dmode = DisplayMode.values()[info[1]];
		dscale = DisplayScale.values()[info[2]];
		pagination = DisplayPagination.VALUES[info[3]];
		scrn_width = info[4];
		scrn_height = info[5];
		column_width = info[6];
		is_multi_column = info[7] != 0;
		scale_page = getScalePage0(handle);
		font_size = getFontSize0(handle);
		view_rect.set(0, 0, scrn_width, scrn_height);
	}

	public boolean isExitingNow() {
		return exiting;
	}

	/** Marks the manager to leave once its images are freed (see ReaderFrame.processImages). */
	public void setExitPending() {
		exit_pending = true;
	}

	public boolean isExitPending() {
		return exit_pending;
	}

	/**
	 * Leaves the view list and frees the engine manager with its images, selections and search.
	 */
	@Override
	public void release() {
		if (isNativeReleased())
			return;
		exiting = true;
		synchronized (jdev) {
			jdev.removeScrManager(this);
		}
		if (search != null) {
			search.release();
			search = null;
		}
		for (ScrSelection ss : getAllSelections())
			ss.release();
		for (ScrImage img : getAllScrImages())
			img.release();
		synchronized (this) {
			images.clear();
			selections.clear();
			links.clear();
			page_views.clear();
		}
		if (reader != null)
			reader.unlink();
		super.release();
	}

	/** Rect of the view in frame coordinates; callers set it in place. */
	public Rect getViewRect() {
		return view_rect;
	}

	public float getScalePage() {
		return scale_page;
	}

	public float getFontSize() {
		return font_size;
	}

	public ScrollView getScrollView() {
		return scroll_view;
	}

	public int getSheetWidth() {
		ScrPos pos = getCurrPos();
		PageView pv = pos == null ? null : getPageView(pos);
		return pv == null ? 0 : pv.getSheetWidth();
	}

	public int getSheetHeight() {
		ScrPos pos = getCurrPos();
		PageView pv = pos == null ? null : getPageView(pos);
		return pv == null ? 0 : pv.getSheetHeight();
	}

	/** Scale at which the sheet is shown 1:1 with its original size. */
	public float getOrigScaleFactor(int vpage) {
		return 1.0f;
	}

	/** Scale the display scale gives the sheet at pos: fit to width, height or page, or scale_page. */
	public float getPageScaleFactor(Object pos) {
		int[] sz = null;
		if (pos instanceof ScrPos)
			sz = getSheetSize0(getObjPtr(), ((ScrPos)pos).getSectNo(), ((ScrPos)pos).getScreNo());
		else if (pos instanceof ScrCoords)
			sz = getSheetSize0(getObjPtr(), ((ScrCoords)pos).getSectNo(), ((ScrCoords)pos).getScreNo());
		if (sz == null || sz[0] <= 0 || sz[1] <= 0)
			return scale_page;
		float fw = (float)view_rect.width() / sz[0];
		float fh = (float)view_rect.height() / sz[1];
		switch (dscale) {
		case FIT_WIDTH:
			return fw;
		case FIT_HEIGHT:
			return fh;
		case FIT_PAGE:
			return Math.min(fw, fh);
		case ORIGINAL:
			return getOrigScaleFactor(0) * scale_page;
		default:
			return scale_page;
		}
	}

	public float getMinScaleFactor(boolean absolute) {
		return absolute ? 0.5f * getBaseScale() : 0.5f;
	}

	public float getMaxScaleFactor(boolean absolute) {
		return absolute ? 4.0f * getBaseScale() : 4.0f;
	}

	private float getBaseScale() {
		if (pagination == DisplayPagination.PAGINATED)
			return scale_page;
		return font_size > 0 ? font_size : 1;
	}

	/** The page view of the screen at pos, made on first use. */
	public synchronized PageView getPageView(ScrPos pos) {
		if (pos == null)
			return null;
		for (PageView pv : page_views)
			if (pv.sect == pos.getSectNo() && pv.scrn == pos.getScreNo())
				return pv;
		return makePageView(pos);
	}

	public synchronized PageView makePageView(ScrPos pos) {
		if (pos == null || isNativeReleased())
			return null;
		for (PageView pv : page_views)
			if (pv.sect == pos.getSectNo() && pv.scrn == pos.getScreNo())
				return pv;
		int[] sz = getSheetSize0(getObjPtr(), pos.getSectNo(), pos.getScreNo());
		if (sz == null)
			return null;
		float scale = dmode == DisplayMode.PAGE ? getPageScaleFactor(pos) : 1.0f;
		PageView pv = new PageView(pos.getSectNo(), pos.getScreNo(), sz[0], sz[1], scale);
		page_views.add(pv);
		// keep the views of the screens around the current one only
		while (page_views.size() > 8)
			page_views.remove(0);
		return pv;
	}

	/** Position shown now, or null before the engine placed the view. */
	public ScrPos getCurrPos() {
		if (curr_pos == null && !isNativeReleased())
			setCurrentPos(false, false);
		return curr_pos;
	}

	/**
	 * Reads the current position back from the engine. With save, the reading position of a
	 * primary view is stored in the document properties; with notify, the engine is asked for the
	 * screen elements of that position.
	 */
	public void setCurrentPos(boolean save, boolean notify) {
		if (isNativeReleased())
			return;
		float[] p = getCurrPos0(getObjPtr());
		if (p == null)
			return;
		ScrPos pos = new ScrPos(this, 0, p[0], (int)p[1], (int)p[2], (int)p[3], (int)p[4]);
		boolean changed = !pos.samePlace(curr_pos);
		curr_pos = pos;
		if (save && drole == DisplayRole.PRIMARY && !pos.samePlace(saved_pos)) {
			setPositionProps0(getObjPtr());
			saved_pos = pos;
		}
		if (notify && changed)
			updateScrElements();
	}

	/** Moves the view to pos (of this or another manager, by section, screen and offset). */
	public void updateScrPos(ScrPos pos) {
		if (pos == null || isNativeReleased())
			return;
		if (curr_pos != null && pos.samePlace(curr_pos))
			return;
		setCurrPos0(getObjPtr(), pos.getSectNo(), pos.getScreNo(), pos.getXoffs(), pos.getYoffs());
		setCurrentPos(false, true);
	}

	/** Position delta screens away from pos, clamped to the document; null without pos. */
	public ScrPos makeScrPos(ScrPos pos, int delta) {
		if (pos == null || isNativeReleased())
			return null;
		float[] p = moveScreens0(getObjPtr(), pos.getSectNo(), pos.getScreNo(), pos.getXoffs(), pos.getYoffs(), delta);
		if (p == null)
			return null;
		return new ScrPos(this, 0, p[0], (int)p[1], (int)p[2], (int)p[3], (int)p[4]);
	}

	/** Moves the current position by dy pixels of the flow (scroll mode). Returns the pixels moved. */
	public int scrollBy(int dy) {
		if (isNativeReleased())
			return 0;
		int moved = scrollBy0(getObjPtr(), dy);
		if (moved != 0)
			setCurrentPos(false, true);
		return moved;
	}

	/** Vertical distance from the top of section to that of sect_from (negative when after). */
	public long getSectionsOffs(int sect_from, int sect_to) {
		return isNativeReleased() ? Long.MAX_VALUE : getSectionsOffs0(getObjPtr(), sect_from, sect_to);
	}

	/** Location uri of the current position; with exact, of its offset within the screen too. */
	public String getCurrentLocation(boolean exact) {
		ScrPos pos = getCurrPos();
		return pos == null ? null : getLocation0(getObjPtr(), pos.getSectNo(), pos.getScreNo(), exact ? pos.getYoffs() : 0);
	}

	public String getNativeLocation(ScrPos pos) {
		return pos == null || isNativeReleased() ? null : getLocation0(getObjPtr(), pos.getSectNo(), pos.getScreNo(), pos.getYoffs());
	}

	/**
	 * Asks the engine to go to uri; it answers through requestScrPosCallback with a negative
	 * request id, which the view applies. With navback the current place is kept for NavBack.
	 */
	public void scrollToUri(String uri, boolean navback) {
		if (uri == null || isNativeReleased())
			return;
		if (navback) {
			String curr = getCurrentLocation(false);
			if (curr != null && !curr.equals(uri))
				com.cyvevo.bookviewer.ReaderContext.pushNavBackUri(curr, curr_pos == null ? Float.NaN : curr_pos.getPage());
		}
		int r_id;
		synchronized (this) {
			r_id = next_request_id--;
		}
		requestScrPos0(getObjPtr(), r_id, uri);
	}

	/** Goes to uri at once and reads the new position back. */
	public void scrollToUriAndSetCurrent(String uri, boolean navback) {
		scrollToUri(uri, navback);
		setCurrentPos(true, true);
	}

	/** Stores the reading position and display choices of a primary view in the document properties. */
	public void saveIntoDocProps() {
		if (isNativeReleased() || drole != DisplayRole.PRIMARY)
			return;
		setCurrentPos(false, false);
		setPositionProps0(getObjPtr());
		saved_pos = curr_pos;
		DisplayParams dp = new DisplayParams();
		dp.displayMode = dmode;
		dp.displayScale = dscale;
		dp.scalePage = scale_page;
		dp.font_size = font_size;
		dp.saveIntoDocProps(jdev);
	}

	/** Maps a view point to page coordinates of the screen under it; null outside the sheets. */
	public ScrCoords convertPageCoords(int x, int y) {
		ScrPos pos = getCurrPos();
		if (pos == null)
			return null;
		if (dmode == DisplayMode.SCROLL) {
			float sc = scroll_view.getScale();
			int fy = pos.getYoffs() + (int)((y - view_rect.top) / sc);
			float[] p = moveScreens0(getObjPtr(), pos.getSectNo(), pos.getScreNo(), 0, fy, 0);
			if (p == null)
				return null;
			return new ScrCoords((int)p[1], (int)p[2], (int)((x - view_rect.left) / sc), (int)p[4]);
		}
		int scrn = pos.getScreNo();
		PageView pv = getPageView(pos);
		if (pv == null)
			return null;
		float[] pt = {x, y};
		Matrix inv = new Matrix();
		if (is_multi_column && x - view_rect.left >= view_rect.width() / 2) {
			ScrPos next = makeScrPos(pos, 1);
			if (next == null || next.getScreNo() == scrn)
				return null;
			scrn = next.getScreNo();
			pt[0] -= view_rect.width() / 2;
		}
		pv.getMVMatrix().invert(inv);
		inv.mapPoints(pt);
		if (pt[0] < 0 || pt[1] < 0 || pt[0] > pv.getSheetWidth() || pt[1] > pv.getSheetHeight())
			return null;
		return new ScrCoords(pos.getSectNo(), scrn, (int)pt[0], (int)pt[1]);
	}

	/** Maps a rect in page coordinates of the current screen to view coordinates. */
	public void mapPageToScreen(RectF r) {
		ScrPos pos = getCurrPos();
		if (pos == null)
			return;
		if (dmode == DisplayMode.SCROLL) {
			float sc = scroll_view.getScale();
			r.set(r.left * sc + view_rect.left, (r.top - pos.getYoffs()) * sc + view_rect.top,
					r.right * sc + view_rect.left, (r.bottom - pos.getYoffs()) * sc + view_rect.top);
			return;
		}
		PageView pv = getPageView(pos);
		if (pv != null)
			pv.getMVMatrix().mapRect(r);
	}

	/** Starts a generic selection of the word at coords; null when there is no text there. */
	public ScrSelection makeScrSelection(ScrCoords coords) {
		if (coords == null || isNativeReleased())
			return null;
		int ssel_ptr = newSelection0(getObjPtr(), SelectionType.GENERIC.ordinal(), coords.getSectNo(), coords.getScreNo(), coords.getXoffs(), coords.getYoffs());
		return ssel_ptr == 0 ? null : getSelectionById(ssel_ptr);
	}

	/** Asks the engine to lay the selection's text out again after its ends moved. */
	public void selectText(ScrSelection ssel) {
		if (ssel == null || isNativeReleased() || ssel.isNativeReleased())
			return;
		selectText0(getObjPtr(), ssel.getObjPtr());
	}

	/** Columns of the screen in page coordinates, as the engine detected them. */
	public RectF[] getColumnsRects(int sect, int scrn) {
		if (isNativeReleased())
			return null;
		float[] r = getColumns0(getObjPtr(), sect, scrn);
		if (r == null)
			return null;
		RectF[] res = new RectF[r.length / 4];
		for (int i = 0; i < res.length; i++)
			res[i] = new RectF(r[4*i], r[4*i+1], r[4*i+2], r[4*i+3]);
		return res;
	}

	public synchronized void addScrImage(ScrImage simg) {
		images.add(simg);
	}

	public synchronized ScrImage[] getAllScrImages() {
		return images.toArray(new ScrImage[images.size()]);
	}

	synchronized void removeScrImage(ScrImage simg) {
		images.remove(simg);
	}

	public synchronized void addSelection(ScrSelection ssel) {
		selections.add(ssel);
	}

	public synchronized ScrSelection[] getAllSelections() {
		return selections.toArray(new ScrSelection[selections.size()]);
	}

	public synchronized void removeSelection(ScrSelection ssel) {
		selections.remove(ssel);
	}

	public synchronized ScrSelection getSelectionById(int ssel_ptr) {
		for (ScrSelection ss : selections)
			if (ss.getObjPtr() == ssel_ptr)
				return ss;
		return null;
	}

	/** Selection by key: the type ordinal in the top byte and the index below. */
	public synchronized ScrSelection getScrSelection(int key) {
		if (key < 0)
			return null;
		for (ScrSelection ss : selections)
			if (ss.getKey() == key)
				return ss;
		return null;
	}

	/** Takes the engine's links of a screen it just laid out. */
	public void addScrLinks(int section, int screen) {
		String[] uris = getLinkUris0(getObjPtr(), section, screen);
		float[] rects = getLinkRects0(getObjPtr(), section, screen);
		if (uris == null || rects == null)
			return;
		synchronized (this) {
			for (int i = links.size() - 1; i >= 0; i--)
				if (links.get(i).section == section && links.get(i).screen == screen)
					links.remove(i);
			for (int i = 0; i < uris.length && 4*i+3 < rects.length; i++) {
				String uri = uris[i];
				links.add(new ScrLink(uri, uri.startsWith("pbr:") || uri.startsWith("#"),
						new RectF(rects[4*i], rects[4*i+1], rects[4*i+2], rects[4*i+3]), section, screen));
			}
		}
	}

	/** The link nearest to a view point, within dist pixels. */
	public ScrLink takeLinkAt(int x, int y, int dist) {
		ScrLink best = null;
		float best_d = Float.MAX_VALUE;
		ScrPos pos = getCurrPos();
		if (pos == null)
			return null;
		synchronized (this) {
			for (ScrLink l : links) {
				if (l.section != pos.getSectNo() || l.screen != pos.getScreNo())
					continue;
				RectF r = new RectF(l.rect);
				mapPageToScreen(r);
				float dx = x < r.left ? r.left - x : x > r.right ? x - r.right : 0;
				float dy = y < r.top ? r.top - y : y > r.bottom ? y - r.bottom : 0;
				float d = (float)Math.sqrt(dx*dx + dy*dy);
				if (d <= dist && d < best_d) {
					best = l;
					best_d = d;
				}
			}
		}
		return best;
	}

	/** An image under a view point, as a link to its uri. */
	public ScrLink takeImageAt(int x, int y) {
		return null;
	}

	/** Bookmark whose highlight covers the view point. */
	public BookmarkItem takeBookmarkAt(int x, int y) {
		Document doc = jdev.getDocument();
		if (doc == null)
			return null;
		for (ScrSelection ss : getAllSelections()) {
			if (ss.type != SelectionType.BOOKMARK || ss.is_deleted || ss.frects == null)
				continue;
			for (int i = 0; i + 3 < ss.frects.length; i += 4)
				if (x >= ss.frects[i] && x <= ss.frects[i+2] && y >= ss.frects[i+1] && y <= ss.frects[i+3])
					return doc.getBookmark(ss.getIndex());
		}
		return null;
	}

	/** Bookmark whose icon lies under the view point. */
	public BookmarkItem takeBookmarkIconAt(int x, int y) {
		Document doc = jdev.getDocument();
		if (doc == null)
			return null;
		for (ScrSelection ss : getAllSelections()) {
			float[] r = ss.irects;
			if (ss.type != SelectionType.BOOKMARK || ss.is_deleted || r == null || r.length < 4)
				continue;
			if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3])
				return doc.getBookmark(ss.getIndex());
		}
		return null;
	}

	public ScrSearch getScrSearch() {
		return search;
	}

	/** Replaces the search; the old one is released. */
	public void setScrSearch(ScrSearch srch) {
		if (search != null && search != srch)
			search.release();
		search = srch;
	}

	/** Refreshes selections the engine changed and drops images and selections it freed. */
	public void updateScrElements() {
		for (ScrSelection ss : getAllSelections()) {
			if (ss.isNativeReleased() || !ss.isNativeAlive()) {
				removeSelection(ss);
				ss.release();
			}
		}
		if (!isNativeReleased() && curr_pos != null)
			prepareScreens0(getObjPtr());
	}

	/** The engine has drawn every visible screen. */
	public void onAllVisDrawn() {
		if (Log.V) Log.v(TAG, "all visible screens drawn: " + smgr_id);
		reader.requestRender();
	}

	private static native int[] getInfo0(int smgr);
	private static native float getScalePage0(int smgr);
	private static native float getFontSize0(int smgr);
	private static native int[] getSheetSize0(int smgr, int sect, int scrn);
	private static native float[] getCurrPos0(int smgr);
	private static native void setCurrPos0(int smgr, int sect, int scrn, int x, int y);
	private static native float[] moveScreens0(int smgr, int sect, int scrn, int x, int y, int delta);
	private static native int scrollBy0(int smgr, int dy);
	private static native long getSectionsOffs0(int smgr, int sect_from, int sect_to);
	private static native String getLocation0(int smgr, int sect, int scrn, int y);
	private static native void requestScrPos0(int smgr, int r_id, String uri);
	private static native void setPositionProps0(int smgr);
	private static native void prepareScreens0(int smgr);
	private static native int newSelection0(int smgr, int type, int sect, int scrn, int x, int y);
	private static native void selectText0(int smgr, int ssel);
	private static native float[] getColumns0(int smgr, int sect, int scrn);
	private static native String[] getLinkUris0(int smgr, int sect, int scrn);
	private static native float[] getLinkRects0(int smgr, int sect, int scrn);
}
