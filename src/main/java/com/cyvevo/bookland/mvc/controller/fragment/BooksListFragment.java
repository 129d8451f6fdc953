/*
 * Shows a sortable, paged list of books that can be displayed either as a plain list or as a flow
 * grid, driven by a shared books list model and a shared content settings model. onViewCreated
 * binds the views, builds one adapter per layout, and registers this fragment as listener on both
 * models; onDestroyView unregisters it. Every books model change goes through setUIByModelState,
 * which picks between full-screen progress, full-screen error or the lists, filters out incomplete
 * items, feeds both adapters the same list and asks for the next page when the model says so.
 * Spinner, toggle and reload clicks write back into the models, which then call back into this
 * fragment.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.SortModeSpinnerAdapter;
import com.cyvevo.bookland.mvc.model.BooksListModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.view.FlowGridViewWithNumColumnsDemand;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.network.CommunicationManager.SortOption;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BooksListFragment extends Fragment implements BooksListModel.BooksListListener, ContentSettingsModel.ContentSettingsListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener, LoadableAdapter.AdapterListener {

	/**
	 * Footer row under the ListView, holding a progress spinner and an error block with its own
	 * reload button; the grid has a matching set in the gridFooter fields.
	 */
	private View listFooterV;
	private ProgressBar listFooterBP;
	private ViewGroup listFooterErrLL;
	private TextView listFooterErrVTv;
	private ProgressBar pogressVPb;
	private FrameLayout listLF;
	private ListView booksListVLv;
	private FlowGridViewWithNumColumnsDemand booksGridVGv;
	/**
	 * Must already refer to a model when onViewCreated runs, because it is used there without a
	 * check to register the listener and read the initial state.
	 */
	protected BooksListModel booksListModel;
	private CheckBox displatyModeBtnCxb;
	private CheckBox sortDirBtnCxb;
	private Spinner sortModeVSp;
	private View bottomControlsLayoutV;
	private View errorV;
	private TextView errorVTv;
	private BooksListAdapter listAdapter;
	private BooksGridAdapter gridAdapter;
	private View gridFooterV;
	private ProgressBar gridFooterBP;
	private ViewGroup gridFooterErrLL;
	private TextView gridFooterErrVTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pogressVPb = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
		booksListVLv = (ListView) view.findViewById(R.id.lv_simple);
		booksGridVGv = (FlowGridViewWithNumColumnsDemand) view.findViewById(R.id.gv_books_grid);
		bottomControlsLayoutV = view.findViewById(R.id.lay_bottom_panel);
		sortDirBtnCxb = (CheckBox) view.findViewById(R.id.checkbox_sort_dir);
		sortModeVSp = (Spinner) view.findViewById(R.id.spinner_sort_mode);
		displatyModeBtnCxb = (CheckBox) view.findViewById(R.id.toggle_covers_layout);
		errorV = view.findViewById(R.id.v_error_description);
		errorVTv = (TextView) view.findViewById(R.id.tv_load_error_description);
		listLF = (FrameLayout) view.findViewById(R.id.fl_list);

	// Listeners are registered before any state is read, and removed again in onDestroyView so
	// callbacks stop once the views are gone.
	booksListModel.addBooksListListener(this);
		contentSettingsModel.addListener(this);
		sortDirBtnCxb.setOnCheckedChangeListener(this);
		sortModeVSp.setOnItemSelectedListener(this);
		displatyModeBtnCxb.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);

		// Both adapters start empty and receive this fragment as their AdapterListener;
		// setUIByModelState later gives them the same filtered item list.
		listAdapter = new BooksListAdapter(getActivity(), new ArrayList<Item>(),this, ImageLoaderContainer.getImageLoader());
		listFooterV = getActivity().getLayoutInflater().inflate(R.layout.row_list_progress, booksListVLv, false);
		listFooterBP = (ProgressBar) listFooterV.findViewById(R.id.bp_spinner);
		listFooterErrVTv = (TextView) listFooterV.findViewById(R.id.tv_error_message);
		listFooterErrLL = (ViewGroup) listFooterV.findViewById(R.id.ll_error);
		listFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
		// Header and footer are added before setAdapter, which older ListView versions require.
		booksListVLv.addFooterView(listFooterV);
		booksListVLv.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.books_list_empty_header, booksListVLv, false));
		booksListVLv.setFooterDividersEnabled(false);
		booksListVLv.setFastScrollEnabled(true);

		booksListVLv.setAdapter(listAdapter);
		booksListVLv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksListVLv.setOnItemClickListener(onItemClickListener);

		gridFooterV = getActivity().getLayoutInflater().inflate(R.layout.row_list_progress, booksGridVGv, false);
		gridFooterBP = (ProgressBar) gridFooterV.findViewById(R.id.bp_spinner);
		gridFooterErrVTv = (TextView) gridFooterV.findViewById(R.id.tv_error_message);
		gridFooterErrLL = (ViewGroup) gridFooterV.findViewById(R.id.ll_error);
		gridFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
		
		gridAdapter = new BooksGridAdapter(getActivity(), new ArrayList<Item>(),this, ImageLoaderContainer.getImageLoader());
		
		booksGridVGv.addFooterView(gridFooterV);
		booksGridVGv.setAdapter(gridAdapter);
		booksGridVGv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		// The grid is a PLA_AdapterView, so it needs its own click listener type rather than the
		// ListView one.
		booksGridVGv.setOnItemClickListener(onItemFGClickListener);

		sortModeVSp.setVisibility(View.VISIBLE);
		// The sort direction toggle stays hidden until onItemSelected runs for the chosen sort
		// option and decides whether that option allows a direction.
		sortDirBtnCxb.setVisibility(View.INVISIBLE);
		displatyModeBtnCxb.setVisibility(View.VISIBLE);
		// Checked means LIST and unchecked means FRAME, the same mapping onCheckedChanged reads
		// back.
		displatyModeBtnCxb.setChecked(contentSettingsModel.getDisplayMode() == DisplayMode.LIST);

		SortModeSpinnerAdapter adapter = new SortModeSpinnerAdapter(ApplicationContainer.getContext());
		sortModeVSp.setAdapter(adapter);
		// Selection 0 is only a starting point; setUIByModelState right after moves the spinner to
		// the model's sort option by ordinal.
		sortModeVSp.setSelection(0);

		setUIByModelState(booksListModel.getModelState());
	}
	private void setListsVisibility(){
		 setListsVisibility(contentSettingsModel.getDisplayMode());
	 }
	 /**
	  * Only one of the two views is visible at a time: LIST shows the ListView, any other mode
	  * shows the grid.
	  */
	 private void setListsVisibility(DisplayMode mode){
		 boolean listMode=mode==DisplayMode.LIST;
		booksListVLv.setVisibility(listMode ? View.VISIBLE : View.GONE);
		booksGridVGv.setVisibility(listMode ? View.GONE : View.VISIBLE);
	 }
	@Override
	public void onDestroyView() {
		booksListModel.removeBooksListListener(this);
		contentSettingsModel.removeListener(this);
		super.onDestroyView();
	}
	@Override
	public void onBooksListChanged(BooksListModel.ModelState modelState) {
		setUIByModelState(modelState);
	}
	@Override
	public void onDisplayModeChanged(DisplayMode displayMode) {
		// setChecked fires onCheckedChanged again, but that handler only writes to the model when
		// the mode differs, so the update does not loop.
		displatyModeBtnCxb.setChecked(displayMode==DisplayMode.LIST);
		setListsVisibility(displayMode);
	}
	private ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_reload) {
			booksListModel.reset(true);
			booksListModel.loadNextPack();
		}
	}
	/**
	 * Called by the adapters through LoadableAdapter.AdapterListener; it simply forwards to the
	 * model's loadNextPack.
	 */
	@Override
	public void loadNextPackIfNotLoaded() {
		booksListModel.loadNextPack();
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.spinner_sort_mode) {
			// Spinner positions map directly onto SortOption.values(), so the spinner adapter's
			// order must match the enum order; setUIByModelState relies on the same mapping
			// through ordinal().
			CommunicationManager.SortOption mode = SortOption.values()[position];
			sortDirBtnCxb.setChecked(booksListModel.getModelState().getSortDirection()== SortDirection.ASC);
			// Options with force_dir have a fixed direction, so the toggle is disabled and hidden
			// for them.
			sortDirBtnCxb.setEnabled(! mode.force_dir);
			sortDirBtnCxb.setVisibility(mode.force_dir ? View.INVISIBLE : View.VISIBLE);
			// Only a change of option reaches the model, so the setSelection in setUIByModelState
			// does not trigger a new sort; a new option starts with its own default direction,
			// mode.dir.
			if (mode != booksListModel.getModelState().getSortOption()){
				booksListModel.setSortMode(mode, mode.dir);
			}
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing;
	}
	 private OnItemClickListener onItemClickListener=new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item item=(Item) parent.getItemAtPosition(position);
				// A null item means the click did not hit a book row, for example the header or
				// footer added in onViewCreated, and is ignored.
				if (item!=null) {
					BookDetailsActivity.start(getActivity(), item.getTitle(), item.getId());	
				}
			}
	 };
	 private PLA_AdapterView.OnItemClickListener onItemFGClickListener=new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				Item item=(Item) parent.getItemAtPosition(position);
				if (item!=null) {
					BookDetailsActivity.start(getActivity(), item.getTitle(), item.getId());	
				}
			}
		};
		/**
		 * Attached to every reload button (error screen and both footers): reset(true) clears the
		 * model before the first page is requested again.
		 */
		private android.view.View.OnClickListener onClickListener=new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_reload) {
					booksListModel.reset(true);
					booksListModel.loadNextPack();
				}
			}
		};
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.toggle_covers_layout) {
			ContentSettingsModel.DisplayMode mode = isChecked ? DisplayMode.LIST : DisplayMode.FRAME;
			if (contentSettingsModel.getDisplayMode() != mode) {
				contentSettingsModel.setDisplayMode(mode);
			}
		} else if (id == R.id.checkbox_sort_dir) {
			SortOption mode = booksListModel.getModelState().getSortOption();
			SortDirection dir = isChecked ? SortDirection.ASC : SortDirection.DESC;
			if (mode.force_dir && mode.dir != dir) {
				buttonView.setChecked(mode.dir == SortDirection.ASC);
			} else {
				booksListModel.setSortMode(mode, dir);
			}
		}
	}

	/**
	 * Chooses one of three screens: e.g. LOADING with 0 items shows only the progress bar; ERROR
	 * with an exception and 0 items shows the error view; LOADING with 20 items shows the lists
	 * with a footer spinner.
	 */
	private void setUIByModelState(BooksListModel.ModelState modelState) {
		boolean showProgress = (modelState.getState() == BooksListModel.ModelState.State.LOADING && modelState.getItems().size() == 0);
		boolean showError = (modelState.getState() == BooksListModel.ModelState.State.ERROR && modelState.getException() != null && modelState.getItems().size() == 0);
		boolean showList = !showProgress && !showError;

		pogressVPb.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		listLF.setVisibility(showList ? View.VISIBLE : View.GONE);
		errorV.setVisibility(showError ? View.VISIBLE : View.GONE);
		// The bottom sort and layout controls are hidden only while the full-screen error is
		// shown.
		bottomControlsLayoutV.setVisibility(showError ? View.GONE : View.VISIBLE);

		listFooterV.setVisibility(showList ? View.VISIBLE : View.GONE);
		// The grid footer is made INVISIBLE rather than GONE, so it keeps its space in the grid.
		gridFooterV.setVisibility(showList ? View.VISIBLE : View.INVISIBLE);

		if (showError) {
			errorVTv.setText(StringUtils.getErrorMessageId(modelState.getException()));
		}
		if (showList) {
			// Footer dividers are turned off once the model is LOADED or DONE without an
			// exception.
			boolean listIsDoneState = (modelState.getState() == BooksListModel.ModelState.State.LOADED || modelState.getState() == BooksListModel.ModelState.State.DONE) && modelState.getException() == null;
			// In list mode any exception is shown in the footers, so a failed next page keeps the
			// already loaded items on screen.
			boolean showFooterError = modelState.getException() != null;
			boolean showFooterProgress = modelState.getState() == BooksListModel.ModelState.State.LOADING;

			listFooterBP.setVisibility(showFooterProgress ? View.VISIBLE : View.GONE);
			listFooterErrLL.setVisibility(showFooterError ? View.VISIBLE : View.GONE);
			gridFooterBP.setVisibility(showFooterProgress ? View.VISIBLE : View.INVISIBLE);
			gridFooterErrLL.setVisibility(showFooterError ? View.VISIBLE : View.INVISIBLE);

			booksListVLv.setFooterDividersEnabled(!listIsDoneState);

			if (showFooterError) {
				int errorId = StringUtils.getErrorMessageId(modelState.getException());
				listFooterErrVTv.setText(errorId);
				gridFooterErrVTv.setText(errorId);
			}
			List<Item> validItems = getValidItems(modelState.getItems());
			// List.equals compares element by element, so adapters are only refreshed when the
			// filtered content actually changed.
			if (!listAdapter.getItems().equals(validItems)) {
				listAdapter.setItems(validItems);
				listAdapter.notifyDataSetChanged();
				// When the new list is shorter than what the grid holds (e.g. 40 items replaced by
				// 0 after a reset), the grid is reset before it gets the smaller list.
				if (gridAdapter.getItems().size() > validItems.size()) {
					booksGridVGv.reset();
				}
				gridAdapter.setItems(validItems);
				gridAdapter.notifyDataSetChanged();
			}
			// Re-adds the grid footer only if the grid has none and the footer view is not
			// attached to another parent.
			if ((booksGridVGv.getFooterViewsCount() == 0) && ( gridFooterV.getParent() == null)){
				booksGridVGv.addFooterView(gridFooterV);
			}
		}
		setListsVisibility();
		SortOption smode = modelState.getSortOption();
		sortModeVSp.setSelection(smode.ordinal());
		// The model decides when a load is due; this lets a fresh or reset state start its first
		// page from here.
		if (modelState.needStartLoading()) {
			booksListModel.loadNextPack();
		}
	}
	
	/**
	 * Returns a new list with every item kept except those with a null id, a null price, or a null
	 * or empty title; an empty input gives an empty list.
	 */
	private List<Item> getValidItems(List<Item> items) {
		// avoiding of not valid objects
		List<Item> validItems = new ArrayList<Item>();
		for (Item item : items) {
			if (item.getId() == null || item.getPrice() == null || TextUtils.isEmpty(item.getTitle())) {
				continue;
			}
			validItems.add(item);
		}
		return validItems;
	}
}
