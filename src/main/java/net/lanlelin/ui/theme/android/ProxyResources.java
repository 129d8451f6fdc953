/*
 * Routes drawable, color, text, view-style and size lookups through the theme, falling back to the
 * base resources. GlobalUtils.readThemeFrom parses the theme once into a static ThemeInfo, and its
 * tables are copied into a per-instance ProxyThemeInfo. updateThemeValues fills named sizes from
 * the activity theme, and getDimension checks these before parsing a literal. Drawables are built
 * recursively: the IDrawable overload picks a variant, and the Variant overload turns icons, state
 * lists, layer lists and shapes into platform drawables.
 */
package net.lanlelin.ui.theme.android;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.DrawableInfo;
import net.lanlelin.ui.theme.model.IDrawable;
import net.lanlelin.ui.theme.model.IView;
import net.lanlelin.ui.theme.model.IconImage;
import net.lanlelin.ui.theme.model.IconInfo;
import net.lanlelin.ui.theme.model.LayerListInfo;
import net.lanlelin.ui.theme.model.StateListInfo;
import net.lanlelin.ui.theme.model.TextInfo;
import net.lanlelin.ui.theme.model.ThemeInfo;

/**
 * The app's resources seen through the theme (assets/themes/default.json): drawables by theme
 * name, app drawables a theme variant replaces, theme colors, texts, view styles, and the sizes
 * the activity's theme attributes give.
 */
public class ProxyResources extends Resources {
	public static final String THEME_DIR = "themes";
	public static final String THEME_FILE = "default.json";
	/**
	 * Group 1 is a signed number with an optional fraction and group 2 an optional unit. No space
	 * is allowed between them, so "12 dp" does not match.
	 */
	private static final Pattern DIMENSION = Pattern.compile("(-?\\d+(?:\\.\\d+)?)(px|dp|dip|sp|pt|mm|in)?");

	public enum VType {
		DIMENSION
	}

	/** A theme attribute, read under a name, with the value it takes when the theme has none. */
	public class ThemeValue {
		final String name;
		final int attr;
		final VType type;
		final String dflt;

		public ThemeValue(String name, int attr, VType type, String dflt) {
			this.name = name;
			this.attr = attr;
			this.type = type;
			this.dflt = dflt;
		}
	}

	private static ThemeInfo theme_info;

	private final String package_name;
	private final ProxyThemeInfo theme;
	/**
	 * Maps theme size names to pixels; updateThemeValues fills it and getDimension reads it first.
	 */
	private final Map<String, Float> theme_values = new HashMap<String, Float>();

	/**
	 * The theme read from the assets once; an empty theme when it can't be read.
	 */
	public static synchronized ThemeInfo getThemeInfo() {
		if (theme_info == null) {
			theme_info = GlobalUtils.readThemeFrom(THEME_DIR, THEME_FILE);
			if (theme_info == null)
				theme_info = new ThemeInfo();
		}
		return theme_info;
	}

	@SuppressWarnings("deprecation")
	public ProxyResources(Resources base) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		package_name = GlobalUtils.getApplication().getPackageName();
		ThemeInfo ti = getThemeInfo();
		theme = new ProxyThemeInfo();
		theme.colors = ti.colors;
		theme.drawables = ti.drawables;
		theme.views = ti.views;
		theme.texts = ti.texts;
		theme.initialize(this, package_name);
	}

	public void updateThemeValues(Resources.Theme th, ThemeValue... values) {
		TypedValue tv = new TypedValue();
		for (ThemeValue v : values) {
			Float px = null;
			// Only a dimension-typed attribute is used. For any other type, an unresolved
			// attribute or a null theme, the code falls back to the default string, which may be a
			// literal or an already stored size name.
			if (th != null && th.resolveAttribute(v.attr, tv, true) && tv.type == TypedValue.TYPE_DIMENSION)
				px = tv.getDimension(getDisplayMetrics());
			if (px == null)
				px = getDimension(v.dflt);
			if (px != null)
				theme_values.put(v.name, px);
		}
	}

	/**
	 * Pixels for "12dp", "1.5sp", "3px", a plain number of pixels, or a theme size name; null
	 * when the value is none of these.
	 */
	public Float getDimension(String dim) {
		if (dim == null)
			return null;
		String d = dim.trim();
		// A stored size name is checked before the literal pattern, so a name wins over parsing.
		Float v = theme_values.get(d);
		if (v != null)
			return v;
		Matcher m = DIMENSION.matcher(d);
		if (!m.matches())
			return null;
		float num = Float.parseFloat(m.group(1));
		// No unit means pixels, so "3" and "3px" both give 3. As an example, "12dp" at density 2.0
		// gives 24.0 and "-1.5" gives -1.5 pixels.
		String unit = m.group(2) == null ? "px" : m.group(2);
		int tu = unit.equals("dp") || unit.equals("dip") ? TypedValue.COMPLEX_UNIT_DIP
				: unit.equals("sp") ? TypedValue.COMPLEX_UNIT_SP
				: unit.equals("pt") ? TypedValue.COMPLEX_UNIT_PT
				: unit.equals("mm") ? TypedValue.COMPLEX_UNIT_MM
				: unit.equals("in") ? TypedValue.COMPLEX_UNIT_IN : TypedValue.COMPLEX_UNIT_PX;
		return TypedValue.applyDimension(tu, num, getDisplayMetrics());
	}

	/** A color literal or a theme color name; null when it is neither. */
	public Integer getColor(String value) {
		if (value == null)
			return null;
		Integer argb = ColorInfo.ColorDeserializer.parseColor(value);
		// A parsed value counts as a literal only when it starts with '#'. Any other text that
		// parses is first looked up as a theme color name, and the parsed value is used only when
		// no such name exists.
		if (argb != null && value.trim().startsWith("#"))
			return argb;
		ColorInfo ci = theme.getColorForName(value.trim());
		return ci != null ? Integer.valueOf(ci.value_argb) : argb;
	}

	/** The theme text of that name in the interface language, or null. */
	public String getText(String name) {
		TextInfo.Translation tr = theme.getTranslationForName(name);
		return tr == null ? null : tr.text;
	}

	public IView.Variant getViewStyle(String name, String[] flags) {
		return theme.getViewVariantForName(name, flags);
	}

	/**
	 * The theme drawable of that name, in the variant the flags pick, or else the app drawable of
	 * that name; null when there is neither.
	 */
	public Drawable getDrawable(String name, String[] flags) {
		if (name == null)
			return null;
		IDrawable.Variant v = theme.getVariantForName(name, flags);
		Drawable d = v == null ? null : makeDrawable(v, flags);
		if (d != null)
			return d;
		// The app drawable is loaded through the overridden getDrawable(int, Theme), so a theme
		// variant tied to that id can still replace it.
		int id = getIdentifier(name, "drawable", package_name);
		return id == 0 ? null : getDrawable(id, null);
	}

	@Override
	public Drawable getDrawable(int id, Resources.Theme th) throws NotFoundException {
		// The lookup passes null flags. When the theme has no variant for the id, or the variant
		// builds nothing, the platform drawable is returned.
		IDrawable.Variant v = theme.getVariantForId(id, null);
		Drawable d = v == null ? null : makeDrawable(v, null);
		return d != null ? d : super.getDrawable(id, th);
	}

	private Drawable makeDrawable(IDrawable dr, String[] flags) {
		IDrawable.Variant v = dr.name != null ? theme.getVariantForName(dr.name, flags) : null;
		// The named variant is kept only when it belongs to this drawable; otherwise the first
		// variant is used.
		if (v == null || v.parent != dr) {
			List<? extends IDrawable.Variant> vars = dr.getVariants();
			v = vars.isEmpty() ? null : vars.get(0);
		}
		// An icon without variants still gets an empty variant so its images can be loaded.
		if (v == null && dr instanceof IconInfo)
			v = new IDrawable.Variant();
		if (v == null)
			return null;
		// The parent is set before recursing because the Variant overload dispatches on
		// getParent().
		v.parent = dr;
		return makeDrawable(v, flags);
	}

	private Drawable makeDrawable(IDrawable.Variant v, String[] flags) {
		IDrawable dr = v.getParent();
		if (dr instanceof IconInfo) {
			for (IconImage img : ((IconInfo) dr).images) {
				// The first image with a nonzero resid wins. It is loaded through super, so the id
				// does not pass back through the theme override.
				if (img.resid != 0)
					return super.getDrawable(img.resid, null);
			}
			return null;
		} else if (dr instanceof StateListInfo) {
			StateListDrawable sl = new StateListDrawable();
			for (StateListInfo.StateInfo st : ((StateListInfo.Variant) v).states) {
				Drawable d = st.drawable == null ? null : makeDrawable(st.drawable, flags);
				// A missing drawable becomes a transparent ColorDrawable, so the state entry still
				// matches and shows nothing.
				sl.addState(stateSet(st.flags), d == null ? new ColorDrawable(0) : d);
			}
			return sl;
		} else if (dr instanceof LayerListInfo) {
			List<Drawable> layers = new ArrayList<Drawable>();
			List<LayerListInfo.LayerInfo> infos = new ArrayList<LayerListInfo.LayerInfo>();
			for (LayerListInfo.LayerInfo li : ((LayerListInfo) dr).layers) {
				Drawable d = li.drawable == null ? null : makeDrawable(li.drawable, flags);
				// Layers that build nothing are dropped, and infos is kept in step so that inset
				// index i below belongs to layer i.
				if (d != null) {
					layers.add(d);
					infos.add(li);
				}
			}
			LayerDrawable ld = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
			for (int i = 0; i < infos.size(); i++) {
				List<String> offs = infos.get(i).offsets;
				// Offsets apply only when there are exactly four, in left, top, right, bottom
				// order; otherwise the layer is left uninset.
				if (offs != null && offs.size() == 4)
					ld.setLayerInset(i, px(offs.get(0)), px(offs.get(1)), px(offs.get(2)), px(offs.get(3)));
			}
			return ld;
		} else if (dr instanceof DrawableInfo) {
			DrawableInfo di = (DrawableInfo) dr;
			DrawableInfo.Variant dv = (DrawableInfo.Variant) v;
			GradientDrawable gd = new GradientDrawable();
			gd.setShape("oval".equals(di.shape) ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
			Integer color = getColor(dv.color);
			gd.setColor(color == null ? 0 : color);
			Integer stroke = getColor(dv.stroke_color);
			// A stroke is drawn only for a color that resolves. Its width is at least 1 pixel, so
			// a missing or zero width still shows.
			if (stroke != null)
				gd.setStroke(Math.max(1, px(dv.stroke_width)), stroke);
			if (dv.corner_radius != null)
				gd.setCornerRadius(px(dv.corner_radius));
			if (di.shape_width != null || di.shape_height != null)
				gd.setSize(di.shape_width == null ? -1 : px(di.shape_width), di.shape_height == null ? -1 : px(di.shape_height));
			return gd;
		}
		return null;
	}

	private int px(String dim) {
		Float v = getDimension(dim);
		// Rounds to the nearest pixel and gives 0 when the value does not parse: "1.5dp" at
		// density 1.5 gives 2.25, then 2.
		return v == null ? 0 : Math.round(v);
	}

	private static int[] stateSet(List<String> flags) {
		int[] set = new int[flags.size()];
		int n = 0;
		for (String f : flags) {
			// A leading '!' negates the state, so the entry matches only when that state is
			// absent.
			boolean neg = f.startsWith("!");
			String s = neg ? f.substring(1) : f;
			int attr = s.equals("pressed") ? android.R.attr.state_pressed
					: s.equals("checked") ? android.R.attr.state_checked
					: s.equals("selected") ? android.R.attr.state_selected
					: s.equals("focused") ? android.R.attr.state_focused
					: s.equals("enabled") ? android.R.attr.state_enabled : 0;
			// Unknown names are skipped and the result is trimmed to n, so ["pressed", "!enabled",
			// "hover"] gives {state_pressed, -state_enabled}.
			if (attr != 0)
				set[n++] = neg ? -attr : attr;
		}
		int[] ret = new int[n];
		System.arraycopy(set, 0, ret, 0, n);
		return ret;
	}
}
