/*
 * Edits the notes and images of one bookmark as a vertical list of editors inside
 * R.id.bookmark_notes, and writes the edits back to the bookmark. setupBookmark creates a
 * temporary bookmark when none is selected, fills the list through loadNoteObjects and wires the
 * buttons. onFocusChange then shows the buttons that fit the focused element. The container's tag
 * "bm:<index>" ties the views to one bookmark, and the add, check and save steps do nothing unless
 * it matches. OK, Cancel and the image picker button finish by clearing the list with
 * loadNoteObjects(null) and closing; OK and the picker first save the views' content, and Cancel
 * first deletes temporary bookmarks.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.TOCActivity;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.io.File;
import java.io.FileOutputStream;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.ITopObjectCfg;

/** Dialog for editing bookmark image/text objects */
public class EditBookmarkNote extends BookmarkDialog implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Supplies R.layout.edit_bookmark_note to BookmarkDialog; the id lookups below search this
     * layout, and enableButton and showButton quietly skip any id it lacks.
     */
    public EditBookmarkNote() {
        super(R.layout.edit_bookmark_note);
    }

    /**
     * FILL gravity, together with MATCH_PARENT width and height, makes the dialog cover the whole
     * window.
     */
    @Override
    public int getGravity() {
        return Gravity.FILL;
    }

    @Override
    public int getDesiredWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDesiredHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Reports the dialog as not movable to the dialog framework.
     */
    @Override
    public boolean isMovable() {
        return false;
    }

    /**
     * Only a temporary bookmark gets the watcher, so a new bookmark keeps OK disabled until it has
     * content; existing bookmarks get none, and onFocusChange leaves their OK enabled.
     */
    private void watchTextEditor(TextView edt, final BookmarkItem bm) {
        if (edt != null && bm != null && bm.isTemporary())
            edt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Rescans every child rather than this editor alone, because an image or
                    // another note also counts as content; text of only spaces, such as "  ", with
                    // no image leaves OK disabled.
                    EditBookmarkNote.this.enableButton(R.id.cmd_ok, hasNonEmptyElements(bm));
                }
            });
    }

    /**
     * Styles the toolbar and title from the theme's "toolbar" object; when the theme has none,
     * both keep the look set in the layout.
     */
    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        ITopObjectCfg tb_cfg = getConfig().getGuiObject("toolbar");
        if (tb_cfg != null) {
            View toolbar = view.findViewById(R.id.bookmark_controls);
            setBackground(toolbar, tb_cfg);
            // LinearLayout has setDividerDrawable only from API level 11, hence the version check;
            // "drawableMenuDivider" is passed as the default when the config gives no "divider"
            // value.
            if (toolbar instanceof LinearLayout && Build.VERSION.SDK_INT >= 11)
                ((LinearLayout) toolbar).setDividerDrawable(Utils.makeDrawable(getActivity(), tb_cfg.getString("divider", "drawableMenuDivider"), null));
            Utils.styleTextView(getActivity(), tb_cfg, "textview-title", "MenuItem", (TextView) view.findViewById(R.id.tv_title));
        }
    }

    /**
     * Focuses the first empty note editor it finds, so repeated presses do not stack blank
     * editors; only when every note already has text does it insert a new editor at the top and
     * scroll there. Nothing happens unless the list is tagged for this bookmark.
     */
    private void addNoteObjects(BookmarkItem bm) {
        if (bm != null && getContentView() != null) {
            ViewGroup grp = (ViewGroup) getContentView().findViewById(R.id.bookmark_notes);
            String bm_tag = "bm:" + bm.index;
            if (grp != null && bm_tag.equals(grp.getTag())) {
                for (int i = 0; i < grp.getChildCount(); i++) {
                    View cv = grp.getChildAt(i);
                    if (cv.getTag() instanceof BookmarkElement) {
                        BookmarkElement el = (BookmarkElement) cv.getTag();
                        if (el.type == BookmarkElement.TYPE_NOTE) {
                            TextView tv = (TextView) cv;
                            if (TextUtils.isEmpty(tv.getText())) {
                                cv.requestFocus();
                                // Scrolls so the reused empty editor's top edge comes into view.
                                if (grp.getParent() instanceof ScrollView)
                                    ((ScrollView) grp.getParent()).smoothScrollTo(0, cv.getTop());
                                return;
                            }
                        }
                    }
                }
                // The new element carries element id 0, like the placeholder in loadNoteObjects;
                // saveNoteObjects swaps the tag for an element with the id returned by
                // setBookmarkNote.
                BookmarkElement bel = new BookmarkElement(BookmarkElement.TYPE_NOTE, bm.index, 0);
                EditText edt = new EditText(grp.getContext());
                edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edt.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                edt.setBackgroundResource(R.drawable.background_notes_comment);
                edt.setTag(bel);
                edt.setFocusable(true);
                edt.setFocusableInTouchMode(true);
                // Gets the same focus listener and text watcher as loaded editors, so button
                // visibility and the OK state follow it too.
                edt.setOnFocusChangeListener(this);
                watchTextEditor(edt, bm);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                // Index 0 puts the new editor above all existing elements, which is why the scroll
                // below goes to the top.
                grp.addView(edt, 0, lp);
                edt.requestFocus();
                if (grp.getParent() instanceof ScrollView)
                    ((ScrollView) grp.getParent()).smoothScrollTo(0, 0);
            }
        }
    }

    /**
     * Syncs the child views with the bookmark's elements by position. A null bookmark clears the
     * views and the tag, and the add, check and save steps then see no bookmark. For the same
     * bookmark, a view whose tag equals the element at its index is kept, so typed text survives a
     * reload; otherwise it is replaced with a new view.
     */
    private void loadNoteObjects(BookmarkItem bm) {
        if (getContentView() != null) {
            ViewGroup grp = (ViewGroup) getContentView().findViewById(R.id.bookmark_notes);
            if (grp != null)
                if (bm == null) {
                    grp.setTag(null);
                    grp.removeAllViews();
                } else {
                    String bm_tag = "bm:" + bm.index;
                    // Switching to another bookmark drops every view, so no editor of the old
                    // bookmark is reused.
                    if (!bm_tag.equals(grp.getTag())) {
                        grp.setTag(bm_tag);
                        grp.removeAllViews();
                    }
                    BookmarkElement[] elements = bm.getElements();
                    boolean has_notes = false;
                    for (int i = 0; i < elements.length; i++)
                        if (elements[i].type == BookmarkElement.TYPE_NOTE)
                            has_notes = true;
                    // A single note editor with element id 0 is put first when the bookmark has no
                    // TYPE_NOTE element, so an empty editor is always available. For example,
                    // elements [image] become [note(id 0), image].
                    if (!has_notes) {
                        BookmarkElement[] tmp = new BookmarkElement[elements.length + 1];
                        tmp[0] = new BookmarkElement(BookmarkElement.TYPE_NOTE, bm.index, 0);
                        System.arraycopy(elements, 0, tmp, 1, elements.length);
                        elements = tmp;
                    }
                    for (int i = 0; i < elements.length; i++) {
                        BookmarkElement el = elements[i];
                        View cv = grp.getChildAt(i);
                        // A mismatch at index i is rebuilt in place; no other position is searched
                        // for a matching view.
                        if (cv != null && !el.equals(cv.getTag())) {
                            grp.removeView(cv);
                            cv = null;
                        }
                        if (cv == null) {
                            switch (el.type) {
                            case BookmarkElement.TYPE_IMAGE:
                                cv = new ImageView(grp.getContext());
                                // 8 dp is converted to pixels for the current display density,
                                // e.g. 16 px at density 2.0.
                                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                cv.setPadding(pad, pad, pad, pad);
                                cv.setClickable(true);
                                break;
                            case BookmarkElement.TYPE_NOTE:
                                cv = new EditText(grp.getContext());
                                ((EditText) cv).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                ((EditText) cv).setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                ((EditText) cv).setBackgroundResource(R.drawable.background_notes_comment);
                                watchTextEditor((EditText) cv, bm);
                                break;
                            default:
                                // Unknown element types still get a plain View, so child indexes
                                // stay aligned with the element array.
                                cv = new View(grp.getContext());
                                break;
                            }
                            // The element is stored as the view tag; hasNonEmptyElements,
                            // saveNoteObjects, onFocusChange and onClick read it back to learn the
                            // type and id.
                            cv.setTag(el);
                            cv.setFocusable(true);
                            cv.setFocusableInTouchMode(true);
                            cv.setOnFocusChangeListener(this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.CENTER;
                            grp.addView(cv, i, lp);
                        }
                        // el.media caches the data the view shows, so an image is decoded again
                        // only when the view has no bitmap or the stored data differs from the
                        // cache.
                        BaseMedia data = bm.getElementData(el);
                        switch (el.type) {
                        case BookmarkElement.TYPE_IMAGE:
                            if (data instanceof ImageMedia) {
                                Drawable dr = ((ImageView) cv).getDrawable();
                                if (dr == null || !(dr instanceof BitmapDrawable) || !data.equals(el.media)) {
                                    el.media = data;
                                    ((ImageView) cv).setImageBitmap(((ImageMedia) data).toBitmap());
                                }
                            } else {
                                el.media = null;
                                ((ImageView) cv).setImageDrawable(null);
                            }
                            break;
                        case BookmarkElement.TYPE_NOTE:
                            if (data instanceof TextMedia) {
                                // Text is replaced when the stored data differs from the cache or
                                // the editor is empty, so text typed over an unchanged stored note
                                // is kept.
                                if (!data.equals(el.media) || TextUtils.isEmpty(((TextView) cv).getText())) {
                                    el.media = data;
                                    ((TextView) cv).setText(((TextMedia) data).toCharSequence());
                                }
                            } else {
                                // Without TextMedia the editor is blanked, as for the id 0
                                // placeholder.
                                el.media = null;
                                ((TextView) cv).setText("");
                            }
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Returns true at the first tagged view holding text that is not blank after trim, or a
     * BitmapDrawable with a bitmap. Returns false for a null bookmark, a list tagged for another
     * bookmark or a list without such content.
     */
    private boolean hasNonEmptyElements(BookmarkItem bm) {
        if (bm != null && getContentView() != null) {
            ViewGroup grp = (ViewGroup) getContentView().findViewById(R.id.bookmark_notes);
            String bm_tag = "bm:" + bm.index;
            if (grp != null && bm_tag.equals(grp.getTag())) {
                for (int i = 0; i < grp.getChildCount(); i++) {
                    View cv = grp.getChildAt(i);
                    // EditText extends TextView, so note editors take the first branch.
                    if (cv.getTag() instanceof BookmarkElement)
                        if (cv instanceof TextView) {
                            CharSequence cseq = ((TextView) cv).getText();
                            if (cseq != null && cseq.toString().trim().length() > 0)
                                return true;
                        } else if (cv instanceof ImageView) {
                            Drawable dr = ((ImageView) cv).getDrawable();
                            if (dr instanceof BitmapDrawable)
                                if (((BitmapDrawable) dr).getBitmap() != null)
                                    return true;
                        }
                }
            }
        }
        return false;
    }

    /**
     * Writes each tagged view back into the bookmark, skipping content equal to the stored data.
     * When the bookmark returns an id other than the view's element id, as for the id 0
     * placeholder, the tag is replaced with an element for the new id, so later saves and shares
     * use it.
     */
    private void saveNoteObjects(BookmarkItem bm) {
        if (bm != null && getContentView() != null) {
            ViewGroup grp = (ViewGroup) getContentView().findViewById(R.id.bookmark_notes);
            String bm_tag = "bm:" + bm.index;
            if (grp != null && bm_tag.equals(grp.getTag()))
                for (int i = 0; i < grp.getChildCount(); i++) {
                    View cv = grp.getChildAt(i);
                    if (cv.getTag() instanceof BookmarkElement) {
                        BookmarkElement el = (BookmarkElement) cv.getTag();
                        BaseMedia data = bm.getElementData(el);
                        switch (el.type) {
                        case BookmarkElement.TYPE_IMAGE:
                            // An ImageView with no BitmapDrawable, or with one whose bitmap is
                            // null, clears the stored image.
                            Drawable dr = ((ImageView) cv).getDrawable();
                            if (dr instanceof BitmapDrawable) {
                                if (((BitmapDrawable) dr).getBitmap() == null) {
                                    bm.setBookmarkImage(el, null);
                                    el.media = null;
                                    break;
                                }
                                // Only a cached ImageMedia that differs from the stored data is
                                // written; images are shown only through loadNoteObjects, which
                                // sets this cache.
                                if (el.media instanceof ImageMedia)
                                    if (!el.media.equals(data)) {
                                        long id = bm.setBookmarkImage(el, (ImageMedia) el.media);
                                        if (id != el.element_id) {
                                            BookmarkElement el1 = new BookmarkElement(el.type, el.bookmark_index, id);
                                            el1.media = bm.getElementData(el1);
                                            cv.setTag(el1);
                                        }
                                    }
                            } else {
                                bm.setBookmarkImage(el, null);
                                el.media = null;
                                break;
                            }
                            break;
                        case BookmarkElement.TYPE_NOTE:
                            CharSequence cseq = ((TextView) cv).getText();
                            // An empty editor removes the stored note only when one exists, so an
                            // untouched placeholder makes no call.
                            if (TextUtils.isEmpty(cseq)) {
                                if (data != null) {
                                    bm.setBookmarkNote(el, null);
                                    el.media = null;
                                }
                                break;
                            }
                            String text = cseq.toString();
                            // Unchanged text is skipped, e.g. stored "abc" and editor text "abc".
                            if (data instanceof TextMedia && text.equals(((TextMedia) data).getString()))
                                break;
                            // The editor text is stored as a new text/plain TextMedia.
                            TextMedia media = TextMedia.fromString(null, "text/plain", text);
                            long id = bm.setBookmarkNote(el, media);
                            if (id != el.element_id) {
                                BookmarkElement el1 = new BookmarkElement(el.type, el.bookmark_index, id);
                                el1.media = bm.getElementData(el1);
                                cv.setTag(el1);
                            }
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Needs the content view to exist; a button id absent from the layout is skipped.
     */
    private void enableButton(int id, boolean on) {
        View btn = getContentView().findViewById(id);
        if (btn != null)
            btn.setEnabled(on);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons free their space in the toolbar.
     */
    private void showButton(int id, boolean visible) {
        View btn = getContentView().findViewById(id);
        if (btn != null)
            btn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every focus gain and loss of an element view. OK is enabled unless the session has
     * no bookmark or a single temporary one, in which case it needs content. The toolbar buttons
     * are then chosen by the type of the focused element.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // && binds tighter than ||, so this reads: no bookmarks, or exactly one bookmark that is
        // temporary.
        if (bei.bookmarks.isEmpty() || bei.bookmarks.size() == 1 && bei.bookmarks.first().isTemporary())
            enableButton(R.id.cmd_ok, hasNonEmptyElements(bei.bookmarks.first()));
        else
            enableButton(R.id.cmd_ok, true);
        if (hasFocus && v.getTag() instanceof BookmarkElement) {
            BookmarkElement bel = (BookmarkElement) v.getTag();
            if (bel.type == BookmarkElement.TYPE_NOTE) {
                // For a note, share and delete appear only when it has text; add-note stays hidden
                // and the image picker stays visible.
                boolean empty = TextUtils.isEmpty(((TextView) v).getText());
                showButton(R.id.cmd_share, !empty);
                showButton(R.id.cmd_note_add, false);
                showButton(R.id.cmd_screenshot_make, true);
                showButton(R.id.cmd_screenshot_erase, false);
                showButton(R.id.cmd_delete, !empty);
            } else if (bel.type == BookmarkElement.TYPE_IMAGE) {
                // An image counts as empty unless its drawable is a BitmapDrawable, and only then
                // can it be shared or erased.
                boolean empty = !(((ImageView) v).getDrawable() instanceof BitmapDrawable);
                showButton(R.id.cmd_share, !empty);
                showButton(R.id.cmd_note_add, false);
                showButton(R.id.cmd_screenshot_make, true);
                showButton(R.id.cmd_screenshot_erase, !empty);
                showButton(R.id.cmd_delete, false);
            } else {
                showButton(R.id.cmd_share, false);
                showButton(R.id.cmd_note_add, false);
                showButton(R.id.cmd_screenshot_make, false);
                showButton(R.id.cmd_screenshot_erase, false);
                showButton(R.id.cmd_delete, false);
            }
        } else {
            // With no focused element, only the image picker button remains.
            showButton(R.id.cmd_share, false);
            showButton(R.id.cmd_note_add, false);
            showButton(R.id.cmd_screenshot_make, true);
            showButton(R.id.cmd_screenshot_erase, false);
            showButton(R.id.cmd_delete, false);
        }
    }

    /**
     * Sets edit_mode to 6 and, when no bookmark is selected, creates one, marks it temporary and
     * disables OK until content is entered. Every bookmark's selections are refreshed, and views
     * are built only for a single bookmark.
     */
    @Override
    protected void setupBookmark() {
        bei.edit_mode = 6;
        if (bei.bookmarks.isEmpty() && createBookmark(true, false)) {
            bei.bookmarks.first().setTemporary(true);
            enableButton(R.id.cmd_ok, false);
        }
        if (!bei.bookmarks.isEmpty())
            for (BookmarkItem bm : bei.bookmarks)
                bm.updateSelections();
        // The load is skipped when restoring_from_saved_state is set, so the existing views are
        // left as they are.
        if (!restoring_from_saved_state)
            if (bei.bookmarks.size() == 1)
                loadNoteObjects(bei.bookmarks.first());
            else
                loadNoteObjects(null);

        setOnClickListener(R.id.cmd_ok);
        setOnClickListener(R.id.cmd_share);
        setOnClickListener(R.id.cmd_note_add);
        setOnClickListener(R.id.cmd_screenshot_make);
        setOnClickListener(R.id.cmd_delete);
        setOnClickListener(R.id.cmd_erase);
        setOnClickListener(R.id.cmd_screenshot_erase);
        setOnClickListener(R.id.cmd_cancel);
        IDialogManager dmgr = getDlgMgr();
        // The repaint request needs the DialogManager type; other managers get none.
        if (dmgr instanceof DialogManager)
            ((DialogManager) dmgr).requestRepaint(false);
    }

    /**
     * Dispatches on the button id. Any Throwable is logged and the dialog is closed, and an error
     * during that close is ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // All three erase buttons clear only the focused view; the stored data changes when OK
            // runs saveNoteObjects.
            if (id == R.id.cmd_delete || id == R.id.cmd_erase || id == R.id.cmd_screenshot_erase) {
                GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentDelete);
                // Acts on the view that holds focus in the dialog window, which is the element the
                // toolbar was set up for in onFocusChange.
                View focus = getDialog().getWindow().getCurrentFocus();
                if (focus != null && focus.getTag() instanceof BookmarkElement) {
                    BookmarkElement be = (BookmarkElement) focus.getTag();
                    switch (be.type) {
                    case BookmarkElement.TYPE_IMAGE:
                        ((ImageView) focus).setImageDrawable(null);
                        break;
                    case BookmarkElement.TYPE_NOTE:
                        ((TextView) focus).setText("");
                        break;
                    }
                }
                getDlgMgr().updateAll();
            } else if (id == R.id.cmd_share) {
                View focus = getDialog().getWindow().getCurrentFocus();
                if (focus != null && focus.getTag() instanceof BookmarkElement) {
                    BookmarkElement be = (BookmarkElement) focus.getTag();
                    switch (be.type) {
                    case BookmarkElement.TYPE_IMAGE:
                        try {
                            Drawable dr = ((ImageView) focus).getDrawable();
                            if (dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap() != null) {
                                // The bitmap is written as JPEG at quality 90 into the
                                // "prf.export.dir" directory, named by element id, e.g. 42.jpg.
                                // The finally block closes the stream even when compress throws.
                                String dir = ReaderContext.getJniWrapper().getPropertyValue("prf.export.dir");
                                File file = new File(dir, "" + be.element_id + ".jpg");
                                Bitmap bm = ((BitmapDrawable) dr).getBitmap();
                                FileOutputStream out = new FileOutputStream(file);
                                try {
                                    bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                } finally {
                                    out.close();
                                }

                                Intent sendIntent = new Intent();
                                sendIntent.setAction("android.intent.action.SEND");
                                // The file is passed as a FileProvider content URI, so the
                                // receiving app reads it through the provider.
                                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "fr.tea.ebookreader.decitre.file", file));
                                sendIntent.setType("image/jpeg");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_share)));
                            }
                        } catch (Exception e) {
                            // A failed export is logged and the dialog stays open.
                            Log.e("bookmarks", e, "Error exporting a picture");
                        }
                        break;
                    case BookmarkElement.TYPE_NOTE:
                        try {
                            CharSequence text = ((TextView) focus).getText();
                            if (!TextUtils.isEmpty(text)) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("android.intent.action.SEND");
                                // The note text is shared directly as EXTRA_TEXT, with no file.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_share)));
                            }
                        } catch (Exception e) {
                            Log.e("bookmarks", e, "Error exporting a note");
                        }
                        break;
                    }
                }
            } else if (id == R.id.cmd_note_add) {
                // New notes are added only with exactly one bookmark, the only case in which
                // loadNoteObjects builds views.
                if (bei.bookmarks.size() == 1)
                    addNoteObjects(bei.bookmarks.first());
            } else if (id == R.id.cmd_screenshot_make) {
                Activity activity = getActivity();
                // Edits are saved and the views cleared before closing. keepStateOnStop() is
                // called so the dialog state outlasts the picker. The result is delivered to the
                // activity's onActivityResult with request code IMAGE_PICKER_SELECT.
                for (BookmarkItem bm : bei.bookmarks)
                    saveNoteObjects(bm);
                loadNoteObjects(null);
                keepStateOnStop();
                close();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Both activity types start the same picker request; any other activity starts
                // none.
                if (activity instanceof TOCActivity)
                    activity.startActivityForResult(intent, ReaderActivity.IMAGE_PICKER_SELECT);
                else if (activity instanceof ReaderActivity)
                    activity.startActivityForResult(intent, ReaderActivity.IMAGE_PICKER_SELECT);
            } else {
                // OK saves every bookmark's views; a temporary bookmark becomes permanent and goes
                // through saveBookmark, while an existing one only refreshes its selections.
                if (id == R.id.cmd_ok) {
                    for (BookmarkItem bm : bei.bookmarks) {
                        saveNoteObjects(bm);
                        if (bm.isTemporary()) {
                            bm.setTemporary(false);
                            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentAdd);
                            saveBookmark(bm);
                        } else {
                            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentEdit);
                            bm.updateSelections();
                        }
                    }
                    loadNoteObjects(null);
                }
                // Cancel deletes temporary bookmarks from their document; existing bookmarks keep
                // their stored data, because no save runs.
                if (id == R.id.cmd_cancel) {
                    for (BookmarkItem bm : bei.bookmarks)
                        if (bm.isTemporary())
                            bm.doc.delBookmark(bm);
                    loadNoteObjects(null);
                }
                IDialogManager dmgr = getDlgMgr();
                // Outside stick and TOC mode the dialog just closes. Otherwise its state is kept,
                // edit_mode is reset to 0 and the bookmarks are cleared unless in TOC mode or
                // auto_id is nonzero, and edit_bookmark_dialog is shown again.
                if (!bei.stick_mode && !bei.toc_mode)
                    close();
                else {
                    keepStateOnStop();
                    bei.edit_mode = 0;
                    if (!bei.toc_mode && bei.auto_id == 0)
                        bei.bookmarks.clear();
                    close();
                    dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_dialog"));
                }
                if (dmgr instanceof DialogManager)
                    ((DialogManager) dmgr).requestRepaint(false);
                // Runs for OK, Cancel and any other id reaching this branch, after the dialog has
                // closed.
                dmgr.updateAll();
            }
        } catch (Throwable t) {
            // Logs, then tries to close, so a failure does not leave the dialog open.
            Log.e("bookmarks", t, "Unexpected exception");
            try {
                close();
            } catch (Throwable t1) {
            }
        }

    }

}
