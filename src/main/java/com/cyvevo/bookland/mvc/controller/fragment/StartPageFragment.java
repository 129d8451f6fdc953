/*
 * Hosts the store start page, a tab strip over a four-tab ViewPager inside a sliding-menu
 * activity. On first creation without a connection it shows a no-internet layout with a Wi-Fi
 * settings button and listens for connectivity changes; once the connection returns it builds the
 * pager and loads the category tree. A tab requested by an activity intent extra is consumed once
 * and applied when the pager exists, with defaultCurrentItem at -1 meaning no tab is pending. Page
 * changes switch the sliding menu's touch mode and send analytics events.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.mvc.controller.adapter.StartPagePagerAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookstall.widget.PagerSlidingTabStrip;

public class StartPageFragment extends Fragment
{

	/**
	 * Registered only while the no-internet page shows; setUIbyState unregisters it, so it
	 * switches to the pager once, using the pending tab or else tab 1.
	 */
	private class NetworkStateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (networkManager.isInternetAvailable())
			{
				setUIbyState(defaultCurrentItem >= 0 ? defaultCurrentItem : 1);
				categoryTreeModel.loadCategoryTree();
			}
		}
	}

	// --- Fields ---
	private CategoryTreeModel categoryTreeModel;
	private NetworkManager networkManager = ManagersFactory.getNetworkManager();
	private BroadcastReceiver inetStateReceiver;

	// UI
	private View viewPagerAndTabsContainerV;

	private ViewPager viewPagerVVP;
	private PagerSlidingTabStrip viewPagerTabsViewExtLib;
	private View noInetLayV;
	private StartPagePagerAdapter fragmentAdapter;

	// --- State fields ---
	private int defaultCurrentItem = -1;

	/**
	 * True while the no-internet layout is shown; it is saved in onSaveInstanceState so a
	 * recreated fragment can return to that page.
	 */
	private boolean showNoInternetPage;

	private static final String SHOW_NO_INTERNET_PAGE_KEY = "showNoInternetPage_key";

	// ---fragment lifecycle


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		categoryTreeModel = ModelsFactory.getCategoryTreeModel();

		// A fresh fragment starts by assuming the offline page and a restored one uses the saved
		// flag; either way the flag is cleared if a connection exists now.
		showNoInternetPage = (savedInstanceState == null) ? true : savedInstanceState
				.getBoolean(SHOW_NO_INTERNET_PAGE_KEY);

		if (showNoInternetPage && networkManager.isInternetAvailable())
		{
			showNoInternetPage = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reading the intent overwrites defaultCurrentItem, with -1 when the extra is absent, so
		// tab 1 becomes the default only on first creation.
		prepareDefaultCurrentItemFromActivityIntent();
		if (defaultCurrentItem < 0 && savedInstanceState == null) {
			defaultCurrentItem = 1;
		}

		View view = inflater.inflate(R.layout.fragment_start_page, container, false);

		viewPagerAndTabsContainerV = view.findViewById(R.id.linear_view_pager_plus_tabs_container);
		viewPagerVVP = (ViewPager)view.findViewById(R.id.view_pager);
		viewPagerTabsViewExtLib = (PagerSlidingTabStrip)view.findViewById(R.id.view_pager_tabs);

		viewPagerTabsViewExtLib.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), 0);
		// Adding 0.5 before the int cast rounds the pixel size to the nearest whole number, so
		// 13.6 becomes 14.
		viewPagerTabsViewExtLib.setTextSize((int)(getResources().getDimension(R.dimen.text_size_pager_sliding_tab)
				+ 0.5f));

		noInetLayV = view.findViewById(R.id.startpage_noinet_layout);

		// Offline, the receiver is registered here and later removed by setUIbyState when the
		// connection returns, or by onDestroyView.
		if (!showNoInternetPage)
		{
			setUIbyState(defaultCurrentItem);
		}
		else
		{
			showNoInternetPage();
			registerInternetStateReceiver();
		}

		// 0: category tree not loaded yet
		if (categoryTreeModel.getState().getState() == 0
				&& networkManager.isInternetAvailable())
		{
			categoryTreeModel.loadCategoryTree();
		}

		return view;
	}

	// apply the tab requested by the activity intent
	@Override
	public void onStart()
	{
		super.onStart();
		// A pending tab is applied here only once adjustViewPager has set the adapter; otherwise
		// adjustViewPager applies it later.
		if (defaultCurrentItem < 0) {
			prepareDefaultCurrentItemFromActivityIntent();
		}
		if (defaultCurrentItem >= 0 && viewPagerVVP.getAdapter() != null) {
			viewPagerVVP.setCurrentItem(defaultCurrentItem);
			defaultCurrentItem = -1;
		}
	}


	@Override
	public void onDestroyView()
	{
		unregisterInternetStateReceiver();
		// With the adapter cleared, the next view gets a new adapter instead of a title refresh on
		// the old one.
		fragmentAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOW_NO_INTERNET_PAGE_KEY, showNoInternetPage);

	}


	// --- private methods ---

	private void prepareDefaultCurrentItemFromActivityIntent()
	{
		Intent intent = null;
		// A NullPointerException when there is no activity or intent is ignored and leaves
		// defaultCurrentItem unchanged.
		try {
			intent = getActivity().getIntent();
			defaultCurrentItem = intent.getIntExtra("EXTRA_SHOW_DEFAULT_TAB_NUM", -1);
		} catch (NullPointerException e) {}
		if (defaultCurrentItem >= 0 && intent != null) {
			// Removing the extra stops a later onCreateView or onStart from jumping to the same
			// tab again.
			intent.removeExtra("EXTRA_SHOW_DEFAULT_TAB_NUM");
		}
	}

	// --- UI changing methods
	private void showNoInternetPage()
	{
		noInetLayV.setVisibility(View.VISIBLE);
		viewPagerAndTabsContainerV.setVisibility(View.GONE);

		View wifiSettingsButton = noInetLayV.findViewById(R.id.btn_wifi_settings);
		wifiSettingsButton.setOnClickListener(onClickListener);
	}

	private void setUIbyState(int tabPosition)
	{
		// The receiver is unregistered while showNoInternetPage is still true, because
		// unregisterInternetStateReceiver acts only when that flag is set.
		defaultCurrentItem = tabPosition;
		unregisterInternetStateReceiver();

		showNoInternetPage = false;
		noInetLayV.setVisibility(View.GONE);
		viewPagerAndTabsContainerV.setVisibility(View.VISIBLE);

		adjustViewPager();
	}

	private void adjustViewPager()
	{
		String[] TITLES = new String[] {
				(getString(R.string.categories_title_name)),
				(getString(R.string.recent_books_title_name)),
				(getString(R.string.bestsellers_title_name)),
				(getString(R.string.free_ebooks_title_name)) };

		int[] Ids = new int[] {
				-1,
				4846,
				4847,
				7818, };

		// The adapter is built once per view. Later calls refresh only the titles, and the ids stay as
		// first given.
		if (fragmentAdapter == null)
		{
			fragmentAdapter = new StartPagePagerAdapter(getFragmentManager(), TITLES, Ids);
			viewPagerVVP.setAdapter(fragmentAdapter);
			viewPagerTabsViewExtLib.setViewPager(viewPagerVVP);

			viewPagerTabsViewExtLib.setOnPageChangeListener(onPageChangeListener);

			// On tab 0 the sliding menu opens from a swipe anywhere, and on other tabs only from
			// the margin; onPageSelected keeps the same rule.
			SlidingMenu menu = ((SlidingFragmentActivity)getActivity()).getSlidingMenu();
			menu.setTouchModeAbove(viewPagerVVP.getCurrentItem() == 0 ? SlidingMenu.TOUCHMODE_FULLSCREEN
					: SlidingMenu.TOUCHMODE_MARGIN);
		}
		else
		{
			fragmentAdapter.setAdapterData(TITLES);
			fragmentAdapter.notifyDataSetChanged();
			viewPagerTabsViewExtLib.notifyDataSetChanged();
		}

		// A pending tab is applied once and then cleared to -1.
		if (defaultCurrentItem >= 0) {
			viewPagerVVP.setCurrentItem(defaultCurrentItem);
			defaultCurrentItem = -1;
		}

	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			SlidingMenu menu = ((SlidingFragmentActivity)getActivity()).getSlidingMenu();
			menu.setTouchModeAbove(position == 0 ? SlidingMenu.TOUCHMODE_FULLSCREEN
					: SlidingMenu.TOUCHMODE_MARGIN);

			sendGa(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_wifi_settings:
					// Opens the system Wi-Fi network picker.
					Intent settingsIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
					getActivity().startActivity(settingsIntent);
					break;
			}
		}
	};

	private void sendGa(int position){
		
		// Tab 0 sends no analytics event.
		switch (position)
		{
			case 1:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Store_Selections);
				break;
			case 2:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Store_Bestsellers);
				break;
			case 3:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Store_New_Releases);
				break;
		}
	}


	private void registerInternetStateReceiver()
	{
		inetStateReceiver = new NetworkStateBroadcastReceiver();
		getActivity().registerReceiver(inetStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterInternetStateReceiver()
	{
		// Registration happens only while the offline page is shown, so the flag check limits
		// unregistering to that same case.
		if (inetStateReceiver != null && showNoInternetPage == true) {
			getActivity().unregisterReceiver(inetStateReceiver);
		}
	}
}
