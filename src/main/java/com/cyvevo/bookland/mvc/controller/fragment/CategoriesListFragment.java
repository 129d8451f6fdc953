/*
 * Shows the categories held by the shared CategoryTreeModel and follows that model's state as a
 * listener. While the tree is not loaded it shows a progress view. After a failed load it shows an
 * error text and a reload button that asks the model to load again. Once loaded it shows the
 * categories. Clicking a row opens that category in CategoriesActivity.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.adapter.CategoriesAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;

/**
 * The start page's categories tab: the top-level categories of the tree, which it loads when
 * needed; a click opens the category.
 */
public class CategoriesListFragment extends Fragment implements CategoryTreeModel.CategoryTreeStateListener {

	private CategoryTreeModel categoryTreeModel;
	private CategoriesAdapter adapter;
	private View progressV;
	private View errorV;

	public static CategoriesListFragment newInstance() {
		return new CategoriesListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_categories_list, container, false);
		ListView listView = (ListView) v.findViewById(R.id.lv_simple);
		progressV = v.findViewById(R.id.bp_progress_indicator);
		errorV = v.findViewById(R.id.v_error_description);
		// The adapter starts empty and onStateChanged fills it.
		adapter = new CategoriesAdapter(getActivity(), new ArrayList<Category>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition reads from the CategoriesAdapter, so the item is a Category.
				Category category = (Category) parent.getItemAtPosition(position);
				if (category != null) {
					CategoriesActivity.start(getActivity(), category);
				}
			}
		});
		v.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				categoryTreeModel.loadCategoryTree();
			}
		});

		// The views and the adapter must already exist here, because the onStateChanged call below
		// uses them.
		categoryTreeModel = ModelsFactory.getCategoryTreeModel();
		categoryTreeModel.addListener(this);
		// A newly added listener would miss changes made before it registered, so the current
		// state is applied at once.
		onStateChanged(categoryTreeModel.getState());
		return v;
	}

	@Override
	public void onDestroyView() {
		// Removing the listener here, paired with adding it in onCreateView, stops the model from
		// updating views that no longer exist.
		categoryTreeModel.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onStateChanged(CategoryTreeModel.CategoryTreeState state) {
		// Any state other than LOADED counts as loading. The error view shows only for a LOADED
		// state that did not succeed, so the progress and error views are never visible together.
		boolean loading = state.getState() != CategoryTreeModel.CategoryTreeState.LOADED;
		boolean error = !loading && !state.isLoadedSuccessfully();
		progressV.setVisibility(loading ? View.VISIBLE : View.GONE);
		errorV.setVisibility(error ? View.VISIBLE : View.GONE);
		if (error) {
			((android.widget.TextView) errorV.findViewById(R.id.tv_load_error_description))
					.setText(StringUtils.getErrorMessageId(state.getException()));
		}
		// The adapter gets a copy, so it never shares the list held by the state.
		adapter.setItems(new ArrayList<Category>(state.getSecondLevelCategoriesList()));
		adapter.notifyDataSetChanged();
	}
}
