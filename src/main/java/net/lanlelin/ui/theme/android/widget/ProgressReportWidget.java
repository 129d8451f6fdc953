package net.lanlelin.ui.theme.android.widget;

import android.text.Html;
import android.widget.Toast;

/**
 * A widget that reports the progress of what the user does with it (for example the page a
 * drag would jump to) in a short message that the next report replaces.
 */
public class ProgressReportWidget extends AndroidWidget {
	private Toast toast;

	/** The text may hold simple HTML such as &lt;b&gt;. */
	public void reportProgress(String html) {
		if (getActivity() == null)
			return;
		CharSequence text = Html.fromHtml(html);
		if (toast == null)
			toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
		else
			toast.setText(text);
		toast.show();
	}

	@Override
	public void onStop() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		super.onStop();
	}
}
