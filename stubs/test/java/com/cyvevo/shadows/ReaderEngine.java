/*
 * The reader engine stand-in behind the natives of JniWrapper, Document, ScrManager, ScrImage,
 * ScrSelection, ScrSearch and ScrTTS (see the Shadow* classes). It holds its objects in a table
 * of int handles, reads the book's text (ReaderBook), lays it out into pages of lines for each
 * screen manager from its size and font size, answers positions, locations, properties, the
 * table of contents, search, selections, bookmarks and sentences to speak, draws a page as its
 * lines of text on a plain fill, and calls the Java side back as the real engine does. A PDF
 * keeps its own pages (paginated): each is drawn from the file (PDFBox), fitted to the sheet and
 * cut to the crop the document properties set, and its text is found in the boxes PDFBox gave.
 */
package com.cyvevo.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReaderEngine {

	// Ordinals shared with the Java side (com.cyvevo.bookviewer.lib enums)
	static final int SC_EXT_LIB_STOP = 2, SC_DOCUMENT_LOADED = 4, SC_DOCUMENT_CLOSED = 5, SC_TOC_CHANGED = 6;
	static final int UI_OBJ_SELECTION = 1, UI_OBJ_SEARCH = 2;
	static final int DM_DEFAULT = 0, DM_PAGE = 1, DM_SCREEN = 2, DM_BOOK = 3, DM_SCROLL = 4;
	static final int PG_PAGINATED = 0, PG_SCREENED = 1, PG_FLOW = 2;
	static final int SEL_GENERIC = 0, SEL_BOOKMARK = 1, SEL_SEARCH = 2, SEL_TTS = 3;
	static final int SET_APP = 0, SET_PRF = 1, SET_LIB = 2, SET_DOC = 3;
	/** Bookmark record fields, as BookmarkItem keeps them. */
	static final int F_ANCHOR = 0, F_START = 1, F_STOP = 2, F_TEXT = 3, F_COLOR = 4, F_MARK = 5, F_TIME = 6, F_DELETED = 7;

	private static final Pattern URI_OFFS = Pattern.compile("pbr:/offs\\?char=(\\d+)");
	private static final Pattern URI_PAGE = Pattern.compile("pbr:/(?:page|visual)\\?page=(\\d+)");
	/** A document property of a bookmark's record field, and of a note's element: bm.N.F, el.N.ID. */
	private static final Pattern BOOKMARK_FIELD = Pattern.compile("bm\\.(\\d+)\\.(\\d+)");
	private static final Pattern NOTE_ELEMENT = Pattern.compile("el\\.(\\d+)\\.(\\d+)");

	// Handle table

	private static final Map<Integer, Object> table = new HashMap<Integer, Object>();
	private static int next_handle = 1;

	static synchronized int put(Object o) {
		int h = next_handle++;
		table.put(h, o);
		return h;
	}

	static synchronized Object get(int h) {
		return table.get(h);
	}

	static synchronized void remove(int h) {
		table.remove(h);
	}

	static synchronized boolean isAlive(int h) {
		Object o = table.get(h);
		return o != null && (!(o instanceof Item) || ((Item)o).alive);
	}

	static synchronized void reset() {
		table.clear();
		next_handle = 1;
	}

	/** Objects the engine may drop while the Java side still holds their handle. */
	static class Item {
		int handle;
		boolean alive = true;
	}

	// The library

	static final class Lib {
		final Object jni;
		final File profile;
		final Properties settings = new Properties();
		final Map<String, String> defaults = new HashMap<String, String>();
		final List<Smgr> smgrs = new ArrayList<Smgr>();
		final Handler main = new Handler(Looper.getMainLooper());
		int handle;
		int dpi = 160;
		Doc doc;
		Tts tts;

		Lib(Object jni, String profile_dir) {
			this.jni = jni;
			this.profile = new File(profile_dir);
			defaults.put("prf.css.font_size", "12");
			defaults.put("prf.css.color_preset", "day");
			defaults.put("prf.css.font_style", "unset");
			// screenshots and shared pictures go to a folder other apps can read (the file provider's root)
			File export = new File(Environment.getExternalStorageDirectory(), "Screenshots");
			export.mkdirs();
			defaults.put("prf.export.dir", export.getPath());
			defaults.put("prf.export.shots_count", "1");
			load(settings, settingsFile());
		}

		File settingsFile() {
			return new File(profile, "reader_settings.properties");
		}

		/** Calls a private callback of the JniWrapper. */
		Object call(String name, Object... args) {
			ClassParameter<?>[] ps = new ClassParameter<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				Class<?> c = a instanceof Integer ? int.class : a instanceof Float ? float.class
						: a instanceof Boolean ? boolean.class : String.class;
				ps[i] = ClassParameter.from((Class<Object>)c, a);
			}
			return ReflectionHelpers.callInstanceMethod(jni, name, ps);
		}

		void post(Runnable r) {
			main.post(r);
		}

		String getProperty(String q) {
			if (q.startsWith("doc.")) {
				if (doc == null)
					return "";
				String v = doc.computed(q);
				if (v != null)
					return v;
				v = doc.props.getProperty(q);
				return v == null ? "" : v;
			}
			String v = settings.getProperty(q);
			if (v == null)
				v = defaults.get(q);
			return v == null ? "" : v;
		}

		boolean hasProperty(String q) {
			if (q.startsWith("doc."))
				return doc != null && (doc.computed(q) != null || doc.props.containsKey(q));
			return settings.containsKey(q) || defaults.containsKey(q);
		}

		void setProperty(String q, String v) {
			if (q.startsWith("doc.")) {
				if (doc != null)
					doc.props.setProperty(q, v == null ? "" : v);
			} else {
				settings.setProperty(q, v == null ? "" : v);
			}
			// text style and crop changes take effect on every view at once
			if (q.startsWith("prf.css.") || q.startsWith("doc.cropping_"))
				restyleAll();
		}

		void resetProperty(String q) {
			if (q.startsWith("doc.")) {
				if (doc != null)
					doc.props.remove(q);
			} else {
				settings.remove(q);
			}
			if (q.startsWith("prf.css."))
				restyleAll();
		}

		List<String> listProperties(String prefix) {
			ArrayList<String> res = new ArrayList<String>();
			for (String k : settings.stringPropertyNames())
				if (k.startsWith(prefix) && !res.contains(k))
					res.add(k);
			for (String k : defaults.keySet())
				if (k.startsWith(prefix) && !res.contains(k))
					res.add(k);
			if (doc != null)
				for (String k : doc.props.stringPropertyNames())
					if (k.startsWith(prefix) && !res.contains(k))
						res.add(k);
			java.util.Collections.sort(res);
			return res;
		}

		void save(int role) {
			if (role == SET_DOC) {
				if (doc != null)
					doc.saveProps();
			} else {
				store(settings, settingsFile());
			}
		}

		void restyleAll() {
			for (Smgr s : new ArrayList<Smgr>(smgrs))
				s.relayout();
		}

		/** Books opened, last first. */
		String[] lastBooks() {
			String v = settings.getProperty("lib.last_books", "");
			return v.length() == 0 ? new String[0] : v.split("\n");
		}

		void addLastBook(String path) {
			ArrayList<String> l = new ArrayList<String>();
			l.add(path);
			for (String p : lastBooks())
				if (!p.equals(path) && l.size() < 10)
					l.add(p);
			StringBuilder sb = new StringBuilder();
			for (String p : l)
				sb.append(sb.length() > 0 ? "\n" : "").append(p);
			settings.setProperty("lib.last_books", sb.toString());
			store(settings, settingsFile());
		}

		int[] colors() {
			String preset = getProperty("prf.css.color_preset");
			if ("night".equals(preset) || "gray_invert".equals(preset))
				return new int[] {0xff000000, 0xffd0d0d0};
			if ("newspaper".equals(preset))
				return new int[] {0xfffcf7e5, 0xff303030};
			return new int[] {0xffffffff, 0xff000000};
		}
	}

	static void load(Properties p, File f) {
		if (!f.isFile())
			return;
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void store(Properties p, File f) {
		try {
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// The document

	static final class Element {
		final int type;
		final long id;
		final String mime;
		final byte[] data;

		Element(int type, long id, String mime, byte[] data) {
			this.type = type;
			this.id = id;
			this.mime = mime;
			this.data = data;
		}
	}

	static final class Doc {
		final Lib lib;
		final ReaderBook book;
		final String text;
		final Properties props = new Properties();
		final File props_file;
		final String hash;
		final LinkedHashMap<Integer, String[]> bookmarks = new LinkedHashMap<Integer, String[]>();
		final Map<Integer, List<Element>> elements = new HashMap<Integer, List<Element>>();
		int handle;
		int next_bookmark = 1;
		long next_element = 1;

		Doc(Lib lib, ReaderBook book) {
			this.lib = lib;
			this.book = book;
			this.text = book.text.toString();
			this.hash = md5(book.path);
			this.props_file = new File(new File(lib.profile, "docs"), hash + ".properties");
			load(props, props_file);
			TreeMap<Long, Integer> owners = new TreeMap<Long, Integer>();
			for (String k : props.stringPropertyNames()) {
				Matcher m = BOOKMARK_FIELD.matcher(k);
				if (m.matches()) {
					int id = Integer.parseInt(m.group(1));
					String[] rec = bookmarks.get(id);
					if (rec == null)
						bookmarks.put(id, rec = new String[8]);
					rec[Integer.parseInt(m.group(2))] = props.getProperty(k);
					next_bookmark = Math.max(next_bookmark, id + 1);
				}
				m = NOTE_ELEMENT.matcher(k);
				if (m.matches())
					owners.put(Long.parseLong(m.group(2)), Integer.parseInt(m.group(1)));
			}
			// elements come back in the order they were added, which their ids keep
			for (Map.Entry<Long, Integer> e : owners.entrySet()) {
				String[] v = props.getProperty("el." + e.getValue() + "." + e.getKey()).split(" ", 3);
				List<Element> els = elements.get(e.getValue());
				if (els == null)
					elements.put(e.getValue(), els = new ArrayList<Element>());
				els.add(new Element(Integer.parseInt(v[0]), e.getKey(), v[1], Base64.getDecoder().decode(v[2])));
				next_element = e.getKey() + 1;
			}
		}

		/** Properties worked out from the book itself; null for stored ones. */
		String computed(String q) {
			if (q.equals("doc.book-title"))
				return book.title;
			if (q.equals("doc.format"))
				return book.format;
			if (q.equals("doc.language"))
				return book.language;
			if (q.equals("doc.hash128"))
				return hash;
			if (q.equals("doc.isbn"))
				return "";
			if (q.equals("doc.file"))
				return book.path;
			return null;
		}

		void saveProps() {
			for (String k : new ArrayList<String>(props.stringPropertyNames()))
				if (k.startsWith("bm.") || k.startsWith("el."))
					props.remove(k);
			for (Map.Entry<Integer, String[]> e : bookmarks.entrySet())
				for (int i = 0; i < e.getValue().length; i++)
					props.setProperty("bm." + e.getKey() + "." + i, e.getValue()[i] == null ? "" : e.getValue()[i]);
			// a note's element as "type mime data", the data in Base64
			for (Map.Entry<Integer, List<Element>> e : elements.entrySet())
				for (Element el : e.getValue())
					props.setProperty("el." + e.getKey() + "." + el.id,
							el.type + " " + el.mime + " " + Base64.getEncoder().encodeToString(el.data));
			store(props, props_file);
		}

		/** Layout of the primary view, which page numbers refer to. */
		Smgr primary() {
			Smgr res = null;
			for (Smgr s : lib.smgrs)
				if (s.primary)
					res = s;
			return res;
		}
	}

	static String md5(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					md.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String offsUri(int c) {
		return "pbr:/offs?char=" + c;
	}

	/** Character offset a location uri names; -1 when it names none. */
	static int uriOffset(String uri) {
		if (uri == null)
			return -1;
		Matcher m = URI_OFFS.matcher(uri);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	// Screen managers: the layout of the text into pages of lines

	static final class Page {
		final int[] starts;
		final int[] ends;

		Page(int[] starts, int[] ends) {
			this.starts = starts;
			this.ends = ends;
		}

		int start() {
			return starts.length == 0 ? 0 : starts[0];
		}

		int end() {
			return ends.length == 0 ? 0 : ends[ends.length - 1];
		}
	}

	static final class Smgr extends Item {
		final Lib lib;
		final int display_id;
		final int dmode;
		final int dscale;
		final float scale_page;
		final int width, height, col_width;
		final boolean primary;
		final boolean crop_editor;
		final boolean multi;
		float font_size;
		float font_px;
		int line_h;
		int margin;
		float char_w;
		final List<Page> pages = new ArrayList<Page>();
		int cur_scrn;
		int cur_y;
		final Map<Integer, Img> images = new HashMap<Integer, Img>();
		final List<Sel> sels = new ArrayList<Sel>();

		Smgr(Lib lib, int display_id, int dmode, int dscale, float scale_page, float font_size, int w, int h, int col_w,
				boolean primary, boolean crop_editor) {
			this.lib = lib;
			this.display_id = display_id;
			this.dmode = dmode == DM_DEFAULT ? DM_SCREEN : dmode;
			this.dscale = dscale;
			this.scale_page = scale_page <= 0 ? 1 : scale_page;
			this.width = Math.max(w, 1);
			this.height = Math.max(h, 1);
			this.col_width = col_w > 0 ? col_w : this.width;
			this.primary = primary;
			this.crop_editor = crop_editor;
			this.multi = this.dmode == DM_BOOK && this.col_width * 2 <= this.width;
			this.font_size = font_size > 0 ? font_size : parse(lib.getProperty("prf.css.font_size"), 12);
			layout();
		}

		static float parse(String s, float dflt) {
			try {
				return Float.parseFloat(s);
			} catch (Exception e) {
				return dflt;
			}
		}

		int sheetWidth() {
			return dmode == DM_BOOK ? col_width : width;
		}

		int pagination() {
			return pdf() ? PG_PAGINATED : dmode == DM_SCROLL ? PG_FLOW : PG_SCREENED;
		}

		boolean pdf() {
			return lib.doc != null && lib.doc.book.pdf != null;
		}

		/** Sheet size of screen scrn: the view's (a column's in book mode), in page mode a PDF page's part fitted into it. */
		int[] sheet(int scrn) {
			if (!pdf() || dmode != DM_PAGE)
				return new int[] {sheetWidth(), height};
			float[] m = place(scrn);
			return new int[] {Math.max(1, Math.round(m[4])), Math.max(1, Math.round(m[5]))};
		}

		/**
		 * Where the part of PDF page scrn shown (its crop, except in the crop editor) goes on the
		 * sheet: the part's left, top, right and bottom as page fractions, the width and height it
		 * is drawn at, and its corner, which centres it on a screen's sheet.
		 */
		float[] place(int scrn) {
			float[] r = {0, 0, 1, 1};
			String[] v = lib.getProperty("doc.cropping_rect").split(",");
			if (!crop_editor && Boolean.parseBoolean(lib.getProperty("doc.cropping_enable")) && v.length == 4)
				for (int i = 0; i < 4; i++)
					r[i] = parse(v[i], r[i]);
			float[] size = lib.doc.book.page_sizes.get(scrn);
			float pw = size[0] * (r[2] - r[0]), ph = size[1] * (r[3] - r[1]);
			float f = Math.min(sheetWidth() / pw, height / ph);
			float x = dmode == DM_PAGE ? 0 : (sheetWidth() - pw * f) / 2, y = dmode == DM_PAGE ? 0 : (height - ph * f) / 2;
			return new float[] {r[0], r[1], r[2], r[3], pw * f, ph * f, x, y};
		}

		/** Sheet rect (left, top, right, bottom) of PDF character c placed by m; null where none is drawn. */
		float[] box(int c, float[] m) {
			List<float[]> boxes = lib.doc.book.boxes;
			float[] b = c < boxes.size() ? boxes.get(c) : null;
			if (b == null)
				return null;
			float sx = m[4] / (m[2] - m[0]), sy = m[5] / (m[3] - m[1]);
			return new float[] {m[6] + (b[0] - m[0]) * sx, m[7] + (b[1] - m[1]) * sy, m[6] + (b[2] - m[0]) * sx, m[7] + (b[3] - m[1]) * sy};
		}

		/** Sheet rects of the runs of characters a..b on one line of PDF page scrn. */
		List<float[]> runs(int scrn, int a, int b) {
			float[] m = place(scrn);
			ArrayList<float[]> res = new ArrayList<float[]>();
			float[] run = null;
			for (int c = a; c < b; c++) {
				float[] r = box(c, m);
				if (r == null)
					continue;
				float h = run == null ? 0 : run[3] - run[1];
				if (run != null && Math.abs(r[1] - run[1]) < h / 2 && r[0] >= run[0] && r[0] - run[2] < 2 * h) {
					run[2] = Math.max(run[2], r[2]);
					run[3] = Math.max(run[3], r[3]);
				} else {
					res.add(run = r);
				}
			}
			return res;
		}

		/** Columns of screen scrn in sheet coordinates: of a PDF, its runs of text that overlap across. */
		float[] columns(int scrn) {
			if (!pdf())
				return new float[] {margin, margin, sheetWidth() - margin, height - margin};
			Page p = pages.get(scrn);
			ArrayList<float[]> cols = new ArrayList<float[]>();
			for (float[] r : runs(scrn, p.start(), p.end())) {
				float[] col = r.clone();
				for (float[] c : new ArrayList<float[]>(cols))
					if (c[0] < col[2] && col[0] < c[2]) {
						cols.remove(c);
						col = new float[] {Math.min(c[0], col[0]), Math.min(c[1], col[1]), Math.max(c[2], col[2]), Math.max(c[3], col[3])};
					}
				cols.add(col);
			}
			float[] res = new float[cols.size() * 4];
			for (int i = 0; i < cols.size(); i++)
				System.arraycopy(cols.get(i), 0, res, 4 * i, 4);
			return res;
		}

		/** Wraps the text into lines of the sheet's width and groups them into pages; chapters start a page. */
		void layout() {
			pages.clear();
			font_px = font_size * lib.dpi / 72f;
			line_h = Math.max(1, Math.round(font_px * 1.4f));
			margin = Math.max(4, Math.round(font_px));
			char_w = font_px * 0.5f;
			int cpl = Math.max(8, (int)((sheetWidth() - 2 * margin) / char_w));
			int lpp = Math.max(1, (height - 2 * margin) / line_h);
			String text = lib.doc == null ? "" : lib.doc.text;
			if (pdf()) {
				// a PDF's pages are the file's, each one line of its text
				List<Integer> starts = lib.doc.book.page_starts;
				for (int i = 0; i < starts.size(); i++)
					pages.add(new Page(new int[] {starts.get(i)}, new int[] {i + 1 < starts.size() ? starts.get(i + 1) : text.length()}));
				return;
			}
			java.util.HashSet<Integer> breaks = new java.util.HashSet<Integer>();
			if (lib.doc != null)
				for (ReaderBook.TocEntry e : lib.doc.book.toc)
					breaks.add(e.offset);
			ArrayList<Integer> ls = new ArrayList<Integer>(), le = new ArrayList<Integer>();
			int pos = 0;
			while (pos < text.length()) {
				int nl = text.indexOf('\n', pos);
				if (nl < 0)
					nl = text.length();
				int s = pos;
				if (breaks.contains(s) && !ls.isEmpty())
					flush(ls, le);
				do {
					int e = Math.min(nl, s + cpl);
					if (e < nl) {
						int sp = text.lastIndexOf(' ', e);
						if (sp > s)
							e = sp + 1;
					}
					ls.add(s);
					le.add(e);
					if (ls.size() == lpp)
						flush(ls, le);
					s = e;
				} while (s < nl);
				pos = nl + 1;
			}
			if (!ls.isEmpty() || pages.isEmpty())
				flush(ls, le);
		}

		private void flush(ArrayList<Integer> ls, ArrayList<Integer> le) {
			int[] a = new int[ls.size()], b = new int[le.size()];
			for (int i = 0; i < a.length; i++) {
				a[i] = ls.get(i);
				b[i] = le.get(i);
			}
			pages.add(new Page(a, b));
			ls.clear();
			le.clear();
		}

		/** Lays the text out again (font or colours changed), keeping the place read. */
		void relayout() {
			int c = charAtPos();
			layout();
			setScreen(pageOf(c), 0);
			for (Img img : images.values())
				img.alive = false;
			images.clear();
			final Smgr self = this;
			lib.post(new Runnable() {
				@Override
				public void run() {
					prepare(self);
				}
			});
		}

		int pageOf(int c) {
			for (int i = 0; i < pages.size(); i++)
				if (c < pages.get(i).end() || i == pages.size() - 1)
					return i;
			return 0;
		}

		int charAtPos() {
			Page p = pages.get(cur_scrn);
			int line = Math.max(0, Math.min(p.starts.length - 1, (cur_y - margin) / line_h));
			return p.starts.length == 0 ? 0 : p.starts[line];
		}

		void setScreen(int scrn, int y) {
			cur_scrn = Math.max(0, Math.min(pages.size() - 1, scrn));
			cur_y = y;
			normalize();
		}

		/** Moves an offset past the sheet's height into the following screens (and back). */
		void normalize() {
			while (cur_y >= height && cur_scrn < pages.size() - 1) {
				cur_y -= height;
				cur_scrn++;
			}
			while (cur_y < 0 && cur_scrn > 0) {
				cur_y += height;
				cur_scrn--;
			}
			if (cur_y < 0)
				cur_y = 0;
			if (dmode != DM_SCROLL)
				cur_y = 0;
			if (multi && cur_scrn % 2 != 0)
				cur_scrn--;
		}

		int maxScroll() {
			return Math.max(0, pages.size() * height - height);
		}

		/** Screen the uri names: a character offset, or a (0-based) page. */
		int[] resolve(String uri) {
			int c = uriOffset(uri);
			if (c >= 0) {
				int s = pageOf(c);
				Page p = pages.get(s);
				int y = 0;
				if (dmode == DM_SCROLL)
					for (int i = 0; i < p.starts.length; i++)
						if (p.starts[i] <= c)
							y = i * line_h;
				return new int[] {s, y};
			}
			Matcher m = URI_PAGE.matcher(uri == null ? "" : uri);
			if (m.find())
				return new int[] {Math.min(Integer.parseInt(m.group(1)), pages.size() - 1), 0};
			return null;
		}

		/** Character at a point of a screen; -1 off the text. */
		int charAt(int scrn, int x, int y) {
			if (scrn < 0 || scrn >= pages.size())
				return -1;
			Page p = pages.get(scrn);
			if (pdf()) {
				float[] m = place(scrn);
				for (int c = p.start(); c < p.end(); c++) {
					float[] b = box(c, m);
					if (b != null && x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3])
						return c;
				}
				return -1;
			}
			int line = (y - margin) / line_h;
			if (y < margin || line >= p.starts.length)
				return -1;
			int col = (int)((x - margin) / char_w);
			if (col < 0)
				col = 0;
			int c = p.starts[line] + col;
			return c >= p.ends[line] ? Math.max(p.starts[line], p.ends[line] - 1) : c;
		}

		/** Rects (section, screen, l, t, w, h) of the characters a..b on the screens laid out. */
		int[] rects(int a, int b) {
			ArrayList<int[]> res = new ArrayList<int[]>();
			for (int s = 0; s < pages.size(); s++) {
				Page p = pages.get(s);
				if (p.end() <= a || p.start() >= b)
					continue;
				if (pdf()) {
					for (float[] r : runs(s, Math.max(a, p.start()), Math.min(b, p.end())))
						res.add(new int[] {0, s, Math.round(r[0]), Math.round(r[1]), Math.max(1, Math.round(r[2] - r[0])), Math.max(1, Math.round(r[3] - r[1]))});
					continue;
				}
				for (int i = 0; i < p.starts.length; i++) {
					int l0 = Math.max(a, p.starts[i]), l1 = Math.min(b, p.ends[i]);
					if (l1 <= l0)
						continue;
					res.add(new int[] {0, s, margin + Math.round((l0 - p.starts[i]) * char_w), margin + i * line_h,
							Math.max(1, Math.round((l1 - l0) * char_w)), line_h});
				}
			}
			int[] out = new int[res.size() * 6];
			for (int i = 0; i < res.size(); i++)
				System.arraycopy(res.get(i), 0, out, 6 * i, 6);
			return out;
		}

		int[] pointOf(int c) {
			int s = pageOf(c);
			Page p = pages.get(s);
			if (pdf()) {
				float[] m = place(s), b = null;
				for (int i = c; i < p.end() && b == null; i++)
					b = box(i, m);
				return b == null ? new int[] {0, s, Math.round(m[6]), Math.round(m[7])} : new int[] {0, s, Math.round(b[0]), Math.round(b[1])};
			}
			for (int i = 0; i < p.starts.length; i++)
				if (c >= p.starts[i] && (c < p.ends[i] || i == p.starts.length - 1))
					return new int[] {0, s, margin + Math.round((c - p.starts[i]) * char_w), margin + i * line_h};
			return new int[] {0, s, margin, margin};
		}

		/** Screens the view shows or soon may. */
		List<Integer> neededScreens() {
			ArrayList<Integer> res = new ArrayList<Integer>();
			int from = cur_scrn - (multi ? 2 : 1);
			int to = cur_scrn + (multi ? 3 : 1);
			if (dmode == DM_SCROLL)
				to = cur_scrn + 2;
			for (int s = Math.max(0, from); s <= Math.min(pages.size() - 1, to); s++)
				res.add(s);
			return res;
		}

		/** Draws screen scrn's lines on a plain fill. */
		void render(int scrn, Bitmap bm) {
			int[] colors = lib.colors();
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(colors[0]);
			if (pdf()) {
				renderPdf(scrn, bm);
				return;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(colors[1]);
			paint.setTextSize(font_px);
			Page p = pages.get(scrn);
			String text = lib.doc.text;
			for (int i = 0; i < p.starts.length; i++)
				canvas.drawText(text.substring(p.starts[i], p.ends[i]), margin, margin + (i + 1) * line_h - line_h * 0.25f, paint);
		}

		/** Draws the part of PDF page scrn shown where place puts it, the page rendered by PDFBox. */
		void renderPdf(int scrn, Bitmap bm) {
			float[] m = place(scrn);
			float scale = m[4] / (m[2] - m[0]) / lib.doc.book.page_sizes.get(scrn)[0];
			BufferedImage page;
			try {
				page = new PDFRenderer(lib.doc.book.pdf).renderImage(scrn, scale);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			int x0 = Math.round(m[0] * page.getWidth()), y0 = Math.round(m[1] * page.getHeight());
			int x = Math.round(m[6]), y = Math.round(m[7]);
			int w = Math.min(Math.min(Math.round(m[4]), page.getWidth() - x0), bm.getWidth() - x);
			int h = Math.min(Math.min(Math.round(m[5]), page.getHeight() - y0), bm.getHeight() - y);
			if (w > 0 && h > 0)
				bm.setPixels(page.getRGB(x0, y0, w, h, null, 0, w), 0, w, x, y, w, h);
		}
	}

	/**
	 * Makes the page images of the screens the manager may show (each one reported through
	 * addScrImageCallback), drops the others, and reports the bookmarks on those screens as
	 * selections.
	 */
	static void prepare(Smgr smgr) {
		if (!smgr.alive || smgr.lib.doc == null)
			return;
		List<Integer> needed = smgr.neededScreens();
		for (Map.Entry<Integer, Img> e : new ArrayList<Map.Entry<Integer, Img>>(smgr.images.entrySet()))
			if (!needed.contains(e.getKey())) {
				e.getValue().alive = false;
				smgr.images.remove(e.getKey());
			}
		for (int s : needed) {
			if (smgr.images.containsKey(s))
				continue;
			Img img = new Img(smgr, s);
			img.handle = put(img);
			smgr.images.put(s, img);
			smgr.lib.call("addScrImageCallback", smgr.handle, img.handle);
		}
		Doc doc = smgr.lib.doc;
		for (Map.Entry<Integer, String[]> e : doc.bookmarks.entrySet())
			showBookmark(smgr, e.getKey(), e.getValue());
	}

	/** Reports bookmark id as a selection of the manager, once, unless deleted. */
	static void showBookmark(Smgr smgr, int id, String[] rec) {
		for (Sel s : smgr.sels)
			if (s.type == SEL_BOOKMARK && s.index == id && s.alive)
				return;
		if (rec == null || Boolean.parseBoolean(rec[F_DELETED]))
			return;
		int a = uriOffset(rec[F_START]), b = uriOffset(rec[F_STOP]);
		if (a < 0) {
			a = uriOffset(rec[F_ANCHOR]);
			b = a;
		}
		if (a < 0)
			return;
		Sel sel = new Sel(smgr, SEL_BOOKMARK, id, a, Math.max(a, b));
		sel.handle = put(sel);
		smgr.sels.add(sel);
		smgr.lib.call("addSelectionCallback", smgr.handle, sel.handle);
	}

	static final class Img extends Item {
		final Smgr smgr;
		final int scrn;

		Img(Smgr smgr, int scrn) {
			this.smgr = smgr;
			this.scrn = scrn;
		}
	}

	static final class Sel extends Item {
		final Smgr smgr;
		final int type;
		final int index;
		int start;
		int end;

		Sel(Smgr smgr, int type, int index, int start, int end) {
			this.smgr = smgr;
			this.type = type;
			this.index = index;
			this.start = start;
			this.end = end;
		}

		String[] bookmark() {
			return type == SEL_BOOKMARK && smgr.lib.doc != null ? smgr.lib.doc.bookmarks.get(index) : null;
		}
	}

	static final class Srch extends Item {
		final Smgr smgr;
		final String pattern;
		final boolean match_case;
		final int base;
		final List<Integer> fwd = new ArrayList<Integer>();
		final List<Integer> bak = new ArrayList<Integer>();
		boolean finished;
		int sel_index;
		Sel shown;

		Srch(Smgr smgr, String pattern, boolean match_case) {
			this.smgr = smgr;
			this.pattern = pattern;
			this.match_case = match_case;
			this.base = smgr.pages.get(smgr.cur_scrn).start();
		}

		/** Finds every hit, those from the current page on counting forward. */
		void run() {
			String text = smgr.lib.doc.text;
			String t = match_case ? text : text.toLowerCase(Locale.ROOT);
			String p = match_case ? pattern : pattern.toLowerCase(Locale.ROOT);
			fwd.clear();
			bak.clear();
			for (int i = t.indexOf(p); i >= 0; i = t.indexOf(p, i + 1)) {
				if (i >= base)
					fwd.add(i);
				else
					bak.add(0, i);
			}
			finished = true;
		}

		int hit(int idx) {
			return idx > 0 ? fwd.get(idx - 1) : bak.get(-idx - 1);
		}
	}

	static final class Tts extends Item {
		final Lib lib;
		Smgr smgr;
		boolean initialized;
		boolean started;
		int next;
		int stop;
		int buffered;
		int sentence_id;
		String lang = "";
		private boolean feeding;

		Tts(Lib lib, Smgr smgr) {
			this.lib = lib;
			this.smgr = smgr;
		}

		/** Hands sentences to the speaker while its buffer runs low; the end marker after the last. */
		void feed() {
			if (!started || lib.doc == null || feeding)
				return;
			feeding = true;
			try {
				feedSome();
			} finally {
				feeding = false;
			}
		}

		private void feedSome() {
			String text = lib.doc.text;
			while (buffered < 40 && next < stop) {
				int e = next;
				while (e < stop && ".!?\n".indexOf(text.charAt(e)) < 0)
					e++;
				e = Math.min(e + 1, stop);
				String sentence = text.substring(next, e).trim();
				int s0 = next;
				next = e;
				if (sentence.length() == 0)
					continue;
				int id = ++sentence_id;
				if (smgr != null && smgr.alive) {
					Sel sel = new Sel(smgr, SEL_TTS, id, s0, e);
					sel.handle = put(sel);
					sel.alive = true;
					smgr.sels.add(sel);
					lib.call("addSelectionCallback", smgr.handle, sel.handle);
				}
				buffered += sentence.length();
				lib.call("processScrTTSText", handle, sentence, id);
			}
			if (next >= stop && started) {
				started = false;
				lib.call("processScrTTSText", handle, "", 0x7FFFFF);
			}
		}
	}
}
