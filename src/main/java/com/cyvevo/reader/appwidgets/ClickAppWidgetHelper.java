package com.cyvevo.reader.appwidgets;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invisible activity the widget covers start: opens the book file of the intent's data in the
 * reader, then closes.
 */
public class ClickAppWidgetHelper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.cyvevo.util.Utils.launchReaderFromIntent(getIntent(), this);
		finish();
	}
}
