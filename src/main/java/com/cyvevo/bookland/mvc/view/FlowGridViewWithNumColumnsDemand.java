/*
 * List view that picks its column count from the screen width instead of a fixed setting. The
 * library calls setupNumColumns, which asks getOrderedColumnsNum for a count and falls back to the
 * parent's own setup when that count is zero. The count comes from the default display of the
 * application-wide context, not the view's own context.
 */
package com.cyvevo.bookland.mvc.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.huewu.pla.lib.MultiColumnListView;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;

/**
 * Multi column list view whose column count is derived from the screen width.
 */
public class FlowGridViewWithNumColumnsDemand extends MultiColumnListView {

    public FlowGridViewWithNumColumnsDemand(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        OSTLogger.d("constructor without style called");
    }

    public FlowGridViewWithNumColumnsDemand(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        OSTLogger.d("constructor with style called");
    }

    @Override
    protected void setupNumColumns() {

        int colNum = getOrderedColumnsNum(getContext());
        if (colNum > 0) {

            setupNumColumns(colNum, true);
        } else {

            // Zero means the display could not be read, so the library's own column rule is used.
            super.setupNumColumns();
        }

    }

    /**
     * 
     * @param context
     * @return columns number, or ZERO on any error
     */
    public int getOrderedColumnsNum(Context context) {
        // Stays zero if the metrics are unusable or any step throws; setupNumColumns treats zero
        // as no answer.
        int colNum = 0;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) ApplicationContainer.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getMetrics(dm);

            int screenWidthPx, screenHeightPx;
            // Display.getSize exists from API 13; older devices use the deprecated width and
            // height getters instead.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                screenWidthPx = size.x;
                screenHeightPx = size.y;
            } else {
                screenWidthPx = display.getWidth(); // deprecated
                screenHeightPx = display.getHeight();
            }

            // A zero density or size would give a useless or infinite quotient, so the count is
            // left at zero.
            if (dm.densityDpi != 0 && screenWidthPx != 0 && screenHeightPx != 0) {
                // Width is divided by 160 times the density scale. For example, 1080 px at density
                // 3.0 gives 1080 / 480 = 2.25, which the ceiling below turns into 3 columns.
                float sw = (float) screenWidthPx / ((float) DisplayMetrics.DENSITY_DEFAULT * dm.density);
                // a partially filled column still counts as a whole column
                colNum = (int) Math.ceil(sw);
            }
        } catch (Exception e) {
            OSTLogger.e("Could not get colums count", e);
        }
        return colNum;
    }
}
