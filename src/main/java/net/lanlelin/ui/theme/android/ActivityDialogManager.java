/*
 * Turns configuration objects into Android fragments, dialogs and widgets, creating each one once
 * and caching it in a map keyed by the config object's identity until the item detaches. The
 * constructor registers theme sizes and computes the icon and cell grid metrics from the theme and
 * screen; widgets use these to size themselves. Actions travel from a UI item up through its
 * parents and then to the activity, after which every UI fragment is refreshed. Property lookups
 * follow the same parent chain, and the JEXL engine reaches them through a "prop" function
 * namespace.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.dialog.WidgetDialog;
import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.android.widget.ButtonWidget;
import net.lanlelin.ui.theme.android.widget.GroupCellGrid;
import net.lanlelin.ui.theme.android.widget.GroupDisk;
import net.lanlelin.ui.theme.android.widget.GroupHorizontal;
import net.lanlelin.ui.theme.android.widget.GroupStack;
import net.lanlelin.ui.theme.android.widget.GroupVertical;
import net.lanlelin.ui.theme.android.widget.LabelWidget;
import net.lanlelin.ui.theme.android.widget.SeekerWidget;
import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IActivityCfg;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.ITopObjectCfg;
import net.lanlelin.ui.theme.model.IWidget;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public abstract class ActivityDialogManager implements IDialogManager {

    public final FragmentActivity activity;
    protected final IActivityCfg config;
    /**
     * Compares keys by reference, so two config objects with equal contents still get separate UI
     * items; each config object maps to at most one live item.
     */
    private final Map<GUIObject, IAndroidUiItem> uiItems;
    private final JexlEngine parserEngine;
    private final JexlContext parserContext;

    public final int ICON_MARG;
    public final int ICON_SIZE;
    public final int CELL_SIZE;
    public final int DISPLAY_WIDTH;
    public final int DISPLAY_HEIGHT;
    public final int HORZ_MAX_CELLS;
    public final int VERT_MAX_CELLS;
    public final int HORZ_CUT_CELLS;
    public final int VERT_CUT_CELLS;
    public final int CENTER_MAX_CELLS;
    public final int CENTER_CUT_CELLS;

    private Toast toast;
    private String toast_text;
    private long toast_time;

    public ActivityDialogManager(IAndroidUiActivity uiactivity) {
        activity = uiactivity.asActivity();
        config = uiactivity.getConfig();
        uiItems = new IdentityHashMap<GUIObject, IAndroidUiItem>();
        Map<String, Object> funcs = new TreeMap<String, Object>();
        funcs.put("prop", new PropertyHelper());
        parserEngine = new JexlEngine(null, null, funcs, new AndroidParserLogger());
        parserContext = new MapContext();

        // The activity's resources must be a ProxyResources, otherwise this cast throws; each
        // theme size is registered with a fallback value used when the theme lacks the attribute.
        ProxyResources res = (ProxyResources) activity.getResources();
        ProxyResources.VType tpDim = ProxyResources.VType.DIMENSION;

        res.updateThemeValues(activity.getTheme(), //
            res.new ThemeValue("szTS", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTS], tpDim, "11sp"), //
            res.new ThemeValue("szTN", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTN], tpDim, "14sp"), //
            res.new ThemeValue("szTM", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTM], tpDim, "16sp"), //
            res.new ThemeValue("szTL", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTL], tpDim, "19sp"), //
            res.new ThemeValue("szIp", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIp], tpDim, "12dp"), //
            res.new ThemeValue("szIc", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIc], tpDim, "32dp"), //
            res.new ThemeValue("szIs", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIs], tpDim, "48dp"), //
            res.new ThemeValue("szIm", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIm], tpDim, "4dp"), //
            res.new ThemeValue("szC", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szC], tpDim, "28dp"), //
            res.new ThemeValue("sz1", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz1], tpDim, "56dp"), //
            res.new ThemeValue("sz2", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz2], tpDim, "112dp"), //
            res.new ThemeValue("sz3", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz3], tpDim, "168dp"), //
            res.new ThemeValue("sz4", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz4], tpDim, "224dp"), //
            res.new ThemeValue("sz5", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz5], tpDim, "280dp"), //
            res.new ThemeValue("sz6", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz6], tpDim, "336dp")
        );
        // Starts at 25dp and uses the platform's status_bar_height dimension when the platform
        // defines it.
        int navBarHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics()));
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            navBarHeight = res.getDimensionPixelSize(resId);
        navBarHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics()));
		resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            navBarHeight = res.getDimensionPixelSize(resId);
        DisplayMetrics dm = res.getDisplayMetrics();
        TypedArray themeValues = activity.obtainStyledAttributes(R.styleable.NetAppsSizes);
        // Theme dimensions fall back to 4dp and 48dp when absent.
        ICON_MARG = themeValues.getDimensionPixelSize(R.styleable.NetAppsSizes_szIm, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,  dm));
        ICON_SIZE = themeValues.getDimensionPixelSize(R.styleable.NetAppsSizes_szIs, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,  dm));
        // Half an icon, rounded up, plus one margin: with ICON_SIZE 96 and ICON_MARG 8, (97)/2 + 8
        // = 56 pixels.
        CELL_SIZE = (ICON_SIZE + 1) / 2 + ICON_MARG;
        themeValues.recycle();

        Display disp = activity.getWindowManager().getDefaultDisplay();
        int w = DISPLAY_WIDTH = disp.getWidth();
        int h = DISPLAY_HEIGHT = disp.getHeight();
        // When the display reports less height than the metrics, the difference is taken off the
        // usable width as well as the height; e.g. metrics 1920 high and display 1800 give
        // voidSize 120, h 1800, w widthPixels minus 120.
        if (DISPLAY_HEIGHT < dm.heightPixels) {
            int voidSize = dm.heightPixels - DISPLAY_HEIGHT;
            h = dm.heightPixels - voidSize;
            w = dm.widthPixels - voidSize;
        }
        h -= navBarHeight;
        // A strip 4.5 cells long is cut from the longer side for the "cut" counts; with CELL_SIZE
        // 56 that is 252 pixels.
        int horvlen = (int)(4.5f * CELL_SIZE);

        HORZ_MAX_CELLS = w / CELL_SIZE;
        VERT_MAX_CELLS = h / CELL_SIZE;
        if (w > h) { // landscape
            HORZ_CUT_CELLS = (w - horvlen) / CELL_SIZE;
            VERT_CUT_CELLS = VERT_MAX_CELLS;
        } else { // portrait
            HORZ_CUT_CELLS = HORZ_MAX_CELLS;
            // Example with w 1080, h 1700, CELL_SIZE 56: HORZ_MAX 19, VERT_MAX 30, portrait cut
            // gives VERT_CUT (1700-252)/56 = 25, CENTER_MAX 19, CENTER_CUT 19.
            VERT_CUT_CELLS = (h - horvlen) / CELL_SIZE;
        }
        CENTER_MAX_CELLS = Math.min(HORZ_MAX_CELLS, VERT_MAX_CELLS);
        CENTER_CUT_CELLS = Math.min(HORZ_CUT_CELLS, VERT_CUT_CELLS);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public IAndroidUiActivity getUiActivity() {
        return (IAndroidUiActivity)activity;
    }

    @Override
    public JexlEngine getParserEngine() {
        return parserEngine;
    }

    @Override
    public JexlContext getParserContext() {
        return parserContext;
    }

    @Override
    public boolean isDraggingDialog(IAndroidUiDialog dlg) {
        return false;
    }

    @Override
    public void stopDraggingDialog() {
    }

    @Override
    public Event fireAction(Action act, IAndroidUiItem item) {
        // The event is returned even when act is null, in which case no listener sees it and
        // nothing is refreshed.
        Event event = new Event(act);
        if (act != null) {
            IAndroidUiItem takenBy = item;
            // Every listener on the chain from item up to the root receives the event, whether or
            // not an earlier one processed or cancelled it.
            while (takenBy != null) {
                if (takenBy instanceof AppsEventListener) {
                    ((AppsEventListener)takenBy).onAppsEvent(event);
                }
                takenBy = takenBy.getGuiParent();
            }
            // if event was not taken by child(ren)
            if ((activity instanceof AppsEventListener) && !event.cancelled && !event.processed)
                ((AppsEventListener)activity).onAppsEvent(event);
            // All visible UI fragments are refreshed after any non-null action so they reflect
            // state the action may have changed.
            updateAll();
        }
        return event;
    }

    @Override
    public IPropertyInfo resolveAppsProperty(String name, IAndroidUiItem item) {
        // The nearest ancestor that knows the name wins; with a null item only the activity is
        // consulted.
        while (item != null) {
            if (item instanceof IPropertyProvider) {
                IPropertyInfo pi = ((IPropertyProvider)item).getAppsPropertyInfo(name);
                if (pi != null)
                    return pi;
            }
            item = item.getGuiParent(); // get next ancestor
        }
        if (activity instanceof IPropertyProvider) {
            IPropertyInfo pi = ((IPropertyProvider)activity).getAppsPropertyInfo(name);
            if (pi != null)
                return pi;
        }
        return null;
    }

    @Override
    public int getCellSize() {
        return CELL_SIZE;
    }

    @Override
    public int getIconSize() {
        return ICON_SIZE;
    }

    @Override
    public int getIconMarg() {
        return ICON_MARG;
    }

    @Override
    public int calcWidgetSize(int cells, boolean normalized) {
        // Normalized sizes span whole cells; otherwise a margin is removed on each side, e.g. 3
        // cells of 56 with margin 8 give 168 or 152.
        return normalized ? CELL_SIZE * cells : CELL_SIZE * cells - ICON_MARG * 2;
    }

    @Override
    public String getTranslation(String expr) {
        return GlobalUtils.getTranslation(expr);
    }

    @Override
    public String getTranslationRaw(String expr) {
        return GlobalUtils.getTranslationRaw(expr);
    }

    @Override
    public IFragmentCfg getFragmentConfig(String name) {
        if (name == null || name.length() == 0)
            return null;
        ITopObjectCfg cfg = config;
        // Searches this config's objects first and then each parent level, returning the first
        // object whose name or obj_name matches and whose type is a fragment config; a name match
        // of the wrong type does not stop the search.
        while (cfg != null) {
            for (ITopObjectCfg ocfg : cfg.objects) {
                if ((name.equals(ocfg.name) || name.equals(ocfg.obj_name)) && ocfg instanceof IFragmentCfg)
                    return (IFragmentCfg)ocfg;
            }
            cfg = cfg.parent;
        }
        return null;
    }

    @Override
    public IDialogCfg getDialogConfig(String name) {
        if (name == null || name.length() == 0)
            return null;
        ITopObjectCfg cfg = config;
        while (cfg != null) {
            for (ITopObjectCfg ocfg : cfg.objects) {
                if ((name.equals(ocfg.name) || name.equals(ocfg.obj_name)) && ocfg instanceof IDialogCfg)
                    return (IDialogCfg)ocfg;
            }
            cfg = cfg.parent;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public IAndroidUiFragment makeFragment(IFragmentCfg dlgCfg) {
        if (dlgCfg == null)
            return null;
        // Reuses the instance already created for this exact config object.
        AndroidFragment inst = (AndroidFragment)uiItems.get(dlgCfg);
        if (inst == null) {
            try {
                String name, type = dlgCfg.type;
                Class<AndroidFragment> dlgcls;
                // A dot after the first character marks a fully qualified class name; otherwise
                // the name is resolved in the dialog package.
                if (dlgCfg.clazz.indexOf('.') > 0) {
                    dlgcls = (Class<AndroidFragment>)Class.forName(dlgCfg.clazz);
                } else {
                    name = "net.lanlelin.ui.theme.android.dialog." + dlgCfg.clazz;
                    dlgcls = (Class<AndroidFragment>)Class.forName(name);
                }
                inst = dlgcls.newInstance();
                // Cached before preAttach runs, so the instance remains registered even if
                // preAttach throws; any failure is printed and the method may return null.
                uiItems.put(dlgCfg, inst);
                inst.preAttach(this, dlgCfg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (IAndroidUiFragment)inst;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IAndroidUiDialog makeDialog(IDialogCfg dlgCfg) {
        if (dlgCfg == null)
            return null;
        AndroidDialog inst = (AndroidDialog)uiItems.get(dlgCfg);
        if (inst == null) {
            try {
                String name, type = dlgCfg.type;
                // A dialog config without a class name falls back to a generic WidgetDialog.
                if (!TextUtils.isEmpty(dlgCfg.clazz)) {
                    Class<AndroidDialog> dlgcls;
                    if (dlgCfg.clazz.indexOf('.') > 0) {
                        dlgcls = (Class<AndroidDialog>)Class.forName(dlgCfg.clazz);
                    } else {
                        name = "net.lanlelin.ui.theme.android.dialog." + dlgCfg.clazz;
                        dlgcls = (Class<AndroidDialog>)Class.forName(name);
                    }
                    inst = dlgcls.newInstance();
                } else {
                    inst = new WidgetDialog();
                }
                uiItems.put(dlgCfg, inst);
                inst.preAttach(this, dlgCfg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (IAndroidUiDialog)inst;
    }

    @Override
    public IAndroidUiDialog showDialog(IDialogCfg dlgCfg) {
        if (dlgCfg == null)
            return null;
        AndroidDialog dlg = (AndroidDialog)makeDialog(dlgCfg);
        if (dlg == null)
            return null;
        // A cached dialog may have lost its activity link since it was first made, so it is
        // attached to this manager again before being shown.
        if (dlg.getUiActivity() == null)
            dlg.preAttach(this, dlg.getConfig());
        if (!dlg.isVisible()) {
            try {
                FragmentManager fmgr = activity.getSupportFragmentManager();
                if (!dlg.isUiAdded()) {
                    // The first showing adds the fragment under the config name as its tag; later
                    // showings only unhide it. commitAllowingStateLoss lets this run even after
                    // the activity saved its state, at the price of the change not being restored.
                    fmgr.beginTransaction().add(dlg.asFragment(), dlgCfg.name).commitAllowingStateLoss();
                    dlg.setUiAdded(true);
                } else {
                    fmgr.beginTransaction().show(dlg.asFragment()).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            dlg.showDialog();
        return dlg;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AndroidWidget makeWidget(IAndroidUiParent parent, IWidget wgCfg) {
        if (wgCfg == null)
            return null;
        AndroidWidget inst = (AndroidWidget)uiItems.get(wgCfg);
        if (inst == null) {
            try {
                String name, type = wgCfg.type;
                Class<AndroidWidget> wgcls;
                if (!TextUtils.isEmpty(wgCfg.clazz)) {
                    if (wgCfg.clazz.indexOf('.') > 0) {
                        wgcls = (Class<AndroidWidget>)Class.forName(wgCfg.clazz);
                    } else {
                        name = "net.lanlelin.ui.theme.android.widget." + wgCfg.clazz;
                        wgcls = (Class<AndroidWidget>)Class.forName(name);
                    }
                    inst = wgcls.newInstance();
                } else {
                    // Without a class name the widget type picks a built-in class; "menuitem"
                    // reuses LabelWidget, and an unknown type throws, which the catch below turns
                    // into a null result.
                    if ("button".equals(type))
                        inst = new ButtonWidget();
                    else if ("label".equals(type))
                        inst = new LabelWidget();
                    else if ("menuitem".equals(type))
                        inst = new LabelWidget();
                    else if ("horizontal".equals(type))
                        inst = new GroupHorizontal();
                    else if ("vertical".equals(type))
                        inst = new GroupVertical();
                    else if ("disk".equals(type))
                        inst = new GroupDisk();
                    else if ("cells".equals(type))
                        inst = new GroupCellGrid();
                    else if ("stack".equals(type))
                        inst = new GroupStack();
                    else if ("seeker".equals(type)) {
                        inst = new SeekerWidget();
                    }
                    else
                        throw new IllegalStateException("Unknown class for widget of type: " + type);
                }
                uiItems.put(wgCfg, inst);
                AndroidWidget.initialize(inst, parent, this, wgCfg);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return inst;
    }

    @Override
    public IAndroidUiItem getUiItemOf(GUIObject cfg) {
        return cfg == null ? null : uiItems.get(cfg);
    }

    @Override
    public IAndroidUiItem getUiItemOf(String cfgName) {
        if (cfgName == null || cfgName.length() == 0)
            return null;
        // Entries match only when their name field refers to the same string instance as the
        // interned argument; the scan is linear and returns the first match in the map's iteration
        // order.
        String iName = cfgName.intern();
        Iterator<Map.Entry<GUIObject, IAndroidUiItem>> it = uiItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<GUIObject, IAndroidUiItem> e = it.next();
            if (e.getKey().name == iName)
                return e.getValue();
        }
        return null;
    }

    @Override
    public final boolean isDialogShown(IDialogCfg dlgCfg) {
        if (dlgCfg != null) {
            IAndroidUiItem cfgItem = uiItems.get(dlgCfg);
            if (cfgItem != null) {
                IAndroidUiFragment dlg = cfgItem.getGuiFragment();
                // A dialog that was never made or has no fragment counts as not shown.
                if (dlg != null)
                    return dlg.asFragment().isVisible();
            }
        }
        return false;
    }

    @Override
    public final void closeDialog(IDialogCfg dlgCfg) {
        if (dlgCfg != null) {
            IAndroidUiItem cfgItem = uiItems.get(dlgCfg);
            if (cfgItem != null) {
                IAndroidUiFragment dlg = cfgItem.getGuiFragment();
                if (dlg != null)
                    dlg.close();
            }
        }
    }

    @Override
    public void updateAll() {
        // Only fragments currently held by the support FragmentManager and implementing
        // IAndroidUiFragment are updated; getFragments can return null.
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        if (list != null) {
            for (Fragment f : list) {
                if (f instanceof IAndroidUiFragment) {
                    ((IAndroidUiFragment)f).update();
                }
            }
        }
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
        if (toast != null) {
            toast.cancel();
            // Dropping the toast makes the next showToast create a fresh one.
            toast = null;
        }
    }

    @Override
    public void onDialogAttach(IAndroidUiDialog dlg) {
        // Registers dialogs that attach without going through makeDialog, such as ones the system
        // recreates, so later lookups reuse them; an existing entry is kept.
        if (!uiItems.containsKey(dlg.getConfig()))
            uiItems.put(dlg.getConfig(), dlg);
    }

    @Override
    public void onDialogStart(IAndroidUiDialog dlg) {
    }

    @Override
    public void onDialogStop(IAndroidUiDialog dlg) {
    }

    @Override
    public void onUiItemDetach(IAndroidUiItem uiItem) {
        // After removal, the next make call for this config builds a new instance.
        uiItems.remove(uiItem.getConfig());
    }

    @Override
    public void showToast(String text) {
        if (toast != null) {
            long ct = AnimationUtils.currentAnimationTimeMillis();
            // Messages arriving within one second of the last one are stacked, newest first: "A"
            // then "B" 400 ms later shows "B\nA". Each call resets the timer, so a steady stream
            // keeps accumulating.
            if (ct - toast_time < 1000)
                toast_text = text + "\n" + toast_text;
            else
                toast_text = text;
            toast.setText(toast_text);
        } else {
            // The application context is used so the toast does not hold on to the activity.
            toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast_text = text;
        }
        toast.show();
        toast_time = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Registered under the "prop" namespace of the JEXL engine, so expressions can call prop:get
     * and prop:has; with no item, lookups reach only the activity.
     */
    public class PropertyHelper {

        /**
         * Only the enclosing manager creates this helper, once, in its constructor.
         */
        private PropertyHelper() {
        }

        public Object get(String name) {
            IPropertyInfo pi = resolveAppsProperty(name, null);
            return pi != null ? pi.getValue() : null;
        }

        public void set(String name, Object value) {
        }

        public boolean has(String name) {
            // True whenever the activity supplies property info for the name, even if its value is
            // null.
            IPropertyInfo pi = resolveAppsProperty(name, null);
            return pi != null;
        }
    }
}
