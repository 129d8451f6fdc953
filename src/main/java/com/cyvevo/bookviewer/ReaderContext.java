package com.cyvevo.bookviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.IBinder;

import com.cyvevo.books.AppConst;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.DbSocketServer;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ErrLevel;
import com.cyvevo.bookviewer.lib.ErrSource;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.bookviewer.lib.StateChange;

import java.io.File;
import java.util.ArrayList;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.model.IActivityCfg;

/**
 * State the viewer process shares between the reader activity, its frame, the dialogs and the
 * engine callbacks: the engine wrapper, the open book's path, the context menu and selection,
 * the drag controls of selections and of the crop and screenshot frames, bookmark editing, the
 * jump history and the database socket the engine reads through. ReaderApp makes one instance in
 * the viewer process; the rest is static.
 */
public final class ReaderContext {

	private static final String TAG = "PBRD CTX";

	/**
	 * Controls dragged on the screen manager smgr_id: while one is held, the pointer and the
	 * offset from the pointer to the control's anchor.
	 */
	public static final class DragControls {
		public final int smgr_id;
		public final ScrControl[] sctrls;
		private ScrControl curr;
		private int ptr_x, ptr_y;
		private int offs_x, offs_y;

		public DragControls(int smgr_id, ScrControl... sctrls) {
			this.smgr_id = smgr_id;
			this.sctrls = sctrls;
		}

		public ScrControl getCurrControl() {
			return curr;
		}

		public int getDragPointerX() {
			return ptr_x + offs_x;
		}

		public int getDragPointerY() {
			return ptr_y + offs_y;
		}

		public int getDragOffsX() {
			return ptr_x - (curr == null ? ptr_x : (int)curr.anchor.x);
		}

		public int getDragOffsY() {
			return ptr_y - (curr == null ? ptr_y : (int)curr.anchor.y);
		}
	}

	private static JniWrapper jdev;
	private static ReaderActivity reader_activity;
	private static Activity curr_activity;
	private static String doc_path;
	private static volatile int db_socket_state;
	private static boolean showing_error;
	private static final ArrayList<String> nav_back_uris = new ArrayList<String>();
	private static final ArrayList<Float> nav_back_pages = new ArrayList<Float>();
	private static final ArrayList<String> nav_forw_uris = new ArrayList<String>();
	private static final ArrayList<Float> nav_forw_pages = new ArrayList<Float>();

	public static ReaderMode reader_mode = ReaderMode.READER;
	public static boolean readerActivityResumed;
	public static boolean drmActivationRequested;

	public static boolean useCoverDisplay;
	public static boolean coverDisplayPortrait;
	public static int coverDisplayWidth;
	public static int coverDisplayHeight;
	public static boolean coverWaitingScreenUnlock;
	public static CoverMonitor coverMonitor = new CoverMonitor();
	public static ReaderFlex readerFlex = ReaderFlex.isAccessible() ? new ReaderFlex() : null;

	/** Visual page drawn last, -1 before the first. */
	public static int last_drawn_vpage = -1;
	/** 1-based page a widget asked for and the reader has not reached yet; 0 for none. */
	public static int request_progress_pageno;

	public static boolean ctx_dlg;
	public static int ctx_dlg_x;
	public static int ctx_dlg_y;
	public static String ctx_dlg_cmd;
	public static int ctx_dlg_smgr_id;
	public static ScrSelection ctx_dlg_ssel;
	public static ScrLink ctx_dlg_link;
	public static ScrLink ctx_dlg_image;

	public static com.cyvevo.bookviewer.lib.BookmarkEditInfo bookmarkEditInfo;
	public static int bookmark_auto_id;

	public static DragControls drag_controls;
	/** The screenshot frame in view coordinates, and the frame first touched. */
	public static final RectF scrn_ctrl_rect = new RectF();
	public static final RectF orig_shot_rect = new RectF();
	/** The crop frame: fractions of the sheet once set, view coordinates while dragged. */
	public static final RectF book_crop_rect = new RectF();
	public static String crop_dlg_mode;
	public static int crop_dlg_pgno;

	private static final ScrControl[] NO_CONTROLS = {};

	private static ServiceConnection db_connection;

	/** Made by ReaderApp in the viewer process: starts the engine and connects to the database socket. */
	public ReaderContext() {
		getJniWrapper();
		connectDbSocket(GlobalUtils.getApplication());
	}

	/** Closes the engine when the process ends. */
	public void shutdown() {
		if (db_connection != null) {
			try {
				GlobalUtils.getApplication().unbindService(db_connection);
			} catch (IllegalArgumentException e) {
			}
			db_connection = null;
		}
		if (jdev != null) {
			jdev.closeReaderLib();
			jdev = null;
		}
	}

	/**
	 * Binds the data service's socket server, which the engine reads the book database through.
	 * The state turns 1 once the socket is up and -1 when it cannot be made.
	 */
	private static synchronized void connectDbSocket(Context context) {
		if (context == null || db_connection != null)
			return;
		db_socket_state = 0;
		db_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					DbSocketServer srv = DbSocketServer.Stub.asInterface(service);
					RpcErrorState err = new RpcErrorState();
					boolean ok = srv.createSocketServer(err);
					if (ok)
						srv.addClient();
					db_socket_state = ok ? 1 : -1;
				} catch (Exception e) {
					Log.e(TAG, e, "Cannot create db socket");
					db_socket_state = -1;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				db_socket_state = 0;
			}
		};
		Intent intent = new Intent(ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER);
		intent.setClass(context, ReaderDataService.class);
		if (!context.bindService(intent, db_connection, Context.BIND_AUTO_CREATE)) {
			db_socket_state = -1;
			db_connection = null;
		}
	}

	/** 1 when the database socket is up, 0 while connecting, -1 when it failed. */
	public static int getDbSocketState() {
		if (db_connection == null && db_socket_state == 0)
			connectDbSocket(GlobalUtils.getApplication());
		return db_socket_state;
	}

	public static boolean isJniInitialized() {
		return jdev != null;
	}

	public static synchronized JniWrapper getJniWrapper() {
		if (jdev == null)
			jdev = JniWrapper.makeReaderLib();
		return jdev;
	}

	public static Document getDocument() {
		return jdev == null ? null : jdev.getDocument();
	}

	/**
	 * Path of the book to show: the file of the reader's VIEW intent, else the book opened last in
	 * this process, else the one the engine read last.
	 */
	public static String getDocPath() {
		ReaderActivity ract = reader_activity;
		if (ract != null) {
			Intent intent = ract.getIntent();
			if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri data = intent.getData();
				if (data != null && data.getPath() != null)
					doc_path = data.getPath();
			}
		}
		if (doc_path == null && jdev != null) {
			String[] last = jdev.lastBooks();
			if (last != null && last.length > 0 && last[0] != null && new File(last[0]).isFile())
				doc_path = last[0];
		}
		return doc_path;
	}

	public static ReaderActivity getReaderActivity() {
		return reader_activity;
	}

	public static void setReaderActivity(ReaderActivity ract) {
		reader_activity = ract;
	}

	public static void startCurrActivity(Activity act) {
		curr_activity = act;
	}

	public static void stopCurrActivity(Activity act) {
		if (curr_activity == act)
			curr_activity = null;
	}

	/** The config of an activity in the theme (assets/themes/default.json). */
	public static IActivityCfg getActivityCfg(String name) {
		return ProxyResources.getThemeInfo().getActivityCfg(name);
	}

	/** The reader activities take the action bar library's theme without an action bar. */
	public static void setActivityTheme(Activity act) {
		act.setTheme(R.style.Theme_Sherlock_NoActionBar);
	}

	/** The activity's resources seen through the theme. */
	public static ProxyResources wrapResources(Resources res) {
		return new ProxyResources(res);
	}

	public static ScrManager findScrManager(int smgr_id) {
		return jdev == null ? null : jdev.findScrManager(smgr_id);
	}

	public static ScrView findScrView(int view_id) {
		return jdev == null ? null : jdev.findScrView(view_id);
	}

	public static ReaderMode getMode() {
		return reader_mode;
	}

	// Engine notifications, passed on to the reader activity

	public static void notifyStateChange(StateChange sc) {
		ReaderActivity ract = reader_activity;
		if (ract != null)
			ract.notifyStateChange(sc);
	}

	public static void notifyPageChange() {
		ReaderActivity ract = reader_activity;
		if (ract != null)
			ract.notifyPageChange();
	}

	public static void busyStatusChanged() {
		ReaderActivity ract = reader_activity;
		if (ract != null)
			ract.busyStatusChanged();
	}

	public static void guiUpdateAll() {
		ReaderActivity ract = reader_activity;
		if (ract != null)
			ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPATE_ALL_GUI, null, 0);
	}

	/** Errors are shown to the user while the reader is on screen; warnings are only logged. */
	public static void notifyError(ErrLevel lvl, ErrSource src, String message) {
		ReaderActivity ract = reader_activity;
		if (lvl != ErrLevel.ERROR || ract == null || ract.isFinishing())
			return;
		showing_error = true;
		AlertDialog dlg = new AlertDialog.Builder(ract)
				.setTitle(R.string.err_title)
				.setMessage(message == null ? "" : message)
				.setPositiveButton(android.R.string.ok, null)
				.setOnCancelListener(null)
				.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showing_error = false;
			}
		});
		dlg.show();
	}

	public static boolean isShowingError() {
		return showing_error;
	}

	/** Shows the library, optionally leaving the reader. */
	public static void runBookshelfActivity(Activity act, boolean finish) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(act, AppConst.CLASSNAME_BOOKSTALL_LIBRARY_ACTIVITY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			act.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot start the library");
		}
		if (finish)
			act.finish();
	}

	// Jump history

	/** Remembers uri (at page) as the place to jump back to; the forward history is dropped. */
	public static synchronized void pushNavBackUri(String uri, float page) {
		if (uri == null)
			return;
		nav_back_uris.add(uri);
		nav_back_pages.add(page);
		nav_forw_uris.clear();
		nav_forw_pages.clear();
	}

	/** The place to jump back to, with curr kept for a jump forward; null when there is none. */
	public static synchronized String popNavBackUri(String curr) {
		if (nav_back_uris.isEmpty())
			return null;
		int last = nav_back_uris.size() - 1;
		String uri = nav_back_uris.remove(last);
		nav_back_pages.remove(last);
		if (curr != null) {
			nav_forw_uris.add(curr);
			nav_forw_pages.add((float)last_drawn_vpage + 1);
		}
		return uri;
	}

	public static synchronized String popNavForwUri(String curr) {
		if (nav_forw_uris.isEmpty())
			return null;
		int last = nav_forw_uris.size() - 1;
		String uri = nav_forw_uris.remove(last);
		nav_forw_pages.remove(last);
		if (curr != null) {
			nav_back_uris.add(curr);
			nav_back_pages.add((float)last_drawn_vpage + 1);
		}
		return uri;
	}

	/** 1-based page of the place a jump back leads to; NaN when there is none. */
	public static synchronized float getNavBackPage() {
		return nav_back_pages.isEmpty() ? Float.NaN : nav_back_pages.get(nav_back_pages.size() - 1);
	}

	public static synchronized float getNavForwPage() {
		return nav_forw_pages.isEmpty() ? Float.NaN : nav_forw_pages.get(nav_forw_pages.size() - 1);
	}

	// Selection and controls

	/**
	 * Makes ssel the context selection. A generic selection replaced by another is released; a
	 * generic selection gets the two text controls.
	 */
	public static void setSelection(ScrSelection ssel) {
		ScrSelection old = ctx_dlg_ssel;
		if (old != null && old != ssel && old.type == SelectionType.GENERIC)
			old.release();
		ctx_dlg_ssel = ssel;
		if (reader_mode != ReaderMode.READER)
			return;
		if (ssel != null && ssel.type == SelectionType.GENERIC) {
			if (drag_controls == null || drag_controls.smgr_id != ssel.smgr_id)
				drag_controls = new DragControls(ssel.smgr_id, new ScrControl(ssel.smgr_id, 0), new ScrControl(ssel.smgr_id, 1));
		} else {
			drag_controls = null;
		}
	}

	/** Places (or hides) the text controls of the context selection. */
	public static void showSelectionControls(boolean show) {
		DragControls drag = drag_controls;
		if (!show || drag == null)
			return;
		ScrManager smgr = findScrManager(drag.smgr_id);
		for (ScrControl sc : drag.sctrls)
			sc.updatePosition(smgr);
	}

	public static DragControls getDragControls() {
		return drag_controls;
	}

	public static ScrControl[] getScrControls() {
		DragControls drag = drag_controls;
		return drag == null ? NO_CONTROLS : drag.sctrls;
	}

	/**
	 * Makes sc the control held at (x, y). With keep_offset the control keeps its distance to the
	 * pointer; otherwise it jumps under it.
	 */
	public static void setCurrControl(ScrControl sc, int x, int y, boolean keep_offset) {
		DragControls drag = drag_controls;
		if (drag == null)
			return;
		drag.curr = sc;
		drag.ptr_x = x;
		drag.ptr_y = y;
		if (sc != null && keep_offset) {
			drag.offs_x = (int)sc.anchor.x - x;
			drag.offs_y = (int)sc.anchor.y - y;
		} else {
			drag.offs_x = 0;
			drag.offs_y = 0;
		}
	}

	/**
	 * Moves the held control to (x, y). A frame control moves the frame's edges its bits name
	 * (all of them for 32), keeping the frame at least one cell wide and high.
	 */
	public static void moveCurrControl(int x, int y) {
		DragControls drag = drag_controls;
		if (drag == null || drag.curr == null)
			return;
		int dx = x - drag.ptr_x, dy = y - drag.ptr_y;
		drag.ptr_x = x;
		drag.ptr_y = y;
		ScrControl sc = drag.curr;
		if (sc.stk <= 1)
			return;
		RectF r = reader_mode == ReaderMode.CROP_EDITOR ? book_crop_rect : scrn_ctrl_rect;
		float min = 8;
		if (sc.stk == 32) {
			r.offset(dx, dy);
		} else {
			if ((sc.stk & 2) != 0) r.left = Math.min(r.left + dx, r.right - min);
			if ((sc.stk & 8) != 0) r.right = Math.max(r.right + dx, r.left + min);
			if ((sc.stk & 4) != 0) r.top = Math.min(r.top + dy, r.bottom - min);
			if ((sc.stk & 16) != 0) r.bottom = Math.max(r.bottom + dy, r.top + min);
		}
		if (r != scrn_ctrl_rect)
			scrn_ctrl_rect.set(r);
		int cell = reader_activity == null ? 24 : reader_activity.dmgr.CELL_SIZE;
		for (ScrControl c : drag.sctrls)
			if (c != sc)
				c.updatePosition(r, r, cell);
		sc.anchor.offset(dx, dy);
	}

	/**
	 * Takes the crop frame (fractions of the sheet) into the document properties of the crop
	 * editor's target pages.
	 */
	public static void setCropRect(RectF rect) {
		if (rect == null)
			return;
		if (rect != book_crop_rect)
			book_crop_rect.set(rect);
		JniWrapper jw = getJniWrapper();
		if (!book_crop_rect.isEmpty() && book_crop_rect.right <= 1 && book_crop_rect.bottom <= 1)
			jw.setPropertyValue("doc.cropping_rect", book_crop_rect.left + "," + book_crop_rect.top + ","
					+ book_crop_rect.right + "," + book_crop_rect.bottom, true);
	}

	/** True while bookmarks are edited in stick mode, where taps pick bookmarks. */
	public static boolean isBookmarkSticked() {
		com.cyvevo.bookviewer.lib.BookmarkEditInfo bei = bookmarkEditInfo;
		return bei != null && bei.stick_mode;
	}

	/** Ends bookmark editing and closes its dialogs. */
	public static void stopBookmarking() {
		bookmarkEditInfo = null;
		bookmark_auto_id = 0;
		cleanScrContext();
		ReaderActivity ract = reader_activity;
		if (ract != null) {
			ract.stopBookmarkingFragments();
			ract.frame.requestRepaint(false);
		}
	}

	/**
	 * Back to plain reading: the editors, the context menu, the context selection and its
	 * controls are dropped.
	 */
	public static void cleanScrContext() {
		reader_mode = ReaderMode.READER;
		ctx_dlg = false;
		ctx_dlg_cmd = null;
		ctx_dlg_link = null;
		ctx_dlg_image = null;
		ScrSelection ssel = ctx_dlg_ssel;
		ctx_dlg_ssel = null;
		if (ssel != null && ssel.type == SelectionType.GENERIC)
			ssel.release();
		drag_controls = null;
		scrn_ctrl_rect.setEmpty();
		ReaderActivity ract = reader_activity;
		if (ract != null && ract.frame != null) {
			for (ScrView sv : ract.frame.jdev.getAllScrViews())
				if (sv.smgr.drole == DisplayRole.CROP_EDITOR)
					sv.smgr.release();
		}
	}
}
