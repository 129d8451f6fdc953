package net.lanlelin.ui.theme.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.android.widget.GroupDisk;
import net.lanlelin.ui.theme.android.widget.GroupHorizontal;
import net.lanlelin.ui.theme.android.widget.GroupVertical;
import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IView;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * Styling helpers that read the theme config of a dialog or widget.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The config's "layout" when the widget can take it; else the layout its group asks for
	 * (VERT in a vertical group, DISK in a disk, HORZ otherwise) when it can take that; else its
	 * first layout.
	 */
	public static LayoutMode bestLayoutMode(AndroidWidget widget) {
		List<LayoutMode> modes = widget.getLayoutModes();
		LayoutMode want = widget.getConfig() == null ? LayoutMode.AUTO
				: LayoutMode.valueOfString(widget.getConfig().getString("layout", null));
		if (want != LayoutMode.AUTO && modes.contains(want))
			return want;
		IAndroidUiParent parent = widget.getGuiParent();
		want = parent instanceof GroupVertical ? LayoutMode.VERT
				: parent instanceof GroupDisk ? LayoutMode.DISK
				: parent instanceof GroupHorizontal ? LayoutMode.HORZ : LayoutMode.HORZ;
		if (modes.contains(want))
			return want;
		return modes.isEmpty() ? LayoutMode.AUTO : modes.get(0);
	}

	/** Sets the view's background to the config's "background" drawable, when it has one. */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, IAndroidUiItem item, GUIObject cfg) {
		if (view == null || cfg == null || !cfg.hasOther("background"))
			return;
		view.setBackgroundDrawable(makeDrawable(view.getContext(), cfg.getString("background", null), null));
	}

	/**
	 * Gives a button the config's "icon" (a seeker takes it as its thumb) and "background".
	 */
	public static void styleButton(IAndroidUiItem parent, View view, GUIObject cfg) {
		if (view == null || cfg == null)
			return;
		if (cfg.hasOther("icon")) {
			Drawable icon = makeDrawable(view.getContext(), cfg.getString("icon", null), null);
			if (view instanceof Seeker)
				((Seeker) view).setThumbDrawable(icon);
			else if (view instanceof ImageView)
				((ImageView) view).setImageDrawable(icon);
		}
		setBackground(view, parent, cfg);
	}

	/**
	 * A drawable for "#color", a theme drawable name or an app drawable name; null for none.
	 */
	public static Drawable makeDrawable(Context ctx, String name, String[] flags) {
		if (name == null || name.length() == 0)
			return null;
		if (name.startsWith("#")) {
			Integer argb = ColorInfo.ColorDeserializer.parseColor(name);
			return argb == null ? null : new ColorDrawable(argb);
		}
		Resources res = ctx.getResources();
		if (res instanceof ProxyResources)
			return ((ProxyResources) res).getDrawable(name, flags);
		int id = res.getIdentifier(name, "drawable", ctx.getPackageName());
		return id == 0 ? null : res.getDrawable(id);
	}

	/** A color literal or theme color name, or dflt. */
	public static int getColor(Context ctx, String value, int dflt) {
		Resources res = ctx.getResources();
		Integer argb = res instanceof ProxyResources ? ((ProxyResources) res).getColor(value)
				: ColorInfo.ColorDeserializer.parseColor(value);
		return argb == null ? dflt : argb;
	}

	/** Pixels for a dimension such as "2dp" or a theme size name; 0 for anything else. */
	public static float getDimension(Context ctx, String value) {
		Resources res = ctx.getResources();
		Float px = null;
		if (res instanceof ProxyResources)
			px = ((ProxyResources) res).getDimension(value);
		else if (value != null && value.trim().endsWith("dp"))
			px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(value.trim().replace("dp", "")), res.getDisplayMetrics());
		return px == null ? 0 : px;
	}

	/**
	 * Applies the theme view style named by the config's key (or dflt_style) to the text view:
	 * its text color, size and style.
	 */
	public static void styleTextView(Context ctx, GUIObject cfg, String key, String dflt_style, TextView tv) {
		if (tv == null)
			return;
		String name = cfg == null ? dflt_style : cfg.getString(key, dflt_style);
		Resources res = ctx.getResources();
		if (name == null || !(res instanceof ProxyResources))
			return;
		IView.Variant st = ((ProxyResources) res).getViewStyle(name, null);
		if (st == null)
			return;
		if (st.text_color != null)
			tv.setTextColor(getColor(ctx, st.text_color, tv.getCurrentTextColor()));
		if (st.text_size != null)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(ctx, st.text_size));
		if (st.text_style != null) {
			int style = (st.text_style.contains("bold") ? Typeface.BOLD : 0) | (st.text_style.contains("italic") ? Typeface.ITALIC : 0);
			tv.setTypeface(Typeface.defaultFromStyle(style));
		}
		if (st.background != null)
			tv.setBackgroundDrawable(makeDrawable(ctx, st.background, null));
	}

	/** A long press shows the view's content description. */
	public static void showDescriptionOnLongClick(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CharSequence descr = v.getContentDescription();
				if (descr == null || descr.length() == 0)
					return false;
				Toast.makeText(v.getContext(), descr, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/**
	 * The value of a JEXL condition for the item; dflt when there is none or it fails. A string
	 * result counts as true when it is "true", a number when it is not 0.
	 */
	public static boolean evalCondition(IAndroidUiItem item, String expr, boolean dflt) {
		if (expr == null || expr.length() == 0)
			return dflt;
		try {
			IDialogManager mgr = item.getDlgMgr();
			Object v = mgr.getParserEngine().createExpression(expr).evaluate(mgr.getParserContext());
			if (v instanceof Boolean)
				return (Boolean) v;
			if (v instanceof Number)
				return ((Number) v).doubleValue() != 0;
			return v != null && Boolean.parseBoolean(v.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return dflt;
		}
	}

	/**
	 * A text of the config: after '=' a JEXL expression, else a theme text name, else the words
	 * in the interface language (res/xml-LANG/translations.xml), else the words themselves.
	 */
	public static String getText(IAndroidUiItem item, String text) {
		if (text == null)
			return "";
		IDialogManager mgr = item.getDlgMgr();
		if (text.startsWith("=")) {
			try {
				Object v = mgr.getParserEngine().createExpression(text.substring(1)).evaluate(mgr.getParserContext());
				return v == null ? "" : v.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		Resources res = mgr.getActivity().getResources();
		String tr = res instanceof ProxyResources ? ((ProxyResources) res).getText(text) : null;
		return tr != null ? tr : mgr.getTranslation(text);
	}
}
