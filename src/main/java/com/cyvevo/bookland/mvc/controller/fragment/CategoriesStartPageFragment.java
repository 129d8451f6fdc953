/*
 * Lists the subcategories of the category held by the hosting CategoriesActivity, falling back to
 * that category's siblings when it has none, and opens a new CategoriesActivity when a different
 * category is tapped. The views are built in onCreateView and filled in onActivityCreated, which
 * runs afterwards, so the list view already exists when the adapter is set.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesStartPageFragment extends Fragment {

	private CategoriesAdapter adapter;
	private CategoryTreeModel categoryTreeModel;
	private ListView catVLV;

	public static CategoriesStartPageFragment newInstance() {
		CategoriesStartPageFragment sampleFragment = new CategoriesStartPageFragment();
		return sampleFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		categoryTreeModel = ModelsFactory.getCategoryTreeModel();
		// The host activity must be a CategoriesActivity, since it is cast here without a check.
		Category category=((CategoriesActivity)getActivity()).getCategory();
		List<Category> catlist = new ArrayList<Category>();
		catlist= category.getSubCategories();
		// A leaf category (null or empty subcategory list) shows its parent's children, that is
		// its siblings including itself.
		if(catlist==null||catlist.size()==0){
			int parentId = category.getParentId();
			catlist=getCategoriesById(parentId);
		}
		adapter = new CategoriesAdapter(getActivity(), catlist);
		catVLV.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view_styled, container, false);
		catVLV = (ListView) v.findViewById(R.id.lv_simple);
		View footer = inflater.inflate(R.layout.books_list_empty_footer, catVLV, false);
		catVLV.addFooterView(footer);
		catVLV.setFooterDividersEnabled(false);
		catVLV.setOnItemClickListener(onItemClickListener);
		return v;

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterOfCategories, View view, int position, long id) {
			Category categoryClicked = (Category)adapterOfCategories.getItemAtPosition(position);
			if (categoryClicked != null) {
				CategoriesActivity catActivity=(CategoriesActivity)getActivity();
				int categoryClickedId = categoryClicked.getId();
				int currentCategoryId = catActivity.getCategory().getId();
				// Tapping the category already shown does nothing.
				if (categoryClickedId!=currentCategoryId) {
					CategoriesActivity.start(getActivity(), categoryClicked);
					int categoryClickedParentId = categoryClicked.getParentId();
					int currentCategoryParentId = catActivity.getCategory().getParentId();
					if(categoryClickedParentId == currentCategoryParentId){
						catActivity.finish();//for finish currentActivity after clicking on sibling category
					}
				}
			}
		}
	};

	/**
	 * Negative ids and a tree that has not loaded successfully both give an empty list. Otherwise
	 * the category's own subcategories are returned, or the root's subcategories when the id is
	 * not found or the category has none.
	 */
	private List<Category> getCategoriesById(int categoryId) {
		List<Category> subCategories = null;
		if (categoryId < 0) {
			subCategories = Collections.emptyList();
		} else if (categoryTreeModel.getState().isLoadedSuccessfully()) {
			Category cat = categoryTreeModel.getState().getCategoriesRoot().findById(categoryId);
			if (cat != null && cat.hasSubCategories()) {
				subCategories = cat.getSubCategories();
			} else {
				subCategories = categoryTreeModel.getState().getCategoriesRoot().getSubCategories();
			}
		} else {
			subCategories = Collections.emptyList();
		}
		return subCategories;
	}
}
