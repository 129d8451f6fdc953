/*
 * Shows a movable, floating context menu of icon buttons for the current selection, link or image
 * in the reader, and runs the action the user picks. The static items table is reordered from a
 * preference when the dialog is created, and each item becomes a view whose label carries the
 * item's resource ID. update() reads the shared ReaderContext state (selection, link, image,
 * command), enables or hides each item, and switches between a collapsed horizontal icon strip and
 * an expanded vertical list with labels. onClick finds which item was pressed, usually closes the
 * dialog, and sends the text through DRM copy limits before searching, translating, sharing or
 * copying it.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.io.File;
import java.util.Arrays;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.IPropertyInfo;

public class ContextDialog extends AndroidDialog implements View.OnClickListener {

	/**
	 * One menu entry: ordinal is its stable key for the order preference, res_id is the ID given
	 * to its label view, and the icon comes from icon_id or, under themed resources, icon_name.
	 */
	public static class Item {
		public final int ordinal;
		public final int res_id;
		public final int icon_id;
		public final String icon_name;
		/**
		 * Mutable because update() relabels the command item with the current command's string.
		 */
		public int string_id;
		public int priority;
		/**
		 * Recomputed on every update() from the current selection state.
		 */
		boolean enabled;
		Item(int ordinal, int res_id, int string_id, int icon_id, String icon_name) {
			this.ordinal = ordinal;
			this.res_id = res_id;
			this.icon_id = icon_id;
			this.icon_name = icon_name;
			this.string_id = string_id;
			this.priority = ordinal;
		}
	}
	/**
	 * Shared static table, reordered in place by sortItemsByOrder on each onCreate. Two entries
	 * share ordinal 16, so listing 16 in the order preference moves both.
	 */
	public static final Item items[] = new Item[] {
			new Item(0, R.id.ctx_btn_follow_link, R.string.txt_follow_link, R.drawable.icon_follow_link, "iconFollowLink"),
			new Item(16, R.id.ctx_btn_expand_image, R.string.txt_expand_image, R.drawable.icon_expand_image, "iconExpandImage"),
			new Item(1, R.id.ctx_btn_quote, R.string.txt_set_quote, R.drawable.icon_quote, "iconQuote"),
			new Item(2, R.id.ctx_btn_bookmark, R.string.txt_bookmark, R.drawable.icon_comment,  "iconComment"),
			new Item(3, R.id.ctx_btn_search, R.string.txt_search, R.drawable.icon_search_lens, "iconSearch"),
			new Item(14, R.id.ctx_btn_tts, R.string.txt_tts, R.drawable.icon_media_volume, "iconMediaVolume"),
			new Item(7, R.id.ctx_btn_translate, R.string.txt_translate, R.drawable.icon_translate, "iconTranslate"),
			new Item(4, R.id.ctx_btn_google, R.string.txt_search_google, R.drawable.icon_search_google, "iconSearchGoogle"),
			new Item(16, R.id.ctx_btn_wiki, R.string.txt_search_wiki, R.drawable.icon_search_wiki, "iconSearchWiki"),
			new Item(5, R.id.ctx_btn_share, R.string.txt_share, R.drawable.icon_share, "iconShare"),
			new Item(9, R.id.ctx_btn_copy, R.string.txt_copy_to_clipboard, R.drawable.icon_clipboard, "iconClipboard"),
			new Item(10, R.id.ctx_btn_cmd, R.string.txt_zone_cmd, R.drawable.icon_done, "iconDone"),
			new Item(11, R.id.ctx_btn_menu, R.string.txt_menu, R.drawable.icon_main_menu, "iconMainMenu"),
			new Item(12, R.id.ctx_btn_expand, R.string.txt_expand, R.drawable.icon_expand, "iconExpand"),
	};
	// Reorders items by the space-separated ordinals of the preference; unlisted items keep their original slots
	public static void sortItemsByOrder() {
		// An empty preference leaves the table as it is. Each token must parse as an integer, so a
		// doubled space yields an empty token and parseInt throws.
		String ord_str = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items");
		if (ord_str.length() > 0) {
			Item orig_items[] = items.clone();
			Arrays.fill(items, null);
			String ord_str_arr[] = ord_str.split(" ");
			// k is the next free front slot. Tokens are handled in preference order, and each one
			// pulls every remaining item with that ordinal. For example, "3 0" puts search first
			// and follow-link second.
			for (int i = 0, k = 0; i < ord_str_arr.length; i++) {
				int ord = Integer.parseInt(ord_str_arr[i]);
				for (int j = 0; j < orig_items.length; j++) {
					if (orig_items[j] == null) continue;
					if (orig_items[j].ordinal == ord) {
						items[k++] = orig_items[j];
						orig_items[j] = null;
					}
				}
			}
			// Leftover items go back at their original index, shifting later entries right.
			// Continuing "3 0", expand-image (original index 1) is inserted at slot 1, which moves
			// follow-link to slot 2. The last slot shifted out is always still null, because only
			// part of the table was filled.
			for (int i = 0; i < orig_items.length; i++) {
				if (orig_items[i] != null) {
					for (int j = items.length - 1; j > i; j--) {
						items[j] = items[j-1];
					}
					items[i] = orig_items[i];
					orig_items[i] = null;
				}
			}
		}
	}

	private Drawable horizontal_delimiter,vertical_delimiter;
	/**
	 * Number of icon slots the collapsed strip may show before it scrolls; read from a preference
	 * in onCreate.
	 */
	private int max_visible_items = 5;
	/**
	 * show_expanded selects the vertical labelled layout; show_readrate gates the readrate share
	 * item.
	 */
	private boolean show_expanded, show_readrate;

	public ContextDialog() {
		super(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The float preference is truncated to an int, so 5.9 becomes 5.
		max_visible_items  = (int)ReaderContext.getJniWrapper().getPropertyFloat("prf.gui.ctxmenu.max_visible_items", 5);
		sortItemsByOrder();
	}

	/**
	 * Inflates one item view and tags its label with the item's res_id. update() and onClick later
	 * find items only through that label ID.
	 */
	private void addItemView(Item item, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.context_view_item, container, false);
		view.setContentDescription(getString(item.string_id));

		IconButton btn = (IconButton) view.findViewById(R.id.ctx_item_icon);
		btn.setContentDescription(getString(item.string_id));
		Resources res = inflater.getContext().getResources();
		// Themed resources look the icon up by name with the "ctx" qualifier; otherwise the
		// packaged drawable ID is used.
		if (res instanceof ProxyResources)
			btn.setImageDrawable(((ProxyResources)res).getDrawable(item.icon_name, new String[]{"ctx"}));
		else
			btn.setImageDrawable(res.getDrawable(item.icon_id));

		TextView label = (TextView) view.findViewById(R.id.ctx_item_label);
		label.setText(getString(item.string_id));
		label.setId(item.res_id); 

		container.addView(view);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		// Width cap in cells, e.g. 5 visible items gives (5*2+1) = 11 cells. update() recomputes
		// this when the preference may have changed.
		int max_width = (max_visible_items * 2 + 1) * getDlgMgr().getCellSize();
		MaxWidthHorizontalScrollView scrl = new MaxWidthHorizontalScrollView(ctx, max_width);
		// The list ID lets update() find this scroll view again to adjust its width cap.
		scrl.setId(android.R.id.list);
		scrl.setHorizontalScrollBarEnabled(false);
		LinearLayout list = new LinearLayout(inflater.getContext());
		// Tagged with the dialog so update() can find the item container with findViewWithTag.
		list.setTag(this);
		scrl.addView(list, -1, -1);
		for (Item item: items) {
			addItemView(item, inflater, list, savedInstanceState);
		}
		LinearLayout all = new LinearLayout(inflater.getContext());
		all.setOrientation(LinearLayout.HORIZONTAL);

		// Zero width with weight 1 lets the scroll strip take all width left over after the
		// fixed-width drag handle.
		scrl.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
		ImageView img = new ImageView(inflater.getContext());
		img.setId(R.id.ctx_item_drag);
		img.setLayoutParams(new LinearLayout.LayoutParams(getDlgMgr().getIconSize(), LinearLayout.LayoutParams.MATCH_PARENT));
		img.setClickable(false);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.icon_drag);
		all.addView(scrl);
		all.addView(img);

		return setContentView(all);
	}

	/**
	 * An unknown ID returns a new, detached Item, so setting fields on it changes nothing and
	 * never throws.
	 */
	private Item getItem(int res_id) {
		for (Item item: items) {
			if (item.res_id == res_id) return item;
		}
		return new Item(0, 0, 0, 0, "");
	}

	@Override
	public int getGravity() {
		return Gravity.LEFT | Gravity.TOP;
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	// The dialog can only be dragged by its drag handle
	@Override
	public boolean isDraggableAt(int x, int y) {
		// Compares against the handle's window coordinates, with the edges included, so x and y
		// must be window coordinates as well.
		View v = getWrapperView().findViewById(R.id.ctx_item_drag);
		int[] vl = new int[2];
		v.getLocationInWindow(vl);

		return x >= vl[0] && x <= vl[0] + v.getWidth() &&
				y >= vl[1] && y <= vl[1] + v.getHeight();
	}

	@Override
	public void onStart() {
		// Each start begins collapsed. A missing readrate property counts as false.
		show_expanded = false;
		IPropertyInfo rrpi = getDlgMgr().resolveAppsProperty("bookviewer.readrate.show", null);
		show_readrate = rrpi != null && Boolean.valueOf(rrpi.getValue());
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
		// Unless keepStateOnStop() was called (the quote and bookmark actions do this before
		// opening their follow-up dialogs), stopping clears the screen selection context and
		// repaints. Actions that set ctx_dlg to false first also skip this cleanup.
		if (ReaderContext.ctx_dlg && !keep_state_on_stop) {
			ReaderContext.cleanScrContext();
			ract.frame.requestRepaint(false);
		}
	}

	@SuppressLint("NewApi") private void updateDelimiter(LinearLayout ll) {
		// Divider APIs exist only from API 11, so older devices get no delimiters.
		if (Build.VERSION.SDK_INT >= 11) {
			if (show_expanded) {
				ll.setDividerDrawable(horizontal_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			} else {
				ll.setDividerDrawable(vertical_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
		}
	}

	@Override
	public void update() {
		// The dialog closes itself when there is no activity, no document, or the context flag has
		// been cleared, because the state it shows would no longer be valid.
		if (getActivity() == null) {
			close();
			return;
		}
		if (ReaderContext.getDocument() == null) {
			close();
			return;
		}

		if (!ReaderContext.ctx_dlg) {
			close();
			return;
		}
		ReaderContext.showSelectionControls(true);
		LinearLayout ll = (LinearLayout) getContentView().findViewWithTag(this);
		// Orientation and divider change only when the mode differs from the current layout, which
		// avoids relayout on every update.
		if (show_expanded && (ll.getOrientation() != LinearLayout.VERTICAL)) {
			ll.setOrientation(LinearLayout.VERTICAL);
			updateDelimiter(ll);
		} else if (!show_expanded && (ll.getOrientation() == LinearLayout.VERTICAL)) {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			updateDelimiter(ll);
		}

		ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
		String sel_text = ssel == null ? null : ssel.getText();
		// A null selection or null text counts as length 0, which disables every text-based action
		// below.
		int sel_text_length = sel_text == null ? 0 : sel_text.length();
		boolean sel_is_image = ReaderContext.ctx_dlg_image != null;

		Cmd cmd = Cmd.valueOfString(ReaderContext.ctx_dlg_cmd);
		getItem(R.id.ctx_btn_follow_link).enabled = ReaderContext.ctx_dlg_link != null;
		getItem(R.id.ctx_btn_expand_image).enabled = ReaderContext.ctx_dlg_image != null;
		getItem(R.id.ctx_btn_setup).enabled = true;
		getItem(R.id.ctx_btn_quote).enabled = ssel != null && ssel.type == SelectionType.GENERIC && sel_text_length > 0;
		getItem(R.id.ctx_btn_bookmark).enabled = ssel != null && !sel_is_image;
		// The search actions require 1 to 79 characters. An 80-character selection hides search,
		// Google and wiki but still allows translate and copy.
		getItem(R.id.ctx_btn_search).enabled = sel_text_length > 0 && sel_text_length < 80 && !sel_is_image;
		getItem(R.id.ctx_btn_google).enabled = sel_text_length > 0 && sel_text_length < 80 && !sel_is_image;
		getItem(R.id.ctx_btn_wiki).enabled = sel_text_length > 0 && sel_text_length < 80 && !sel_is_image;
		// Share is the only action open to both text and images; shareImage is used when an image
		// is present.
		getItem(R.id.ctx_btn_share).enabled = sel_text_length > 0 || sel_is_image;
		getItem(R.id.ctx_btn_readrate).enabled = sel_text_length > 0 && show_readrate && !sel_is_image;
		getItem(R.id.ctx_btn_translate).enabled = sel_text_length > 0 && !sel_is_image;
		getItem(R.id.ctx_btn_tts).enabled = ssel != null && !sel_is_image;
		getItem(R.id.ctx_btn_copy).enabled = sel_text_length > 0 && !sel_is_image;
		// The command button appears only in expanded mode and only when the context holds a
		// command other than NoOp.
		getItem(R.id.ctx_btn_cmd).enabled = (cmd != Cmd.NoOp && show_expanded);
		getItem(R.id.ctx_btn_cmd).string_id = cmd.cmd_res_id;
		getItem(R.id.ctx_btn_menu).enabled = true;
		getItem(R.id.ctx_btn_expand).enabled = true;

		ReaderContext.getJniWrapper();
		int counter = 0;
		if (!show_expanded) {
			int max_width = (max_visible_items * 2 + 1) * getDlgMgr().getCellSize();
			MaxWidthHorizontalScrollView fl = (MaxWidthHorizontalScrollView)getContentView().findViewById(android.R.id.list);
			// Only touches the view when the cap changed, e.g. after the preference was edited.
			if (fl.mMaxWidth != max_width) {
				fl.mMaxWidth = max_width;
				fl.invalidate();
			}
		}
		for (Item item: items) {
			if (item.enabled) counter++;
		}
		// Disabled items are hidden (GONE) and lose their listeners, so hidden views cannot fire
		// actions.
		for (Item item: items) {
			TextView view = (TextView) getContentView().findViewById(item.res_id);
			if (view == null) return;
			ViewGroup parent = (ViewGroup) view.getParent();
			
			if (!item.enabled) {
				parent.setOnClickListener(null);
				parent.setOnLongClickListener(null);
				parent.setVisibility(View.GONE);
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.setOnClickListener(this);
				// In collapsed mode labels are hidden, so a long press shows the item's
				// description instead.
				if (!show_expanded)
					Utils.showDescriptionOnLongClick(parent);

				if (!show_expanded)
					view.setVisibility(View.GONE);
				else {
					// In expanded mode the command label shows the current command, and the expand
					// item reads as "collapse".
					if (item.res_id == R.id.ctx_btn_cmd)
						view.setText(item.string_id);
					else if (item.res_id == R.id.ctx_btn_expand)
						view.setText(R.string.txt_collapse);
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		super.update();
	}
	@Override
	public void onClick(View v) {
		try {
			// Every branch tests v.findViewById(id): v is the clicked item view, and its
			// descendant label carries the item's res_id.
			ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
			if (!ReaderContext.ctx_dlg) {
				close();
				return;
			}
			DialogManager dmgr = (DialogManager) getDlgMgr();
			if (v.findViewById(R.id.ctx_btn_menu) != null) {
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Menu);
				dmgr.showToolbars();
				dmgr.showDiskbar();
				return;
			}
			if (v.findViewById(R.id.ctx_btn_setup) != null) {
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Setup);
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				Intent intent = new Intent(ract, OptionsActivity.class);
				intent.putExtra("EXTRA_SUBSET", "context menu");
				startActivity(intent);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_cmd) != null) {
				// The command string is parsed before close(). Parsing uses valueOf, so an unknown
				// name throws and the catch below closes the dialog.
				Cmd cmd = Cmd.valueOf(ReaderContext.ctx_dlg_cmd);
				close();
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				dmgr.ract.onAction((ReaderView) rw, cmd);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_quote) != null) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Highlight);
				// A fresh edit info is created on each press. If the selection is an existing
				// bookmark, that bookmark is edited instead of a new one being made.
				ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
				if (ReaderContext.ctx_dlg_ssel != null) {
					if (ReaderContext.ctx_dlg_ssel.type == SelectionType.BOOKMARK) {
						ReaderContext.bookmarkEditInfo.bookmarks.add(ReaderContext.getDocument().getBookmark(ReaderContext.ctx_dlg_ssel.getIndex()));
					}
					// Keeps the selection context alive through close() so the colour dialog can
					// still use it.
					keepStateOnStop();
					ReaderContext.bookmarkEditInfo.edit_mode = 4;
					dmgr.showEditBookmarkColorDialog();
				}
				close();
				return;
			}
			if (v.findViewById(R.id.ctx_btn_bookmark) != null) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Bookmark);
				ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
				if (ReaderContext.ctx_dlg_ssel != null) {
					if (ReaderContext.ctx_dlg_ssel != null && ReaderContext.ctx_dlg_ssel.type == SelectionType.BOOKMARK) {
						ReaderContext.bookmarkEditInfo.bookmarks.add(ReaderContext.getDocument().getBookmark(ReaderContext.ctx_dlg_ssel.getIndex()));
					}
					keepStateOnStop();
					ReaderContext.bookmarkEditInfo.edit_mode = 6;
					dmgr.showEditBookmarkNoteDialog();
				}
				close();
				return;
			}
			if (v.findViewById(R.id.ctx_btn_search) != null) {
				// The selection text is captured before close(), because onStop may clear the
				// shared context.
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Search);
				dmgr.showSearchDialog(selected_text);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_google) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Google);
				// The DRM filter may shorten the text or return null when copying is forbidden,
				// and then nothing is searched.
				String sel_text = drmProccessCopyChars(selected_text);
				if (sel_text != null)
					ract.startSearch(sel_text, false, null, true);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_wiki) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Wiki);
				String sel_text = drmProccessCopyChars(selected_text);
				if (sel_text != null)
					searchWiki(sel_text);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_translate) != null) {
				// Clearing ctx_dlg first makes onStop skip its context cleanup, so the selection
				// stays available for translation.
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Translate);
				String sel_text = drmProccessCopyChars(selected_text);
				if (sel_text != null)
					ract.showTranslation(sel_text);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_dictionary) != null) {
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Dictionary);
				ract.showTranslation(selected_text);
				return;
			}
			if (v.findViewById(R.id.ctx_btn_tts) != null) {
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				close();
				// The repaint is requested here because onStop's own cleanup and repaint are
				// skipped once ctx_dlg is false.
				ract.frame.requestRepaint(false);
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_TTS);
				// The DRM property can forbid text-to-speech for the document. In that case a
				// toast is shown and no action is run.
				boolean disable = ReaderContext.getJniWrapper().getPropertyBool("doc.drm.tts_disable", false);
				if (disable) 
					Toast.makeText(getActivity(), getString(R.string.txt_not_allowed_by_drm), Toast.LENGTH_LONG).show();
				else 
					ract.onAction(Cmd.DlgTTS);

				return;
			}
			if (v.findViewById(R.id.ctx_btn_share) != null) {
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Share);
				if (ReaderContext.ctx_dlg_image != null)
					shareImage(ReaderContext.ctx_dlg_image);
				else
					shareText(sel, false);
				return;
			}

			if (v.findViewById(R.id.ctx_btn_readrate) != null) {
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Readrate);
				shareText(sel, true);
				return;
			}

			if (v.findViewById(R.id.ctx_btn_copy) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String selected_text = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Copy);
				putToClipboard(selected_text);
				return;
			}

			if (v.findViewById(R.id.ctx_btn_follow_link) != null) {
				close();
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				if (rw != null && ReaderContext.ctx_dlg_link != null)
					((ReaderView)rw).selectLinkAt(ReaderContext.ctx_dlg_link.uri, ReaderContext.ctx_dlg_link.dlink);
				return;
			}

			if (v.findViewById(R.id.ctx_btn_expand_image) != null) {
				close();
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				if (rw != null && ReaderContext.ctx_dlg_image != null)
					((ReaderView)rw).selectLinkAt(ReaderContext.ctx_dlg_image.uri, ReaderContext.ctx_dlg_image.dlink);
				return;
			}

			if (v.findViewById(R.id.ctx_btn_expand) != null) {
				// Toggles between the collapsed strip and the expanded list, then rebuilds
				// visibility and layout without closing.
				if (show_expanded)
					show_expanded = false;
				else
					show_expanded = true;
				update();
				getContentView().requestLayout();

				return;
			}
			// An unmatched view just closes the dialog, and any exception is printed and also
			// closes it.
			close();
		} catch (Exception e) {e.printStackTrace(); close();}
	}

	private void shareImage(ScrLink link) {
		String uri = link.uri;
		// A null or empty URI shares nothing.
		if (uri == null || uri.length() == 0) 
			return;
		Intent share = new Intent(Intent.ACTION_SEND);
		// The MIME type comes from the file extension of the in-book path, and the stream URI
		// carries that path, encoded with Uri.encode.
		String fext = com.cyvevo.util.Utils.getFileExtension(uri); 
		share.setType(GlobalUtils.getMimeType(fext));
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:45068/book/" + Uri.encode(uri)));
		startActivity(Intent.createChooser(share, getResources().getText(R.string.txt_share)));
	}

	private void shareText(ScrSelection sel, boolean to_readrate) {
		if (sel == null) return;
		String text = sel.getText();
		text = drmProccessCopyChars(text);
		if (text == null) return;
		JniWrapper jdev = ReaderContext.getJniWrapper();
		Intent sendIntent = new Intent();
		// With an open document, book metadata and the selection anchor URIs are attached as
		// extras. Without one, only plain text is shared, and readrate sharing is dropped
		// entirely.
		if (jdev.getDocument() != null) {
			Document doc = jdev.getDocument();
			String title = jdev.getPropertyValue("doc.book-title");
			String authors = doc.getAllAuthorsString("|");
			File file = new File(ReaderContext.getDocPath());
			String isbn = jdev.getPropertyValue("doc.isbn");
			String md5 = jdev.getPropertyValue("doc.hash128");
			String meta_id = null;
			// meta_id stays null unless the document has a hash, e.g. hash "ab12" gives
			// "MD5:ab12".
			if (!TextUtils.isEmpty(md5)) {
				meta_id = "MD5:" + md5;
			}
			String comment = null;
			sendIntent.putExtra("title", title);
			sendIntent.putExtra("author", authors);
			sendIntent.putExtra("filename", file.getName());
			sendIntent.putExtra("isbn", isbn);
			sendIntent.putExtra("meta_id", meta_id);
			sendIntent.putExtra("comment", comment);
			sendIntent.putExtra("text", text);
			sendIntent.putExtra("extra.filepath", file.getAbsolutePath());
			sendIntent.putExtra("bookmark.anchor", sel.getAnchorUri());
			sendIntent.putExtra("bookmark.sel_start", sel.getStartUri());
			sendIntent.putExtra("bookmark.sel_end", sel.getStopUri());
			sendIntent.putExtra("bookmark.pi", getActivity().createPendingResult(3, new Intent(), 0));
		} else if (to_readrate) return;
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// Readrate sharing targets one explicit activity class; ordinary sharing goes through the
		// system chooser.
		if (to_readrate) {
			sendIntent.setClassName("fr.tea.ebookreader.decitre", "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity");
			startActivity(sendIntent);
		} else
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_share)));
	}

	private void searchWiki(String text) {
		if (text == null || text.length() == 0) return;
		// Language fallback order: document language, app GUI language, device locale, then "en".
		String str = ReaderContext.getJniWrapper().getPropertyValue("doc.language");
		if (str.length() == 0)
			str = ReaderContext.getJniWrapper().getPropertyValue("app.gui.language");
		if (str.length() == 0)
			str = getActivity().getResources().getConfiguration().locale.getLanguage();
		if (str.length() == 0)
			str = "en";
		// Region suffixes are cut off, e.g. "pt-BR" becomes "pt" and the host becomes
		// pt.m.wikipedia.org. A leading '-' (index 0) is left alone.
		if (str.indexOf('-') > 0)
			str = str.substring(0, str.indexOf('-'));

		// appendPath encodes the text as a single path segment, so spaces and slashes in the
		// selection don't break the URL.
		Uri docUri = new Uri.Builder().scheme("https").authority(str + ".m.wikipedia.org").path("wiki").appendPath(text).build();
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(docUri);
		getActivity().startActivity(intent);
	}

	@SuppressLint("NewApi")
	private void putToClipboard(String text) {
		text = drmProccessCopyChars(text);
		if (text == null || text.length() == 0) return;
		String hint = text;
		// Texts of 33 characters or more are cut to 30 characters plus an ellipsis for the clip
		// label and toast. Texts of 31 or 32 characters stay whole.
		if (hint.length() > 32) hint = hint.substring(0, 30) + '\u2026';
		// Below API 11 only the legacy text clipboard exists; newer devices store a labelled
		// ClipData.
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(hint, text);
			clipboard.setPrimaryClip(clip);
		}
		String msg = getString(R.string.txt_copied_to_clipboard, hint);
		getDlgMgr().showToast(msg);
	}

	// Applies the DRM copy limit: -1 means unlimited, 0 forbids copying, otherwise the text is cut and the limit decreased
	private String drmProccessCopyChars(String text) {
		// Empty input returns null, so callers treat empty and forbidden text alike.
		if (text == null || text.length() == 0) return null;
		JniWrapper jdev = ReaderContext.getJniWrapper();
		int cnt = jdev.getPropertyInt("doc.drm.copy_chars", -1);
		if (cnt == 0) {
			Toast.makeText(getActivity(), getString(R.string.txt_not_allowed_by_drm), Toast.LENGTH_LONG).show();
			return null;
		}
		if (cnt > 0) {
			// The remaining allowance is consumed and saved. With 100 left and 25 characters, 75
			// remain; with 10 left, the text is cut to 10 and the allowance becomes 0, blocking
			// later copies.
			if (cnt > text.length()) { cnt -= text.length(); } else { text = text.substring(0, cnt); cnt = 0; }
			jdev.setPropertyValue("doc.drm.copy_chars", Integer.toString(cnt), true);
		}
		return text;
	}

	/**
	 * Horizontal scroll view whose measured width never goes beyond mMaxWidth; a value of 0 or
	 * less disables the cap.
	 */
	private static class MaxWidthHorizontalScrollView extends HorizontalScrollView {
		private int mMaxWidth;
		public MaxWidthHorizontalScrollView(Context context, int w) { super(context); mMaxWidth = w; }
		public int getSolidColor() { return 0xFFD80015; }
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Only shrinks the spec, keeping its mode. A parent offering less than the cap is left
			// untouched.
			if (mMaxWidth > 0 && mMaxWidth < specWidth) {
				int specMode = MeasureSpec.getMode(widthMeasureSpec);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, specMode);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
