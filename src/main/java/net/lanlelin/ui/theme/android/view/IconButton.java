package net.lanlelin.ui.theme.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that shows an icon centred, without the platform's button frame.
 */
public class IconButton extends ImageButton {

	public IconButton(Context context) {
		this(context, null);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_INSIDE);
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null)
			setBackgroundDrawable(null);
	}
}
