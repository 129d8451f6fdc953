package com.cyvevo.bookstall.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A dialog that reports the button pressed, by its text resource, with its code and the data it
 * was given (under "inputData") to whichever of its target fragment or activity takes
 * OnBaseDialogCallback.
 */
public class BaseDialogFragment extends SherlockDialogFragment {
    protected static final String ARG_CODE = "code";
    protected static final String ARG_INPUT_DATA = "inputData";

    public interface OnBaseDialogCallback {
        void onDialogResult(int code, int result, Bundle data);
    }

    protected static Bundle makeArgs(int code, Bundle inData) {
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        if (inData != null) {
            args.putBundle(ARG_INPUT_DATA, inData);
        }
        return args;
    }

    public int getCode() {
        return getArguments().getInt(ARG_CODE);
    }

    protected void sendResult(int result) {
        Bundle data = new Bundle();
        Bundle inData = getArguments().getBundle(ARG_INPUT_DATA);
        if (inData != null) {
            data.putParcelable(ARG_INPUT_DATA, inData);
        }
        Fragment target = getTargetFragment();
        if (target instanceof OnBaseDialogCallback) {
            ((OnBaseDialogCallback) target).onDialogResult(getCode(), result, data);
        } else if (getActivity() instanceof OnBaseDialogCallback) {
            ((OnBaseDialogCallback) getActivity()).onDialogResult(getCode(), result, data);
        }
    }
}
