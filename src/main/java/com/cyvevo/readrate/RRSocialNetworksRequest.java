package com.cyvevo.readrate;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * API returns a full list of all supported social networks.
 */
public class RRSocialNetworksRequest extends RRBaseAccessTokenRequest {

	// parameters
	private static final String ICON_SIZE = "icon_size";
	private static final String ICON_THEME = "icon_theme";

	// default values
	private static final RRIconTheme DEFAULT_ICON_THEME = RRIconTheme.COLOR;
	
	/**
	 * @param display display whose density selects the icon size
	 * @param iconTheme icon theme, {@link #DEFAULT_ICON_THEME} if null
	 */
	public RRSocialNetworksRequest(Display display, RRIconTheme iconTheme) {
		super("social-networks", RRMethod.GET);
		
		if (iconTheme == null)
			iconTheme = DEFAULT_ICON_THEME;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		// Density must equal one of the listed dpi values exactly, otherwise SIZE_HDPI is used;
		// since every entry maps to 58, icon_size is always sent as 58.
		addBaseParam(ICON_SIZE, ""+RRIconSize.valOf(displayMetrics.densityDpi).sizeInPx);
		// The enum name goes out lowercased, e.g. MONOCHROME is sent as "monochrome".
		addBaseParam(ICON_THEME, ""+iconTheme.name().toLowerCase());
	}
	
	// types
	
	public static enum RRIconTheme {
		COLOR, MONOCHROME
	}
	
	public static enum RRIconSize {
		SIZE_LDPI(120, 58),
		SIZE_MDPI(160, 58),
		SIZE_HDPI(240, 58),
		SIZE_XDPI(320, 58),
		SIZE_XXDPI(480, 58),
		SIZE_XXXDPI(640, 58)
		;
		
		final int dpi;
		final int sizeInPx;
		
		RRIconSize(int dpi, int sizeInPx) {
			this.dpi = dpi;
			this.sizeInPx = sizeInPx;
		}
		
		/**
		 * Exact match only, with no rounding to the nearest bucket, so a density such as 213 or
		 * 400 falls back to SIZE_HDPI.
		 */
		public static RRIconSize valOf(int dpi) {
			for (RRIconSize iconSize : values())
				if (iconSize.dpi == dpi)
					return iconSize;
			return SIZE_HDPI;
		}
		
	}

}
