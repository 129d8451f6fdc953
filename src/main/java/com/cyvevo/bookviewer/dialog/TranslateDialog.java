/*
 * Holds the latest translation text in a field, and update() copies it into the view. The pinned
 * and hidden states belong to the StateActivity: the pin toggle mirrors the activity's state and
 * writes changes back to it. Closing unpins first.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.StateActivity;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * Shows the text sent for translation. While pinned it stays open, and each new selection is
 * sent to it.
 */
public class TranslateDialog extends AndroidDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private String text = "";

	public TranslateDialog() {
		super(R.layout.translate_dialog);
	}

	@Override
	public int getGravity() {
		return Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
	}

	/** Puts the text in the dialog; with show set, a hidden pinned dialog shows again. */
	public void setTranslationText(String text, boolean show) {
		// Null is stored as an empty text.
		this.text = text == null ? "" : text;
		if (show && getActivity() instanceof StateActivity)
			((StateActivity) getActivity()).setTranslationHidden(false);
		update();
	}

	@Override
	public void update() {
		if (getContentView() != null) {
			TextView tv = (TextView) getContentView().findViewById(R.id.tv_translation);
			tv.setText(text);
			CompoundButton pin = (CompoundButton) getContentView().findViewById(R.id.cmd_pin);
			// The listener is detached while the state is set, so that the programmatic change
			// does not call setTranslationPinned back.
			pin.setOnCheckedChangeListener(null);
			pin.setChecked(getActivity() instanceof StateActivity && ((StateActivity) getActivity()).isTranslationPinned());
			pin.setOnCheckedChangeListener(this);
			// Set here, since the content view exists only once update finds it.
			getContentView().findViewById(R.id.cmd_close).setOnClickListener(this);
		}
		super.update();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (getActivity() instanceof StateActivity)
			((StateActivity) getActivity()).setTranslationPinned(checked);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cmd_close) {
			if (getActivity() instanceof StateActivity)
				((StateActivity) getActivity()).setTranslationPinned(false);
			close();
		}
	}
}
