/*
 * Shows one book's details, taken from the hosting BookInfoActivity, as a vertical list of
 * labelled property rows separated by dividers. Users can edit some rows in place, copy any row to
 * the clipboard, and act on the book from the options menu. Each row pairs a read-only TextView
 * with a hidden EditText that share one ET_Tag: a long press switches to the editor, and losing
 * focus switches back. Edits to tagged rows, favourite toggles and hiding each send a
 * SetTagBookRequestTask carrying one tag change. A Handler runs deferred UI work, and a broadcast
 * receiver, registered from onAttach to onDetach, keeps the sync menu item current.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.info.SetTagStruct;
import com.cyvevo.bookstall.simpleandroid.client.SetTagBookRequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookInfoFragment extends SherlockFragment implements View.OnClickListener, View.OnLongClickListener {
    private final String TAG = "BookStall";
    /**
     * Values for Message.what read by mHandler's switch; any other value only reaches the menu
     * invalidation at the end of handleMessage.
     */
    private static final int MSG_IS_FAVORITE = 1202;
    private static final int MSG_SHORTCUT_CREATED = 1203;
    private static final int MSG_FINISH = 1204;
    private static final int MSG_POPUP_SHOW = 1205;
    private static final int MSG_POPUP_DISMISS = 1206;

    private ProgressDialog mProgressDialog;

    private static final String NEW_LINE = "\n";
    private static final String QUOTE = "\"";
    private static final String NEW_LINE_HTML = "<br>";
    private static final String SDCARD = "/sdcard";
    /**
     * Resolved once when the class loads; prepareAndAddPathes swaps this prefix for SDCARD to
     * shorten the displayed paths.
     */
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static BookInfoFragment newInstance() {
        BookInfoFragment bookInfoFragment = new BookInfoFragment();
        return bookInfoFragment;
    }

    private LayoutInflater mInflater;
    private LinearLayout mContent;
    private ImageView mCover;
    /**
     * Read from the book in onCreateView and flipped by the favourite menu item;
     * onCreateOptionsMenu picks the star icon from it, so the icon follows each toggle when the
     * menu is rebuilt.
     */
    private boolean mCurrentFavoriteState;
    private ShareActionProvider mShareActionProvider;
    /**
     * Stays null when sync is disabled, because onCreateOptionsMenu removes the item in that case.
     */
    private MenuItem mSyncItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Forces the activity to rebuild its options menu so this fragment's items are included.
        getActivity().supportInvalidateOptionsMenu();
        IntentFilter filter = new IntentFilter("fr.tea.ebookreader.decitre.intent.action.SYNC_STATE");
        // Registered on the activity here and unregistered in onDetach; the two calls must stay
        // paired, because Android throws IllegalArgumentException when an unregistered receiver is
        // removed.
        activity.registerReceiver(mSyncReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on mContent having been set in onCreateView, which runs before onStart.
        imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mSyncReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are never called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.sa_book_info_dlg, null);
        mContent = (LinearLayout) v.findViewById(R.id.book_data_content);
        mCover = (ImageView) v.findViewById(R.id.cover);
        Bitmap cover = getCover();
        if (cover != null) {
            mCover.setImageBitmap(cover);
        }
        BookT book = getBookT();
        // With a null book the state defaults to false, and buildDialog adds no rows.
        mCurrentFavoriteState = book != null ? book.isFavorite() : false;
        v.findViewById(R.id.sa_open_book).setOnClickListener(this);
        buildDialog(book);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sa_menu_bookinfo, menu);
        menu.findItem(R.id.menu_favorite).setIcon(mCurrentFavoriteState ? R.drawable.sa_favorite_on : R.drawable.sa_favorite_off);
        mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
        if (SyncManager.isSyncEnabled()) {
            mSyncItem = menu.findItem(R.id.menu_sync);
            // The item starts out inactive; mSyncReceiver later switches it from SYNC_STATE
            // broadcasts.
            SimpleUtils.updateSyncItem(false, mSyncItem, getSherlockActivity(), getFragmentManager());
            SyncManager.checkSyncState(getActivity());
        } else {
            menu.removeItem(R.id.menu_sync);
            mSyncItem = null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BookT book = getBookT();
        Intent shareIntent = new Intent();
        // Converts the book's human-readable type into a MIME type so share targets can filter on
        // it.
        String mimeType = GlobalUtils.getMimeTypeFromHumanFrendly(book.getMimeType());
        shareIntent.setType(mimeType);
        shareIntent.setAction(Intent.ACTION_SEND);
        // Shares only the first file path, as a content URI from FileProvider; the authority
        // string must match a provider declared for the app, otherwise getUriForFile throws.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "fr.tea.ebookreader.decitre.file",  new File(book.getPaths()[0])));
        mShareActionProvider.setShareIntent(shareIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        BookT book = getBookT();
        if (item.getItemId() == R.id.menu_favorite) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Favorite);
            // The state is flipped before the request is built, so the tag carries the new value;
            // for example, false becomes "true".
            mCurrentFavoriteState = !mCurrentFavoriteState;
            SetTagStruct tagStruct = new SetTagStruct(BookTags.TAG_IS_FAVORITE, book, Boolean.toString(mCurrentFavoriteState));
            List<SetTagStruct> tags = new ArrayList<>();
            tags.add(tagStruct);
            new SetTagBookRequestTask(getActivity().getBaseContext(), tags).execute();
            getActivity().supportInvalidateOptionsMenu();
            result = true;
        } else {
            if (item.getItemId() == R.id.menu_shortcut) {
                GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Shortcut);
                // Returns true when the shortcut was made at once; otherwise a non-cancelable
                // progress dialog is shown, and the MSG_SHORTCUT_CREATED case in mHandler
                // dismisses it.
                boolean sync = LibraryUtils.createShortcut(getSherlockActivity(), book, getCover(), mHandler, MSG_SHORTCUT_CREATED, BookInfoActivity.LIB_STATE, (IBookDataRequester)getSherlockActivity());
                if (!sync) {
                    mProgressDialog = ProgressDialog.newInstance(300, -1);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show(getFragmentManager(), "progress");
                }

            } else if (item.getItemId() == R.id.menu_delete_files) {
                GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Delete);
                Bundle args = new Bundle();
                args.putParcelable("book", book);
                // Title text followed, on a new line, by the book's shortcut name in double
                // quotes.
                String msg = getString(R.string.menu_delete_files_title) + "\n\"" + LibraryUtils.getShortcutName(book) + "\"";
                ToastDialog deleteDialog = ToastDialog.newInstance(
                        301,
                        null,
                        msg,
                        android.R.string.ok, android.R.string.cancel,
                        0, args);
                deleteDialog.show(getFragmentManager(), "del_dialog");
            } else if (R.id.menu_hide_books == item.getItemId()) {
                SetTagStruct tagStruct = new SetTagStruct(BookTags.TAG_HIDE, book, "1");
                List<SetTagStruct> tags = new ArrayList<>();
                tags.add(tagStruct);
                new SetTagBookRequestTask(getActivity().getBaseContext(), tags).execute();
                // Waits 500 ms before finishing the activity through MSG_FINISH, and returns true
                // directly, skipping the superclass call.
                mHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
                return true;
            }
            // The shortcut and delete branches also reach this point, so their return value is
            // whatever the superclass returns.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private BookT getBookT() {
        // Assumes the host is BookInfoActivity; any other host causes a ClassCastException.
        return ((BookInfoActivity) getActivity()).getBook();
    }

    /**
     * A zero-size EditText added last in buildDialog; clicking a row moves focus here, so any open
     * editor loses focus and mFocusListener turns it back into text.
     */
    private View mRequestFocusView;

    /**
     * Rows are added in order as divider, title, author, description, publisher, then file paths,
     * each followed by its own divider; the focus sink comes last.
     */
    private void buildDialog(BookT bookT) {
        if (bookT != null) {
            addLine();
            String text = bookT.getTitle();
            prepareAndAddText(text, R.string.title, BookTags.TAG_TITLE);
            text = bookT.getAuthor();
            prepareAndAddText(text, R.string.author, BookTags.TAG_AUTHORS);
            text = bookT.getAnnotation();
            prepareAndAddText(text, R.string.description, BookTags.TAG_ANNOTATION);
            text = bookT.getPublisher();
            prepareAndAddText(text, R.string.publisher, BookTags.TAG_PUBLISHER);
            prepareAndAddPathes(bookT.getPaths());
            mRequestFocusView = new EditText(getActivity());
            mContent.addView(mRequestFocusView, new LinearLayout.LayoutParams(0, 0));
        }
    }

    private void prepareAndAddText(String text, int prefixRes, BookTags tag) {
        // remove new lines in empty elements
        if (text != null && !TextUtils.isEmpty(text.trim()) && !"\n".equals(text
                .trim())) {
            addPropertyView(getString(prefixRes), text, tag);
            addLine();
        }
    }

    private void prepareAndAddPathes(String[] pathes) {
        if (pathes == null || pathes.length == 0) {
            return;
        }
        String[] shortPathes = new String[pathes.length];
        for (int i = 0; i < pathes.length; i++) {
            // A path starting with the external storage directory has that prefix replaced by
            // "/sdcard"; other paths are kept unchanged.
            shortPathes[i] = pathes[i].startsWith(SDCARD_PATH) ? pathes[i]
                    .replaceFirst
            (SDCARD_PATH, SDCARD) : pathes[i];
        }
        // The null tag makes the paths row read-only, because mEditPropListener only opens rows
        // whose tag is non-null.
        prepareAndAddText(shortPathes, R.string.filepaths, null);
    }

    private void prepareAndAddText(String[] textArray, int prefixRes, BookTags
            tag) {
        if (textArray == null || textArray.length == 0) {
            return;
        }
        StringBuilder textBuilder = new StringBuilder();
        // Joins the entries with newlines and no trailing one, so {"a", "b"} becomes "a\nb";
        // unlike the single-string overload, empty entries are not filtered out.
        for (int i = 0; i < textArray.length; i++) {
            textBuilder.append(textArray[i]);
            if (i != textArray.length - 1) {
                textBuilder.append('\n');
            }
        }
        addPropertyView(getString(prefixRes), textBuilder.toString(), tag);
        addLine();
    }

    private void putToClipboard(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        String label = text;
        // Texts of up to 32 characters keep their full label; a 40-character text gets its first
        // 30 characters plus an ellipsis, 31 characters in all. Only the label is shortened, and
        // the full text is still copied.
        if (text.length() > 32) {
            label = text.substring(0, 30) + "\u2026";
        }
        // Below API 11 only android.text.ClipboardManager exists, and it takes plain text with no
        // ClipData label.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
        label = getString(R.string.txt_copied_to_clipboard, label);
        Toast.makeText(getActivity(), label, Toast.LENGTH_LONG).show();
    }

    private void addPropertyView(String titleProp, String content, BookTags tag) {
        LinearLayout propLayout = (LinearLayout) mInflater.inflate(R.layout.sa_book_info_et_prop, null);
        // Tapping a row copies its text, and a long press opens it for editing.
        propLayout.setOnClickListener(mClipboardClickListener);
        propLayout.setOnLongClickListener(mEditPropListener);
        // The EditText and the TextView share one ET_Tag.
        TextView first = (TextView) propLayout.findViewById(R.id.title);
        first.setText(titleProp + ": ");
        EditText dataEt = (EditText) propLayout.findViewById(R.id.et);
        dataEt.setText(content);
        // The watcher is attached after setText, so filling in the starting value sends no tag
        // request.
        dataEt.addTextChangedListener(new BookDataTextWatcher(dataEt));
        dataEt.setOnFocusChangeListener(mFocusListener);
        TextView dataTv = (TextView) propLayout.findViewById(R.id.tv);
        dataTv.setText(content);
        // The shown content becomes previousText, the baseline that BookDataTextWatcher compares
        // each edit against.
        ET_Tag et_tag = new ET_Tag(tag, content, dataEt, dataTv);
        dataEt.setTag(et_tag);
        dataTv.setTag(et_tag);
        mContent.addView(propLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaced rather than changed after each edit, with both views pointing to the new instance;
     * a null bt marks a row that cannot be edited.
     */
    private static class ET_Tag {
        final BookTags bt;
        final String previousText;
        final EditText et;
        final TextView tv;

        ET_Tag(BookTags bt, String previousText, EditText et, TextView tv) {
            this.bt = bt;
            this.previousText = previousText;
            this.et = et;
            this.tv = tv;
        }
    }

    private class BookDataTextWatcher implements TextWatcher {
        private EditText et;

        BookDataTextWatcher(EditText editText) {
            et = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Mirrors the editor into the TextView. On a real change it sends one tag request, when bt
         * is set, and installs a fresh tag holding the new text. Typing "Dune" into "Dune 2" sends
         * one request for "Dune " and another for "Dune 2".
         */
        @Override
        public void afterTextChanged(Editable s) {
            ET_Tag t = (ET_Tag) et.getTag();
            String text = et.getText().toString();
            t.tv.setText(text);
            if (!text.equals(t.previousText)) {

                if (t.bt != null) {
                    SetTagStruct tagStruct = new SetTagStruct(t.bt, getBookT(), text);
                    List<SetTagStruct> tags = new ArrayList<>();
                    tags.add(tagStruct);
                    new SetTagBookRequestTask(getActivity().getBaseContext(), tags).execute();
                }

                ET_Tag et_tag = new ET_Tag(t.bt, text, t.et, t.tv);
                et.setTag(et_tag);
                t.tv.setTag(et_tag);
            }
        }

    }

    /**
     * Attached only to the row editors, whose tag is an ET_Tag; on blur the editor is hidden and
     * the tag's TextView is shown again.
     */
    private View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                v.setVisibility(View.GONE);
                ((ET_Tag) v.getTag()).tv.setVisibility(View.VISIBLE);
            }
        }
    };


    private void addLine() {
        ImageView line = new ImageView(getSherlockActivity());
        line.setImageResource(R.drawable.about_divider);
        line.setScaleType(ImageView.ScaleType.FIT_XY);
        // The divider fills the width and is 2 pixels tall, since addView's width and height are
        // given in pixels.
        mContent.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, 2);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        BookT book = getBookT();
        // Clicks are ignored when there is no book, and only the open-book button is handled.
        if (book != null) {
            if (viewId == R.id.sa_open_book) {
                LibraryUtils.openBook(getSherlockActivity().getBaseContext(), book, getFragmentManager(),
                        false, true, (IBookDataRequester) getSherlockActivity());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // For MSG_POPUP_SHOW, the handler reads arg1 as the string resource for the popup text and
        // obj as the view to anchor it under.
        Message msg = mHandler.obtainMessage(MSG_POPUP_SHOW);
        msg.obj = v;
        // arg1 == 0 - popup will not be shown
        if (msg.arg1 > 0) {
            msg.sendToTarget();
        }
        return true;
    }

    public void setCover(Bitmap cover) {
        // A cover that arrives before onCreateView has created the ImageView is dropped.
        if (mCover != null) {
            mCover.setImageBitmap(cover);
        }
    }

    public Bitmap getCover() {
        return ((BookInfoActivity) getSherlockActivity()).getCover(null);
    }

    /**
     * Built with the default constructor, so it runs on the thread that created the fragment. It
     * owns the single popup, which each show replaces and which a dismiss message removes 2000 ms
     * later.
     */
    private Handler mHandler = new Handler() {
        private PopupWindow mPopup;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHORTCUT_CREATED:
                    if (Log.D) Log.d(TAG, "bookinfo dialog MSG_SHORTCUT_CREATED mProgressDialog=" + mProgressDialog);
                    if (mProgressDialog != null) {
                        // dismissAllowingStateLoss lets the dialog close even when the message
                        // arrives after the activity has saved its state.
                        mProgressDialog.dismissAllowingStateLoss();
                    }
                    mProgressDialog = null;
                    break;

                case MSG_POPUP_SHOW:
                    LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
                    TextView layout =
                            (TextView) inflater.inflate(R.layout.sa_popup_text, null);
                    layout.setText(msg.arg1);
                    if (mPopup != null) {
                        mPopup.dismiss();
                    }
                    mPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mPopup.showAsDropDown((View) msg.obj);
                    sendEmptyMessageDelayed(MSG_POPUP_DISMISS, 2000);
                    break;
                case MSG_POPUP_DISMISS:
                    if (mPopup != null) {
                        mPopup.dismiss();
                        mPopup = null;
                    }
                    break;
                case MSG_FINISH:
                    // Reached from the hide-book item 500 ms after its tag request was sent.
                    getSherlockActivity().finish();
                    break;
            }

            // Runs after every message, whatever its what value, so the menu is rebuilt each time.
            getActivity().supportInvalidateOptionsMenu();
        }
    };

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("fr.tea.ebookreader.decitre.intent.action.SYNC_STATE".equals(intent.getAction())) {
                // The error extra is passed through as is and may be absent.
                SyncManager.toastError(getActivity(), intent.getStringExtra("fr.tea.ebookreader.decitre.intent.extra.ERROR"));
                // The item is shown as active only when INFO equals SYNC_IS_RUNNING. A missing
                // extra defaults to SYNC_IS_IDLE and so counts as inactive.
                SimpleUtils.updateSyncItem(intent.getIntExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", SyncManager.SYNC_IS_IDLE)
                                == SyncManager.SYNC_IS_RUNNING, mSyncItem, getSherlockActivity(),
                        getFragmentManager());
            }
        }
    };

    /**
     * Receives the whole row layout; it finds the EditText through the wrapper view and returns
     * false for read-only rows, so their long press is not consumed.
     */
    private View.OnLongClickListener mEditPropListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            boolean res = false;
            ViewGroup wrapper = (ViewGroup) v.findViewById(R.id.wrapper);
            EditText et = (EditText) wrapper.findViewById(R.id.et);
            ET_Tag rawTag = (ET_Tag) et.getTag();
            if (rawTag.bt != null) {
                et.setVisibility(View.VISIBLE);
                rawTag.tv.setVisibility(View.GONE);
                et.requestFocus();
                res = true;
            }
            return res;
        }
    };

    private View.OnClickListener mClipboardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            putToClipboard(((EditText) v.findViewById(R.id.et)).getText().toString());
            // Moving focus to the sink closes any editor that is still open in another row.
            mRequestFocusView.requestFocus();
        }
    };
}
