/*
 * Shows the books the purchase model reports as owned and lets the user open or download each one.
 * Views are bound in onCreateView, where the fragment also subscribes to the loader and purchase
 * models. Their callbacks copy the model's item list into the adapter and redraw, and setUI picks
 * the progress, error or list layout from the model state. A row's action button opens a local
 * file when one exists, and otherwise starts a download through BooksLoadService. While resumed, a
 * local receiver feeds download progress into single visible rows, and a system receiver redraws
 * the list after a file scan.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBookItem;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBooksListAdapter;
import com.cyvevo.bookland.mvc.model.BooksListModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.RealBookFile;
import com.cyvevo.bookland.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class OwnedBooksFragment extends Fragment
        implements BooksListModel.BooksListListener, BooksLoaderModel.LoadsListener, PurchaseModel.PurchaseListener,
        BooksLoaderModel.SettingsListener
{

    public static OwnedBooksFragment newInstance()
    {
        OwnedBooksFragment f = new OwnedBooksFragment();
        return f;
    }

    private OwnedBooksListAdapter adapter;
    private ListView booksVLv;
    private View reloadLayV;
    private TextView exceptionMessageVTv;
    private ProgressBar progressBP;
    private FrameLayout listLF;
    /**
     * These instances come from the factories when the fragment object is created, so they exist
     * before onCreateView subscribes to them.
     */
    private BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();
    private PurchaseModel purchaseModel = ModelsFactory.getPurchaseModel();
    private NetworkManager networkManager = ManagersFactory.getNetworkManager();

    // ----- Fragment lifecycle -----

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_owned_books, container, false);
        progressBP = (ProgressBar)view.findViewById(R.id.bp_progress_indicator);
        booksVLv = (ListView)view.findViewById(R.id.lv_simple);
        reloadLayV = view.findViewById(R.id.v_error_description);
        exceptionMessageVTv = (TextView)view.findViewById(R.id.tv_load_error_description);
        listLF = (FrameLayout)view.findViewById(R.id.fl_list);

        // Each subscription here is undone in onDestroyView, so callbacks only arrive while the
        // views they touch exist.
        booksLoaderModel.addLoadsListener(this);
        purchaseModel.addBooksListListener(this);
        purchaseModel.addPurchaseListener(this);

        view.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);

        // The adapter starts empty and gets onClickListener, which lets clicks on its row action
        // buttons reach this fragment.
        adapter = new OwnedBooksListAdapter(getActivity(), new ArrayList<Item>(),
                ImageLoaderContainer.getImageLoader(), onClickListener);
        booksVLv.setAdapter(adapter);
        booksVLv.setEmptyView(view.findViewById(R.id.tv_empty_list));
        booksVLv.setFastScrollEnabled(true);
        booksVLv.setOnItemClickListener(onItemClickListener);

        // The adapter gets its own copy of the model's items, so a recreated view fills at once
        // instead of waiting for the next model callback.
        adapter.setItemsReal(new ArrayList<Item>(purchaseModel.getModelState().getItems()));
        adapter.notifyDataSetChanged();
        // May start loading the first pack when the model is still clear.
        setUI();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both receivers are registered here and unregistered in onPause, so progress and scan
        // broadcasts are handled only while the fragment is resumed.
        registerDownloadReceiver();
        registerScanFileReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterScanFileReceiver();
        unregisterDownloadReceiver();
    }

    @Override
    public void onDestroyView()
    {
        booksLoaderModel.removeLoadsListener(this);
        purchaseModel.removeBooksListListener(this);
        purchaseModel.removePurchaseListener(this);
        super.onDestroyView();
    }

    // --- Models listeners ---

    @Override
    public void onBooksListChanged(BooksListModel.ModelState state)
    {
        // The state passed in is not read; the items are taken from the purchase model's own state
        // and copied as in onCreateView.
        adapter.setItemsReal(new ArrayList<Item>(purchaseModel.getModelState().getItems()));
        adapter.notifyDataSetChanged();
        setUI();
    }

    @Override
    public void onItemQueued(CartItem item, String format)
    {
        // Only a redraw is needed here because the adapter's item list stays the same.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemOwned(Item item, String format)
    {
        // update owned items list
        adapter.setItemsReal(new ArrayList<Item>(purchaseModel.getModelState().getItems()));
        // Unlike onBooksListChanged, setUI is not called, so the visible layout stays as it is.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStartLoading(CartItem item, String format)
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult res, CartItem item, String format)
    {
        adapter.notifyDataSetChanged();
        // A toast appears only when the result carries non-empty status text; the redraw above
        // happens in every case.
        if (res != null && !TextUtils.isEmpty(res.getStatusText())) {
            Toast.makeText(getActivity(), res.getStatusText(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadsCancelled()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadFolderUpdated(String newLocation)
    {
    }

    // --- View listeners ---

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The reload button and every row's action button share this listener and are told
            // apart by view id.
            switch (v.getId()) {
                case R.id.btn_reload:
                    // Reload
                    purchaseModel.reset(true);
                    // After reset(true) the model is asked for its first pack again, and its later
                    // callbacks refresh the list.
                    purchaseModel.loadNextPack();
                    break;

                case R.id.btn_row_book_action:
                    // Open or Download book

                    int selectedPosition = (Integer)v.getTag();
                    // The row position comes from the view tag and is looked up with getItemReal,
                    // which gives the Item itself rather than the row wrapper.
                    Item ishSelected = adapter.getItemReal(selectedPosition);
                    File openFile = null;
                    RealBookFile realBookFile = FileUtils.getItemFiles(ishSelected);
                    // Either getItemFiles or getBetterFile can yield null; then openFile stays
                    // null and the download path below is taken.
                    if (realBookFile != null)
                        openFile = realBookFile.getBetterFile();
                    if (openFile != null)
                    {
                        // File on sdcard exists
                        ((BaseActivity)getActivity()).openBookFile(openFile);
                    }
                    else
                    {
                        // A download is attempted only with a connection; otherwise the activity
                        // shows its no-internet dialog.
                        if (!networkManager.isInternetAvailable())
                        {
                            // Check Internet
                            showNoInternetDialog();
                        }
                        else
                        {
                            // Choose format and then Download
                            showChooseFormatDialog(ishSelected);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

            // getActivity() is null once the fragment is detached, so a late click does nothing.
            if (getActivity() != null)
            {
                // Row objects wrap the Item, so the title and id for the details screen come from
                // getItem().
                OwnedBookItem ownedBookItem = (OwnedBookItem)parent.getItemAtPosition(position);
                BookDetailsActivity.start(getActivity(), ownedBookItem.getItem().getTitle(), ownedBookItem
                        .getItem().getId(), false);
            }

        }
    };

    // --- methods ---

    public void receiveFormatSelected(String itemShortID, int position)
    {
        Item itemShortSelected = null;
        // Takes the first item whose id equals itemShortID; if none matches, nothing is downloaded
        // and no dialog is shown.
        for (Item ish : purchaseModel.getModelState().getItems()) {
            if (ish.getId().equals(itemShortID)) {
                itemShortSelected = ish;
                break;
            }
        }

        if (itemShortSelected != null)
        {
            // The connection is checked here too because this public method can be called from
            // outside the row click path.
            if (!networkManager.isInternetAvailable())
            {
                showNoInternetDialog();
            }
            else
            {
                // The download request carries only the id and title, and it always asks for the
                // epub format.
                CartItem cm = new CartItem(itemShortSelected.getId());
                cm.setTitle(itemShortSelected.getTitle());
                BooksLoadService.loadBookFile(getActivity(), cm, "epub");
            }
        }
    }

    private void showNoInternetDialog()
    {
        ((BaseActivity)getActivity()).showNoInternetDialog();
    }

    private void setUI()
    {
        switch (purchaseModel.getModelState().getState()) {
            case CLEAR:
                // When the model is clear and asks for it, the first pack is requested; there is
                // no break, so CLEAR then shows the same progress layout as LOADING and LOADED.
                if (purchaseModel.getModelState().needStartLoading() == true)
                {
                    purchaseModel.loadNextPack();
                }

            case LOADING:
            case LOADED:
                // State MODEL_STATE_LOADING:
                reloadLayV.setVisibility(View.GONE);
                progressBP.setVisibility(View.VISIBLE);
                listLF.setVisibility(View.GONE);
                break;

            case ERROR:
                // State MODEL_STATE_ERROR:
                reloadLayV.setVisibility(View.VISIBLE);
                progressBP.setVisibility(View.GONE);
                listLF.setVisibility(View.GONE);

                // The model's stored exception is mapped to a string resource id for the error
                // text.
                exceptionMessageVTv
                        .setText(StringUtils.getErrorMessageId(purchaseModel.getModelState().getException()));
                break;

            // Only DONE shows the list container; the empty view set in onCreateView then covers a
            // list with no items.
            case DONE:
                // State MODEL_STATE_DONE:
                reloadLayV.setVisibility(View.GONE);
                progressBP.setVisibility(View.GONE);
                listLF.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Goes straight to the download with position 0 rather than asking the user to pick a format.
     */
    private void showChooseFormatDialog(Item itemShort)
    {
        itemShort.getFiles();
        // Skip choose
        receiveFormatSelected(itemShort.getId(), 0);
    }

    // File scanner broadcasts
    private static final String scanFileFilter = "fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED";
    /**
     * Registered with the activity for a system-wide action rather than through the local manager;
     * it only redraws the list so rows are bound again after a scan completes.
     */
    private BroadcastReceiver mScanFileReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    private void registerScanFileReceiver()
    {
        IntentFilter filter = new IntentFilter(scanFileFilter);
        getActivity().registerReceiver(mScanFileReceiver, filter);

    }

    private void unregisterScanFileReceiver()
    {
        getActivity().unregisterReceiver(mScanFileReceiver);
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BooksLoadService.PROGRESS_UPDATE_ACTION.equals(action))
            {
                // Broadcasts without a CartItem under "item" are ignored, and a missing count or
                // max defaults to 0.
                CartItem cm = (CartItem)intent.getSerializableExtra("item");
                if (cm != null)
                {
                    int count = intent.getIntExtra("count", 0);
                    int max = intent.getIntExtra("max", 0);

                    if (adapter != null)
                    {
                        // updateProgress returns the row position for the item id; a negative
                        // value or one at or past the adapter's count means there is no row to
                        // redraw.
                        int position = adapter.updateProgress(cm.getId(), count, max);
                        if (position >= 0 && adapter.getCount() > position)
                            onProgressUpdate(position);
                    }

                }
            }
        }
    };

    private void registerDownloadReceiver()
    {
        // Unregistering first keeps one registration if this runs twice, and it also zeroes every
        // row's progress before new updates arrive.
        unregisterDownloadReceiver();
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(BooksLoadService.PROGRESS_UPDATE_ACTION);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, intentToReceiveFilter);
    }

    private void unregisterDownloadReceiver()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);

        try
        {
            // Zeroing progress and max on every row drops stale download progress when updates
            // stop; any exception while doing so is ignored.
            for (OwnedBookItem ob : adapter.getItems())
            {
                ob.setProgress(0);
                ob.setMax(0);
            }
        }
        catch (Exception ex)
        {
            // do not care
        }
    }

    protected void onProgressUpdate(int position)
    {

        // Redraws only one row in place instead of calling notifyDataSetChanged on every progress
        // broadcast.
        ListView mListView = booksVLv;
        // Where the first item is the one displayed at the top of the screen
        int first = mListView.getFirstVisiblePosition();

        // Where the last item is the one displayed at the bottom of the screen
        int last = mListView.getLastVisiblePosition();

        // Check if the item is within the visible area
        if (position >= first && position <= last)
        {
            // Child views are indexed from the first visible row: with first = 10 and position =
            // 12 the row is child 2.
            View convertView = mListView.getChildAt(position - first);
            adapter.populateItemView(convertView, position);
        }
    }

}
