/*
 * Hosts the book reading area: a FrameLayout that picks and owns the BookSurface renderer,
 * computes the screen rectangles of each display role, creates reader views from DisplayParams,
 * and turns touches into text selection, control dragging, page animations, zoom and tap-area
 * commands through the GestureListener callbacks. Two ViewSlot fields hold the current view state
 * of the primary (or crop editor) reader and of the footnote or picture view. UI-thread code
 * changes those states only by posting Runnables with book_surface.queueEvent. checkDrawBook and
 * drawBook run on the render thread, where initPrimaryTransit and initPopupTransit rebuild the
 * states, transits advance and everything is drawn. setupScreenSize, run from onSizeChanged, must
 * fill the rectangles before views are created, since createReaderView and assignLayoutParams read
 * them.
 */
package com.cyvevo.bookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.GestureDetector.Feature;
import com.cyvevo.bookviewer.ReaderAreas.Mode;
import com.cyvevo.bookviewer.dialog.DragAreaState;
import com.cyvevo.bookviewer.dialog.EditBookmark;
import com.cyvevo.bookviewer.dialog.EditBookmarkNote;
import com.cyvevo.bookviewer.dialog.MenuDrawerState;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.dialog.StateFragment;
import com.cyvevo.bookviewer.dialog.TOCDrawerState;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.DisplayTask;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrCoords;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;
import com.cyvevo.bookviewer.scr.AbstractScaleTransit;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.BookScaleTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.PageAlignTransit;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.PageScaleTransit;
import com.cyvevo.bookviewer.scr.PageTransitZoom;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollScaleTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;

import java.util.Arrays;
import java.util.List;

/**
 * Receives the GestureDetector callbacks for the whole reading area; dispatchTouchEvent decides
 * per event whether the detector sees a touch at all, or whether a selection control, a fast
 * screenshot or a fast selection consumes it first.
 */
public final class ReaderFrame extends FrameLayout implements GestureListener {

	private static final String TAG = "PBRD FRAME";

	/**
	 * The constructor casts its Context to ReaderActivity, so the frame can only be created by
	 * that activity; dialogs, handler messages and preferences are all reached through it.
	 */
	public final ReaderActivity ract;
	/**
	 * Native wrapper shared through ReaderContext; it lists every ScrView, reads properties and
	 * owns the screens that setupBookSurface initializes.
	 */
	public final JniWrapper jdev;
	/**
	 * Replaced by setupBookSurface on every size change; it is always child 0 of the frame, and
	 * processImages insists on running on its render thread.
	 */
	public BookSurface book_surface;

	/**
	 * One matrix shared by all text-selector popups; drawControls resets it when the windows are
	 * built and re-translates it before each placement, so its value only means something right
	 * after being set.
	 */
	private Matrix ctrl_matrix = new Matrix(); 
	/**
	 * Scratch rectangles reused to avoid allocation: temp_frect by processImages and drawBook on
	 * the render thread, temp_irect by drawStatusAndProgress.
	 */
	private final RectF temp_frect = new RectF();
	private final Rect temp_irect = new Rect();
	public final Rect full_scrn_rect = new Rect();		// Rectangle of the full screen for displaying book
	public final Rect scrl_scrn_rect = new Rect();		// Rectangle of the full screen for scroll mode
	public final Rect note_scrn_rect = new Rect();		// Rectangle of the screen for displaying footnote
	public final Rect crop_scrn_rect = new Rect();		// Rectangle of the screen for cropping page
	public final Rect one_scrn_rect = new Rect();		// Rectangle of page screen for one column
	public final Rect bindings_rect_r = new Rect();		// Right rectangle for two columns
	
	/**
	 * Holds the view state (transit) of the primary or crop-editor reader. The render thread fills
	 * it in initPrimaryTransit and advances it in drawBook; UI-thread code that changes the state
	 * posts a Runnable with book_surface.queueEvent. getPrimaryReader reads its reader from here,
	 * so it returns null until a frame has stored a state.
	 */
	private ViewSlot primary_view_slot = ViewSlot.create(null);
	/**
	 * Same role as primary_view_slot for the popup views; getReaderViewState maps both the
	 * FOOTNOTE and the PICTURE role to this slot.
	 */
	private ViewSlot popup_view_slot = ViewSlot.create(null);

	/**
	 * Its feature set (gesture, scale, scroll, text selection, double tap) is re-chosen by
	 * chooseGestureMode whenever the primary reader changes.
	 */
	final GestureDetector gesture_detector;
	/**
	 * True between onTouchDown and onTouchIdle; while set, initPrimaryTransit and initPopupTransit
	 * do not start scroll aligning, so a held finger is not moved by an alignment animation.
	 */
	boolean gesture_down;
	/**
	 * When true, drawBook adds DRAW_FLAG_COLUMNS to the draw flags of every frame.
	 */
	boolean show_autodetected_culumns;

	final ReaderAreas areas;

	/**
	 * One popup per entry of the drag controls' sctrls array, same index; an entry stays null for
	 * a control kind without an icon. The array is null while no drag controls exist.
	 */
	private PopupWindow[] ctrl_windows;
	/**
	 * Created lazily by drawBusyState and reused for every later busy period.
	 */
	private PopupWindow busy_window;

	/**
	 * 128 when both screen dimensions are under 1024 pixels, otherwise 256; passed to
	 * jdev.initScreens.
	 */
	public final int TILE_SIZE;

	/**
	 * Cached status bar image; drawStatusAndProgress recreates it when the frame width or bar
	 * height changes, and drawBook repaints it only when progress or one of the three texts
	 * differs from the last drawn values.
	 */
	private Bitmap bsbar;
	private Paint psbar;
	/**
	 * Registered by setupStatusFormat while the status bar is shown, unregistered when it is
	 * hidden or in onPause; non-null exactly while registered.
	 */
	private BroadcastReceiver sbar_receiver;

	/**
	 * Measured layout and last drawn content of the status bar. The final fields are fixed by
	 * setupStatusFormat; progress, the three texts and the battery fields are written by drawBook
	 * and the battery receiver, and the texts and progress are compared to decide whether the
	 * bitmap must be redrawn.
	 */
	class StatusFormat {
		final int text_size_8pt;
		final int text_size;
		final int pad_text;
		final int pad_left;
		final int pad_top;
		final int pad_right;
		final int pad_bottom;
		final int progress_height;
		final int progress_border;
		final int height;
		final int background;
		final boolean bottom;
		Typeface ltf ;
		Typeface ctf ;
		Typeface rtf;
		
		float progress;
		String ltxt;
		String ctxt;
		String rtxt;
		int battery_level;
		Drawable battery_icon;
		StatusFormat(int tsz8pt, int tsz, int pt, int l, int t, int r, int b, int ph, int pb, int bg, boolean bot) {
			text_size_8pt = tsz8pt;
			text_size = tsz;
			pad_text = pt;
			pad_left = l;
			pad_top = t;
			pad_right = r;
			pad_bottom = b;
			progress_height = ph;
			progress_border = pb;
			// The bar height stacks text, the gap between text and track, both outer paddings and
			// the progress track, e.g. text 32, pad_text 8, pad_top 8, pad_bottom 5 and track 6
			// give 59 pixels.
			height = text_size + pad_text + pad_top + pad_bottom + progress_height;
			background = bg;
			bottom = bot;
			// Left and centre texts use the default face; the right text, the clock, uses a
			// monospace face so all its digits have the same width.
			ltf = Typeface.DEFAULT;
			ctf = Typeface.DEFAULT;
			rtf = Typeface.MONOSPACE;
		}
	}

	/**
	 * Null while the status bar preference is off; setupStatusFormat is the only writer.
	 */
	private StatusFormat sbar_format;

	/** Left coordinate of the view in the screen coordinates */
	private int LEFT_ON_SCREEN;
	
	/** Top coordinate of the view in the screen coordinates */
	private int TOP_ON_SCREEN;

	/**
	 * All four outer margins are set to zero in the constructor, so the margin terms in
	 * setupScreenSize and assignLayoutParams do not change the rectangles.
	 */
	private final int MARGIN_LEFT;
	private final int MARGIN_RIGHT;
	private final int MARGIN_TOP;
	private final int MARGIN_BOTTOM;
	private final int MARGIN_MIDDLE;
	private final int NOTE_MARGIN_LEFT;
	private final int NOTE_MARGIN_RIGHT;
	private final int NOTE_MARGIN_BOTTOM;
	/**
	 * Toggled by the footnote frame's expand button; setFootnoteRect gives the note two thirds of
	 * the reading height when true and one third when false.
	 */
	private boolean footnote_expanded;
	private final int CROP_MARGIN_LEFT;
	private final int CROP_MARGIN_RIGHT;
	private final int CROP_MARGIN_TOP;
	private final int CROP_MARGIN_BOTTOM;
	/**
	 * Bottom edge zone for swipes: display height minus SWIPE_BORDER_SIZE, taken once in the
	 * constructor from the display metrics rather than from the frame size.
	 */
	private final int BOTTOM_SWIPE_COORD;
	/** Maximal distance between tap and link coordinate */
	private final int MAX_LINK_DIST;
	public final int TEXT_SELECTOR_WIDTH;
	public final int TEXT_SELECTOR_HEIGHT;
	/**
	 * Side of the square popup used for crop corner and edge controls; drawControls centres these
	 * popups on the control's anchor.
	 */
	public final int CROP_SELECTOR_SIZE;
	
	static final int PROGRESS_FRAMES = 6;
	/**
	 * Busy indicator timing: busyStatusChanged waits PROGRESS_START_INTERVAL ms before the first
	 * check, then drawBusyState re-checks every PROGRESS_UPDATE_INTERVAL ms.
	 */
	static final int PROGRESS_UPDATE_INTERVAL = 400;
	static final int PROGRESS_START_INTERVAL = 750;
	/**
	 * Hysteresis on DisplayTask busy levels: the indicator appears only once some task reaches
	 * level 2, but once shown it stays while any task is at level 1 or more.
	 */
	static final int PROGRESS_START_BUSY_LEVEL = 2;
	static final int PROGRESS_SHOW_BUSY_LEVEL = 1;
	static final boolean PROGRESS_IS_DETERM = false;
	/**
	 * progress_started means an MSG_UPDATE_PROGRESS chain is running, progress_showing that the
	 * popup is on screen, progress_exiting that the previous poll found nothing busy; the popup is
	 * dismissed only on the second idle poll in a row.
	 */
	boolean progress_started;
	boolean progress_showing;
	boolean progress_exiting;

	/**
	 * Builds sbar_format from the status bar preferences, or clears it and unregisters the battery
	 * and time receiver when the bar is off. It can be called repeatedly: the receiver is created
	 * and registered only when none exists. Returns the new format, or null when the bar is off.
	 */
	StatusFormat setupStatusFormat() {
		if (!ract.prf_display_sbar_show) {
			sbar_format = null;
			if (sbar_receiver != null) {
				ract.unregisterReceiver(sbar_receiver);
				sbar_receiver = null;
			}
		} else {
			// Font size is kept in eighths of a point: the default 6 pt is 48, and the preference
			// is clamped to 3..18 pt, so 2.5 becomes 24 and 20 becomes 144. A failing property
			// read keeps the default.
			int fnt_size_8pt = 6*8;
			try {
				float sz = jdev.getPropertyFloat("prf.display.sbar.text_size", 6);
				if (sz < 3) sz = 3; else
				if (sz > 18) sz = 18;
				fnt_size_8pt = (int)(8*sz);
			} catch (Exception e) {
			}
			
			DisplayMetrics disp_metr = getResources().getDisplayMetrics();
			// Point size to pixels, e.g. 48/8 = 6 pt on a 320 dpi screen is 6/72 inch, about 26
			// pixels; the progress track is 4 dp high with a 1 dp border.
			int fnt_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, (float)fnt_size_8pt/8, disp_metr);
			int pg_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, disp_metr);
			int pg_border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, disp_metr);
			// Paddings derive from the pixel font size: the text-to-track gap and top padding are
			// a quarter of it, left and right padding the full size, bottom padding a sixth; with
			// 32 px text that is 8, 32, 8, 32 and 5.
			sbar_format = new StatusFormat(fnt_size_8pt, fnt_size, fnt_size/4, fnt_size, fnt_size/4, fnt_size, fnt_size/6, pg_size, pg_border, ract.prf_color_background, ract.prf_display_sbar_bottom);
			if (sbar_receiver == null) {
				// Created once and kept across calls; it listens to battery changes and to the
				// per-minute time tick, so both the clock text and the battery icon get a repaint.
				sbar_receiver = new BroadcastReceiver() {
					IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					void updateButteryInfo() {
						// Passing a null receiver only reads the current sticky battery broadcast,
						// without registering anything.
						Intent blint = ract.registerReceiver(null, batteryLevelFilter);
						int  level= blint.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int  scale = blint.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						// Level as a fraction of scale, clamped to 0..1 and stored in eighths,
						// e.g. 45 of 100 gives 0.45 and battery_level 3.
						float blvl = (float)level / scale;
						if (blvl < 0) blvl = 0; else
						if (blvl > 1) blvl = 1;
						sbar_format.battery_level = (int)(blvl * 8);
						// The small icon resource from the broadcast is given the raw level so a
						// level-list drawable shows the matching image; if the drawable is null,
						// the previous icon stays.
						int icon = blint.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
						Drawable dr = ract.getResources().getDrawable(icon);
						if (dr != null) {
							dr.setLevel(level);
							sbar_format.battery_icon = dr;
						}
					}
					// Runs for each battery change and each minute; it does nothing once the
					// status bar format has been cleared.
					@Override
	                public void onReceive(Context context, Intent intent) {
		                if (sbar_format != null) {
		                	updateButteryInfo();
		                	requestRepaint(false);
		                }
	                }
				};
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				intentFilter.addAction(Intent.ACTION_TIME_TICK);
				ract.registerReceiver(sbar_receiver, intentFilter);
			}
		}
		return sbar_format;
	}
	
	/**
	 * Replaces the rendering surface: the old one is paused and removed first, then an
	 * implementation is picked by preference and device, inserted as child 0 below every other
	 * child, and the native screens are re-initialized for its display format and tile size.
	 * Called from the constructor and from setupScreenSize on every size change.
	 */
	private void setupBookSurface(int sw, int sh) {
		if (book_surface != null) {
			book_surface.onPause();
			removeView((View)book_surface);
		}
		String prp_opengl = jdev.getPropertyValue("prf.display.opengl");
		boolean try_opengl = Boolean.valueOf(prp_opengl);
		// OpenGL is never tried below Android 2.2 (FROYO).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) try_opengl = false;
		String prp_truecolor = jdev.getPropertyValue("prf.display.truecolor");
		boolean truecolor = Boolean.valueOf(prp_truecolor);
		DisplayMetrics dm = GlobalUtils.getApplication().getResources().getDisplayMetrics();
		// Uses the geometric mean of horizontal and vertical dpi, e.g. 300 and 330 give
		// sqrt(99000), rounded to 315.
		int dpi = (int)Math.round(Math.sqrt(dm.xdpi * dm.ydpi));
		int displayId = 0;
		// The cover display path always uses a non-GL, non-truecolor surface with its own fixed
		// dpi and display id 1.
		if (ReaderContext.useCoverDisplay) {
			try_opengl = false;
			truecolor = false;
			dpi = 217;
			displayId = 1;
		}
		if (Log.I) Log.i(TAG, "ReaderView: initializing for opengl=" + try_opengl + "; truecolor=" + truecolor + "; eInk cover=" + ReaderContext.useCoverDisplay);
		// Choice order: the cover display gets BookSurfaceView; otherwise OpenGL if enabled; if
		// that yields nothing, BookSurfaceView when prf.display.main_thread is set; BookSurface565
		// is the final fallback. The integer argument depends on the truecolor preference.
		BookSurface bs = null;
		if (ReaderContext.useCoverDisplay) {
			bs = BookSurfaceView.create(this, truecolor ? 4 : 2);
		} else if (try_opengl) {
			bs = BookSurfaceGL.create(this, truecolor ? 3 : 2);
		}
		if (bs == null && jdev.getPropertyBool("prf.display.main_thread", false)) {
			bs = BookSurfaceView.create(this, truecolor ? 4 : 2);
		}
		if (bs == null) {
			bs = BookSurface565.create(this, truecolor ? 4 : 2);
		}
		book_surface = bs;
		((View)bs).setClickable(false);
		// With a known size the surface gets fixed layout params and an exact measure pass at
		// once; with 0,0 (constructor without cover display) it gets default params and is sized
		// by normal layout.
		if (sw > 0 && sh > 0) {
			addView((View)book_surface, 0, new LayoutParams(sw, sh));
			((View)bs).measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
		} else {
			addView((View)book_surface, 0);
		}
		// The render rate starts at 0 for the new surface; animations raise it later with
		// setRenderFPS(60, 2).
		book_surface.setRenderFPS(0, 0);
		if (Log.I) Log.i(TAG, "ReaderView: initializing screens: screen size=" + sw + ":" + sh + 
			"; tile size=" + TILE_SIZE + "; color depth=" + book_surface.getDisplayFormat() + "; is opengl=" + (book_surface instanceof BookSurfaceGL ));
		// Native screens learn the display id, dpi, tile size, this surface's pixel format and
		// whether it is GL; this has to follow surface creation since it reads getDisplayFormat.
		jdev.initScreens(displayId, dpi, TILE_SIZE, book_surface.getDisplayFormat(), book_surface instanceof BookSurfaceGL );
	}
	
	/**
	 * Sets the frame up as a non-drawing container whose visible content comes from child views,
	 * creates the surface, computes every millimetre-based size for the current density and
	 * prepares the status bar. The role rectangles stay empty until the first onSizeChanged.
	 */
	ReaderFrame(Context context) {
		super(context);

		setId(R.id.the_frame);
		ract = (ReaderActivity)context;
		jdev = ReaderContext.getJniWrapper();
		setClipChildren(false);
		setClipToPadding(false);
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setAlwaysDrawnWithCacheEnabled(false);
		// The frame draws nothing itself; dispatchDraw still runs for its children and counts
		// frames.
		setWillNotDraw(true);
		clearBackgroundDrawable();
		setKeepScreenOn(true);
		DisplayMetrics disp_metr = getResources().getDisplayMetrics();
		if (disp_metr.widthPixels < 1024 && disp_metr.heightPixels < 1024)
			TILE_SIZE = 128; else TILE_SIZE = 256;
		gesture_detector = new GestureDetector(context, this);
		areas = ReaderAreas.getInstance(context);
		// On the cover display the surface is created at the cover's fixed size; otherwise its
		// size is left to layout.
		if (ReaderContext.useCoverDisplay) {
			setupBookSurface(ReaderContext.coverDisplayWidth, ReaderContext.coverDisplayHeight);
		} else {
			setupBookSurface(0, 0);
		}
		MARGIN_LEFT = 0;
		MARGIN_RIGHT = 0;
		MARGIN_TOP = 0;
		MARGIN_BOTTOM = 0;
		MARGIN_MIDDLE = mmToPixels(2);
		NOTE_MARGIN_LEFT = mmToPixels(1.4f);
		NOTE_MARGIN_RIGHT = mmToPixels(1.4f);
		NOTE_MARGIN_BOTTOM = mmToPixels(1.4f);
		CROP_MARGIN_LEFT = mmToPixels(6);
		CROP_MARGIN_RIGHT = mmToPixels(6);
		// The crop editor area leaves 10 mm plus two dialog cells at the top and 6 mm on the other
		// sides.
		CROP_MARGIN_TOP = mmToPixels(10) + ract.dmgr.CELL_SIZE*2;
		CROP_MARGIN_BOTTOM = mmToPixels(6);
		MAX_LINK_DIST = mmToPixels(5);
		TEXT_SELECTOR_WIDTH = mmToPixels(10);
		TEXT_SELECTOR_HEIGHT = mmToPixels(14);
		CROP_SELECTOR_SIZE = mmToPixels(12);
		// SWIPE_BORDER_SIZE is declared at the end of the class but is assigned here, before
		// BOTTOM_SWIPE_COORD uses it.
		SWIPE_BORDER_SIZE = mmToPixels(8);
		BOTTOM_SWIPE_COORD = disp_metr.heightPixels - SWIPE_BORDER_SIZE;
		setupStatusFormat();
	}

	/** Convert millimeters into screen pixels. */

	public int mmToPixels(float millimeters) {
		// Truncates toward zero, e.g. 1.4 mm at 160 dpi is 1.4*160/25.4 = 8.8, giving 8 pixels.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, millimeters, getResources().getDisplayMetrics());
	}

	private void clearBackgroundDrawable() {
		setBackgroundDrawable(null);
	}
	
	/**
	 * Maps a display role and mode to the rectangle a view of that kind occupies: crop editor and
	 * footnote roles have fixed rectangles, the primary role depends on the mode, with BOOK and
	 * SCREEN sharing one_scrn_rect and unknown modes using the full screen. Returns the live
	 * field, so callers must copy before changing it. The local variable shadows the field of the
	 * same name, hence this.crop_scrn_rect.
	 */
	Rect getRect(DisplayMode dm, DisplayRole dr) {
		Rect crop_scrn_rect;
		switch (dr) {
		case CROP_EDITOR:
			crop_scrn_rect = this.crop_scrn_rect;
			break;
		case FOOTNOTE:
			crop_scrn_rect = note_scrn_rect;
			break;
		case PRIMARY:
		default:
			switch (dm) {
			case PAGE:
				crop_scrn_rect = full_scrn_rect;
				break;
			case BOOK:
				crop_scrn_rect = one_scrn_rect;
				break;
			case SCREEN:
				crop_scrn_rect = one_scrn_rect;
				break;
			case SCROLL:
				crop_scrn_rect = scrl_scrn_rect;
				break;
			default:
				crop_scrn_rect = full_scrn_rect;
				break;
			}
			break;
		}
		return crop_scrn_rect;
	}
	
	
	/**
	 * Scans all views with the PRIMARY or CROP_EDITOR role. A later view replaces the current pick
	 * when the pick has a foreground and the later one has none, or when the later one is a crop
	 * editor and the pick is not; so a crop editor replaces an earlier primary, and a view without
	 * a foreground replaces one with a foreground. initPrimaryTransit applies the same rule.
	 */
	ReaderView searchPrimaryReader() {
		ScrView prim = null;
		for (ScrView rw : jdev.getAllScrViews()) {
			if (rw.smgr.drole == DisplayRole.CROP_EDITOR || rw.smgr.drole == DisplayRole.PRIMARY) {
				if (prim == null) {
					prim = rw; 
				} else {
					if (prim.getForeground() != null && rw.getForeground() == null)
						prim = rw; else
					if (rw.smgr.drole == DisplayRole.CROP_EDITOR && prim.smgr.drole != DisplayRole.CROP_EDITOR)
						prim = rw;
				}
			}
		}
		return (ReaderView)prim;
	}

	/**
	 * Returns the reader whose state is in the primary slot, not the result of a view scan; it is
	 * null until initPrimaryTransit has stored a state, and again right after setupScreenSize
	 * clears the slot.
	 */
	public ReaderView getPrimaryReader() {
		ReaderViewState rvs = primary_view_slot.get();
		return (rvs == null || rvs.getScrMgr() == null )
		         ? null : (ReaderView)rvs.getScrMgr().reader;
	}
	
	/**
	 * First view with the CROP_EDITOR role in jdev's order, or null.
	 */
	public ReaderView getCropEditor() {
		for (ScrView sw : jdev.getAllScrViews())
			if (sw.smgr.drole == DisplayRole.CROP_EDITOR)
				return (ReaderView)sw;
		return null;
	}

	/**
	 * First view with the FOOTNOTE role in jdev's order, or null.
	 */
	public ReaderView getFootnoteReader() {
		for (ScrView sw : jdev.getAllScrViews())
			if (sw.smgr.drole == DisplayRole.FOOTNOTE)
				return (ReaderView)sw;
		return null;
	}

	/**
	 * Returns the first search found on any view's manager; delScrSearch clears the search on all
	 * of them.
	 */
	public ScrSearch getScrSearch() {
		for (ScrView sw : jdev.getAllScrViews()) {
			if (sw.smgr.getScrSearch() != null)
				return sw.smgr.getScrSearch();
		}
		return null;
	}

	public void delScrSearch() {
		for (ScrView sw : jdev.getAllScrViews()) {
			sw.smgr.setScrSearch(null);
		}
	}
	
	public boolean isGestireDown() {
		return gesture_down;
	}
	
	/**
	 * Writes the view rectangle straight into the manager's own Rect. It starts from the full
	 * screen rectangle; the crop editor keeps its crop margins inside that size, the footnote
	 * takes note_scrn_rect, a SCREEN primary is inset by all margins and a SCROLL primary only
	 * left and right. Other roles and modes keep the full rectangle.
	 */
	private void assignLayoutParams(ReaderView rw) {
		int l,t,w,h;
		l = full_scrn_rect.left;
		t = full_scrn_rect.top;
		w = full_scrn_rect.width();
		h = full_scrn_rect.height();
		switch (rw.smgr.drole) {
		case CROP_EDITOR:
			l = CROP_MARGIN_LEFT;
			w = w - CROP_MARGIN_LEFT - CROP_MARGIN_RIGHT;
			t = CROP_MARGIN_TOP;
			h = h - CROP_MARGIN_TOP - CROP_MARGIN_BOTTOM;
			break;
		case FOOTNOTE:
			l = note_scrn_rect.left;
			w = note_scrn_rect.width();
			t = note_scrn_rect.top;
			h = note_scrn_rect.height();
			break;
		case PRIMARY:
			if (rw.smgr.dmode == DisplayMode.SCREEN) {
				l = MARGIN_LEFT;
				w = w - MARGIN_LEFT - MARGIN_RIGHT;
				t = MARGIN_TOP;
				h = h - MARGIN_TOP - MARGIN_BOTTOM;
			} else
			if (rw.smgr.dmode == DisplayMode.SCROLL) {
				l = MARGIN_LEFT;
				w = w - MARGIN_LEFT - MARGIN_RIGHT;
			}
			break;
		default:
		}
		
		Rect vr = rw.smgr.getViewRect();
		vr.set(l, t, l+w, t+h);
	}

	/**
	 * Maps the preferred-mode preference to a detector feature; null or any other string gives
	 * NONE.
	 */
	private void choosePrefereMode(String pref) {
		if ("gesturing".equals(pref)) {
			gesture_detector.setFeaturePrefeared(Feature.GESTURE);
		} else if ("scaling".equals(pref)) {
			gesture_detector.setFeaturePrefeared(Feature.SCALE);
		} else if ("scrolling".equals(pref)) {
			gesture_detector.setFeaturePrefeared(Feature.SCROLL);
		} else if ("selecting".equals(pref)) {
			gesture_detector.setFeaturePrefeared(Feature.SELECT_TXT);
		} else {
			gesture_detector.setFeaturePrefeared(Feature.NONE);
		}
	}

	/**
	 * Without a primary reader the scale limits fall back to 2 and 0.5.
	 */
	public float getMaxScaleFactor() {
		ReaderView primary_reader = getPrimaryReader();
		return primary_reader == null ? 2 : primary_reader.smgr.getMaxScaleFactor(true);
	}

	public float getMinScaleFactor() {
		ReaderView primary_reader = getPrimaryReader();
		return primary_reader == null ? 0.5f : primary_reader.smgr.getMinScaleFactor(true);
	}

	/**
	 * Combined zoom of the primary reader as shown: the base is the page scale for paginated
	 * documents (or 1 if not positive) and the font size for reflowed ones, times the scroll
	 * view's or current page view's own scale. E.g. page factor 0.8 and page view scale 1.5 give
	 * 1.2. NaN when there is no primary reader or no page view for the current position.
	 */
	public float getCurrScaleFactor() {
		float f = Float.NaN;
		ReaderView primary_reader = getPrimaryReader();
		if (primary_reader != null) {
			ScrManager smgr = primary_reader.smgr;
			float scale = 1;
			if (smgr.pagination == DisplayPagination.PAGINATED) {
				// In SCROLL mode the manager's single page scale is used; in other modes the
				// factor of the current page.
				float psf = smgr.dmode == DisplayMode.SCROLL ? smgr.getScalePage() : smgr.getPageScaleFactor(smgr.getCurrPos());
				scale = psf > 0 ? psf : 1;
			} else {
	    		scale = smgr.getFontSize();
	    	}
	    	if (smgr.dmode == DisplayMode.SCROLL) {
	    		f = scale * smgr.getScrollView().getScale();
	    	} else {
				ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
				if (pv != null)
					f = scale * pv.getScale();
	    	}
	    }
		return f;
	}

	/**
	 * Sets detector features from per-mode preferences of the given reader, or of the primary
	 * reader when null. The forced feature is cleared first in every case. DEFAULT mode only
	 * resets the preferred feature and leaves the others as they were; a crop editor or a missing
	 * reader turns gesturing, scaling, scrolling and selection off.
	 */
	private void chooseGestureMode(ReaderView reader) {
		gesture_detector.setFeatureForced(Feature.NONE, true);
		if (reader == null) reader = getPrimaryReader();
		if (reader != null && reader.smgr.drole != DisplayRole.CROP_EDITOR) {
			boolean paginated = reader.smgr.pagination == DisplayPagination.PAGINATED; 
			switch (reader.smgr.dmode) {
			case DEFAULT:
				gesture_detector.setFeaturePrefeared(Feature.NONE);
				return;
			case PAGE:
				// Fitted PAGE reads the scrn preferences and, like SCREEN and BOOK, enables double
				// tap only for paginated documents; PAGE at other scales reads the page
				// preferences and leaves DOUBLE_TAP unchanged.
				if (reader.smgr.dscale == DisplayScale.FIT_PAGE) {
					// fitted page behaves like a screen
					gesture_detector.setFeature(Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrn.gesturing", true));
					gesture_detector.setFeature(Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrn.scaling", true));
					gesture_detector.setFeature(Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrn.scrolling", true));
					gesture_detector.setFeature(Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrn.selecting", true));
					gesture_detector.setFeature(Feature.DOUBLE_TAP, paginated);
					choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrn.prefere"));
					return;
				}
				gesture_detector.setFeature(Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.page.gesturing", true));
				gesture_detector.setFeature(Feature.SCALE, jdev.getPropertyBool("prf.gui.input.page.scaling", true));
				gesture_detector.setFeature(Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.page.scrolling", true));
				gesture_detector.setFeature(Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.page.selecting", true));
				choosePrefereMode(jdev.getPropertyValue("prf.gui.input.page.prefere"));
				return;
			case BOOK:
				gesture_detector.setFeature(Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrn.gesturing", true));
				gesture_detector.setFeature(Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrn.scaling", true));
				// BOOK differs from SCREEN only in scrolling defaulting to off when its preference
				// is unset.
				gesture_detector.setFeature(Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrn.scrolling", false));
				gesture_detector.setFeature(Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrn.selecting", true));
				gesture_detector.setFeature(Feature.DOUBLE_TAP, paginated);
				choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrn.prefere"));
				return;
			case SCREEN:
				gesture_detector.setFeature(Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrn.gesturing", true));
				gesture_detector.setFeature(Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrn.scaling", true));
				gesture_detector.setFeature(Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrn.scrolling", true));
				gesture_detector.setFeature(Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrn.selecting", true));
				gesture_detector.setFeature(Feature.DOUBLE_TAP, paginated);
				choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrn.prefere"));
				return;
			case SCROLL:
				gesture_detector.setFeature(Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrl.gesturing", true));
				gesture_detector.setFeature(Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrl.scaling", true));
				gesture_detector.setFeature(Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrl.scrolling", true));
				gesture_detector.setFeature(Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrl.selecting", true));
				// Scroll mode allows double tap whether or not the document is paginated.
				gesture_detector.setFeature(Feature.DOUBLE_TAP, true);
				choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrl.prefere"));
				return;
			default:
				break;
			}
		} else {
			gesture_detector.setFeaturePrefeared(Feature.NONE);
			gesture_detector.setFeature(Feature.GESTURE, false);
			gesture_detector.setFeature(Feature.SCALE, false);
			gesture_detector.setFeature(Feature.SCROLL, false);
			gesture_detector.setFeature(Feature.SELECT_TXT, false);
		}
	}

	/**
	 * Turns a DEFAULT display mode into a concrete mode and scale for the document. Paginated
	 * documents keep SCROLL and PAGE with their scale, BOOK and SCREEN get DEFAULT scale at 1.0,
	 * anything else becomes SCREEN at 1.0; a crop editor is first forced to PAGE at FIT_PAGE.
	 * Reflowed documents always get DEFAULT scale and PAGE becomes SCREEN. createReaderView calls
	 * this only for DEFAULT, so a plain primary ends up SCREEN, DEFAULT, 1.0.
	 */
	private void chooseDisplayMode(DisplayParams params) {
		Document doc = jdev.getDocument();
		if (doc != null && doc.getSupportedPaginations().contains(DisplayPagination.PAGINATED)) {
			if (params.displayScale == DisplayScale.DEFAULT) {
				params.scalePage = 1.0f;
			}
			if (params.displayRole == DisplayRole.CROP_EDITOR) { // crop editor sets always this mode and scale
				params.displayScale = DisplayScale.FIT_PAGE;
				params.displayMode = DisplayMode.PAGE;
			}
			switch (params.displayMode) {
			default:
				params.displayMode = DisplayMode.SCREEN;
				params.displayScale = DisplayScale.DEFAULT;
				params.scalePage = 1.0f;
				break;
			case BOOK: // fall down
			case SCREEN:
				params.displayScale = DisplayScale.DEFAULT;
				params.scalePage = 1.0f;
				break;
			case SCROLL: // fall down
			case PAGE:
				break;
			}
		} else {
			if (params.displayRole == DisplayRole.CROP_EDITOR) { // crop editor sets always this mode and scale
				params.displayMode = DisplayMode.SCREEN;
			}
			params.displayScale = DisplayScale.DEFAULT;
			switch (params.displayMode) {
			default:
				params.displayMode = DisplayMode.SCREEN;
				params.displayScale = DisplayScale.DEFAULT;
				params.scalePage = 1.0f;
				break;
			case PAGE:
				params.displayMode = DisplayMode.SCREEN;
				break;
			case BOOK: // fall down
			case SCREEN: // fall down
			case SCROLL:
				break;
			}
		}
	}

	/**
	 * Creates a reader view for the parameters after normalizing them; returns null when the
	 * native manager could not be made. A missing screen size is taken from the role's rectangle,
	 * and BOOK in landscape gives each column half the width, e.g. 1280x800 gives 640. Afterwards
	 * gestures are chosen, a footnote view gets its frame, and a primary view takes over TTS.
	 */
	public ReaderView createReaderView(DisplayParams params) {
		if (Log.D) Log.d(TAG, "createReaderView: " + params);
		// The cover display only shows PAGE or SCREEN; anything else becomes SCREEN at scale 1.
		if (ReaderContext.useCoverDisplay) {
			if (params.displayMode != DisplayMode.PAGE) {
				params.displayMode = DisplayMode.SCREEN;
				params.displayScale = DisplayScale.DEFAULT;
				params.scalePage = 1.0f;
			}
		}
		if (params.displayMode == DisplayMode.DEFAULT) {
			chooseDisplayMode(params);
		}
		ReaderView rw;
		if (params.screen_width <= 0 || params.screen_height <= 0) {
			Rect r = getRect(params.displayMode, params.displayRole);
			params.screen_width = r.width();
			params.screen_height = r.height();
		}
		params.column_width = params.screen_width;
		if (params.displayMode == DisplayMode.BOOK) {
			if (params.screen_width >= params.screen_height)
				params.column_width = params.screen_width / 2; 
		}
		// Construction and rectangle assignment happen together under the jdev lock.
		synchronized (jdev) {
			rw = new ReaderView(this, ReaderContext.useCoverDisplay ? 1 : 0, params);
			if (rw.smgr == null) {
				return null;
			}
			assignLayoutParams(rw);
		}
		chooseGestureMode(rw);
		// The footnote frame is a separate child view around the note rectangle; its side and
		// bottom widths are the note margins, and its height is recomputed by setFootnoteRect when
		// the note is resized.
		if (rw.smgr.drole == DisplayRole.FOOTNOTE) {
			final View footnote = ract.getLayoutInflater().inflate(R.layout.footnote_frame, this, false);
			// Frame height is the note rect plus two cells for the frame's buttons and the bottom margin,
			// as setFootnoteRect sets it.
			LayoutParams lp = new LayoutParams(full_scrn_rect.width(), note_scrn_rect.height() + ract.dmgr.CELL_SIZE*2 + NOTE_MARGIN_BOTTOM, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
			footnote.findViewById(R.id.frame_left).getLayoutParams().width = NOTE_MARGIN_LEFT;
			footnote.findViewById(R.id.frame_right).getLayoutParams().width = NOTE_MARGIN_RIGHT;
			footnote.findViewById(R.id.frame_bottom).getLayoutParams().height = NOTE_MARGIN_BOTTOM;
	    	// Expand toggles between one and two thirds of the height and re-lays the frame and
	    	// the footnote view through setFootnoteRect.
	    	footnote.findViewById(R.id.btn_footnote_expand).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					footnote_expanded = !footnote_expanded;
					setFootnoteRect();
					requestRepaint(false);
				}
			});
	    	// Close releases the footnote's manager, removes this frame and repaints.
	    	footnote.findViewById(R.id.btn_footnote_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReaderView rw_fn = getFootnoteReader();
					if (rw_fn != null) {
						rw_fn.smgr.release();
					}
					removeView(footnote);
					requestRepaint(false);
				}
			});
	    	addView(footnote, lp);
		}
		if (rw.smgr.drole == DisplayRole.PRIMARY) {
			if (jdev.getTTS() != null) {
				ScrTTS tts = jdev.getTTS();
				tts.setScrManager(rw.smgr);
			}
			// The 3D curl animation needs OpenGL; reported_3d_animation_off records that the OFF
			// toast was shown, so the ON toast appears only after it, once GL is available.
			if ("curl3d".equals(ract.prf_gui_anim_type) && !ReaderContext.useCoverDisplay) {
				if (!jdev.isDisplayOpenGL()) {
					ract.dmgr.showToast("3D page animation is OFF: OpenGL required");
					ReaderActivity.reported_3d_animation_off = true;
				} else if (ReaderActivity.reported_3d_animation_off){
					ract.dmgr.showToast("3D page animation is ON");
					ReaderActivity.reported_3d_animation_off = false;
				}
			}
		}
		// Schedules a dialog refresh 50 ms later for the new view.
		ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 50);
		return rw;
	}

	/**
	 * True if either slot holds a state that is in transition.
	 */
	public boolean hasPageTransions() {
		ReaderViewState rvs = primary_view_slot.get();
		if (rvs == null || !rvs.isTransition()) {
			rvs = popup_view_slot.get();
			if (rvs == null || !rvs.isTransition())
				return false;
		}
		return true;
	}

	/**
	 * True only when the primary state exists and is stable and the popup slot is empty or also
	 * stable.
	 */
	public boolean hasStableTransion() {
		ReaderViewState rvs;
		rvs = popup_view_slot.get();
		if (rvs == null || rvs.isStable()) {
			rvs = primary_view_slot.get();
			if (rvs != null && rvs.isStable())
				return true;
		}
		return false;
	}

	/**
	 * True while the primary state is a scale transit that is actively scaling.
	 */
	public boolean isScalingNow() {
		ReaderViewState rvs = primary_view_slot.get();
		return rvs instanceof AbstractScaleTransit && ((AbstractScaleTransit)rvs).isScaling();
	}

	public void setRenderFPS(int fps, int times) {
		book_surface.setRenderFPS(fps, times);
	}

	/**
	 * Asks the surface for a frame and invalidates the frame view; doPost uses
	 * postInvalidateDelayed so callers off the UI thread, such as the render-thread runnable in
	 * onScale, can use it.
	 */
	public void requestRepaint(boolean doPost) {
		book_surface.requestRender();
		if (doPost) {
			postInvalidateDelayed(0);
		} else {
			invalidate();
		}
	}


	/**
	 * Re-chooses gestures for whatever primary reader remains and repaints.
	 */
	public void onReaderRemoved() {
		chooseGestureMode(null);
		requestRepaint(false);
	}

	/**
	 * Resumes the surface and re-registers the status bar receiver that onPause removed.
	 */
	public void onResume() {
		book_surface.onResume();
		chooseGestureMode(null);
		requestRepaint(false);
		setupStatusFormat();
	}

	/**
	 * The primary reader's state goes into the document properties before the surface pauses.
	 */
	public void onPause() {
		ReaderView primary_reader = getPrimaryReader();
		if (primary_reader != null) {
			primary_reader.smgr.saveIntoDocProps();
		}
		book_surface.onPause();
		if (sbar_receiver != null) {
			ract.unregisterReceiver(sbar_receiver);
			sbar_receiver = null;
		}
	}

	/**
	 * Both slots are cleared before the native screens are reset, so neither keeps a state of a
	 * reset screen.
	 */
	public void onDestroy() {
		popup_view_slot.clear();
		primary_view_slot.clear();
		jdev.resetScreen();
	}

	/**
	 * When a search has hits in either direction, shows the search-more dialog and, if no hit is
	 * selected yet (index 0), jumps to the next hit, or to the previous one when none lie ahead.
	 */
	public void searchUpdate() {
		ScrSearch srch = getScrSearch();
		if (srch == null) return;
		int sel_idx = srch.getSelectionIndex();
		int fwd_count = srch.getForwardCount();
		int bak_count = srch.getBackwardCount();
		if (fwd_count != 0 || bak_count != 0) {
			ract.dmgr.showSearchMoreDialog();
			if (sel_idx == 0) {
				if (fwd_count > 0) {
					srch.showNextSelection();
				} else {
					srch.showPrevSelection();
				}
			}
			ract.dmgr.upateDialog("search_more_dialog");
		}
	}

	/**
	 * Reports the total hit count, or reopens the search dialog when nothing was found.
	 */
	public void searchComplete() {
		ScrSearch srch = getScrSearch();
		if (srch == null) return;
		int fwd_count = srch.getForwardCount();
		int bak_count = srch.getBackwardCount();
		if (fwd_count == 0 && bak_count == 0) {
			ract.dmgr.showToast(ract.getString(R.string.msg_search_nothing_found));
			ract.dmgr.showSearchDialog(null);
		} else {
			ract.dmgr.showToast(ract.getString(R.string.msg_search_found_n_entries, fwd_count+bak_count));
			searchUpdate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Every size change rebuilds the rectangles, the surface and, if its size no longer matches,
	 * the primary reader.
	 */
	@Override
	public void onSizeChanged(int sw, int sh, int oldw, int oldh) {
		super.onSizeChanged(sw, sh, oldw, oldh);
		setupScreenSize(sw, sh);
	}
	
	/**
	 * Lays out the reading area inside the frame: space for a pinned translation, an optional
	 * status bar, then every role rectangle. E.g. height 1000, a small pinned translation with
	 * CELL_SIZE 50 and a bottom status bar 40 high give fy 100 and fh 900 - 40 = 860, with the
	 * bar's top at 100 + 900 - 40 = 960.
	 */
	public void setupScreenSize(int sw, int sh) {
		if (ReaderContext.useCoverDisplay) {
			sw = ReaderContext.coverDisplayWidth;
			sh = ReaderContext.coverDisplayHeight;
		}
		int fx = 0, fy = 0, fw = sw, fh = sh;
		// A large pinned translation leaves the reading area only the top 60% of the height; a
		// small one moves its top down by two cells.
		if (ract.isTranslationPinned()) {
			boolean large_dialog = jdev.getPropertyBool("prf.gui.translate.large", false);
			if (large_dialog) {
				fh = (int)(sh * 0.6f);
			} else {
				fy = ract.dmgr.CELL_SIZE*2;
				fh -= fy;
			}
		}
		// The status format is rebuilt when missing or when its top/bottom placement no longer
		// matches the preference, since the layout below depends on the side.
		if (ract.prf_display_sbar_show) {
			StatusFormat sf = sbar_format;
			if (sf == null || sf.bottom != ract.prf_display_sbar_bottom) {
				sf = setupStatusFormat();
			}
			if (!ract.prf_display_sbar_bottom) {
				ract.prf_display_sbar_y_top = 0;
				fy += sf.height;
			} else {
				ract.prf_display_sbar_y_top = fy + fh - sf.height;
			}
			fh -= sf.height;
		}
		full_scrn_rect.set(fx, fy, fx + fw, fy + fh);
		scrl_scrn_rect.set(MARGIN_LEFT + fx, fy, fx + fw - MARGIN_RIGHT, fy + fh);
		setFootnoteRect();
		one_scrn_rect.set(MARGIN_LEFT + fx, MARGIN_TOP + fy, fx + fw - MARGIN_RIGHT, fy + fh - MARGIN_BOTTOM);
		int w = (fw - MARGIN_LEFT - MARGIN_RIGHT - MARGIN_MIDDLE) / 2;
		bindings_rect_r.set(MARGIN_LEFT + fx + w, MARGIN_TOP + fy, fx + fw - w - MARGIN_RIGHT, fy + fh - MARGIN_BOTTOM);
		// The crop editor rectangle uses the raw frame size, ignoring the translation and status
		// bar offsets.
		crop_scrn_rect.set(CROP_MARGIN_LEFT, CROP_MARGIN_TOP, sw - CROP_MARGIN_RIGHT, sh - CROP_MARGIN_BOTTOM);
		// The frame's screen position is stored for drawControls, which places popups in screen
		// coordinates.
		int[] loc = new int[]{0,0};
		getLocationOnScreen(loc);
		LEFT_ON_SCREEN = loc[0];
		TOP_ON_SCREEN = loc[1];
		
		// The surface is recreated at the new size on every call, which also re-initializes the
		// native screens.
		setupBookSurface(sw, sh);
		
		// Without a primary reader, one is requested only when an open document exists.
		ReaderView pr = getPrimaryReader();
		if (pr == null) {
			if (jdev.getDocument() != null && jdev.getDocument().isOpen())
				ract.handler.resendMessageDelayed(ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
		} else {
			Rect sr = getRect(pr.smgr.dmode, pr.smgr.drole);
			// The slot is cleared before release, so the render side never runs a state of a
			// released manager; MSG_CREATE_PRIMARY_VIEW_IF_NONE rebuilds the reader.
			if (pr.smgr.scrn_width != sr.width() || pr.smgr.scrn_height != sr.height()) {
				primary_view_slot.clear();
				pr.smgr.release();
				ract.handler.resendMessageDelayed(ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
			}
		}
		if (JniWrapper.testsListener != null)
			JniWrapper.testsListener.notifyFrameChanged(this);
	}

	/**
	 * The footnote height is a third of the reading height, or two thirds when expanded, e.g. 900
	 * gives 300 or 600. The note rectangle is measured from y = 0 of the frame, inset by the note
	 * margins; then the footnote frame child and every footnote view are resized to match.
	 */
	private void setFootnoteRect() {
		int footnote_height = full_scrn_rect.height();
		if (footnote_expanded) {
			footnote_height *= 2;
			footnote_height /= 3;
		} else {
			footnote_height *= 1;
			footnote_height /= 3;
		}
		note_scrn_rect.set(NOTE_MARGIN_LEFT, full_scrn_rect.height() - footnote_height - MARGIN_BOTTOM, full_scrn_rect.width() - NOTE_MARGIN_RIGHT, 
			full_scrn_rect.height() - NOTE_MARGIN_BOTTOM);
		final int count = getChildCount();
		View child;
		for (int i=0;i<count;i++) {
			child = getChildAt(i);
			if (child.getId() == R.id.footnote_frame) {
				LayoutParams lp = (LayoutParams)child.getLayoutParams();
				lp.height = note_scrn_rect.height() + ract.dmgr.CELL_SIZE*2 + NOTE_MARGIN_BOTTOM;
				child.requestLayout();
			}
		}
		for (ScrView sw : jdev.getAllScrViews()) {
			if (sw.smgr.drole == DisplayRole.FOOTNOTE) {
				assignLayoutParams((ReaderView)sw);
			}
		}
	}

	/** Toggles automatic zooming at the given position. */

	public void toggleAutoZoom(ReaderView rw, ScrCoords spos) {
	    // Runs only for the primary reader of a paginated document at rest (a PageNoTransit
	    // state), and only if rw is null or is that reader. It either zooms out to a fitted view
	    // or zooms in on the tapped column or point.
	    ReaderView pr_rd = getPrimaryReader();
	    if (pr_rd == null) return;
		if (!(primary_view_slot.get() instanceof PageNoTransit))
			return;
		if (pr_rd != (rw == null ? pr_rd : rw))
			return;
		if (pr_rd.smgr.pagination != DisplayPagination.PAGINATED)
			return;
		if (Log.I) Log.i(TAG, "toggleAutoZoom: at %s", spos);
		// Zoom out is chosen when the primary already sits on a background view, or is in PAGE
		// mode at ORIGINAL or DEFAULT scale, or in PAGE mode with a page scale other than 1;
		// otherwise the branch below zooms in.
		boolean popup_background = (pr_rd.getBackground() != null)
			? true
			: (pr_rd.smgr.dmode == DisplayMode.PAGE //  automatic return to original size
				&& (pr_rd.smgr.dscale == DisplayScale.ORIGINAL || pr_rd.smgr.dscale == DisplayScale.DEFAULT))
				?	true
				: (pr_rd.smgr.dmode == DisplayMode.PAGE && pr_rd.smgr.getScalePage() != 1.0f)
					? true
					: false;
		// The page drawn last by drawBook is the target page of the new view.
		final int pageno = ReaderContext.last_drawn_vpage;
	    if (popup_background) {
	        ReaderView bg_rd;
	        // An existing background view is reused and unlinked; otherwise a new primary view for
	        // the same page is made, SCREEN for fitted or original scales and PAGE keeping
	        // FIT_WIDTH or FIT_HEIGHT.
	        if (pr_rd.getBackground() != null) {
				bg_rd = (ReaderView)pr_rd.getBackground();
	        	pr_rd.setBackground(null);
	        } else {
	        	DisplayParams params = new DisplayParams();
				params.displayRole = DisplayRole.PRIMARY;
	        	switch (pr_rd.smgr.dscale) {
	        	case DEFAULT:
	        	case ORIGINAL:
	        	case FIT_PAGE:
		    		params.displayMode = DisplayMode.SCREEN;
		    		params.displayScale = DisplayScale.DEFAULT;
	        		break;
	        	case FIT_WIDTH:
	        	case FIT_HEIGHT:
		    		params.displayMode = DisplayMode.PAGE;
					params.displayScale = pr_rd.smgr.dscale;
	        		break;
				default:
		    		break;
	        	}
				params.scalePage = 1.0f;
				params.init_location ="pbr:/visual?page=" + pageno;
	            bg_rd = createReaderView(params);
	            if (bg_rd == null) return;
	        }
	        // The zoomed view is marked exit-pending, so processImages keeps only its images still
	        // on the current screen.
	        pr_rd.smgr.setExitPending();
	        ScrManager.PageView bg_pv = bg_rd.smgr.getPageView(bg_rd.smgr.getCurrPos()),
	        	old_pv = pr_rd.smgr.getPageView(pr_rd.smgr.getCurrPos());
			final float old_x = old_pv == null ? 0 : old_pv.getOffsX(),
				old_y = old_pv == null ? 0 : old_pv.getOffsY();
	        // Target offsets centre the background page when it is narrower than the frame or
	        // lower than the reading height, else 0.
	        final float new_x = bg_pv != null
	        		? bg_pv.getPageWidth() < getWidth() // horizontal centering
	        				? (getWidth()-bg_pv.getPageWidth())/2f
	        				: 0
	        		: 0, 
	    			new_y = bg_pv != null
	    				? bg_pv.getPageHeight() < full_scrn_rect.height() // vertical centering
	    						? (full_scrn_rect.height()-bg_pv.getPageHeight())/2f 
		    					: 0
	        			: 0;
			final float upscale = bg_pv == null ? 1.0f : (bg_pv.getScale());
			final ReaderView view = bg_rd;
	        // The zoom transit is built and swapped into the primary slot on the render thread;
	        // release is true here, unlike the zoom-in initializer.
	        book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
			        PageTransitZoom trn = new PageTransitZoom(pr_rd.smgr.getCurrPos(), true, old_x, old_y, new_x, new_y, upscale);
			        trn.addPageTransit(view.smgr.makeScrPos(pr_rd.smgr.getCurrPos(), 0));
			        primary_view_slot.swap(trn);
				}
			});
	        // Rendering runs at 60 fps while the transit animates.
	        setRenderFPS(60, 2);
	    } else {
	    	int x = 0, y = 0;
	    	RectF column = null;
	    	// Zoom in: find the detected column containing the tap, unless prf.display.zoom-orig
	    	// asks for plain original-scale zoom; a zero-width column matches but is not used, and
	    	// stops the search.
	    	if (spos != null) {
	    		x = spos.getXoffs();
	    		y = spos.getYoffs();
	    		if (!jdev.getPropertyBool("prf.display.zoom-orig", false)) {
		    		RectF[] columns = pr_rd.smgr.getColumnsRects(spos.getSectNo(), spos.getScreNo());
		    		if (columns != null) {
			    		for (RectF r : columns) {
			    			if (r.contains(x, y)) {
			    				if (r.width() > 0)
			    					column = r;
				    			break;
			    			}
			    		}
		    		}
	    		}
	    	}
	    	ScrManager smgr = pr_rd.smgr;
	        ScrManager.PageView old_pv = smgr.getPageView(smgr.getCurrPos());
	        final float page_scale = smgr.getPageScaleFactor(spos);
	        final float orig_scale = smgr.getOrigScaleFactor(pageno);
	        float column_margin = 0;
	        float params_scale;
	        final float upscale;
			// With a column, the page is scaled so the column plus a margin on each side fills the
			// screen width: e.g. column 400 with the default 2% margin of 8 on a 1080 screen gives
			// upscale 1080/416 = 2.6. Without one, the page goes to its original scale, e.g.
			// original 1.0 over current 0.5 gives 2.
			if (column != null) {
	    		float column_width = column.width();
	    		float screen_width = pr_rd.getScreenRect().width();
	        	String margins = jdev.getPropertyValue("prf.css.page.margin_preset"); 
	        	if (margins.equals("none")) {
	        		column_margin = 0;
	            } else if (margins.equals("large")) {
	            	column_margin = column_width * 0.1f;
	            } else {
	            	column_margin = column_width * 0.02f;
	            }
				upscale = screen_width / (2 * column_margin + column_width);
				// params_scale turns the upscale into a factor relative to original size for the
				// new view.
				params_scale = upscale * page_scale / orig_scale;
	    	} else {
	        	upscale = orig_scale / page_scale;
	        	params_scale = 1.0f;
	    	}
			final float old_x = old_pv == null ? 0 : old_pv.getOffsX(),
				old_y = old_pv == null ? 0 : old_pv.getOffsY();
			final float new_x; // horizontal centering
			final float new_y; // vertical centering
	        float scrn_width = pr_rd.getScreenRect().width();						// screen size
	        float old_sheet_width = old_pv.getPageWidth();							// old page size
		    float new_sheet_width = old_sheet_width * upscale;						// new page size
		    // Horizontal placement: centre a page narrower than the screen, else put the column's
		    // left margin at the screen edge, else centre the tap and clamp so no empty space
		    // shows. E.g. old width 500, upscale 2, screen 600, tap at 100: l = -0.2*1000 + 300 =
		    // 100, clamped to 0.
		    if (new_sheet_width < scrn_width) {
		    	new_x = (scrn_width - new_sheet_width) * 0.5f;
	    	} else if (column != null) {
				new_x = -(column.left - column_margin)*upscale;
	    	} else {
	    		float horz = x / old_sheet_width;
	    		float l = (-horz) * new_sheet_width + (scrn_width * 0.5f);
	    		if (l + new_sheet_width < scrn_width) l = scrn_width - new_sheet_width;
	    		if (l > 0) l = 0;
				new_x = l;
	    	}
		    // The final offsets reach the new view as fractions of the enlarged page in the
		    // location string.
		    float horz = new_x / new_sheet_width;
	        float scrn_height = pr_rd.getScreenRect().height();						// screen size
	        float old_sheet_height = old_pv.getPageHeight();							// old page size
		    float new_sheet_height = old_sheet_height * upscale;						// new page size
		    // Vertical placement works the same way, except that with a column the tap-centred top
		    // snaps to the column's top margin when it lies within 0.6 column widths (scaled) of
		    // it.
		    if (new_sheet_height < scrn_height) {
				new_y = (scrn_height - new_sheet_height) * 0.5f;
	    	} else if (column != null) {
	    		float vert = y / old_sheet_height;
	    		float t = (-vert) * new_sheet_height + (scrn_height * 0.5f);
	    		float adjust_max = column.width() * 0.6f * upscale;
				float adjusted_top = -(column.top - column_margin)*upscale;
	    		if (Math.abs(adjusted_top-t) < adjust_max) t = adjusted_top;
	    		if (t + new_sheet_height < scrn_height) t = scrn_height - new_sheet_height;
	    		if (t > 0) t = 0;
				new_y = t;
	    	} else {
	    		float vert = y / old_sheet_height;
	    		float t = (-vert) * new_sheet_height + (scrn_height * 0.5f);
	    		if (t + new_sheet_height < scrn_height) t = scrn_height - new_sheet_height;
	    		if (t > 0) t = 0;
				new_y = t;
	    	}
		    float vert = new_y / new_sheet_height;  
	        String init_location ="pbr:/visual?"
	        	+ "page=" + pageno
	        	+ "&vert=" + vert
	        	+ "&horz=" + horz;

            // The zoomed view is a PAGE view at ORIGINAL scale keeping the old reader as its
            // background, which makes the next toggle take the zoom-out branch; its first state
            // comes from ZoomViewInitializer.
            DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
            params.displayMode = DisplayMode.PAGE;
            params.displayScale = DisplayScale.ORIGINAL;
            params.scalePage = params_scale;
            params.init_location = init_location;
			params.background = pr_rd;
            ScrViewInitializer<ReaderViewState> zoom_init = new ZoomViewInitializer( 
            	pr_rd.smgr.getCurrPos(), false, old_x, old_y, new_x, new_y, upscale);
            params.first_transit_initializer = zoom_init;
            ReaderView fg_rw = createReaderView(params);
            if (fg_rw != null) {
            	setRenderFPS(60, 2);
	        }
	    }
	}
    
	/**
	 * Builds the first view state of a zoomed-in view: a zoom transit from the old page offsets to
	 * the new ones, with offsets truncated to whole pixels.
	 */
	private static class ZoomViewInitializer implements ScrViewInitializer<ReaderViewState> {
		private final ScrPos old_spos;
		private final boolean release;
		private final int old_x, new_x, old_y, new_y;
		private final float upscale;
		
		private ZoomViewInitializer(ScrPos old_spos, boolean release, float old_x, float old_y, float new_x, float new_y, float upscale) {
			this.old_spos = old_spos;
			this.release = release;
			this.old_x = (int)old_x;
			this.old_y = (int)old_y;
			this.new_x = (int)new_x;
			this.new_y = (int)new_y;
			this.upscale = upscale;
		}
		
		@Override
		public ReaderViewState initialize(ScrView rw) {
			// The old position is converted into the new view's manager and made current before
			// the page transit is added.
			PageTransitZoom zoom_trn = new PageTransitZoom(old_spos, release, old_x, old_y, new_x, new_y, upscale);
            ScrPos new_spos = rw.smgr.makeScrPos(old_spos, 0);
            rw.smgr.updateScrPos(new_spos);
            zoom_trn.addPageTransit(new_spos);
			return zoom_trn;
		}
	}

    /**
     * Fast selection applies only with no drag controls and a sticky bookmark edit whose edit_mode
     * is 1, 2 or 3.
     */
    private boolean canCreateFastSelection() {
    	if (ReaderContext.getDragControls() != null) return false;
    	BookmarkEditInfo bim = ReaderContext.bookmarkEditInfo;
    	if (bim == null) return false;
    	if (!bim.stick_mode) return false;
    	return bim.edit_mode == 1
    		|| bim.edit_mode == 3
    		|| bim.edit_mode == 2;
    }

    /**
     * Fast screenshot has the same conditions as fast selection but needs edit_mode 7.
     */
    private boolean canCreateFastShot() {
    	BookmarkEditInfo bim = ReaderContext.bookmarkEditInfo;
    	if (bim == null) return false;
    	if (ReaderContext.getDragControls() != null) return false;
    	if (bim == null) return false;
    	if (!bim.stick_mode) return false;
    	return bim.edit_mode == 7;
    }

    /**
     * A text selection may start from a control only when no control is being dragged and either a
     * context dialog or a bookmark edit is active.
     */
    private boolean canStartTextSelection() {
    	ReaderContext.DragControls drag = ReaderContext.getDragControls();
    	if (drag != null && drag.getCurrControl() != null) return false;
    	if (ReaderContext.ctx_dlg) return true;
    	if (ReaderContext.bookmarkEditInfo != null) return true;
    	return false;
    }
    
    /**
     * Picks the control whose bounds contain the point and whose centre is nearest, skipping kind
     * 32. If none does and a control rectangle exists, only the first kind-32 control is tried: it
     * is taken when a square reaching one cell each way from the point crosses an edge of that
     * rectangle, and its anchor and bounds move to the point. E.g. cell 40, point (100, 205),
     * rectangle top 200 spanning x 50..400: the square's y 165..245 covers 200, so the top edge is
     * hit.
     */
    private ScrControl nearestScrControl(float ev_x, float ev_y) {
		float min_dist = Float.POSITIVE_INFINITY;
		ScrControl nearest = null;
		for (ScrControl sc : ReaderContext.getScrControls()) {
			if (sc.stk == 32) continue;
			if (!sc.bounds.contains(ev_x, ev_y)) continue;
			float dx = sc.bounds.centerX() - ev_x;
			float dy = sc.bounds.centerY() - ev_y;
			float dist = (float)Math.sqrt(dx*dx+dy*dy);
			if (nearest == null || dist < min_dist) {
				min_dist = dist;
				nearest = sc;
			}
		}

		// If no suitable selection controls exist at event position,
		// transform selection in common kind of control:
		
		RectF cr = ReaderContext.scrn_ctrl_rect;
		if (nearest == null && cr != null) for (ScrControl sc : ReaderContext.getScrControls()) {
			if (sc.stk != 32) continue;
			float l = ev_x - ract.dmgr.CELL_SIZE;
			float r = ev_x + ract.dmgr.CELL_SIZE;
			float t = ev_y - ract.dmgr.CELL_SIZE;
			float b = ev_y + ract.dmgr.CELL_SIZE;
			if (t <= cr.top && b >= cr.top && l <= cr.right && r >= cr.left) nearest = sc;
			if (t <= cr.bottom && b >= cr.bottom && l <= cr.right && r >= cr.left) nearest = sc;
			if (t <= cr.bottom && b >= cr.top && l <= cr.left && r >= cr.left) nearest = sc;
			if (t <= cr.bottom && b >= cr.top && l <= cr.right && r >= cr.right) nearest = sc;
			if (nearest != null) {
				nearest.anchor.set(ev_x, ev_y);
				nearest.bounds.set(l, t, r, b);
			}
			break;
		}
		return nearest;
    }
	
	/**
	 * Child views other than the surface try the event first; the frame handles it only when none
	 * exists or none consumes it. On ACTION_DOWN the activity learns of user activity and every
	 * StateFragment checks its state. Always returns true so the frame keeps getting the rest of
	 * the gesture; exceptions are logged, not thrown.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			final boolean ev_down = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
			if (ev_down) {
	        	ract.notifyUserActivity();
				List<Fragment> list = ract.getSupportFragmentManager().getFragments();
				if (list != null)
				for (Fragment fr : list) {
					if (fr instanceof StateFragment) {
						((StateFragment)fr).checkState();
					}
				}
			}
			boolean hasChild = false;
			for (int i=getChildCount()-1;i>=0;i--) {
				View child = getChildAt(i);
				if (child == null || child == book_surface)
					continue;
				hasChild = true;
			}
			
			if (hasChild && super.dispatchTouchEvent(ev)) {
			} else {
				// Touching a selection control during a context dialog or bookmark edit starts
				// dragging it and closes dialogs that would hide the text.
				if (ev_down && canStartTextSelection()) {
					ScrControl nearest = nearestScrControl(ev.getX(), ev.getY());
					if (nearest != null) {
						if (onCtrlTouchEvent(nearest, ev)) {
							ract.keepOnTextSelection();
							ract.dmgr.closeAllToShowText();
							return true;
						}
					}
				}
				// Fast screenshot: a screenshot selection is made at the touch point, then the
				// DOWN is fed to the detector and features are forced to NONE, so the rest of this
				// gesture triggers nothing else.
				if (ev_down && canCreateFastShot()) {
					int ev_x = Math.round(ev.getX());
					int ev_y = Math.round(ev.getY());
					ReaderView rw = getReaderAtPos(ev_x, ev_y);
					ScrCoords coords = rw.smgr.convertPageCoords(ev_x, ev_y);
                    if (coords != null) {
                    	ract.toScreenshot(rw.smgr.makeScrSelection(coords), ev_x, ev_y, mmToPixels(3));
                    	ReaderContext.ctx_dlg_ssel.is_deleted = true;
            			ract.dmgr.closeAllToShowText();
            			gesture_detector.onTouchEvent(ev);
						gesture_detector.setFeatureForced(Feature.NONE, true);
						book_surface.requestRender();
                    }
				} else if (ev_down && canCreateFastSelection()) {
					int ev_x = Math.round(ev.getX());
					int ev_y = Math.round(ev.getY());
					ReaderView rw = getReaderAtPos(ev_x, ev_y);
					ScrCoords coords = rw.smgr.convertPageCoords(ev_x, ev_y);
                    if (coords != null) {
    					gesture_detector.setFeatureForced(Feature.SELECT_TXT, false);
                    	ReaderContext.setSelection(rw.smgr.makeScrSelection(coords));
            			gesture_detector.onTouchEvent(ev);
    					book_surface.requestRender();
                    }
				} else
				if (ReaderContext.getDragControls() != null && ReaderContext.getDragControls().getCurrControl() != null) {
					onCtrlTouchEvent(ReaderContext.getDragControls().getCurrControl(), ev);
				} else {
					// Normal path: a DOWN on a control starts its drag and cancels a pending long
					// click, and the detector still gets every event.
					if (ev_down) {
						ScrControl nearest = nearestScrControl(ev.getX(), ev.getY());
						if (nearest != null) {
							if (onCtrlTouchEvent(nearest, ev))
								ract.dmgr.longClickCancel();
						}
					}
					gesture_detector.onTouchEvent(ev);
					book_surface.requestRender();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e, "Error during touch event dispatching");
		}
		return true;
	}
	
	/**
	 * Handles one event for a dragged control; it reads the drag controls' manager id, so drag
	 * controls must exist. MOVE moves the control and, with a selection, moves its start (kind 0)
	 * or end. UP or CANCEL ends the drag and reopens the dialog matching the mode. DOWN makes it
	 * current and resyncs the selection from all anchors. Always repaints and returns true.
	 */
	private boolean onCtrlTouchEvent(ScrControl sc, MotionEvent ev) {
		ReaderContext.DragControls drag = ReaderContext.getDragControls();
		ScrManager smgr = ReaderContext.findScrManager(drag.smgr_id);
		ReaderMode state = ReaderContext.getMode();
		int ev_x = Math.round(ev.getX());
		int ev_y = Math.round(ev.getY());
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_MOVE:
			ReaderContext.moveCurrControl(ev_x, ev_y);
			if (ReaderContext.ctx_dlg_ssel != null) {
				ScrCoords coords = smgr.convertPageCoords(drag.getDragPointerX(), drag.getDragPointerY());
				if (coords != null) {
					if (sc.stk == 0)
						ReaderContext.ctx_dlg_ssel.setStartPos(coords); else
						ReaderContext.ctx_dlg_ssel.setEndPos(coords);
					smgr.selectText(ReaderContext.ctx_dlg_ssel);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// In the crop editor the rectangle was dragged in sheet pixels; dividing by the sheet
			// size turns it back into fractions, e.g. left 150 on a sheet 600 wide becomes 0.25.
			if (state == ReaderMode.CROP_EDITOR) {
				int sw = smgr.getSheetWidth();
				int sh = smgr.getSheetHeight();
				if (sw > 0 && sh > 0) {
					ReaderContext.book_crop_rect.left /= sw;
					ReaderContext.book_crop_rect.top /= sh;
					ReaderContext.book_crop_rect.right /= sw;
					ReaderContext.book_crop_rect.bottom /= sh;
					ReaderContext.setCropRect(ReaderContext.book_crop_rect);
				}
			} else
			if (state == ReaderMode.SHOT_EDITOR) {
				ReaderContext.orig_shot_rect.set(ReaderContext.scrn_ctrl_rect);
				ract.dmgr.showScreenshotEditor();
			}
			ReaderContext.setCurrControl(null, 0, 0, false);
			sc.updatePosition(smgr);
			if (state != ReaderMode.CROP_EDITOR && state != ReaderMode.SHOT_EDITOR) {
				ReaderContext.showSelectionControls(false);
				if (ReaderContext.ctx_dlg) {
					if (drag != null) {
						for (ScrControl s : drag.sctrls)
							s.updatePosition(smgr);
					}
					ReaderContext.showSelectionControls(false);
					ract.dmgr.showContextDialog(ReaderContext.ctx_dlg_x, ReaderContext.ctx_dlg_y); 
				} else 
				if (ReaderContext.bookmarkEditInfo != null) {
					if (drag != null) {
						for (ScrControl s : drag.sctrls)
							s.updatePosition(smgr);
					}
					// Edit modes 1 and 4 open the colour dialog, 7 the screenshot editor, 3 the
					// note dialog, any other the bookmark dialog; onScrollEnd uses the same
					// mapping.
					switch (ReaderContext.bookmarkEditInfo.edit_mode) {
					case 1:
						ract.dmgr.showEditBookmarkColorDialog();
						break;
					case 7:
						ract.dmgr.showScreenshotEditor();
						break;
					case 3:
						ract.dmgr.showEditBookmarkNoteDialog();
						break;
					case 4:
						ract.dmgr.showEditBookmarkColorDialog();
						break;
					default:
						ract.dmgr.showEditBookmarkDialog();
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			ReaderContext.setCurrControl(sc, ev_x, ev_y, true);
			// The crop frame is dragged in sheet pixels; ACTION_UP turns it back into fractions.
			if (state == ReaderMode.CROP_EDITOR)
				cropFrameToSheet(ReaderContext.book_crop_rect, smgr);
			// Both selection ends are re-read from the controls' anchors, so the selection matches
			// the shown controls before dragging starts.
			if (ReaderContext.ctx_dlg_ssel != null) {
				for (ScrControl c : ReaderContext.getScrControls()) {
					ScrCoords coords = smgr.convertPageCoords((int)c.anchor.x, (int)c.anchor.y);
					if (coords != null) {
						if (c.stk == 0)
							ReaderContext.ctx_dlg_ssel.setStartPos(coords); else
							ReaderContext.ctx_dlg_ssel.setEndPos(coords);
					}
				}
			}
			break;
		}
		smgr.reader.requestRender();
		return true;
	}
	
	/** Turns a crop frame given as fractions of the sheet into sheet pixels. */
	private static void cropFrameToSheet(RectF cr, ScrManager smgr) {
		// The rectangle counts as fractions when right and bottom are at most 1, e.g. (0.1, 0.1,
		// 0.9, 0.9) on a 600x800 sheet becomes (60, 80, 540, 720); a second call leaves it
		// unchanged once right or bottom exceeds 1.
		if (cr.right <= 1 && cr.bottom <= 1)
			cr.set(cr.left * smgr.getSheetWidth(), cr.top * smgr.getSheetHeight(), cr.right * smgr.getSheetWidth(), cr.bottom * smgr.getSheetHeight());
	}

	/**
	 * Finds the tap-area command at a frame point. The reader's mode picks the area set: SCREEN,
	 * BOOK and fitted PAGE use scrn, other PAGE uses page, SCROLL uses scrl, or ascrl while
	 * auto-scrolling. The point is made relative to the view rectangle, e.g. x 540 in a rectangle
	 * starting at 0 and 1080 wide gives 0.5. Returns null for a null reader.
	 */
	Cmd getCommandAtPos(ReaderView rw, int x, int y, String tp, boolean forced_only) {
		Cmd cmd = null;
		if (areas == null || rw ==  null) {
			return null;
		} else {
			Mode mode = null;
			if (rw != null) {
				switch (rw.smgr.dmode) {
				case SCREEN:
					mode = Mode.scrn; break;
				case PAGE:
					mode = Mode.page;
					if (rw.smgr.dscale == DisplayScale.FIT_PAGE) {
						mode = Mode.scrn;
					}
					break;
				case BOOK:
					mode = Mode.scrn; break;
				case SCROLL:
					mode = Mode.scrl;
					if( isAutoScrolling(rw) ) {
						mode = Mode.ascrl;
					}
					break;
				default:
					break;
				}
			}
			Rect rect = rw.getScreenRect();
			float cmd_x = (float)(x - rect.left) / rect.width();
			float cmd_y = (float)(y - rect.top) / rect.height();
			cmd = areas.getCommandAtPos(cmd_x, cmd_y, mode, tp, forced_only);
		}
		return cmd;
	}

	/**
	 * Topmost active view under the point, taking views from the end of jdev's list; falls back to
	 * the primary reader, which may be null.
	 */
	ReaderView getReaderAtPos(int x, int y) {
		final ScrView[] readers = jdev.getAllScrViews();
		for (int i=readers.length-1;i>=0;i--) {
			ReaderView view = (ReaderView)readers[i];
			if (!view.isActive()) continue;
			if (view.smgr.getViewRect().contains(x, y))
				return view;
		}
		return getPrimaryReader();
	}

	/**
	 * The view gets the command first as a goto action; otherwise the activity runs it. Always
	 * reports the command as handled.
	 */
	private boolean runAreasAction(ReaderView rw, Cmd cmd) {
		if (rw == null || !rw.onGotoAction(cmd))
			ract.onAction(rw, cmd);
		return true;
	}
	
	/**
	 * Releases managers that are exiting, in reverse order; drawBook and checkDrawBook send
	 * MSG_PURGE_VIEWS while any manager is exiting.
	 */
	public void purgeReaderViews() {
		final ScrView[] readers = jdev.getAllScrViews();
		for (int i=readers.length-1;i>=0;i--) {
			ScrView rw = readers[i];
			if (rw.smgr.isExitingNow()) {
				rw.smgr.release();
			}
		}
	}
	
	/**
	 * Undoes transient UI in one call: editor modes, touchless mode, auto-scroll, non-primary
	 * views, extra child views, drawers and dialogs. Returns true if anything changed.
	 */
	public boolean onBackPressed() {
		boolean had_changes = false;
		if (ReaderContext.getMode() != ReaderMode.READER) {
    		ReaderContext.cleanScrContext();
			had_changes = true;
		}
		if (gesture_detector.isFeatureEnabled(Feature.TOUCHLESS)) {
			gesture_detector.setFeature(Feature.TOUCHLESS, false);
			ract.dmgr.showToast(ract.getString(R.string.msg_touchscreen_on));
			ract.dmgr.closeDialog("touchless_mode_dialog");
			had_changes = true;
		}
		for (ScrView sw : jdev.getAllScrViews()) {
			if( isAutoScrolling(sw) ) {
				had_changes = true;
				stopAutoScrolling(sw, false);
			}
		}
		{
			final ScrView[] readers = jdev.getAllScrViews();
			for (int i=readers.length-1;i>=0;i--) {
				ScrView rw = readers[i];
				if (rw.smgr.drole == DisplayRole.PRIMARY) continue;
				if (!rw.isActive()) continue;
				had_changes = true;
				rw.smgr.release();
			}
		}
		{
			// Every child except the surface is removed, hidden ones included; only visible ones
			// count as a change.
			for (int i=getChildCount()-1;i>=0;i--) {
				View child = getChildAt(i);
				if (child == null || child == book_surface)
					continue;
				if (child.getVisibility() == View.VISIBLE) {
					had_changes = true;
				}
				removeViewAt(i);
			}
		}
		{
			if (ract.stopAllDrawers()) {
				had_changes = true;
			}
		}
		{
			if( ract.dmgr.closeAllGotoBack() ) {
				had_changes = true;
			}
		}
		if (had_changes) {
			requestRepaint(false);
		}
		return had_changes;
	}
	
	/**
	 * Frame counters and window start for printFPS.
	 */
	int fps_draw_frames, fps_surf_frames;
	long fps_timestamp;
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		fps_draw_frames ++;
		printFPS();
		try {
			super.dispatchDraw(canvas);
		} catch (Throwable t) {
			Log.e(TAG, t, "Error during book draw");
		}
	}

	/**
	 * Logs frame rates once more than 2 s have passed and restarts counting, e.g. 120 draws in
	 * 2400 ms logs 50.0.
	 */
	void printFPS() {
		long ts = AnimationUtils.currentAnimationTimeMillis();
		long delta = ts - fps_timestamp;
		if (delta > 2000) {
			if (Log.D) Log.d(TAG, "FPS: draw: %.1f; surf: %.1f", 
				(double)fps_draw_frames * 1000 / delta,
 				(double)fps_surf_frames * 1000 / delta);
			fps_draw_frames = 0;
			fps_surf_frames = 0;
			fps_timestamp = ts;
		}
	}
	
	/**
	 * Keeps the primary slot matched to the current primary view, on the render thread. A running
	 * transition is left alone. A state of an exiting or dead manager is dropped, as is one of a
	 * view that is no longer the primary pick. A remaining resting state may start an alignment
	 * animation or be upgraded from DummyViewState; with no state, a base state is made and
	 * gestures are re-chosen.
	 */
	private void initPrimaryTransit() {
		ReaderViewState rvs = primary_view_slot.get();
		if (rvs != null) {
			if (rvs.isTransition())
				return;
			ScrManager smgr = rvs.getScrMgr();
			if (smgr == null || smgr.isExitingNow() || !smgr.isNativeAlive()) {
				if (Log.V) Log.v(TAG, "initPrimaryTransit: clear: exited smgr");
				rvs = null;
				primary_view_slot.clear();
			}
		}
		ScrView prim = null;
		// Same selection rule as searchPrimaryReader.
		for (ScrView rw : jdev.getAllScrViews()) {
			if (rw.smgr.drole == DisplayRole.CROP_EDITOR || rw.smgr.drole == DisplayRole.PRIMARY) {
				if (prim == null) {
					prim = rw; 
				} else {
					if (prim.getForeground() != null && rw.getForeground() == null)
						prim = rw; else
					if (rw.smgr.drole == DisplayRole.CROP_EDITOR && prim.smgr.drole != DisplayRole.CROP_EDITOR)
						prim = rw;
				}
			}
		}
		if (prim == null) {
			if (Log.V) Log.v(TAG, "initPrimaryTransit: clear: unexisted primary views");
			primary_view_slot.clear();
			chooseGestureMode(null);
			return;
		} else if (rvs != null && prim != rvs.getScrMgr().reader) {
			if (Log.V) Log.v(TAG, "initPrimaryTransit: clear: changing primary views");
			rvs = null;
			primary_view_slot.clear();
		}
		if (rvs != null) {
			final ScrManager smgr = rvs.getScrMgr();
			int align_dist;
			// A resting page with no foreground view that needs aligning gets a PageAlignTransit;
			// a resting scroll gets an align scroll only while no finger is down.
			if (rvs instanceof PageNoTransit && smgr.reader.getForeground() == null
					&& PageAlignTransit.needAligning((PageNoTransit)rvs)) {
				final PageNoTransit ptr = (PageNoTransit)rvs; 
				if (Log.V) Log.v(TAG, "initPrimaryTransit: aligning PageNoTransit");
				new PageAlignTransit(ptr).start();
				setRenderFPS(60, 2);
			} else
			if (rvs instanceof ScrollNoTransit && !gesture_down
					&& (align_dist = ScrollTransit.needAligning(smgr)) != 0) {
				if (Log.V) Log.v(TAG, "initPrimaryTransit: aligning ScrollNoTransit: " + ScrollTransit.needAligning(smgr));
				new ScrollTransit(rvs).scrollAlign(ract.ALIGN_VELOCITY, align_dist);
				setRenderFPS(60, 2);
			} else
			if (rvs instanceof DummyViewState) {
				ReaderViewState new_rvs = ((ReaderView)prim).makeBaseViewState();
				if (new_rvs != null && !(new_rvs instanceof DummyViewState)) {
					if (Log.V) Log.v(TAG, "initPrimaryTransit: new rvs: %s", new_rvs);
					primary_view_slot.swap(new_rvs); // send swap
					chooseGestureMode((ReaderView)prim);
				} else {
					if (Log.V) Log.v(TAG, "initPrimaryTransit: still DummyViewState");
				}
			}
		} else {
			ReaderViewState new_rvs = ((ReaderView)prim).makeBaseViewState();
			if (Log.V) Log.v(TAG, "initPrimaryTransit: new rvs: %s", new_rvs);
			primary_view_slot.swap(new_rvs); // send swap
			chooseGestureMode((ReaderView)prim);
		}
	}

	/**
	 * Popup counterpart of initPrimaryTransit, for the footnote view only, with no page aligning
	 * and no change of gestures.
	 */
	private void initPopupTransit() {
		ReaderViewState rvs = popup_view_slot.get();
		if (rvs != null) {
			if (rvs.isTransition())
				return;
			ScrManager smgr = rvs.getScrMgr();
			if (smgr == null || smgr.isExitingNow() || !smgr.isNativeAlive()) {
				if (Log.V) Log.v(TAG, "initPrimaryTransit: clear: exited smgr");
				rvs = null;
				popup_view_slot.clear();
			}
		}
		ReaderView popup = getFootnoteReader();
		if (popup == null) {
			if (Log.V) Log.v(TAG, "initPopupTransit: clear: unexisted popup views");
			popup_view_slot.clear();
			return;
		} else if (rvs != null && popup != rvs.getScrMgr().reader) {
			if (Log.V) Log.v(TAG, "initPopupTransit: clear: changing popup views");
			rvs = null;
			popup_view_slot.clear();
		}
		if (rvs != null) {
			final ScrManager smgr = rvs.getScrMgr();
			if (rvs instanceof ScrollNoTransit && !gesture_down) {
				int align_dist;
				if ((align_dist = ScrollTransit.needAligning(smgr)) != 0) {
					if (Log.V) Log.v(TAG, "initPopupTransit: aligning ScrollNoTransit: " + ScrollTransit.needAligning(smgr));
					new ScrollTransit(rvs).scrollAlign(ract.ALIGN_VELOCITY, align_dist);
					setRenderFPS(60, 2);
					return;
				}
			}
			if (rvs instanceof DummyViewState) {
				ReaderViewState new_rvs = popup.makeBaseViewState();
				if (new_rvs != null && !(new_rvs instanceof DummyViewState)) {
					if (Log.V) Log.v(TAG, "initPopupTransit: new rvs: %s", new_rvs);
					popup_view_slot.swap(new_rvs); // send swap
				} else {
					if (Log.V) Log.v(TAG, "initPopupTransit: still DummyViewState");
				}
			}
		} else {
			ReaderViewState new_rvs = popup.makeBaseViewState();
			if (Log.V) Log.v(TAG, "initPopupTransit: new rvs: %s", new_rvs);
			popup_view_slot.swap(new_rvs); // send swap
		}
	}
	
	/** Loads or frees surface data of the manager's images, depending on their visibility. */
	private void processImages(ScrManager smgr) {
		// Refuses to run off the surface's render thread.
		if (Thread.currentThread() != book_surface.getRenderThread()) {
			throw new IllegalStateException("Called not in rendering thread");
		}
		final ScrPos cpos = smgr.getCurrPos();
		final boolean is_transient = smgr.isExitPending();
		// Per image: when flag 0x100 is set, flag bit 1 alone decides load or free. A dead native
		// image is freed and released. On a manager not pending exit, needSurfaceData decides. On
		// one pending exit, everything is released without a current position; in PAGE mode only
		// images of the current screen whose mapped box still meets the frame survive; in SCREEN
		// mode only those of the current section and screen; other modes keep theirs.
		for (ScrImage img : smgr.getAllScrImages()) {
		    if ((img.flags & 0x100) != 0) {
                if ((img.flags & 1) != 0) {
                    if (img.getSurfaceData() == null)
                        book_surface.loadSurfaceData(img);
                } else {
                    if (img.getSurfaceData() != null)
                        book_surface.freeSurfaceData(img);
                }
		    } else
		    if (!img.isNativeAlive()) {
				book_surface.freeSurfaceData(img);
				img.release();
			} else
			if (!is_transient) {
				if (img.needSurfaceData()) {
					if (img.getSurfaceData() == null)
						book_surface.loadSurfaceData(img);
				} else {
					if (img.getSurfaceData() != null)
						book_surface.freeSurfaceData(img);
				}
			} else
			if (cpos == null) {
				book_surface.freeSurfaceData(img);
				img.release();
			} else
			if (smgr.dmode == DisplayMode.PAGE) {
				final int cp_sectno = cpos.getSectNo(); 
				final int cp_screno = cpos.getScreNo();
				if (img.secno == cp_sectno && img.scrno == cp_screno) {
					temp_frect.set(img.ix, img.iy, img.ix+img.iw, img.iy+img.ih);
					ScrManager.PageView pv = smgr.getPageView(cpos);
					if (pv == null) {
						book_surface.freeSurfaceData(img);
						img.release();
					} else {
						pv.getMVMatrix().mapRect(temp_frect);
						if (!temp_frect.intersects(0, 0, smgr.reader.getFrameWidth(), smgr.reader.getFrameRect().height())) {
							book_surface.freeSurfaceData(img);
							img.release();
						}
					}
				} else {
					book_surface.freeSurfaceData(img);
					img.release();
				}
			} else
			if (smgr.dmode == DisplayMode.SCREEN) {
				final int cp_sectno = cpos.getSectNo(); 
				final int cp_screno = cpos.getScreNo();
				if (img.secno != cp_sectno || img.scrno != cp_screno) {
					book_surface.freeSurfaceData(img);
					img.release();
				}
			}
		}
		// An exiting manager is released here, after its images were processed; any image still
		// alive is logged.
		if(!smgr.isExitingNow()) {
			return;
		}
		for (ScrImage img : smgr.getAllScrImages()) {
			if (img.isNativeAlive() && Log.W) Log.w("PBRD DRAW", "Alive image %s in exited scr manager", img);
		}
		smgr.release();
	}

	/**
	 * Pre-draw pass on the render thread: refreshes each manager's elements, images and position,
	 * then advances the primary state. The loop repeats while nextTransit swapped a new state into
	 * the slot, so the result belongs to the state that stays. Returns that result, or 1 with no
	 * state; with no state or a DummyViewState it asks for another frame in 167 ms.
	 */
	int checkDrawBook(DrawWrapper drawer, int book_draw_flags, long atime) {
		ReaderViewState ptr;
		int check_result = 1;
		try {
			for (ScrView rw : jdev.getAllScrViews()) {
				if (rw.smgr.isExitingNow())
					ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
				rw.smgr.updateScrElements();
		    	processImages(rw.smgr);
		    	rw.smgr.updateScrPos(rw.smgr.getCurrPos());
			}
			do {
				check_result = 1;
				initPrimaryTransit();
				ptr = primary_view_slot.get();
				if (ptr == null) break;
				check_result = ptr.nextTransit(atime, book_draw_flags);
			} while (ptr != primary_view_slot.get());
			if (ptr == null || ptr instanceof DummyViewState) {
				book_surface.requestRenderIn(167, true);
			}
		} catch (Exception e) {
			Log.e(TAG, e, "checkDrawBook");
		}
		return check_result;
	}
	
    /**
     * Draws one frame on the render thread. Per-frame markers are reset, the primary and then the
     * popup state are advanced and drawn, then status bar, editor frames, margin guides, bookmark
     * icon, busy overlay and gesture trail; finally drawn rectangles and image flags roll over for
     * the next frame and the drawn page is published. Exceptions are logged so one bad frame does
     * not stop rendering.
     */
    void drawBook(DrawWrapper drawer, int book_draw_flags) {
		ReaderViewState ptr;
		try {
			long atime = AnimationUtils.currentAnimationTimeMillis();
	        for (ScrView rw : jdev.getAllScrViews()) {
				// MSG_PURGE_VIEWS is sent for every exiting manager on every frame until
				// processImages releases it.
				if (rw.smgr.isExitingNow())
					ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
				rw.smgr.updateScrElements();
		    	processImages(rw.smgr);
		    	// Selections start each frame as not drawn with cleared draw rectangles; the end
		    	// of the frame decides visibility from tmp_not_drawn.
		    	for (ScrSelection ssel : rw.smgr.getAllSelections()) {
		    		ssel.tmp_not_drawn = true;
		    		if (ssel.drects != null) {
		    			Arrays.fill(ssel.drects, 0);
		    		}
		    	}
		    	// Flag 8 is cleared before drawing; at the end of the frame flag 4 is set exactly
		    	// for images that have flag 8 again.
		    	for (ScrImage simg : rw.smgr.getAllScrImages()) {
					simg.flags &= ~8;
		    	}
		    	rw.smgr.updateScrPos(rw.smgr.getCurrPos());
	        	// While the crop rect is still empty, MSG_UPDATE_ALL_DIALOSG is re-sent each
	        	// frame the crop editor draws.
	        	if (rw.smgr.drole == DisplayRole.CROP_EDITOR && ReaderContext.book_crop_rect.isEmpty()) {
	    			ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 50);
	    		}
			}
			if( show_autodetected_culumns ) book_draw_flags |= DrawWrapper.DRAW_FLAG_COLUMNS;
			boolean screenshot = (book_draw_flags & DrawWrapper.DRAW_FLAG_SCREENSHOT) != 0;
			boolean has_visible_bookmarks = false;
			// Controls of kinds 0 and 1 start as not drawn; after drawing, not_drawn_at_all copies
			// the result and drawControls hides popups of controls that stayed undrawn.
			for( ScrControl sc : ReaderContext.getScrControls() ) {
				if( sc.stk >= 0 && sc.stk <= 1 ) {
					sc.not_drawn_yet = true;
				}
			}
			{
				// analyze background color and set is_theme_dark flag
				// this flag used for fetching images for dark background
				final int bg = ract.prf_color_background;
				// Dark when the RGB channel sum is below 3*0x7f = 381, e.g. 0x303030 sums to 144
				// (dark) and 0xF0E8D8 to 688 (light).
				final int val = (bg&0xff)+((bg>>8)&0xff)+((bg>>16)&0xff);
				drawer.is_theme_dark = val < 3*0x7f;
			}
			int check_transit = ReaderViewState.TRANSIT_NOT_READY;
			// Advances until the slot stops changing, as in checkDrawBook; check_transit keeps the
			// result for the busy overlay below.
			do {
				initPrimaryTransit();
				ptr = primary_view_slot.get();
				if (ptr == null) break;
            	check_transit = ptr.nextTransit(atime, book_draw_flags);
			} while (ptr != primary_view_slot.get());
			if (ptr != null) {
				// The cover display renders the transit only when drawing a screenshot
				// (DRAW_FLAG_SCREENSHOT). Otherwise its output is driven by MSG_SHOW_ON_COVER below.
				if (!ReaderContext.useCoverDisplay || screenshot) {
					ptr.drawTransit(drawer, book_draw_flags);
				}
				ScrManager smgr = ptr.getScrMgr();
				// Once stable, the manager commits its position and the reader records the drawn
				// page.
				if (ptr.isStable() && smgr != null) {
					smgr.setCurrentPos(true, true);
                    if( smgr.getCurrPos() != null ) {
                        ((ReaderView)smgr.reader).setDrawnPageInfo();
                    }
					if (ReaderContext.useCoverDisplay && !screenshot) {
						if (smgr.display_id == 1)
							ract.handler.resendMessageDelayed(ReaderActivity.MSG_SHOW_ON_COVER, null, 17);
					}
		        }
				// A visible bookmark selection in the primary manager makes the bookmark icon
				// appear at the top right later in this frame.
				if( smgr != null ) {
					for (ScrSelection ssel : smgr.getAllSelections()) {
						if( ssel.is_mark && ssel.is_visible ) {
							has_visible_bookmarks = true;
						}
					}
				}
			}
			do {
				initPopupTransit();
				ptr = popup_view_slot.get();
				if (ptr == null) break;
            	ptr.nextTransit(atime, book_draw_flags);
			} while (ptr != popup_view_slot.get());
			if (ptr != null) {
				{
					int st = -1;
					ReaderView rw = getFootnoteReader();
					if (rw != null && rw.smgr.drole == DisplayRole.FOOTNOTE) {
						Rect vr = rw.smgr.getViewRect();
						temp_frect.set(vr);
						st = drawer.pushClipRect(temp_frect, false);
						drawer.drawRect(temp_frect, 0xffeae6db);
					}
					try {
						if (!ReaderContext.useCoverDisplay || screenshot) {
							ptr.drawTransit(drawer, book_draw_flags);
						}
						if (ptr.isStable() && ptr.getScrMgr() != null) {
							ScrManager smgr = ptr.getScrMgr();
							smgr.setCurrentPos(true, true);
		                    if( smgr.getCurrPos() != null ) {
		                        ((ReaderView)smgr.reader).setDrawnPageInfo();
		                    }
							if (ReaderContext.useCoverDisplay && !screenshot) {
								if (smgr.display_id == 1)
									ract.handler.resendMessageDelayed(ReaderActivity.MSG_SHOW_ON_COVER, null, 17);
					        }
				        }
					} finally {
						if (st != -1)
							drawer.popClipRect(st);
					}
				}
			}
			// Status bar progress is clamped to 0..1, with 0.9999 and above shown as full.
			if (ract.prf_display_sbar_show) {
				StatusFormat sf = sbar_format;
				if (sf == null) {
					sf = setupStatusFormat();
					// Returning here skips the rest of this frame.
					if (sf == null) return;
				}
				float progress = jdev.getPropertyFloat("doc.read_progress", 0);
				if (progress < 0) progress = 0; else
				if (progress >= 0.9999F) progress = 1;
				int pgno = ReaderContext.last_drawn_vpage;
				String ltxt = null, ctxt, rtxt;
				Document doc = ReaderContext.getDocument();
				// Left text is page/count(percent), e.g. page index 11 of 300 at progress 0.04
				// gives 12/300(4%); the centre is the book title and the right the clock as
				// hours:minutes.
				if (pgno >= 0 && doc != null && doc.getPageCount() > 0) {
					ltxt = String.format("%1$d/%2$d(%3$d%%)", pgno + 1, doc.getPageCount(), (int)(progress * 100));
				}
				if( doc != null ) {
					ctxt = jdev.getPropertyValue("doc.book-title");
				} else {
					ctxt = null;
				}
				rtxt = String.format("%tR", System.currentTimeMillis());
				// Progress is cut to steps of 1/256, e.g. 0.5012 becomes 0.5, so tiny changes do
				// not force a new bitmap.
				progress = (int)(progress * 256) / 256f;
				// The bitmap is redrawn only when something shown has changed; the drawer gets
				// false after a redraw and true when the cached bitmap is reused.
				if (bsbar == null || progress != sf.progress || !TextUtils.equals(ltxt, sf.ltxt) 
					|| !TextUtils.equals(ctxt, sf.ctxt) || !TextUtils.equals(rtxt, sf.rtxt)) {
					sf.progress = progress;
					sf.ltxt = ltxt;
					sf.ctxt = ctxt;
					sf.rtxt = rtxt;
					drawStatusAndProgress(sf);
					drawer.drawStatusAndProgress(bsbar, ract.prf_display_sbar_y_top, false);
				} else {
					drawer.drawStatusAndProgress(bsbar, ract.prf_display_sbar_y_top, true);
				}
			}
			for( ScrControl sc : ReaderContext.getScrControls() ) {
				if( sc.stk >= 0 && sc.stk <= 1 ) {
					if( Log.D && sc.not_drawn_at_all != sc.not_drawn_yet ) 
						Log.d(TAG, "ScrControl kind "+sc.stk+" not drawn => " + sc.not_drawn_yet);
					sc.not_drawn_at_all = sc.not_drawn_yet;
				}
			}
			// The crop frame is drawn only in crop editor mode with a crop editor view; its
			// rectangle is converted to view coordinates and stored in scrn_ctrl_rect for the
			// controls.
			boolean crop_frame = ReaderContext.getMode() == ReaderMode.CROP_EDITOR && getCropEditor() != null;
			if (crop_frame) {
				// The crop frame on the editor's sheet (fractions once set, sheet pixels while
				// dragged) in view coordinates, drawn with its controls as the screenshot frame is.
				ScrManager smgr = getCropEditor().smgr;
				RectF cr = new RectF(ReaderContext.book_crop_rect);
				cropFrameToSheet(cr, smgr);
				smgr.mapPageToScreen(cr);
				ReaderContext.scrn_ctrl_rect.set(cr);
			}
			// Both editors lay their controls around scrn_ctrl_rect and draw its outline.
			if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || crop_frame) {
				RectF cr = ReaderContext.scrn_ctrl_rect;
				for (ScrControl sc : ReaderContext.getScrControls()) {
					sc.updatePosition(cr, cr, ract.dmgr.CELL_SIZE);
				}
			    drawer.drawCropStrokes(cr.left, cr.top, cr.right, cr.bottom, false);
			}

			// Margin guides: m is in thousandths of the width, e.g. m 50 on width 1000 gives 50 px
			// on every side; multi-column pages get one frame per half.
			if( ract.isDrawingPageMargins() ) {
				ptr = primary_view_slot.get();
				if (ptr != null && ptr.getScrMgr() != null) {
					int m = ract.getDrawingPageMarginsPoints();
					ScrManager smgr = ptr.getScrMgr();
					int l,t,r,b;
					if(!smgr.drawn_as_multi_column) {
						int w = full_scrn_rect.width();
						l = Math.round(m * 0.001f * w);
						r = w - l;
						t = l;
						b = full_scrn_rect.height() - t;
						drawer.drawCropStrokes(l, t, r, b, false);
					} else {
						int w = full_scrn_rect.width() / 2;
						l = Math.round(m * 0.001f * w);
						r = w - l;
						t = l;
						b = full_scrn_rect.height() - t;
						drawer.drawCropStrokes(l, t, r, b, false);
						l += w;
						r += w;
						drawer.drawCropStrokes(l, t, r, b, false);
					}
				}
			}
			// Preparing screens for next frame generation:
			for (ScrView rw : jdev.getAllScrViews()) {
				for (ScrImage simg : rw.smgr.getAllScrImages()) {
					if( (simg.flags & 8) != 0 ) {
						simg.flags |= 4;
					} else
						simg.flags &= ~4;
				}
				for (ScrSelection ssel : rw.smgr.getAllSelections()) {
					final float[] tmp = ssel.frects;
					ssel.frects = ssel.drects;
					ssel.drects = tmp;
					final boolean was_visible = ssel.is_visible;
					if( ssel.tmp_not_drawn ) 
						ssel.is_visible = false;
					if(Log.V && ssel.is_visible != was_visible)
						Log.v("ssel vis", "ScrSel [%03d] is fully visible: %s (%s)", ssel.getIndex(), ssel.is_visible, ssel.tmp_not_drawn ? "not drawn" : "drawn");
				}
			}
			// The icon width falls back to the cell size when the drawable has none; the icon sits
			// at the top right of the primary screen.
			if (has_visible_bookmarks) {
				int w = ract.dmgr.getCellSize();
				BookmarkIcon icon = BookmarkIcon.BOOKMARK;
				Drawable dr = icon.makeDrawable(ract.getResources(),0,0);
				if (dr != null && dr.getIntrinsicWidth() > 0) w = dr.getIntrinsicWidth();
				ptr = primary_view_slot.get();
				if (ptr != null && ptr.getScrMgr() != null) {
					ScrManager smgr = ptr.getScrMgr();
					int x = smgr.scrn_width - w;
					int y = 0;
					drawer.drawBookmarkIcon(BookmarkIcon.BOOKMARK, x, y, null);
				}
			}
			{ // update TTS selection if ScrTTS exists
				ScrTTS tts = jdev.getTTS();
				if( tts != null ) {
					tts.updateScrSelection();
				}
			}
			// If nextTransit reports TRANSIT_NOT_READY or TRANSIT_LOADING, re-render in 167 ms
			// (about 6 fps) and overlay the busy image until the view is ready.
			if ((check_transit & (ReaderViewState.TRANSIT_NOT_READY | ReaderViewState.TRANSIT_LOADING)) != 0) {
				book_surface.requestRenderIn(167, true);
				if (!ReaderContext.useCoverDisplay)
					drawer.drawBusyImage("Preparing document view", full_scrn_rect.width(), full_scrn_rect.height());
			}
			// Gesture trail and control popups are handled only off the cover display; a drawn
			// trail asks for another frame.
			if (!ReaderContext.useCoverDisplay) {
				if (gesture_detector.drawGesture(drawer)) {
					book_surface.requestRender();
				}
				if (ReaderContext.getDragControls() != null || ctrl_windows != null)
					ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_CONTROLS, null, 0);
			}
			// drawn_vpage stays -1 without a primary reader or current position.
			int drawn_vpage = -1;
			ReaderView prim_reader = getPrimaryReader();
			if (prim_reader != null) {
				ScrPos cp = prim_reader.smgr.getCurrPos();
				if (cp != null) {
					drawn_vpage = cp.getPageNo();
				}
			}
			// MSG_UPDATE_ALL_DIALOSG is scheduled only when the visible page changes.
			// toggleAutoZoom and the status bar read last_drawn_vpage.
			if (ReaderContext.last_drawn_vpage != drawn_vpage) {
				ReaderContext.last_drawn_vpage = drawn_vpage;
				ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 200);
			}
		} catch (Exception e) {
			Log.e(TAG, e, "drawBook");
		}
    }
    
	/**
	 * Shows popups for the current drag controls. Without drag controls every popup is dismissed;
	 * otherwise popups are built once and then moved on each call.
	 */
	void drawControls() {
		ReaderContext.DragControls drag = ReaderContext.getDragControls();
		if (drag == null) {
			if (ctrl_windows != null) {
				for (PopupWindow pw : ctrl_windows) {
					if (pw != null) pw.dismiss();
				}
				ctrl_windows = null;
			}
		} else {
			if (ctrl_windows == null) {
				ctrl_matrix.reset();
				ctrl_windows = new PopupWindow[drag.sctrls.length];
				for (int i=0;i<drag.sctrls.length;i++) {
					ScrControl sctrl = drag.sctrls[i];
					int res_dr = 0;
					String name_dr = null;
					ImageView image_view = new ImageView(ract);
					image_view.setScaleType(ScaleType.CENTER);
					int width = CROP_SELECTOR_SIZE; 
					int height = CROP_SELECTOR_SIZE;
					// Kinds 0 and 1 are text selectors drawn through ctrl_matrix at text-selector
					// size; the other listed kinds map to one of four crop icons at
					// CROP_SELECTOR_SIZE; unlisted kinds get no popup. A themed drawable by name
					// is preferred over the built-in resource.
					switch (sctrl.stk) {
					case 0:
					case 1:
						res_dr = R.drawable.text_selector;
						name_dr = "ifaceTextSelector";
						image_view.setScaleType(ScaleType.MATRIX);
						image_view.setImageMatrix(ctrl_matrix);
						width = TEXT_SELECTOR_WIDTH;
						height = TEXT_SELECTOR_HEIGHT;
						break;
					case 2:
					case 8:
						res_dr = R.drawable.icon_crop_3;
						name_dr = "ifaceCropSelector3";
						break;
					case 6:
					case 24:
						res_dr = R.drawable.icon_crop_0;
						name_dr = "ifaceCropSelector0";
						break;
					case 12:
					case 18:
						res_dr = R.drawable.icon_crop_1;
						name_dr = "ifaceCropSelector1";
						break;
					case 4:
					case 16:
						res_dr = R.drawable.icon_crop_2;
						name_dr = "ifaceCropSelector2";
						break;
					}
					if (res_dr != 0) {
						// Popups take neither focus nor touches, so events still reach this frame
						// and the drag code.
						PopupWindow popup_window = new PopupWindow(this);
						popup_window.setClippingEnabled(false);
						popup_window.setFocusable(false);
						popup_window.setTouchable(false);
						Drawable dr = ract.dmgr.makeDrawable(name_dr, null);
						if (dr == null) {
							dr = getResources().getDrawable(res_dr);
						}
						image_view.setImageDrawable(dr);
						image_view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL));
						popup_window.setContentView(image_view);
						popup_window.setAnimationStyle(R.style.AppearAnimationStyle);
						popup_window.setWidth(width);
						popup_window.setHeight(height);
						ctrl_windows[i] = popup_window;
					}
				}
			}
			for (int i=0;i<drag.sctrls.length;i++) {
				ScrControl sctrl = drag.sctrls[i];
				PopupWindow popup_window = ctrl_windows[i];
				if (popup_window == null) continue;
				int x = (int)sctrl.anchor.x;
				int y = (int)sctrl.anchor.y;
				// Crop controls are centred on their anchor. Text selectors are hidden while not
				// drawn on the page, and otherwise placed by flip_mode above or below the
				// selection line.
				if (sctrl.stk > 1) {
					x -= CROP_SELECTOR_SIZE/2;
					y -= CROP_SELECTOR_SIZE/2;
				} else {
					if (sctrl.not_drawn_at_all) {
						if (popup_window.isShowing())
							popup_window.dismiss();
						continue;
					}
					int w = TEXT_SELECTOR_WIDTH;
					int h = TEXT_SELECTOR_HEIGHT;
					ImageView image_view = (ImageView)popup_window.getContentView();
					Drawable dr = image_view.getDrawable();
					// The drawable is shifted right so its right edge meets the popup's, e.g.
					// width 60 and icon 40 give a shift of 20; the flips then mirror around the
					// popup's centre.
					ctrl_matrix.setTranslate(w - dr.getIntrinsicWidth(), 0);
					switch (sctrl.flip_mode) {
					case 0: // RIGHT-BOTTOM
						image_view.setImageMatrix(ctrl_matrix);
						x -= w;
						y += sctrl.position.height()/2;
						break;
					case 1: // RIGHT-BOTTOM:FLIP-HORZ
						ctrl_matrix.postScale(-1,1,w/2,0);
						image_view.setImageMatrix(ctrl_matrix);
						y += sctrl.position.height()/2;
						break;
					case 2: // RIGHT-TOP:FLIP-VERT
						ctrl_matrix.postScale(1,-1,0,h/2);
						image_view.setImageMatrix(ctrl_matrix);
						x -= w;
						y -= sctrl.position.height()/2 + h;
						break;
					case 3: // RIGHT-TOP:FLIP-ALL
						ctrl_matrix.postScale(-1,-1,w/2,h/2);
						image_view.setImageMatrix(ctrl_matrix);
						y -= sctrl.position.height()/2 + h;
						break;
					}
					// The control being dragged follows the finger offset kept by the drag
					// controls.
					if (sctrl == drag.getCurrControl()) {
						x += drag.getDragOffsX();
						y += drag.getDragOffsY();
					}
				}
				// Frame coordinates become screen coordinates using the position stored by
				// setupScreenSize.
				x += LEFT_ON_SCREEN;
				y += TOP_ON_SCREEN;
				if (!popup_window.isShowing()) {
					popup_window.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
				} else {
					popup_window.update(x, y, -1, -1);
				}
			}
		}
	}
	
	/**
	 * Starts the busy poll once some task reaches PROGRESS_START_BUSY_LEVEL; a poll already
	 * running is left alone, so repeated calls do not stack messages.
	 */
	public void busyStatusChanged() {
		boolean has_progress_to_show = false;
		for (DisplayTask dt : DisplayTask.VALUES) {
			if (dt.busy_level >= PROGRESS_START_BUSY_LEVEL) {
				has_progress_to_show = true;
				break;
			}
		}
		if (has_progress_to_show) {
			if (!progress_started) {
				progress_started = true;
				progress_showing = false;
				progress_exiting = false;
				ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_START_INTERVAL);
			}
		}
	}

	/**
	 * Poll step for MSG_UPDATE_PROGRESS. E.g. a task at level 2 makes the popup appear; as it
	 * drops to 1 the popup stays; at 0 the first poll only sets progress_exiting and polls again,
	 * and the second dismisses it. Any busy poll clears progress_exiting.
	 */
	void drawBusyState() {
		boolean has_progress_to_show = false;
		if (progress_showing) {
			for (DisplayTask dt : DisplayTask.VALUES) {
				if (dt.busy_level >= PROGRESS_SHOW_BUSY_LEVEL) {
					has_progress_to_show = true;
					break;
				}
			}
		} else {
			for (DisplayTask dt : DisplayTask.VALUES) {
				if (dt.busy_level >= PROGRESS_START_BUSY_LEVEL) {
					has_progress_to_show = true;
					break;
				}
			}
		}
		if (has_progress_to_show) {
			if (busy_window == null) {
				busy_window = new PopupWindow(this);
				// A BitmapDrawable without a bitmap draws nothing, so only the inflated layout is
				// visible.
				busy_window.setBackgroundDrawable(new BitmapDrawable(ract.getResources(), (Bitmap)null));
				View busyView = ract.getLayoutInflater().inflate(R.layout.busy_layout, null);
				busy_window.setContentView(busyView);
				busy_window.setAnimationStyle(R.style.AppearAnimationStyle);
				busy_window.setWidth(LayoutParams.WRAP_CONTENT);
				busy_window.setHeight(LayoutParams.WRAP_CONTENT);
			}
			ProgressBar bar = (ProgressBar)busy_window.getContentView().findViewById(R.id.progress_busy);
	        if (!busy_window.isShowing()) {
	        	// Shown centred near the bottom, five cells up.
	        	busy_window.showAtLocation(this, Gravity.BOTTOM|Gravity.CENTER, 0, ract.dmgr.CELL_SIZE*5);
				progress_showing = true;
	        }
			progress_exiting = false;
			ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_UPDATE_INTERVAL);
		} else {
			if (busy_window == null) {
				progress_started = false;
				progress_showing = false;
			} else if (progress_exiting && busy_window.isShowing()) {
				progress_started = false;
				progress_showing = false;
				busy_window.dismiss();
			} else {
				ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_UPDATE_INTERVAL);
				progress_exiting = true;
			}
		}
	}
	
	StatusFormat getStatusBarFormat() {
		return sbar_format;
	}

	/**
	 * Redraws the cached status bar bitmap at frame width: background, progress track, left page
	 * text, right clock with the battery icon to its left, and the title between them.
	 */
	void drawStatusAndProgress(StatusFormat sf) {
		if (psbar == null) psbar = new Paint();
		int w = getWidth();
		int h = sf.height;
		if (bsbar == null) {
			bsbar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} else if (bsbar.getWidth() != w || bsbar.getHeight() != h) {
			bsbar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bsbar);
		Rect r = temp_irect;
		psbar.setTextSize(sf.text_size);
		final int bg = sf.background;
		final int val = (bg&0xff)+((bg>>8)&0xff)+((bg>>16)&0xff);
		// Same dark-background test as in drawBook.
		final boolean is_theme_dark = val < 3*0x7f;
		psbar.setColor(sf.background);
		psbar.setStyle(Style.FILL);
		r.set(0, 0, w, h);
		canvas.drawRect(r, psbar);
		psbar.setColor(is_theme_dark ? Color.DKGRAY : Color.LTGRAY);
		// The progress track sits on the edge next to the page: the top of the bitmap for a bottom
		// bar, the bottom for a top bar.
		if (sf.bottom) {
			int top = 0 + sf.pad_top;
			r.set(sf.pad_left, top, w - sf.pad_right, top + sf.progress_height);
		} else {
			int bottom = h - sf.pad_bottom;
			r.set(sf.pad_left, bottom - sf.progress_height, w - sf.pad_right, bottom);
		}
		canvas.drawRect(r, psbar);
		r.inset(sf.progress_border, sf.progress_border);
		// Fill length is the inset track width times progress, e.g. inner width 1000 at 0.25 fills
		// 250.
		if (sf.progress > 0) {
			if (sf.progress > 1) sf.progress = 1;
			psbar.setColor(is_theme_dark ? Color.LTGRAY : Color.DKGRAY);
			int len = Math.round(r.width() * sf.progress);
			r.right = r.left + len;
			canvas.drawRect(r, psbar);
		}
		psbar.setColor(is_theme_dark ? Color.LTGRAY : 0xff222222);
		int crop_left = sf.pad_left;
		int crop_right = sf.pad_right;
		int bot;
		// Text baseline: near the bottom for a bottom bar, above the gap and track for a top bar;
		// descent is subtracted so descenders stay inside.
		if (sf.bottom) {
			bot = h - sf.pad_top;
		} else {
			bot = h - sf.pad_text - sf.progress_height - sf.pad_bottom;
		}
		if (!TextUtils.isEmpty(sf.ltxt)) {
			psbar.setTextAlign(Align.LEFT);
			psbar.setTypeface(sf.ltf);
			psbar.getTextBounds(sf.ltxt, 0, sf.ltxt.length(), r);
			// crop_left and crop_right grow with each drawn side text and the battery icon, and
			// bound the title's space.
			crop_left += r.right + 2;
			canvas.drawText(sf.ltxt, sf.pad_left, bot - psbar.descent(), psbar);
		}
		if (!TextUtils.isEmpty(sf.rtxt)) {
			psbar.setTextAlign(Align.RIGHT);
			psbar.setTypeface(sf.rtf);
			psbar.getTextBounds(sf.rtxt, 0, sf.rtxt.length(), r);
			crop_right += r.right + 2;
			canvas.drawText(sf.rtxt, w - sf.pad_right, bot - psbar.descent(), psbar);
			if (sf.battery_icon != null) {
				int biw = sf.battery_icon.getIntrinsicWidth();
				int bih = sf.battery_icon.getIntrinsicHeight();
				if (biw > 0 && bih > 0) {
					// The icon is scaled to the text size keeping its aspect, e.g. 24x36 with 30
					// px text becomes 20x30, and placed left of the clock.
					biw = (int)(biw * ((float)sf.text_size / bih));
					bih = sf.text_size;
					int bit = bot - (sf.text_size + bih) / 2;
					int bir = w - crop_right - sf.pad_text;
					sf.battery_icon.setBounds(bir - biw, bit, bir, bit + bih);
					sf.battery_icon.draw(canvas);
					crop_right += sf.pad_text + biw + 2;
				}
			}
		}
		if (!TextUtils.isEmpty(sf.ctxt)) {
			psbar.setTypeface(sf.ctf);
			r.set(crop_left, 0, w - crop_right, h);
			canvas.save();
			canvas.clipRect(r);
			psbar.getTextBounds(sf.ctxt, 0, sf.ctxt.length(), r);
			// The title is centred when it fits between the wider side margin taken on both sides;
			// otherwise it is left-aligned after the left text and clipped.
			final int crop = Math.max(crop_left, crop_right); 
			if (r.width() < w - crop*2) {
				psbar.setTextAlign(Align.CENTER);
				canvas.drawText(sf.ctxt, w / 2, bot - psbar.descent(), psbar);
			} else {
				psbar.setTextAlign(Align.LEFT);
				canvas.drawText(sf.ctxt, crop_left, bot - psbar.descent(), psbar);
			}
			canvas.restore();
		}
	}
	
	/**
	 * Called once no finger is down: ends drag commands, resumes auto-scrolls paused by
	 * onTouchDown, and cancels a page animation that is still interactive.
	 */
	@Override
	public void onTouchIdle(GestureDetector detector) {
		if (Log.V) Log.v(TAG, "onTouchIdle");
        ract.stopDragCommand();
		gesture_down = false;
		for (final ScrView rw : jdev.getAllScrViews()) {
			ScrollTransit trn = getScrollTransit(rw);
			if (trn != null && trn.isScrollPaused()) {
				resumeAutoScrolling(rw);
			}
		}
		if (ract.isFragmentStarted("page_animation_fragment")) {
			PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
			if (past != null && past.isInteractive()) {
				past.stopInteraction(true);
			}
		}
	}
	
	/**
	 * A new touch pauses auto-scrolls and stops other scrolls; stopping a non-auto scroll cancels
	 * the tap, so stopping a fling does not also count as a tap.
	 */
	@Override
	public boolean onTouchDown(GestureDetector detector, int x, int y) {
		if (Log.V) Log.v(TAG, "onTouchDown: at %d : %d", x, y);
		try {
			ract.stopDragCommand();
			gesture_down = true;
			requestRepaint(false);
			final ScrView[] readers = jdev.getAllScrViews();
			for (final ScrView rw : readers) {
				((ReaderView)rw).updateOnDownState();
				if (stopAutoScrolling(rw, true)) {
					gesture_detector.cancelTap();
				}
			}
		} catch (Exception t) {
			Log.e(TAG, t, "onTouchDown");
		}
		return true;
	}
	
	/**
	 * Bookmark picking on tap. In sticky edit mode with the edit dialog visible, a tapped
	 * highlight or icon becomes the dialog's bookmark; an empty spot clears it and counts as
	 * handled only when the edit had bookmarks. Outside sticky mode only a bookmark icon counts,
	 * and it opens the note dialog with edit_mode 6 for that bookmark.
	 */
	private boolean trySelectBookmark(ReaderView rw, int x, int y) {
		if (rw == null) {
			rw = getReaderAtPos(x, y);
			if (rw == null) return false;
		}
		BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
		if (bei != null && bei.stick_mode) {
			EditBookmark dlg = (EditBookmark)ract.dmgr.getDialog("edit_bookmark_dialog");
			if (dlg != null && dlg.isVisible()) {
				BookmarkItem bookmark = rw.smgr.takeBookmarkAt(x, y);
				if (bookmark == null) bookmark = rw.smgr.takeBookmarkIconAt(x, y);
				if (bookmark == null) {
					boolean hide_delete_button = bei.bookmarks.isEmpty();
					dlg.setNewBookmark(null, null);
					return !hide_delete_button;
				} else {
					// A bookmark without a selection in this manager still counts when a context
					// selection exists, but the dialog is cleared.
					ScrSelection ssel = rw.smgr.getScrSelection(bookmark.getSelectionKey());
					if (ssel == null) {
						if (ReaderContext.ctx_dlg_ssel != null) {
							dlg.setNewBookmark(null, ssel);
							return true;
						}
						return false;
					} else {
						dlg.setNewBookmark(bookmark, ssel);
						return true;
					}
				}
			}
		} else {
			BookmarkItem bookmark = rw.smgr.takeBookmarkIconAt(x, y);
			if (bookmark != null) {
				BookmarkEditInfo bei2 = new BookmarkEditInfo();
				ReaderContext.bookmarkEditInfo = bei2;
				bei2.bookmarks.add(bookmark);
				bei2.edit_mode = 6;
				bei2.toc_mode = false;
				EditBookmarkNote note = (EditBookmarkNote)ract.dmgr.showEditBookmarkNoteDialog(); 
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onShowPress(GestureDetector detector, int x, int y) {
		if (Log.V) Log.v(TAG, "onShowPress: at %d : %d", x, y);
		try {
			requestRepaint(false);
		} catch (Exception t) {
			Log.e(TAG, t, "onShowPress");
		}
	}
	
	/**
	 * frects holds rectangles as l, t, r, b quadruples from the last drawn frame; edges count as
	 * inside and the first hit wins.
	 */
	private ScrSelection takeSelectionAt(ReaderView rw, int x, int y) {
		if (rw == null) return null;
		for (ScrSelection ssel : rw.smgr.getAllSelections()) {
			if (ssel == null || ssel.frects == null || ssel.frects.length == 0) continue;
			for (int i=0;i<ssel.frects.length;i+=4) {
				float l = ssel.frects[i+0];
				float t = ssel.frects[i+1];
				float r = ssel.frects[i+2];
				float b = ssel.frects[i+3];
				if (x >= l && x <= r && y >= t && y <= b)
					return ssel;
			}
		}
		return null;
	}
	
	/**
	 * Tap handling in priority order: editor modes swallow it, an open dialog is dismissed,
	 * bookmarks are picked, a sticky auto bookmark is stopped, drag controls are cleared, a pinned
	 * translation selects at the point, a link with a tap-area command opens the context dialog, a
	 * plain link is followed, and otherwise the tap-area command runs. Returns false when nothing
	 * applies.
	 */
	@Override
	public boolean onSingleTap(GestureDetector detector, int x, int y) {
		if (Log.V) Log.v(TAG, "onSingleTap: at %d : %d", x, y);
		try {
			requestRepaint(false);
			final ReaderMode state = ReaderContext.getMode();
			if (state == ReaderMode.SHOT_EDITOR || state == ReaderMode.CROP_EDITOR)
				return true;
			if (ract.dmgr.onTapOutside())
				return true;
			ReaderView rw = getReaderAtPos(x, y);
			if (trySelectBookmark(rw, x, y)) {
				stopAutoScrolling(rw, false);
				return true;
			}
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if (bei != null && bei.stick_mode && bei.auto_id != 0) {
				ReaderContext.stopBookmarking();
				return true;
			}
			if (ReaderContext.getDragControls() != null) {
				ract.dmgr.onTapOutside();
				ReaderContext.cleanScrContext();
				return true;
			}
			if (ract.isTranslationPinned() && rw != null) {
				ReaderContext.cleanScrContext();
				ScrCoords coords = rw.smgr.convertPageCoords(x, y);
                if (coords != null) {
                	ScrSelection ssel = rw.smgr.makeScrSelection(coords);
                    if (ssel != null) {
                    	ract.keepOnTextSelection();
                    	ReaderContext.setSelection(ssel);
                    	rw.smgr.selectText(ssel);
                    }
                }
				return true;
			}
			// The command lookup is told whether a link is under the tap, passing that as its
			// forced_only argument.
			ScrLink link = rw == null ? null : rw.smgr.takeLinkAt(x, y, MAX_LINK_DIST);
			Cmd cmd = getCommandAtPos(rw, x, y, "tap", link != null);
			if (link != null && cmd != null && cmd != Cmd.NoOp) {
				stopAutoScrolling(rw, false);
				ract.dmgr.closeAllToShowContextMenu();
				ReaderContext.cleanScrContext();
				ScrSelection ssel = takeSelectionAt(rw, x, y);
				ract.dmgr.showContextDialog(x, y);
				ract.toContextDialog(x, y, cmd.name(), rw.smgr, MAX_LINK_DIST, ssel);
				return true;
			}
			if (link != null) {
				return rw.selectLinkAt(link.uri, link.dlink);
			}
			if (cmd == null || cmd == Cmd.NoOp) {
				return false;
			}
			if (rw == null) {
				ract.onAction(cmd);
			} else if (cmd.group_res_id == R.string.cmdgroup_Navigate) {
				if (isAutoScrolling(rw)) return false;
			} else {
				stopAutoScrolling(rw, false);
				ract.dmgr.onTapOutside();
				ReaderContext.cleanScrContext();
			}
			return runAreasAction(rw, cmd);
		} catch (Exception t) {
			Log.e(TAG, t, "onSingleTap");
			return false;
		}
	}
	
	/**
	 * Double tap is swallowed when it dismisses a dialog, in editor modes and while search dialogs
	 * are open; DzoomAuto toggles auto zoom and other area commands run normally.
	 */
	@Override
	public boolean onDoubleTap(GestureDetector detector, int x, int y) {
		if (Log.V) Log.v(TAG, "onDoubleTap: at %d : %d", x, y);
		try {
			if (ract.dmgr.onTapOutside()) {
				return true;
			} else if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR
					|| ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
				return true;
			} else if (ract.isFragmentStarted("search_dialog")
					|| ract.isFragmentStarted("search_more_dialog")) {
				return true;
			}
			requestRepaint(false);
			ReaderView rw = getReaderAtPos(x, y);
			Cmd cmd = getCommandAtPos(rw, x, y, "dbl", false);
			if (cmd != Cmd.NoOp) {
				if (cmd == Cmd.DzoomAuto) {
					ScrCoords spos = rw.smgr.convertPageCoords(x, y);
					toggleAutoZoom(rw, spos);
					return true;
				}
				return runAreasAction(rw, cmd);
			}
		} catch (Exception t) {
			Log.e(TAG, t, "onDoubleTap");
		}
		return false;
	}
	
	/**
	 * Decides what a drag becomes at its start, in this order: extend a forced text selection;
	 * release edge swipes in fullscreen or immersive mode; swipe from the disk bar to open TOC or
	 * menu; left-edge swipe to open the TOC; vertical or horizontal drag commands; an interactive
	 * page animation from the outer quarters; or panning for SCROLL and zoomed PAGE. Returns true
	 * when one of these takes the drag.
	 */
	@Override
	public boolean onScrollStart(GestureDetector detector, final int x, final int y, int dx, int dy) {
		if (Log.D) Log.d(TAG, "onScrollStart: dx:dy=" + dx + ":" + dy + "; at " + x + ":" + y);
		requestRepaint(false);
		ReaderView rw = getReaderAtPos(x, y);
		if (detector.getFeatureForced() == Feature.SELECT_TXT) {
			ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
			if (rw == null && ssel == null) 
				return false;
			// The selection's own manager is used when one exists, otherwise the manager of the
			// view under the finger.
			ScrManager smgr = (ssel != null) ? ReaderContext.findScrManager(ssel.smgr_id) : rw.smgr;
			ScrCoords coords = smgr.convertPageCoords(x, y);
            if (coords == null) 
            	return false;
			ReaderContext.showSelectionControls(false);
			if (ssel == null) {
				ssel = smgr.makeScrSelection(coords);
                if (ssel != null) {
                	ReaderContext.setSelection(ssel);
                	smgr.selectText(ssel);
                }
			} else {
				ssel.setEndPos(coords);
				smgr.selectText(ssel);
			}
        	ract.keepOnTextSelection();
			ract.dmgr.closeAllToShowText();
			return true;
		} else // Fullscreen mode switching:
			if (ract.isFullscreenMode() && dy > 0 && y <= SWIPE_BORDER_SIZE) {
			// A downward drag from the top edge in fullscreen, or an upward one from the bottom
			// edge in immersive mode, drops the forced feature and declines the drag.
			detector.setFeatureForced(null, true);
			return false;
		} else if (ract.isImmersiveMode() && dy < 0 && y >= BOTTOM_SWIPE_COORD) {
			detector.setFeatureForced(null, true);
			return false;
		} else if (ReaderContext.getMode() == ReaderMode.READER) {
			if (ract.dmgr.isDialogShown(ract.dmgr.getDialogConfig("center_diskbar"))) {
				ract.dmgr.closeAllActionEnd();
				if (x > getWidth()/4 && dx < 0 && Math.abs(dx) > Math.abs(dy)) {
					ract.startTOCAnimation(-1, x, y, true, true);
					return true;
				} else if (x < getWidth()/4 && dx > 0 && Math.abs(dx) > Math.abs(dy)) {
					ract.startMenuAnimation(x, y, true);
					return true;
				}
			}
		}
		// Swipe menu support:
		if (x < SWIPE_BORDER_SIZE && ReaderContext.getMode() == ReaderMode.READER) {
			// From the left edge, a rightward swipe opens the TOC; a short move under three touch
			// slops (distance squared under 9 slops squared) is declined.
			if (dx > Math.abs(dy) && ract.startTOCAnimation(-1, x, y, false, true)) {
				return true;
			}
			if (dx * dx + dy * dy < detector.TOUCH_SLOP*9* detector.TOUCH_SLOP) {
				return false;
			}
		}
		// Vertical drag command feature:
		if (ReaderContext.getMode() == ReaderMode.READER && Math.abs(dy)*2 > Math.abs(dx)*3) {
			// A drag counts as vertical when |dy| exceeds 1.5 times |dx|, e.g. dx 10, dy 20 gives
			// 40 > 30; horizontal uses the mirrored test. Only brightness and auto-scroll speed
			// commands start a drag command.
			Cmd cmd = getCommandAtPos(rw, x, y, "vdr", false);
			switch (cmd) {
			case BacklightDarker:
			case BacklightBrighter:
				if (Log.D) Log.d(TAG, "onScrollStart: drag vertical cmd: " + cmd);
				// Brightness drags start from the backlight value raised to 0.8.
				ract.startDragCommand(true, cmd.name(), x, y, (float)Math.pow(ract.getBacklightValue(), 0.8f));
				return true;
			case AutoScrollFaster:
			case AutoScrollSlower:
				if (Log.D) Log.d(TAG, "onScrollStart: drag vertical cmd: " + cmd);
				ract.startDragCommand(true, cmd.name(), x, y, ract.auto_scroll_speed);
				return true;
			}
		} else
		if (ReaderContext.getMode() == ReaderMode.READER && Math.abs(dx)*2 > Math.abs(dy)*3) {
			Cmd cmd = getCommandAtPos(rw, x, y, "hdr", false);
			switch (cmd) {
			case BacklightDarker:
			case BacklightBrighter:
				if (Log.D) Log.d(TAG, "onScrollStart: drag horizontal cmd: " + cmd);
				ract.startDragCommand(false, cmd.name(), x, y, (float)Math.pow(ract.getBacklightValue(), 0.8f));
				return true;
			case AutoScrollFaster:
			case AutoScrollSlower:
				if (Log.D) Log.d(TAG, "onScrollStart: drag vertical cmd: " + cmd);
				ract.startDragCommand(false, cmd.name(), x, y, ract.auto_scroll_speed);
				return true;
			}
		}
		if (x >= SWIPE_BORDER_SIZE && ReaderContext.getMode() == ReaderMode.READER) {
			if (rw != null && !ract.isFragmentStarted("page_animation_fragment")) {
				// The outer quarters of the reading rectangle are the page-turn zones: a swipe
				// starting right of tap_r and moving left turns forward, one from the left quarter
				// moving right turns back, and without curl3d the bottom and top quarters work
				// vertically. alpha is the swipe angle in degrees, e.g. dx -30, dy 0 gives 180.
				final int w4 = full_scrn_rect.width() * 1 / 4,
						h4 = full_scrn_rect.height() * 1 / 4,
						tap_l = full_scrn_rect.left + w4,
						tap_r =  full_scrn_rect.right - w4,
						tap_t = full_scrn_rect.top + h4, 
						tab_b = full_scrn_rect.bottom - h4;
				// Multi-column BOOK views with curl3d test the left and right zones first.
				if (rw.smgr.dmode == DisplayMode.BOOK && rw.smgr.is_multi_column) {
					final boolean curl3d = "curl3d".equals(ract.prf_gui_anim_type);
					int alpha = (int)(Math.atan2(dy, dx)*180/Math.PI);
					if (curl3d && x > tap_r && dx < 0 && -dx > Math.abs(dy)) {
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
					} else if (curl3d && x < tap_l && dx > 0 && dx > Math.abs(dy)) {
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
					}
					
				}
				if (rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale == DisplayScale.FIT_PAGE
						|| rw.smgr.dmode == DisplayMode.BOOK
						|| rw.smgr.dmode == DisplayMode.SCREEN) {
					final boolean curl3d = "curl3d".equals(ract.prf_gui_anim_type);
					int alpha = (int)(Math.atan2(dy, dx)*180/Math.PI);
					if (x > tap_r && dx < 0 && -dx > Math.abs(dy)) { // for both vertical and horizontal styles
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
					} else if (!curl3d && y > tab_b && dy < 0 && -dy > Math.abs(dx)) { // vertical style
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
					} else if (x < tap_l && dx > 0 && dx > Math.abs(dy)) { // for both vertical and horizontal styles
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
					} else if (!curl3d && y < tap_t && dy > 0 && dy > Math.abs(dx)) { // vertical style
						return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
					}
				}
				// SCROLL and non-fitted PAGE views accept the drag so onScroll can pan them.
				if (rw.smgr.dmode == DisplayMode.SCROLL || rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale != DisplayScale.FIT_PAGE) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Routes drag movement to the owner of the gesture: editors swallow it; an open TOC drawer,
	 * menu drawer, drag area or page animation gets the movement; a forced selection moves its
	 * end; otherwise a SCROLL or PAGE view under the start point is scrolled on the render thread.
	 */
	@Override
	public boolean onScroll(GestureDetector detector, final int orig_x, final int orig_y, int curr_x, int curr_y, final int distanceX, final int distanceY) {
		if (Log.D) Log.d(TAG, "onScroll: dx:dy=" + distanceX + ":" + distanceY);
		requestRepaint(false);
		if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
			return true;
		} if (ract.isFragmentStarted("toc_drawer_fragment")) {
			TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
			if (fr != null && fr.isInteractive()) {
				fr.applayDragBy(distanceX, distanceY);
			}
			return true;
		} else if (ract.isFragmentStarted("menu_drawer_fragment")) {
			MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
			if (fr != null && fr.isInteractive()) {
				fr.applayDragBy(distanceX, distanceY);
			}
			return true;
		} else if (ract.isFragmentStarted("drag_area_fragment")) {
			DragAreaState fr = (DragAreaState)ract.getFragment("drag_area_fragment");
			if (fr != null) {
				fr.applayDragTo(curr_x, curr_y);
			}
			return true;
		} else if (ract.isFragmentStarted("page_animation_fragment")) {
			PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
			if (past != null && past.isInteractive()) {
				past.setCurrentXY(curr_x, curr_y);
			}
			return true;
		} else
		if (detector.getFeatureForced() == Feature.SELECT_TXT && ReaderContext.ctx_dlg_ssel != null) {
			ReaderContext.showSelectionControls(false);
			ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id);
			ScrCoords coords = smgr.convertPageCoords(curr_x, curr_y);
            if (coords != null) {
				ReaderContext.ctx_dlg_ssel.setEndPos(coords);
				smgr.selectText(ReaderContext.ctx_dlg_ssel);
            }
			return true;
		}
		{ // Scroll
			final ReaderView rw = getReaderAtPos(orig_x, orig_y);
			if (rw == null) return false;
			if (rw.smgr.dmode != DisplayMode.SCROLL && rw.smgr.dmode != DisplayMode.PAGE) {
				return false;
			}
			// The scroll runs on the render thread, where the view's state is changed.
			book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					rw.scroll(distanceX, distanceY);
				}
			});
			return true;
		}
	}

	/**
	 * Finishes a drag: drawers are released, a drag command or page animation ends, and the forced
	 * feature is reset in finally on every path, after being read at the start for the selection
	 * step. Afterwards a selection in progress reopens its context or bookmark dialog and shows
	 * the controls.
	 */
	@Override
	public boolean onScrollEnd(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y) {
		if (Log.D) Log.d(TAG, "onScrollEnd: from " + orig_x + ":" + orig_y + " => " + curr_x + ":" + curr_y);
		final Feature forced_feature = detector.getFeatureForced();
		requestRepaint(false);
		try {
			if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
				return true;
			} else if (ract.isFragmentStarted("toc_drawer_fragment")) {
				TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
				if (fr != null && fr.isInteractive()) {
					fr.applayReleaseBy(0, 0);
				}
				return true;
			} else if (ract.isFragmentStarted("menu_drawer_fragment")) {
				MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
				if (fr != null && fr.isInteractive()) {
					fr.applayReleaseBy(0, 0);
				}
				return true;
			} else if (ract.stopDragCommand()) {
				return true;
			} else if (ract.isFragmentStarted("page_animation_fragment")) {
				PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
				if (past != null && past.isInteractive()) {
					boolean cancel = false;
					// An interactive page animation is cancelled by where the finger ends relative
					// to the centre, e.g. for angle 0 when curr_x ends left of it, for 180 when
					// right of it.
					switch (past.getAngle()) {
					case 0: cancel = curr_x < full_scrn_rect.centerX(); break; 
					case 90: cancel = curr_y < full_scrn_rect.centerY(); break; 
					case 180: cancel = curr_x > full_scrn_rect.centerX(); break; 
					case -90: cancel = curr_y > full_scrn_rect.centerY(); break; 
					}
					past.stopInteraction(cancel);
				}
				return true;
			}
		} finally {
			detector.setFeatureForced(Feature.NONE, true);
		}
		if (ReaderContext.ctx_dlg_ssel != null) {
			if (ReaderContext.ctx_dlg) {
				ract.dmgr.showContextDialog(ReaderContext.ctx_dlg_x, ReaderContext.ctx_dlg_y);
				ReaderContext.showSelectionControls(true);
			} else
			if (ReaderContext.bookmarkEditInfo != null) {
				switch (ReaderContext.bookmarkEditInfo.edit_mode) {
				case 1:
					ract.dmgr.showEditBookmarkColorDialog();
					break;
				case 7:
					ract.dmgr.showScreenshotEditor();
					break;
				case 3:
					ract.dmgr.showEditBookmarkNoteDialog();
					break;
				case 4:
					ract.dmgr.showEditBookmarkColorDialog();
					break;
				// For other edit modes a bookmark at the end point is tried first; the bookmark
				// dialog opens only if none is picked.
				default:
					if (!trySelectBookmark(null, curr_x, curr_y))
						ract.dmgr.showEditBookmarkDialog();
					break;
				}
				ReaderContext.showSelectionControls(true);
			} else
			if (forced_feature == Feature.SELECT_TXT) {
				ract.dmgr.showContextDialog(curr_x, curr_y);
				ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id); 
				ract.toContextDialog(curr_x, curr_y, null, smgr, MAX_LINK_DIST, ReaderContext.ctx_dlg_ssel);
				ReaderContext.showSelectionControls(true);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Long press: outside sticky bookmark mode, context is cleared and menus closed first. A
	 * highlight or bookmark icon under the finger opens or switches the bookmark edit;
	 * long-pressing the current auto bookmark again stops bookmarking. Otherwise a text selection
	 * starts at the point, with SELECT_TXT forced and the tap cancelled, and the context dialog
	 * opens. Auto-scrolling views swallow it.
	 */
	@Override
	public boolean onLongPress(GestureDetector detector, int x, int y) {
		if (Log.D) Log.d(TAG, "onLongPress: at %d : %d", x, y);
		if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
			return true; 
		}
		try {
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if (bei == null || !bei.stick_mode) {
				ReaderContext.cleanScrContext();
				ract.dmgr.closeAllToShowContextMenu();
			}
			requestRepaint(false);
			ReaderView rw = getReaderAtPos(x, y);
			if (rw == null) {
				ract.dmgr.showContextDialog(x, y);
				ract.toContextDialog(x, y, null, null, MAX_LINK_DIST, null);
				return false;
			}
			if (isAutoScrolling(rw))
			    return true;
			if (jdev.getPropertyBool("prf.gui.ctxmenu.select_highlights", true)) {
				BookmarkItem bookmark = rw.smgr.takeBookmarkAt(x, y);
				if (bookmark == null) bookmark = rw.smgr.takeBookmarkIconAt(x, y);
				if (bookmark != null) {
					EditBookmark dlg = (EditBookmark)ract.dmgr.getDialog("edit_bookmark_dialog");
					// bookmark_auto_id marks the bookmark last picked this way; a repeat long
					// press on it with a matching auto edit ends bookmarking.
					if (bookmark.index == ReaderContext.bookmark_auto_id) {
						if (bei != null && bei.auto_id == bookmark.index) {
							if (dlg != null && !dlg.isVisible()) dlg.close();
							ReaderContext.stopBookmarking();
						}
					} else {
						if (dlg == null || !dlg.isVisible()) {
							if (bei == null) {
								bei = new BookmarkEditInfo();
								ReaderContext.bookmarkEditInfo = bei;
								bei.stick_mode = true;
								bei.auto_id = bookmark.index;
							} 
							// A new edit is created sticky for this bookmark; an existing edit is
							// made sticky only when it already had an auto id.
							if (bei.auto_id != 0) {
								bei.stick_mode = true;
								bei.auto_id = bookmark.index;
							}
							dlg = (EditBookmark)ract.dmgr.showDialog("edit_bookmark_dialog");
							// Pending fragment transactions run now so the dialog exists before
							// setNewBookmark.
							ract.execPendingTransactions();
						}
						ReaderContext.bookmark_auto_id = bookmark.index;
						ScrSelection ssel = rw.smgr.getScrSelection(bookmark.getSelectionKey());
						if (dlg != null) {
							bei.auto_id = bookmark.index;
							dlg.setNewBookmark(bookmark, ssel);
							return true;
						}
					}
				}
			}
			ReaderContext.bookmark_auto_id = 0;
			ScrSelection ssel = null;
			ScrCoords coords = rw.smgr.convertPageCoords(x, y);
            if (coords != null) {
                detector.setFeatureForced(Feature.SELECT_TXT, false);
                detector.cancelTap();
                ssel = rw.smgr.makeScrSelection(coords);
                if (ssel != null) {
                	ract.keepOnTextSelection();
                	ReaderContext.setSelection(ssel);
                	rw.smgr.selectText(ssel);
                }
            }
			Cmd cmd = getCommandAtPos(rw, x, y, "tap", true);
			ract.dmgr.showContextDialog(x, y);
			ract.toContextDialog(x, y, cmd == null ? null : cmd.name(), rw.smgr, MAX_LINK_DIST, ssel);
			requestRepaint(false);
			return false;
		} catch (Exception t) {
			Log.e(TAG, t, "onLongPress:");
			return false;
		}
	}

	/**
	 * Looks up the fling command of type tp at both ends; a NoOp at either end takes the other
	 * end's command. With curl3d in BOOK, SCREEN or fitted PAGE, a mostly vertical fling whose two
	 * commands are equal and lie in the GoDocBegin..GoDocEnd range is declined, so onFling tries
	 * its remaining directions. Otherwise the view runs the fling.
	 */
	private boolean handleFling(ReaderView rw, String tp, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy) {
		Cmd cmd1 = getCommandAtPos(rw, orig_x, orig_y, tp, false);
		Cmd cmd2 = getCommandAtPos(rw, curr_x, curr_y, tp, false);
		if (cmd1 == Cmd.NoOp) cmd1 = cmd2;
		if (cmd2 == Cmd.NoOp) cmd2 = cmd1;
		boolean curl3d = false;
		if ("curl3d".equals(ract.prf_gui_anim_type)) {
			if (rw.smgr.dmode == DisplayMode.BOOK) {
				curl3d = true;
			} else if (rw.smgr.dmode == DisplayMode.SCREEN) {
				curl3d = true;
			} else if (rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale == DisplayScale.FIT_PAGE) {
				curl3d = true;
			}
		}
		if (curl3d && Math.abs(vy) > Math.abs(vx) && cmd2 == cmd1
				&& cmd1.ordinal() >= Cmd.GoDocBegin.ordinal()
				&& cmd1.ordinal() <= Cmd.GoDocEnd.ordinal()) {
			return false;
		}
		return rw.runFlingAction(cmd1, cmd2, vx, vy) ? true : false;
	}
	
	/**
	 * Ends a fling: drawers get the release velocity, a drag command or page animation ends;
	 * otherwise directions are tried left-to-right, right-to-left, top-to-bottom, bottom-to-top,
	 * each needing velocity and movement of the same sign along the dominant axis. A 45 degree
	 * fling qualifies for both axes and horizontal is tried first.
	 */
	@Override
	public boolean onFling(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy) {
		if (Log.D) Log.d(TAG, "onFling: from " + orig_x + ":" + orig_y + " => " + curr_x + ":" + curr_y + ";;; vx:" + vx+"; vy:" + vy);
		try {
			requestRepaint(false);
			boolean z = false;
			if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
				return true;
			} else if (ract.isFragmentStarted("toc_drawer_fragment")) {
				TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
				if (fr != null && fr.isInteractive()) {
					fr.applayReleaseBy(vx, vy);
				}
				return true;
			} else if (ract.isFragmentStarted("menu_drawer_fragment")) {
				MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
				if (fr != null && fr.isInteractive()) {
					fr.applayReleaseBy(vx, vy);
				}
				return true;
			} else if (ract.stopDragCommand()) {
				return true;
			} else if (ract.isFragmentStarted("page_animation_fragment")) {
				PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
				if (past != null && past.isInteractive()) {
					boolean cancel = false;
					// The interactive page animation is cancelled by the velocity's sign, e.g.
					// angle 0 for vx <= 0 and angle 180 for vx >= 0.
					switch (past.getAngle()) {
					case 0: cancel = vx <= 0; break; 
					case 90: cancel = vy <= 0; break; 
					case 180: cancel = vx >= 0; break; 
					case -90: cancel = vy >= 0; break; 
					}
					past.stopInteraction(cancel);
				}
				return true;
			}
			ReaderView rw = getReaderAtPos(orig_x, orig_y);
			if (rw != null) {
				int dx = curr_x - orig_x;
				int dy = curr_y - orig_y;
				if (!z && vx > 0 && dx > 0 && Math.abs(dy) <= Math.abs(dx)) {
					z = handleFling(rw, "ltr", orig_x, orig_y, curr_x, curr_y, vx, vy);
				}
				if (!z && vx < 0 && dx < 0 && Math.abs(dy) <= Math.abs(dx)) {
					z = handleFling(rw, "rtl", orig_x, orig_y, curr_x, curr_y, vx, vy);;
				}
				if (!z && vy > 0 && dy > 0 && Math.abs(dy) >= Math.abs(dx)) {
					z = handleFling(rw, "ttb", orig_x, orig_y, curr_x, curr_y, vx, vy);;
				}
				if (!z && vy < 0 && dy < 0 && Math.abs(dy) >= Math.abs(dx)) {
					z = handleFling(rw, "btt", orig_x, orig_y, curr_x, curr_y, vx, vy);;
				}
			}
			return z;
		} catch (Exception t) {
			Log.e(TAG, t, "onFling:");
			return false;
		}
	}

	/**
	 * Pinch updates only reach a scale transit already in the primary slot; the state is checked
	 * again on the render thread because it may have changed before the runnable runs. updateScale
	 * gets whether a detector was passed.
	 */
	@Override
	public boolean onScale(final GestureDetector detector, final float x0, final float y0, final float x1, final float y1) {
		if (Log.V) Log.v(TAG, "onScale: [x:y] 0:[" + x0 + ":" + y0 + "]; 1:[" + x1 + ":" + y1 + "]");
		ReaderViewState trn = primary_view_slot.get();
		if (trn instanceof AbstractScaleTransit) {
			book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					ReaderViewState trn = primary_view_slot.get();
					if (trn instanceof AbstractScaleTransit) {
						((AbstractScaleTransit)trn).updateScale(detector != null, x0, y0, x1, y1);
					}
                    requestRepaint(true);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Begins a pinch on the primary reader: closes dialogs except the zoom and font bars and
	 * toolbars, clears the context, requires a stable or already-scaling state, starts the scaling
	 * command with current, minimum and maximum factors unless it is running, then creates or
	 * continues the scale transit on the render thread.
	 */
	@Override
	public boolean onScaleBegin(final GestureDetector detector, final float x0, final float y0, final float x1, final float y1) {
		if (Log.V) Log.v(TAG, "onScaleBegin: [x:y] 0:[" + x0 + ":" + y0 + "]; 1:[" + x1 + ":" + y1 + "]");
		ReaderView primary_reader = getPrimaryReader();
		if (primary_reader == null) {
			return false;
		} else {
			ScrManager smgr = primary_reader.smgr;
			if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
				return false;
			}
			java.util.Set<Object> keep_dialogs = new java.util.HashSet<Object>();
			keep_dialogs.add("center_diskbar_font_size");
			keep_dialogs.add("center_diskbar_page_zoom");
			keep_dialogs.add("left_toolbar");
			keep_dialogs.add("right_toolbar");
			ract.dmgr.closeAll(8, keep_dialogs, true);
			ReaderContext.cleanScrContext();
			final ReaderViewState trn = primary_view_slot.get();
			if (!(trn.isStable() || trn instanceof AbstractScaleTransit))
				return false;
			if (!ract.isFragmentStarted("scaling_state_fragment")) {
				float min_scale_factor = smgr.getMinScaleFactor(false); 
				float max_scale_factor = smgr.getMaxScaleFactor(false);
				float scale_factor = getCurrScaleFactor();
				if (!ract.startScalingCommand(scale_factor, min_scale_factor, max_scale_factor)) {
					return false;
				}
			}
			book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					ReaderViewState trn = primary_view_slot.get();
					// An existing scale transit continues; otherwise the resting state picks its
					// scale transit: page (only if a page view can be made), scroll or book.
					if (trn instanceof AbstractScaleTransit) {
						if (Log.V) Log.v(TAG, "onScaleBegin: continue scaling...");
						((AbstractScaleTransit)trn).startScale(detector != null, x0, y0, x1, y1);
					} else if (trn instanceof PageNoTransit && trn.getScrMgr() != null 
						&& trn.getScrMgr().makePageView(trn.getScrPos()) != null)
					{
						if (Log.V) Log.v(TAG, "onScaleBegin: start new page scaling...");
						new PageScaleTransit((PageNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
					} else if (trn instanceof ScrollNoTransit) {
						if (Log.V) Log.v(TAG, "onScaleBegin: start new scroll scaling...");
						new ScrollScaleTransit((ScrollNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
					} else if (trn instanceof BookNoTransit) {
						if (Log.V) Log.v(TAG, "onScaleBegin: start new book scaling...");
						new BookScaleTransit((BookNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
					}
				}
			});
			return true;
		}
	}

	/**
	 * While the scaling command is shown, the render thread either cancels the transit with
	 * stopTransit or finishes scaling; if no scale transit is left, the command is stopped
	 * instead. Dialogs refresh 200 ms later.
	 */
	@Override
	public void onScaleEnd(final GestureDetector detector, final boolean cancelScale) {
		if (Log.V) Log.v(TAG, "onScaleEnd: cancel=" + cancelScale);
		if (ract.isFragmentStarted("scaling_state_fragment")) {
			book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					final ReaderViewState trn = primary_view_slot.get();
					if (trn instanceof AbstractScaleTransit) {
						if (cancelScale) {
							trn.stopTransit();
						} else {
							((AbstractScaleTransit)trn).stopScaling();
						}
					} else {
						ract.stopScalingCommand();
					}
					ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 200);
				}
			});
		}
	}

	/**
	 * Recognized drawn gestures go to the gestures library together with this frame.
	 */
	@Override
	public void onGesturePerformed(Gesture gesture) {
		ReaderGestures lib = ReaderGestures.getInstance(ract);
		if (lib != null) lib.onGesturePerformed(gesture, this);
	}

	/**
	 * Returns the slot's state only when it belongs to the view's own manager, so a slot now
	 * holding another view gives null. PRIMARY and CROP_EDITOR share the primary slot, FOOTNOTE
	 * and PICTURE the popup slot; other roles give null.
	 */
	ReaderViewState getReaderViewState(ScrView rw) {
		ReaderViewState trn = null;
		if (rw == null) {
		} else {
			DisplayRole drole = rw.smgr.drole;
			if (drole == DisplayRole.PRIMARY || drole == DisplayRole.CROP_EDITOR) {
				trn = primary_view_slot.get();
			} else if (drole == DisplayRole.FOOTNOTE || drole == DisplayRole.PICTURE) {
				trn = popup_view_slot.get();
			} 
			if (trn == null || trn.getScrMgr() != rw.smgr) {
				trn = null;
			}
		}
		return trn;
	}
	
	/**
	 * Same role mapping as getReaderViewState, returning the slot itself.
	 */
	public ViewSlot getReaderViewSlot(ScrView rw) {
		ViewSlot slot = null;
		if (rw != null) {
			DisplayRole drole = rw.smgr.drole;
			if (drole == DisplayRole.PRIMARY || drole == DisplayRole.CROP_EDITOR) {
				slot = primary_view_slot;
			} else if (drole == DisplayRole.FOOTNOTE || drole == DisplayRole.PICTURE) {
				slot = popup_view_slot;
			} 
		}
		return slot;
	}

	/**
	 * Non-null only while the view's own state is a scroll transit.
	 */
	ScrollTransit getScrollTransit(ScrView rw) {
		ReaderViewState trn = getReaderViewState(rw);
		if (trn instanceof ScrollTransit) {
			return (ScrollTransit)trn;
		}
		return null;
	}

	/**
	 * Stops the transit of the slot state if it belongs to this view.
	 */
	public void clearReaderViewState(ScrView rw) {
		if (rw != null) {
			DisplayRole drole = rw.smgr.drole;
			ReaderViewState trn = null;
			if (drole == DisplayRole.PRIMARY || drole == DisplayRole.CROP_EDITOR) {
				trn = primary_view_slot.get();
			} else if (drole == DisplayRole.FOOTNOTE || drole == DisplayRole.PICTURE) {
				trn = popup_view_slot.get();
			} 
			if (trn != null && trn.getScrMgr() == rw.smgr) {
				trn.stopTransit();
			}
		}
	}
	
	/**
	 * True only while the view's scroll transit is an auto-scroll.
	 */
	public boolean isAutoScrolling(ScrView rw) {
		ScrollTransit trn = getScrollTransit(rw);
		return (trn == null) 
				? false
				: trn.isAutoScroll();
	}
	
	/**
	 * Starts auto-scroll on a resting SCROLL view. The speed's sign is ignored: vy = -|speed|
	 * clamped between -MAX_VELOCITY/4 and -0.25, e.g. 0.1 becomes -0.25. The scroll is unbounded
	 * in both directions and runs at 60 fps.
	 */
	public void startAutoScrolling(final ScrView rw, final float speed) {
		if (Log.V) Log.v(TAG, "requested auto-scrolling speed: " + speed);
		if (rw == null) return;
		if (rw.smgr.dmode != DisplayMode.SCROLL) return;
		if (speed == 0) return;
		book_surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				float vy = -Math.abs(speed);
				if (vy < -ract.MAX_VELOCITY/4) vy = -ract.MAX_VELOCITY/4; 
				if (vy > -0.25f) vy = -0.25f;
				if (Log.V) Log.v(TAG, "using auto-scrolling speed: " + vy);
				ReaderViewState rvs = getReaderViewState(rw);
				if (rvs instanceof ScrollNoTransit) {
					new ScrollTransit(rvs).scrollY(vy, Integer.MIN_VALUE, Integer.MAX_VALUE);
					setRenderFPS(60, 2);
					ract.handler.sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
				}
			}
		});
	}
	
	/**
	 * Resumes only a scroll transit that is paused, on the render thread.
	 */
	public void resumeAutoScrolling(final ScrView rw) {
		if (rw == null) return;
		if (Log.V) Log.v(TAG, "resuming auto-scroll");
		book_surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				ScrollTransit trn = getScrollTransit(rw);
				if (trn == null || !trn.isScrollPaused()) return;
				trn.scrollResume();
				setRenderFPS(60, 2);
			}
		});
	}
	
	/**
	 * Checked on the UI thread to skip posting, then again on the render thread; a paused scroll
	 * is resumed before its speed is set to -|speed|.
	 */
	public void speedupAutoScrolling(final ScrView rw, final float speed) {
		if (rw == null) return;
		if (getScrollTransit(rw) == null) return;
		book_surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				ScrollTransit trn = getScrollTransit(rw);
				if (trn == null) return;
				if (trn.isScrollPaused()) {
					if (Log.V) Log.v(TAG, "resuming auto-scroll");
					trn.scrollResume();
					setRenderFPS(60, 2);
				}
				if (Log.V) Log.v(TAG, "using auto-scrolling speed: " + speed);
				trn.speedupY(-Math.abs(speed));
				setRenderFPS(60, 2);
			}
		});
	}
	
	/**
	 * Pauses or stops scrolling of the view; returns true if the current scroll is not an auto-scroll.
	 */
	public boolean stopAutoScrolling(final ScrView rw, final boolean auto_pause) {
		// The return value is decided now on the UI thread from the current transit, while the
		// pause or stop happens later on the render thread; with auto_pause an auto-scroll pauses,
		// anything else stops, and the render rate drops to 0.
		if (rw == null) return false;
		ScrollTransit trn = getScrollTransit(rw);
		if (trn == null) return false;
		final boolean started_immediatly = !trn.isAutoScroll();
		book_surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				ScrollTransit trn = getScrollTransit(rw);
				if (trn == null) return;
				if (auto_pause && trn.isAutoScroll()) {
					if (Log.V) Log.v(TAG, "pausing (auto-)scroll");
					trn.scrollPause();
				} else {
					if (Log.V) Log.v(TAG, "stopping (auto-)scroll");
					trn.stopTransit();
				}
				setRenderFPS(0, 0);
			}
		});
		return started_immediatly;
	}

	/**
	 * Width of the edge zones for swipes, 8 mm in pixels, assigned in the constructor;
	 * onScrollStart tests the top and left edges against it.
	 */
	private final int SWIPE_BORDER_SIZE;
}
