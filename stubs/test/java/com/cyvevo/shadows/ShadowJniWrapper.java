/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.JniWrapper (library pbbookviewer_jni):
 * the reader library of ReaderEngine. It opens the book file it is given, keeps the settings and
 * document properties in files of the profile directory, marks an opened book in the database of
 * the socket server it is given, opens screen managers and the speaker, and reports document state
 * changes back to the wrapper.
 */
package com.cyvevo.shadows;

import com.cyvevo.bookshelf.lib.BookTags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Implements(className = "com.cyvevo.bookviewer.lib.JniWrapper")
public class ShadowJniWrapper {

	@RealObject
	private Object realWrapper;

	@Resetter
	public static void reset() {
		ReaderEngine.reset();
	}

	private static ReaderEngine.Lib lib(int rlib) {
		Object o = ReaderEngine.get(rlib);
		return o instanceof ReaderEngine.Lib ? (ReaderEngine.Lib)o : null;
	}

	@Implementation
	protected int initReaderLib0(int rlib_ptr, String profile_dir, String[] res_dirs) {
		ReaderEngine.Lib lib = new ReaderEngine.Lib(realWrapper, profile_dir);
		lib.handle = ReaderEngine.put(lib);
		return lib.handle;
	}

	@Implementation
	protected void initScreens0(int rlib_ptr, int displayId, int dpi, int tile_size, int color_depth, boolean is_opengl) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib != null && dpi > 0)
			lib.dpi = dpi;
	}

	@Implementation
	protected void process0(int rlib_ptr) {
		// every request is answered when made; nothing waits in a queue
	}

	@Implementation
	protected int openScrManager0(int rlib_ptr, int displayId, int displayMode, int displayScale,
			float scalePage, float font_size, int screen_width, int screen_height, int column_width,
			String init_location, boolean is_primary, boolean is_crop_editor) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null || lib.doc == null || screen_width <= 0 || screen_height <= 0)
			return 0;
		ReaderEngine.Smgr smgr = new ReaderEngine.Smgr(lib, displayId, displayMode, displayScale, scalePage, font_size,
				screen_width, screen_height, column_width, is_primary, is_crop_editor);
		int[] at = init_location == null ? null : smgr.resolve(init_location);
		if (at != null)
			smgr.setScreen(at[0], at[1]);
		smgr.handle = ReaderEngine.put(smgr);
		lib.smgrs.add(smgr);
		return smgr.handle;
	}

	@Implementation
	protected void reset0(int rlib_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null)
			return;
		for (ReaderEngine.Smgr s : lib.smgrs)
			s.alive = false;
		lib.smgrs.clear();
	}

	@Implementation
	protected String[] lastBooks0(int rlib_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		return lib == null ? new String[0] : lib.lastBooks();
	}

	@Implementation
	protected int openDocument0(int rlib_ptr, String path, String db_socket_path) {
		final ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null || path == null)
			return 0;
		ReaderBook book;
		try {
			book = ReaderBook.load(path);
		} catch (IOException e) {
			lib.call("notifyError", 2, 1, "Cannot open " + path + ": " + e.getMessage());
			return 0;
		}
		final ReaderEngine.Doc doc = new ReaderEngine.Doc(lib, book);
		doc.handle = ReaderEngine.put(doc);
		lib.doc = doc;
		lib.addLastBook(path);
		markOpened(path, db_socket_path);
		// the engine reports the loaded document after openDocument returned, as its thread would
		lib.post(new Runnable() {
			@Override
			public void run() {
				if (lib.doc != doc)
					return;
				lib.call("notifyStateChange", ReaderEngine.SC_DOCUMENT_LOADED, doc.handle);
				lib.call("notifyStateChange", ReaderEngine.SC_TOC_CHANGED, doc.handle);
			}
		});
		return doc.handle;
	}

	/**
	 * The book of the file, if the database served on the socket knows it, was opened now and
	 * opens without error.
	 */
	private static void markOpened(String path, String db_socket_path) {
		String dbFile = db_socket_path == null ? null : ShadowJniDbSocketServer.databaseOf(db_socket_path);
		BookDb db = dbFile == null ? null : BookDb.open(dbFile);
		if (db == null)
			return;
		long id = db.bookIdOfPath(new File(path).getAbsolutePath());
		if (id != 0) {
			db.setTag(id, BookTags.TAG_TIME_OPENED.getNativeOrdinal(), Long.toString(System.currentTimeMillis()));
			db.setTag(id, BookTags.TAG_ERRORS.getNativeOrdinal(), "0");
		}
		db.close();
	}

	@Implementation
	protected boolean closeDocument0(int rlib_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null || lib.doc == null)
			return false;
		ReaderEngine.Doc doc = lib.doc;
		doc.saveProps();
		if (doc.book.pdf != null) {
			try {
				doc.book.pdf.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		lib.doc = null;
		for (ReaderEngine.Smgr s : lib.smgrs)
			s.alive = false;
		lib.smgrs.clear();
		ReaderEngine.remove(doc.handle);
		lib.call("notifyStateChange", ReaderEngine.SC_DOCUMENT_CLOSED, doc.handle);
		lib.call("notifyStateChange", ReaderEngine.SC_EXT_LIB_STOP, 0);
		return true;
	}

	@Implementation
	protected void closeReaderLib0(int rlib_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null)
			return;
		lib.save(ReaderEngine.SET_PRF);
		ReaderEngine.remove(rlib_ptr);
	}

	@Implementation
	protected int openTTS0(int rlib_ptr, int smgr_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		Object smgr = ReaderEngine.get(smgr_ptr);
		if (lib == null || lib.doc == null || !(smgr instanceof ReaderEngine.Smgr))
			return 0;
		ReaderEngine.Tts tts = new ReaderEngine.Tts(lib, (ReaderEngine.Smgr)smgr);
		tts.handle = ReaderEngine.put(tts);
		lib.tts = tts;
		return tts.handle;
	}

	@Implementation
	protected boolean updateBookOpenTime0(int rlib_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null || lib.doc == null)
			return false;
		lib.doc.props.setProperty("doc.open_time", Long.toString(System.currentTimeMillis()));
		return true;
	}

	@Implementation
	protected void forceFontForLang0(int rlib0, String font, String lang) {
		ReaderEngine.Lib lib = lib(rlib0);
		if (lib != null && lang != null)
			lib.setProperty("prf.css.font_for." + lang, font);
	}

	private static void relayout(int rlib_ptr, int smgr_ptr) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null)
			return;
		Object o = smgr_ptr == 0 ? null : ReaderEngine.get(smgr_ptr);
		if (o instanceof ReaderEngine.Smgr)
			((ReaderEngine.Smgr)o).relayout();
		else
			lib.restyleAll();
	}

	@Implementation
	protected void restyle0(int rlib_ptr, int smgr_ptr) {
		relayout(rlib_ptr, smgr_ptr);
	}

	@Implementation
	protected void reformat0(int rlib_ptr, int smgr_ptr) {
		relayout(rlib_ptr, smgr_ptr);
	}

	@Implementation
	protected void refresh0(int rlib_ptr, int smgr_ptr) {
		relayout(rlib_ptr, smgr_ptr);
	}

	@Implementation
	protected int pollBusyProgress0(int rlib_ptr) {
		return 100;
	}

	@Implementation
	protected void saveSettings0(int rlib_ptr, int role) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib != null)
			lib.save(role);
	}

	@Implementation
	protected int getPropertyType0(int rlib_ptr, String qname) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		// a held property is a string property (type 0) with the "held" bit
		return lib != null && qname != null && lib.hasProperty(qname) ? 0x100 : 0;
	}

	@Implementation
	protected String[] listSubProperties0(int rlib_ptr, String qname, boolean all) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib == null)
			return new String[0];
		List<String> names = lib.listProperties(qname == null ? "" : qname);
		return names.toArray(new String[names.size()]);
	}

	@Implementation
	protected void setPropertyValue0(int rlib_ptr, String qname, String value) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib != null && qname != null)
			lib.setProperty(qname, value);
	}

	@Implementation
	protected void resetPropertyValue0(int rlib_ptr, String qname) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		if (lib != null && qname != null)
			lib.resetProperty(qname);
	}

	@Implementation
	protected String getPropertyValue0(int rlib_ptr, String qname) {
		ReaderEngine.Lib lib = lib(rlib_ptr);
		return lib == null || qname == null ? "" : lib.getProperty(qname);
	}

	@Implementation
	protected String describeProperty0(int rlib_ptr, String qname) {
		return "{}";
	}
}
