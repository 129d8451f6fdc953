/*
 * Stores the message, button resources and timeout in the fragment arguments in newInstance, then
 * builds a platform alert from them in onCreateDialog. Each button's click reports its own
 * resource id through sendResult, and a positive timeout posts a delayed dismissal on a handler of
 * the creating thread.
 */
package com.cyvevo.bookstall.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * A message with up to two buttons, given by their text resources (0 for none). The button
 * pressed is reported by its text resource. A timeout above 0 closes the dialog after that many
 * milliseconds, like a toast.
 */
public class ToastDialog extends BaseDialogFragment {
    /**
     * Created along with the fragment, so the delayed dismissal runs on the thread that built the
     * fragment, which needs a looper.
     */
    private final Handler mHandler = new Handler();

    public static ToastDialog newInstance(int code, String title, CharSequence message,
            int button1, int button2, long timeout) {
        // Passes no input data, so sendResult adds no inputData bundle to the result.
        return newInstance(code, title, message, button1, button2, timeout, null);
    }

    public static ToastDialog newInstance(int code, String title, CharSequence message,
            int button1, int button2, long timeout, Bundle inData) {
        ToastDialog dlg = new ToastDialog();
        Bundle args = makeArgs(code, inData);
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putInt("button1", button1);
        args.putInt("button2", button2);
        args.putLong("timeout", timeout);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = args.getString("title");
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getCharSequence("message"));
        final int button1 = args.getInt("button1");
        final int button2 = args.getInt("button2");
        // The result reported is the button's string resource id, not the platform's which value,
        // so a callback compares it with the resources it passed in.
        if (button1 != 0) {
            builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    sendResult(button1);
                }
            });
        }
        if (button2 != 0) {
            builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    sendResult(button2);
                }
            });
        }
        long timeout = args.getLong("timeout");
        if (timeout > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    // The dialog may already be closed or detached when the delay ends;
                    // dismissAllowingStateLoss also lets it close after the activity saved its
                    // state.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }
            }, timeout);
        }
        return builder.create();
    }
}
