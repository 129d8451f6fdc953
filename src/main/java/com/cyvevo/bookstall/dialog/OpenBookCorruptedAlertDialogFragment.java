/*
 * Shows a dialog warning that a book may be corrupted and lets the user dismiss it, open the book
 * anyway, or open it with another app. newInstance stores the title, path, openWith flag and BookT
 * as fragment arguments, and onCreateDialog reads them back to build a custom layout. The
 * other-app button is shown only when at least two activities can view the file. The host activity
 * must implement the listener interface, checked in onAttach, and receives the choice the user
 * makes.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookCorruptedAlertDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
    
    /**
     * Implemented by the host activity; openWith tells it whether to let the user pick the app
     * that opens the file.
     */
    public static interface OnOpenBookCorruptedAlertDialogFragmentListener {
        public void onOpenBook(String filename, boolean openWith, BookT book);
    }
    
    private String bookTitle;
    private String bookPath;
    private boolean openWith;
    private OnOpenBookCorruptedAlertDialogFragmentListener mListener;
    
    /** Create a new instance of OpenBookCorruptedAlertDialogFragment
     * @param title book's title 
     * @param filename book's filename 
     * @param book - BookT */
    public static OpenBookCorruptedAlertDialogFragment newInstance(final String title, final String filename, final boolean openWith, final BookT book) {
        final OpenBookCorruptedAlertDialogFragment dlg = new OpenBookCorruptedAlertDialogFragment();
        final Bundle args = new Bundle();
        args.putString("bookTitle", title);
        args.putString("bookPath", filename);
        args.putBoolean("openWith", openWith);
        args.putParcelable("book", book);
        dlg.setArguments(args);
        return dlg;
    }
    
    /**
     * Fails at attach time with a descriptive ClassCastException when the activity does not
     * implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnOpenBookCorruptedAlertDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOpenBookCorruptedAlertDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These fields are filled only when the dialog is created, and onClick relies on them
        // being set by then.
        bookTitle = getArguments().getString("bookTitle");
        bookPath = getArguments().getString("bookPath");
        openWith = getArguments().getBoolean("openWith", false);
        
        // The app count decides below whether the other-app button is shown.
        final List<ResolveInfo> apps = getAppList(new File(bookPath));
        
        final View customDlgView = getActivity().getLayoutInflater().inflate(R.layout.sa_dlg_open_book_corrupted, null);
        // Icon
        ((ImageView)customDlgView.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.ic_menu_info_details);
        // Title
        ((TextView)customDlgView.findViewById(android.R.id.title)).setText(bookTitle == null ? "" : bookTitle);
        // Message
        ((TextView)customDlgView.findViewById(android.R.id.message)).setText(R.string.book_corrupted_open_msg);
        
        // button 1 - dismiss
        ((Button)customDlgView.findViewById(android.R.id.button1)).setOnClickListener(this);
        
        // button 2 - open with another app, shown only if there is a choice
        if (apps != null && apps.size() >= 2) {
            ((Button)customDlgView.findViewById(android.R.id.button2)).setOnClickListener(this);
        }
        else {
            ((Button)customDlgView.findViewById(android.R.id.button2)).setVisibility(View.GONE);
        }
        
        // button 3 - open anyway
        ((Button)customDlgView.findViewById(android.R.id.button3)).setOnClickListener(this);
        
        // Uses the app's dialog theme with the custom view instead of the fragment's default
        // dialog.
        final Dialog dlg = new Dialog(getSherlockActivity(), R.style.Cyvevo_Theme_Dialog);
        dlg.setContentView(customDlgView);
        
        return dlg;
    }

    @Override 
    public void onClick(View v) {
        switch (v.getId()) {
        case android.R.id.button1:
            dismiss();
            break;
        // button2 always asks the host to open with an app choice; button3 passes on the openWith
        // flag given at creation.
        case android.R.id.button2:
            mListener.onOpenBook(bookPath, true, (BookT)getArguments().getParcelable("book"));
            dismiss();
            break;
        case android.R.id.button3:
            mListener.onOpenBook(bookPath, openWith, (BookT)getArguments().getParcelable("book"));
            dismiss();
            break;
        }
    }

    /**
     * Collects activities that handle ACTION_VIEW for the file, first matching the content URI
     * alone and then the MIME type derived from the file extension, and skips duplicates. It
     * returns an empty list rather than null when nothing matches.
     */
    private List<ResolveInfo> getAppList(final File file) {
        final Intent intent = new Intent (Intent.ACTION_VIEW);
        // The content URI comes from the app's FileProvider, and the intent flag grants read
        // access to it.
        Uri data = FileProvider.getUriForFile(getContext(), "fr.tea.ebookreader.decitre.file", file);
        intent.setData(data);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final PackageManager pm = getActivity().getPackageManager();

        List<ResolveInfo> apps1 = pm.queryIntentActivities(intent, 0);

        final String mimeType = GlobalUtils.getMimeType(Utils.getFileExtension(file.getName()));
        intent.setType(mimeType);

        List<ResolveInfo> apps2 = pm.queryIntentActivities(intent, 0);

        final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();

        if (apps1 != null) {
            for (ResolveInfo ri : apps1)
                apps.add(ri);
        }

        if (apps2 != null) {
            // Duplicates are judged by package and activity name through containsActivity.
            for (ResolveInfo ri : apps2)
                if (!OpenBookWithDialogFragment.containsActivity(apps, ri))
                    apps.add(ri);
        }
        
        return apps;
    }

}
