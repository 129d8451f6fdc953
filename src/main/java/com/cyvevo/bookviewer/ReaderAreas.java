package com.cyvevo.bookviewer;

import android.content.Context;
import android.graphics.RectF;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which command a touch runs, by where it lands. For each display mode and kind of touch ("tap",
 * "dbl" double tap, flings "ltr", "rtl", "ttb", "btt", drags "vdr", "hdr") a plain holds areas
 * in fractions of the view (0..1); a later area lies over an earlier one. A forced area wins even
 * over a link under the finger. The plains are kept in reader_areas.json of the profile.
 */
public final class ReaderAreas {

	private static final String TAG = "PBRD AREAS";
	private static final String FILE_NAME = "reader_areas.json";

	/** Display modes with their own areas: screen, zoomed page, scroll, auto-scroll. */
	public enum Mode {
		scrn, page, scrl, ascrl
	}

	/** A rect of the view running a command. */
	public static final class Area {
		public final RectF rect;
		public Cmd cmd;
		public boolean forced;

		public Area(float l, float t, float r, float b, Cmd cmd, boolean forced) {
			this.rect = new RectF(l, t, r, b);
			this.cmd = cmd;
			this.forced = forced;
		}
	}

	/** The areas of one mode and kind of touch. */
	public static final class Plain {
		public final Mode mode;
		public final String type;
		public final List<Area> areas = new ArrayList<Area>();

		public Plain(Mode mode, String type) {
			this.mode = mode;
			this.type = type;
		}

		public String getName() {
			return mode.name() + "." + type;
		}

		/** The command of the topmost area holding (x, y); NoOp when none does. */
		Cmd getCommandAt(float x, float y, boolean forced_only) {
			for (int i = areas.size() - 1; i >= 0; i--) {
				Area a = areas.get(i);
				if (forced_only && !a.forced)
					continue;
				if (x >= a.rect.left && x < a.rect.right && y >= a.rect.top && y < a.rect.bottom)
					return a.cmd == null ? Cmd.NoOp : a.cmd;
			}
			return Cmd.NoOp;
		}
	}

	private static ReaderAreas instance;

	private final File file;
	private final ArrayList<Plain> plains = new ArrayList<Plain>();

	private ReaderAreas(File file) {
		this.file = file;
		if (!load())
			makeDefaults();
	}

	public static synchronized ReaderAreas getInstance(Context context) {
		if (instance == null) {
			String dir = GlobalUtils.getProfileDir();
			instance = new ReaderAreas(new File(dir == null ? context.getFilesDir().getPath() : dir, FILE_NAME));
		}
		return instance;
	}

	public List<Plain> getPlains() {
		return Collections.unmodifiableList(plains);
	}

	private Plain getPlain(Mode mode, String type) {
		for (Plain p : plains)
			if (p.mode == mode && p.type.equals(type))
				return p;
		return null;
	}

	/**
	 * The command at (x, y), in fractions of the view, for a touch of kind tp in mode (screen
	 * areas when the mode has none of that kind).
	 */
	public Cmd getCommandAtPos(float x, float y, Mode mode, String tp, boolean forced_only) {
		Plain p = getPlain(mode == null ? Mode.scrn : mode, tp);
		if (p == null && mode != Mode.scrn)
			p = getPlain(Mode.scrn, tp);
		return p == null ? Cmd.NoOp : p.getCommandAt(x, y, forced_only);
	}

	private Plain add(Mode mode, String type) {
		Plain p = new Plain(mode, type);
		plains.add(p);
		return p;
	}

	/**
	 * Left third back, right third forward, the middle for the menus; flings turn pages the way
	 * the finger moves; a double tap zooms; drags along the left edge set the backlight.
	 */
	private void makeDefaults() {
		plains.clear();
		for (Mode m : new Mode[] {Mode.scrn, Mode.page, Mode.scrl}) {
			Plain tap = add(m, "tap");
			tap.areas.add(new Area(0, 0, 1, 1, Cmd.ShowAllBars, false));
			tap.areas.add(new Area(0, 0, 1/3f, 1, Cmd.GoScreenUp, false));
			tap.areas.add(new Area(2/3f, 0, 1, 1, Cmd.GoScreenDn, false));
			add(m, "dbl").areas.add(new Area(0, 0, 1, 1, m == Mode.scrl ? Cmd.NoOp : Cmd.DzoomAuto, false));
			add(m, "ltr").areas.add(new Area(0, 0, 1, 1, Cmd.GoScreenUp, false));
			add(m, "rtl").areas.add(new Area(0, 0, 1, 1, Cmd.GoScreenDn, false));
			add(m, "ttb").areas.add(new Area(0, 0, 1, 1, m == Mode.scrn ? Cmd.GoScreenUp : Cmd.NoOp, false));
			add(m, "btt").areas.add(new Area(0, 0, 1, 1, m == Mode.scrn ? Cmd.GoScreenDn : Cmd.NoOp, false));
			add(m, "vdr").areas.add(new Area(0, 0, 0.1f, 1, Cmd.BacklightBrighter, false));
			add(m, "hdr");
		}
		Plain tap = add(Mode.ascrl, "tap");
		tap.areas.add(new Area(0, 0, 1, 1, Cmd.AutoScrollOff, false));
		tap.areas.add(new Area(0, 0, 1/3f, 1, Cmd.AutoScrollSlower, false));
		tap.areas.add(new Area(2/3f, 0, 1, 1, Cmd.AutoScrollFaster, false));
		add(Mode.ascrl, "vdr").areas.add(new Area(0, 0, 1, 1, Cmd.AutoScrollFaster, false));
	}

	private boolean load() {
		if (!file.isFile())
			return false;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[(int)file.length()];
			int off = 0, n;
			while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0)
				off += n;
			JSONArray arr = new JSONArray(new String(buf, 0, off, "UTF-8"));
			plains.clear();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jp = arr.getJSONObject(i);
				Plain p = add(Mode.valueOf(jp.getString("mode")), jp.getString("type"));
				JSONArray ja = jp.getJSONArray("areas");
				for (int k = 0; k < ja.length(); k++) {
					JSONObject a = ja.getJSONObject(k);
					p.areas.add(new Area((float)a.getDouble("l"), (float)a.getDouble("t"), (float)a.getDouble("r"),
							(float)a.getDouble("b"), Cmd.valueOfString(a.optString("cmd")), a.optBoolean("forced")));
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot read %s", file);
			return false;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
		}
	}

	/** Writes the plains to the profile. */
	public void saveAreas() {
		OutputStream out = null;
		try {
			JSONArray arr = new JSONArray();
			for (Plain p : plains) {
				JSONObject jp = new JSONObject();
				jp.put("mode", p.mode.name());
				jp.put("type", p.type);
				JSONArray ja = new JSONArray();
				for (Area a : p.areas) {
					JSONObject o = new JSONObject();
					o.put("l", a.rect.left);
					o.put("t", a.rect.top);
					o.put("r", a.rect.right);
					o.put("b", a.rect.bottom);
					o.put("cmd", a.cmd == null ? Cmd.NoOp.name() : a.cmd.name());
					o.put("forced", a.forced);
					ja.put(o);
				}
				jp.put("areas", ja);
				arr.put(jp);
			}
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(arr.toString(1).getBytes("UTF-8"));
		} catch (JSONException e) {
			Log.e(TAG, e, "Cannot write %s", file);
		} catch (IOException e) {
			Log.e(TAG, e, "Cannot write %s", file);
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException e) { }
		}
	}
}
