/*
 * Builds lookup indexes over a theme's parsed colors, drawables, views and texts, and answers
 * queries against them. initialize clears every index and walks the theme's own lists, resolving
 * drawable and icon resource names to ids with Resources.getIdentifier. append then merges another
 * theme's lists into the same indexes, checking icon files against a zip bundle held only for that
 * call. An identity map guards each walk, so a drawable reached through several state or layer
 * lists is handled once. Name lookups pick a variant whose flags match the request exactly,
 * falling back to one that has only optional flags.
 */
package net.lanlelin.ui.theme.android;

import android.content.res.Resources;
import android.util.SparseArray;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.DrawableInfo;
import net.lanlelin.ui.theme.model.IDrawable;
import net.lanlelin.ui.theme.model.IView;
import net.lanlelin.ui.theme.model.IconImage;
import net.lanlelin.ui.theme.model.IconInfo;
import net.lanlelin.ui.theme.model.LayerListInfo;
import net.lanlelin.ui.theme.model.ResourcesInfo;
import net.lanlelin.ui.theme.model.StateListInfo;
import net.lanlelin.ui.theme.model.TextInfo;

public class ProxyThemeInfo extends ResourcesInfo {
	/**
	 * Zip bundle of the theme being appended; set only for the duration of append.
	 */
	private ZipFile bundle;
	private final Map<String, ColorInfo> name_to_color_map = new HashMap<String, ColorInfo>();
	/**
	 * Lists are grouped by parent, with the most recently processed parent's variants first; see
	 * processVariant.
	 */
	private final Map<String, List<IDrawable.Variant>> name_to_ivar_map = new HashMap<String, List<IDrawable.Variant>>();
	/**
	 * A later variant resolving to the same id overwrites the earlier entry.
	 */
	private final SparseArray<IDrawable.Variant> res_to_ivar_map = new SparseArray<IDrawable.Variant>();
	/**
	 * Keyed by each image's resource id, so one icon can appear under several ids.
	 */
	private final SparseArray<IconInfo> res_to_icon_map = new SparseArray<IconInfo>();
	private final Map<String, List<IView.Variant>> name_to_widget_map = new HashMap<String, List<IView.Variant>>();
	/**
	 * One translation per text name, preferring the default language; see processTexts.
	 */
	private final Map<String, TextInfo.Translation> name_to_transl_map = new HashMap<String, TextInfo.Translation>();
	/**
	 * Used as an identity set, each key mapped to itself; cleared at the start and end of every
	 * initialize and append pass.
	 */
	private final IdentityHashMap<Object, Object> processed_elements_map = new IdentityHashMap<Object, Object>();
	
	
	/**
	 * Runs each color's state flags through sortFlags and registers the color by name. For a name
	 * already registered, only value and value_argb of the existing entry are overwritten, so the
	 * first definition keeps its states and object identity. Colors with a null or empty name are
	 * processed but never registered.
	 */
	public void defineColors(Collection<ColorInfo> colors) {		
		for (ColorInfo color: colors) {
			if (color.states != null) {
				for (ColorInfo.StateInfo si: color.states) {
					si.flags = sortFlags(si.flags);
				}
				// An empty states list is stored as null.
				if (color.states.size() == 0)
					color.states = null;
			}
			if (color.name != null && color.name.length() != 0) {
				if (name_to_color_map.containsKey(color.name)) {					
					ColorInfo ci = name_to_color_map.get(color.name);
					ci.value = color.value;
					ci.value_argb = color.value_argb;
				} else {
					name_to_color_map.put(color.name, color);
				}
			}
		}
	}
	
	/**
	 * Returns true if element was already seen in this pass, otherwise records it and returns
	 * false; comparison is by identity, not equals.
	 */
	private boolean checkAlreadyProcessed(Object element) {
		if (processed_elements_map.containsKey(element)) {
			return true;
		} else {
			processed_elements_map.put(element, element);
			return false;
		}
	}
	
	
	private void processVariant(IDrawable.Variant dvar, IDrawable parent, Resources res, String package_name) {
		dvar.parent = parent;
		dvar.flags = sortFlags(dvar.flags);
		String name = parent.name;
		if (dvar.rname != null && dvar.rname.length() > 0) {
			// Interning lets the != test below compare against the literal none by identity; a
			// rname of none is kept but never resolved.
			dvar.rname = dvar.rname.intern();
			if (dvar.rname != "none") {
		        dvar.resid = res.getIdentifier(dvar.rname, "drawable", package_name);
		        // getIdentifier returns 0 when no such drawable exists, and such variants stay out
		        // of the id index.
		        if (dvar.resid != 0) {
		        	res_to_ivar_map.put(dvar.resid, dvar);
		        }
			}
		}
		if (name != null && name.length() > 0) {
			List<IDrawable.Variant> lst = name_to_ivar_map.get(name);
			if (lst == null) {
				lst  = new ArrayList<IDrawable.Variant>();
				name_to_ivar_map.put(name, lst);
			}
			// Inserts after the parent's variants when they lead the list, or at the front for a
			// new parent. For example, [A1, A2] plus P1 gives [P1, A1, A2], and then P2 gives [P1,
			// P2, A1, A2].
			int idx;
			for (idx = 0; idx < lst.size(); idx++) {
				if (lst.get(idx).parent != parent)
					break;
			}
			lst.add(idx, dvar);
		}
	}
	
	
	/**
	 * Same name grouping as the drawable overload; no resource id is resolved, so res and
	 * package_name go unused.
	 */
	private void processVariant(IView.Variant variant, IView parent, Resources res, String package_name) {
		variant.parent = parent;
		variant.flags = sortFlags(variant.flags);
		String name = parent.name;
		if (name != null && name.length() > 0) {
			List<IView.Variant> lst = name_to_widget_map.get(name);
			if (lst == null) {
				lst  = new ArrayList<IView.Variant>();
				name_to_widget_map.put(name, lst);
			}
			int idx;
			for (idx = 0; idx < lst.size(); idx++) {
				if (lst.get(idx).parent != parent)
					break;
			}
			lst.add(idx, variant);
		}
	}
	
	
	/**
	 * Returns true if drawable was already handled in this pass, false after processing it. Its
	 * variants are indexed first, then per-type work runs: nested state-list and layer drawables
	 * recurse, and dimension strings are passed through checkDimension.
	 */
	private boolean processIDrawable(IDrawable drawable, Resources res, String package_name, boolean append) {
		if (checkAlreadyProcessed(drawable))
			return true;
	
		if (drawable.name != null)
			drawable.name = drawable.name.intern();
		for (IDrawable.Variant variant: drawable.getVariants()) {
			processVariant(variant, drawable, res, package_name);
		}
				
		if (drawable instanceof IconInfo) {
			IconInfo ii = (IconInfo) drawable;
			for (IconImage img: ii.images) {
				img.parent_icon = ii;
				// On initialize, image files are discarded and images are indexed by resource id.
				// An image with an empty rname keeps whatever resid it already had.
				if (!append) {
					img.file = null;
					if (img.rname != null && img.rname.length() > 0) {
				        img.resid = res.getIdentifier(img.rname, "drawable", package_name);
					}
			        if (img.resid != 0) {
			        	res_to_icon_map.put(img.resid, ii);
			        }	
				} else {
					// On append, the icon with the same name is looked up in this theme's own
					// drawables so that bundle images can be added to it.
					IconInfo my_icon = null;
					for (IDrawable dr: drawables) {
						if (!(dr instanceof IconInfo))
							continue;
						IconInfo mi = (IconInfo) dr;
						if (mi.name != null && mi.name.length() > 0) {
							if (mi.name.equals(ii.name)) {
								my_icon = mi;
								break;
							}
						}
					}
					if (img.file != null) {
						// A file is kept only if it names an existing entry of the current bundle;
						// otherwise it is cleared.
						if (img.file.length() == 0 || bundle == null || bundle.getEntry(img.file) == null) {
							img.file = null;
						} else {
							if (my_icon != null && my_icon.images != null) {
								// Inserts before the first image without a file, so file-backed
								// images come first; for example, files [a, null] plus b gives [a,
								// b, null].
								int idx;
								for (idx = 0; idx < my_icon.images.size(); idx++) {
									if (my_icon.images.get(idx).file == null)
										break;
								}
								my_icon.images.add(idx, img);
							}
						}
					}
				}
			}
		} else if (drawable instanceof StateListInfo) {
			StateListInfo sl = (StateListInfo) drawable;
			for (StateListInfo.Variant variant: sl.variants) {
				for (StateListInfo.StateInfo st: variant.states) {
					st.flags = sortFlags(st.flags);
					if (st.drawable != null) {
						processIDrawable(st.drawable, res, package_name, append);
					}
				}
			}
		} else if (drawable instanceof LayerListInfo) {
			LayerListInfo ll = (LayerListInfo) drawable;
			for (LayerListInfo.LayerInfo layer: ll.layers) {
				if (layer.drawable != null) {
					processIDrawable(layer.drawable, res, package_name, append);
				}
				if (layer.offsets != null) {
					// At most four offsets are checked. If checkDimension rejects any of them by
					// returning null, the whole offsets list is dropped.
					for (int i = 0; i < 4 && i < layer.offsets.size(); i++) {
						String offs = checkDimension(layer.offsets.get(i), false);
						if (offs == null) {
							layer.offsets = null;
							break;
						}
						layer.offsets.set(i, offs);
					}
				}
			} 
		} else if (drawable instanceof DrawableInfo) {
			DrawableInfo dr = (DrawableInfo) drawable;
			dr.shape_width = checkDimension(dr.shape_width, false);
			dr.shape_height = checkDimension(dr.shape_height, false);
			for (DrawableInfo.Variant variant: dr.variants) {
				variant.stroke_width = checkDimension(variant.stroke_width, false);
			}
		}
		
		if (drawable.shadow != null) {
			for (int i = 0; i < drawable.shadow.size(); i++) {
				// A single rejected shadow value discards the whole shadow list.
				String dim = checkDimension(drawable.shadow.get(i), false);
				if (dim == null) {
					drawable.shadow = null;
					break;
				}
				drawable.shadow.set(i, dim);
			}
		}
		return false;
	}
	
	private boolean processIView(IView view, Resources res, String package_name, boolean append) {
		if (checkAlreadyProcessed(view))
			return true;
		
		if (view.name != null)
			view.name = view.name.intern();
		for (IView.Variant variant: view.getVariants()) {
			processVariant(variant, view, res, package_name);
		}
		return false;
	}
	
	private void processTexts(ArrayList<TextInfo> texts, Resources res) {
		// The default language comes from the app property, falling back to the device locale's
		// language and then to "en".
		String default_lang = GlobalUtils.getAppPropertyValue("app.gui.language");
		if (default_lang == null || default_lang.length() == 0)
			default_lang = res.getConfiguration().locale.getLanguage();
		if (default_lang == null || default_lang.length() == 0)
			default_lang = "en";
		else
			default_lang = default_lang.intern();
		
		for (TextInfo txt: texts) {
			if (checkAlreadyProcessed(txt))
				continue;
			if (txt.name == null)
				continue;
			txt.name = txt.name.intern();
			for (TextInfo.Translation tr: txt.translations) {
				// The first translation seen for a name is kept unless a later one is in the
				// default language, which replaces it. For example, de, en, fr with default en
				// leaves en, and during append only a default-language translation overrides an
				// existing name.
				if (!name_to_transl_map.containsKey(txt.name)) {
					name_to_transl_map.put(txt.name, tr);
				} else if (tr.lang == default_lang) {
					name_to_transl_map.put(txt.name, tr);
				}
			}
		}
	}
	
	
	/**
	 * Clears every index and rebuilds them from this theme's inherited lists: colors first, then
	 * drawables, views and texts.
	 */
	void initialize(Resources res, String package_name) {
		name_to_color_map.clear();
		name_to_ivar_map.clear();
		res_to_ivar_map.clear();
		res_to_icon_map.clear();
		name_to_widget_map.clear();
		name_to_transl_map.clear();
		
		// Cleared before and after the pass so identity marks never carry over between passes and
		// no elements are left held by the map.
		processed_elements_map.clear();
		defineColors(colors);
		
		for (IDrawable drawable: drawables) {
			processIDrawable(drawable, res, package_name, false); 
		}
		for (IView view: views) {
			processIView(view, res, package_name, false); 
		}
		processTexts(texts, res);
		
		processed_elements_map.clear();
	}
	
	/**
	 * Merges another theme into these indexes without clearing them, so its colors, translations
	 * and variants add to or take precedence over existing entries. Icon images are checked
	 * against bundle, which is held only during this call.
	 */
	void append(ProxyThemeInfo theme, ZipFile bundle, Resources res, String package_name) {
		processed_elements_map.clear();
		this.bundle = bundle;
		defineColors(theme.colors);
		for (IDrawable drawable: theme.drawables) {
			processIDrawable(drawable, res, package_name, true); 
		}
		for (IView view: theme.views) {
			processIView(view, res, package_name, true); 
		}
		processTexts(theme.texts, res);
		processed_elements_map.clear();
		this.bundle = null;
	}
	
	public IconInfo getIconForId(int id) {
		return res_to_icon_map.get(id);
	}
	
	/**
	 * Finds the variant indexed under id. If flags are given, it is replaced by the first sibling,
	 * in the parent's getVariants order, that compareFlags0 accepts. With no match, or a null
	 * arr_flags, the indexed variant is returned.
	 */
	public IDrawable.Variant getVariantForId(int id, String [] arr_flags) {
		IDrawable.Variant dv = res_to_ivar_map.get(id);
		if (dv != null && arr_flags != null) {
			List<String> req_flags = Arrays.asList(arr_flags);
			for (IDrawable.Variant variant: dv.getParent().getVariants()) {
				if (compareFlags0(variant.flags, req_flags)) {
					dv = variant;
					break;
				}
			}
		}
		return dv;
	}
	
	// Flags written in parentheses, like "(x)", are optional for a variant
	private boolean ignorableFlag(String variant_flag) {
		// Requiring length above 2 means a bare "()" is not treated as optional.
		return variant_flag.length() > 2 &&
			variant_flag.charAt(0) == '(' && 
			variant_flag.charAt(variant_flag.length() - 1) == ')';
	}
	
	/**
	 * True when every non-optional variant flag is requested and every requested flag appears
	 * among the variant's flags. For example, variant [a, (b)] matches [a] and [a, (b)], but not
	 * [a, b], because b is not written as (b).
	 */
	private boolean compareFlags0(List<String> var_flags, List<String> req_flags) {
		boolean result = false;
		for (String vf: var_flags) {
			if (ignorableFlag(vf))
				continue;
			boolean found = false;
			for (String rf: req_flags) {
				if (vf.equals(rf)) {
					found = true;
					break;
				}
			}
			if (!found) { // variant flag was not requested
				return result;
			}
		}
		// All non-ignorable variant flags present in requested flags
		
		for (String rf: req_flags) {
			boolean found = false;
			for (String vf: var_flags) {
				if (vf.equals(rf)) {
					found = true;
					break;
				}
			}
			if (!found) { // requested flag missing in variant
				return result;
			}
		}
	
		return true;
	}
	/**
	 * True when the variant has only optional flags, regardless of the request; serves as the
	 * fallback default.
	 */
	private boolean compareFlags1(List<String> var_flags, List<String> req_flags) {
		for (String vf: var_flags) {
			if (ignorableFlag(vf))
				continue;
			return false;
		}
		return true;
	}
	
	/**
	 * First looks for an exact flag match in list order, then for the first variant with only
	 * optional flags; returns null when the name is unknown or nothing fits. A null arr_flags
	 * counts as requesting no flags, and appended themes win because their variants lead each
	 * list.
	 */
	public IDrawable.Variant getVariantForName(String name, String [] arr_flags) {
		List<IDrawable.Variant> lst = name_to_ivar_map.get(name);
		if (lst == null || lst.size() == 0)
			return null;
		List<String> req_flags = arr_flags == null ? Collections.<String>emptyList() : Arrays.asList(arr_flags);
		for (IDrawable.Variant variant: lst) {
			if (compareFlags0(variant.flags, req_flags)) {
				return variant;
			}
		}
		for (IDrawable.Variant variant: lst) {
			if (compareFlags1(variant.flags, req_flags)) {
				return variant;
			}
		}
		return null;
	}
	
	/**
	 * Same two-pass selection as getVariantForName, over view variants.
	 */
	public IView.Variant getViewVariantForName(String name, String [] arr_flags) {
		List<IView.Variant> lst = name_to_widget_map.get(name);
		if (lst == null || lst.size() == 0)
			return null;
		List<String> req_flags = arr_flags == null ? Collections.<String>emptyList() : Arrays.asList(arr_flags);
		for (IView.Variant variant: lst) {
			if (compareFlags0(variant.flags, req_flags)) {
				return variant;
			}
		}
		for (IView.Variant variant: lst) {
			if (compareFlags1(variant.flags, req_flags)) {
				return variant;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a name with no stored translation.
	 */
	public TextInfo.Translation getTranslationForName(String name) {
		return name_to_transl_map.get(name);
	}
	
	public ColorInfo getColorForName(String name) {
		return name_to_color_map.get(name);
	}
}
