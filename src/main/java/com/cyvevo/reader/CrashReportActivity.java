/*
 * Adds a checkbox to the crash report dialog. Ticking it sets a mail-to address in the crash
 * reporter's config, and unticking clears it. Either change then rebuilds the report senders, so
 * that email delivery follows the box.
 */
package com.cyvevo.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyvevo.opds.R;

import org.acra.ACRA;
import org.acra.CrashReportDialog;

public class CrashReportActivity extends CrashReportDialog {
	@Override
	protected View buildCustomView(Bundle savedInstanceState) {
		// The parent's view must be a LinearLayout, or this cast throws; the checkbox is appended
		// as its last child.
		LinearLayout root = (LinearLayout) super.buildCustomView(savedInstanceState);
		CheckBox check = new CheckBox(this);
		check.setText(R.string.acra_send_report_dialog_by_email);
		// Only the top padding changes, to 10 pixels; the other three sides keep the checkbox's
		// own padding.
		check.setPadding(check.getPaddingLeft(), 10, check.getPaddingRight(), check.getPaddingBottom());
		root.addView(check);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ACRA.getConfig().setMailTo("crash-reports@reports.example");
				} else {
					ACRA.getConfig().setMailTo(null);
				}
				// Rebuilds the default senders from the config just changed, so the new mail-to
				// value is what the next send uses.
				ACRA.getErrorReporter().setDefaultReportSenders();
			}
		});
		return root;
	}
}
