/*
 * Shows one book's details, looked up by a short key, and drives its add-to-cart, download, open
 * and preview actions. onCreate gets a BookModel and its cached Item. onCreateView binds the
 * views, registers this fragment and several anonymous listeners on the book, loader and purchase
 * models, and starts a load when no item is cached yet. Model callbacks lead into
 * setUIByModelState, populateUI or populateBottomPanel, which redraw views from the held item, the
 * selected format position and the purchase or download state. onDestroyView removes the
 * listeners, and the scan-completion receiver is registered only between onResume and onPause.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.OptionsMenuActivity;
import com.cyvevo.bookland.mvc.controller.adapter.FormatSpinnerAdapter;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BookModel;
import com.cyvevo.bookland.mvc.model.BooksListModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.RealBookFile;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BookDetailsFragment extends Fragment implements BookModel.BookModelListener {

	/**
	 * Argument keys. The short key is passed to ModelsFactory.getItemModel, and onCreateView also
	 * uses it as the cart item id when it checks for a download already in progress.
	 */
	private static final String ITEM_SHORT_KEY = "BookDetailsFragment.item_short_key";
	private static final String SHOW_FORMAT_SPINNER_KEY = "BookDetailsFragment.show_format_spinner";
	public static final String CONTENT_LANGUAGE_KEY = "BookDetailsFragment.contentLanguage";
	/**
	 * Keys for the UI state that onSaveInstanceState writes and onCreate reads back.
	 */
	public static final String FORMAT_SELECTED_KEY = "format_selected_key";
	public static final String IS_INFO_EXPANDED_KEY = "is_info_expanded_key";

	public static final String BOOK_DETAILS_FRAGMENT = "book_details_fragment";

	private TextView previewBtn;

	/**
	 * Values go into the arguments Bundle rather than fields, because only arguments survive when
	 * the system recreates the fragment; onCreate reads them back.
	 */
	public static BookDetailsFragment newInstance(String shortKey,
			boolean showFormat) {
		BookDetailsFragment fragment = new BookDetailsFragment();

		Bundle args = new Bundle();
		args.putString(ITEM_SHORT_KEY, shortKey);
		args.putBoolean(SHOW_FORMAT_SPINNER_KEY, showFormat);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same as the two-argument factory, but also stores the content language under
	 * CONTENT_LANGUAGE_KEY.
	 */
	public static BookDetailsFragment newInstance(String shortKey,
												  String contentLanguage,
			boolean showFormat) {
		BookDetailsFragment fragment = new BookDetailsFragment();

		Bundle args = new Bundle();
		args.putString(ITEM_SHORT_KEY, shortKey);
		args.putString(CONTENT_LANGUAGE_KEY, contentLanguage);
		args.putBoolean(SHOW_FORMAT_SPINNER_KEY, showFormat);
		fragment.setArguments(args);

		return fragment;
	}

	// views
	private ProgressBar progressBP;
	private View reloadLayV;
	private Button reloadBtn;
	private Spinner formatVSp;

	private TextView exceptionMessageVTv;
	private View mainDataContainerV;

	// main layout views
	private NetworkImageView coverImageVIv;
	private TextView bookTitleVTv;
	private TextView bookAuthorVTv;
	private TextView bookDescriptionVTv;
	private View infoBookContainerV;
	private ImageView infoExpandArrowsVIv;

	private FrameLayout infoExpandedFL;
	private TextView iEISBNVTv;
	private TextView iEPublisherVTv;
	private TextView iEYearVTv;
	private TextView iEPagesNumberVTv;
	private TextView iECategoriesVTv;
	private TextView iELanguagesVTv;
	private TextView priceTv;
	private TextView formatsAvailableVTv;
	// Bottom panel
	private View bottomPanelLL;
	private Button bookOpenBtn;
	private Button bookActionBtn;
	private View fileProgressLayLL;
	private ProgressBar fileLoadBP;
	private TextView loadLableVTv;
	private TextView isDrmV;
	private AccountModel accountModel;

	/**
	 * The host activity must implement this. onAttach casts the activity to it, so attaching to
	 * any other activity throws ClassCastException.
	 */
	public interface OnBookDetailsFragmentListener {
		public void onShowShopCartDialog();
	}

	// book data
	private Item item;
	/**
	 * Index into item.getFiles() for the spinner and the action button. It defaults to 0 (the
	 * first file) and is restored from saved state. Code that reads
	 * item.getFiles().get(formatSelectedPosition) assumes the list has an element at this index.
	 */
	private int formatSelectedPosition;

	/**
	 * Toggled by taps on the info container. It also decides whether the detail rows are filled in
	 * at all.
	 */
	private boolean isInfoLayExpanded;

	private boolean showFormatSpinner;
	private OnBookDetailsFragmentListener onBookDetailsFragmentListener;
	private BooksLoaderModel booksLoaderModel;

	private PurchaseModel purchaseModel;

	private NetworkManager networkManager = ManagersFactory.getNetworkManager();
	private BookModel itemModel;

	/**
	 * One listener for all clickable views, dispatching on view id: reload, open, buy/download,
	 * info toggle and preview.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.btn_reload) {
				// Only asks for a reload. The new state comes back through onModelStateChanged,
				// which redraws the screen.
				itemModel.loadItem();
			} else if (viewId == R.id.btn_book_details_do_open) {
				// Opens the best local copy reported by FileUtils.getItemFiles. When there is no
				// local file, the tap does nothing.
				File betterFile = null;
				RealBookFile realBookFile = FileUtils.getItemFiles(item);
				if (realBookFile != null) {
					betterFile = realBookFile.getBetterFile();
				}
				if (betterFile != null) {
					((BaseActivity) getActivity()).openBookFile(betterFile);
				}
			} else if (viewId == R.id.btn_book_details_do_action) {
				// check is internet available
				if (networkManager.isInternetAvailable()) {
					final FileModel selectedFileModel = item.getFiles().get(
							formatSelectedPosition);

					// The download and the cart entry both use this literal format, not the
					// spinner's selection.
					String format = "epub";

                    // Purchased items are queued for download through BooksLoadService with a
                    // CartItem carrying id, title and format. Progress then comes back through
                    // loadListener and fileListener.
                    if (purchaseModel.isItemPurchased(item.getId())) {
						CartItem cartItem = new CartItem(item.getId());
						cartItem.setTitle(item.getTitle());
						cartItem.setFormat(format);
						BooksLoadService.loadBookFile(getActivity(), cartItem,
								format);
					} else if (purchaseModel.isItemPurchased(item.getId())) {
						CartItem cartItem = new CartItem(item.getId());
						cartItem.setTitle(item.getTitle());
						cartItem.setFormat(format);
						BooksLoadService.loadBookFile(getActivity(), cartItem,
								format);
					} else {
                        // Not purchased: records an analytics entry labelled by getGALabel, adds
                        // the epub to the cart, refreshes the options menu when the host is an
                        // OptionsMenuActivity, and asks the host to show the cart dialog.
                        GA_TrackerCommands.saveUserEntry(GA_TrackerName.Store_AddToCard,  getGALabel());

						purchaseModel.addItemToCart(item, "epub");

						if (getActivity() instanceof OptionsMenuActivity)
							getActivity().supportInvalidateOptionsMenu();

						onBookDetailsFragmentListener.onShowShopCartDialog();
					}
					// Redraws the buttons after the action. For example, after add-to-cart the
					// button turns disabled with the added-to-cart text.
					adjustBookActionButton(item, selectedFileModel);
				} else {
					showNoInternetDialog();
				}
			} else if (viewId == R.id.ll_info_book) {
				// Flips the flag and redraws. populateExpandableInfoLay runs only when expanded,
				// so the detail rows are filled on first expansion.
				isInfoLayExpanded = !isInfoLayExpanded;
				adjustExpandableInfoLay(item);
			} else if (viewId == R.id.tv_book_details_preview) {
                // Preview: if a sample file is already stored locally, the reader opens it.
                // Otherwise the sample is queued for download.
                File sampleFile = null;
                RealBookFile realBookFiles = FileUtils.getItemFiles(item);
                if (realBookFiles != null )
                    sampleFile = realBookFiles.getBetterFile(RealBookFile.FileType.SAMPLE);

                if (sampleFile == null) {
                    CartItem cartItem = new CartItem(item.getId());
                    cartItem.setTitle(item.getTitle());
                    // The sample flag and sample URI set on the CartItem tell the loader to fetch
                    // the sample instead of the full book.
                    cartItem.setSample(true);
                    cartItem.setSampleUri(item.getSampleUri());

                    // Strips everything up to the first dot. For example, ".pdf" has locDot 0, and
                    // 0 < 3, so ext becomes "pdf". A lone "." fails the length test and stays as
                    // is. An empty result falls back to "sample".
                    String ext = GlobalUtils.getExtension(item.getSampleType());
                    if (!TextUtils.isEmpty(ext)) {
                        int locDot = ext.indexOf('.');
                        if (locDot >= 0 && locDot < ext.length() - 1) {
                            ext = ext.substring(locDot + 1);
                        }
                    } else {
                        ext = "sample";
                    }
                    BooksLoadService.loadBookFile(getActivity(), cartItem, ext );
                } else {
                    Utils.launchReader(sampleFile.getAbsolutePath(), getActivity());
                }
			}
		}
	};
	

	/**
	 * Stores the spinner's chosen index and redraws the action button for that file entry.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long l) {
			if (position != formatSelectedPosition) {
				formatSelectedPosition = position;
			}
			adjustBookActionButton(item, item.getFiles().get(
					formatSelectedPosition));
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * Registered in onCreateView and removed in onDestroyView.
	 */
	private PurchaseModel.PurchaseListener purchaseListener = new PurchaseModel.PurchaseListener() {
        public void onItemOwned(Item item, String format) {
            // The held item is replaced only when the owned item has the same id, and only then
            // is the spinner refreshed from it.
            if (BookDetailsFragment.this.item != null && BookDetailsFragment.this.item.getId().equals(item.getId())) {
                BookDetailsFragment.this.item=item;
                // populateBottomPanel rebuilds the spinner only when no download is queued or
                // running, so the explicit call below rebuilds it in that case too.
                populateBottomPanel();
                adjustFormatSpinner(item);
            }
		};
	};

	/**
	 * Any exception thrown while redrawing on a list change is logged and swallowed, so it does
	 * not escape the callback.
	 */
	private BooksListModel.BooksListListener booklistListener = new BooksListModel.BooksListListener() {

		@Override
		public void onBooksListChanged(BooksListModel.ModelState modelState) {
            try {
                populateBottomPanel();
            } catch (Exception e){
                Log.e("BookDetailsFragment", "Failed to refresh bottom panel", e);
            }
		}
	}; 
	
	/**
	 * Each load event redraws the bottom panel, which switches between the progress layout and the
	 * button layout through isQueuedOrLoading.
	 */
	private BooksLoaderModel.LoadsListener loadListener = new BooksLoaderModel.LoadsListener() {
		@Override
		public void onItemQueued(CartItem cartItem, String format) {
			populateBottomPanel();
		}

		@Override
		public void onStartLoading(CartItem cartItem, String format) {
			populateBottomPanel();
			// Progress updates are attached per cart item only when loading actually starts.
			// Queued items show an indeterminate bar instead.
			booksLoaderModel.addFileListener(fileListener, cartItem);
		}

		@Override
		public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult loadResult, CartItem cartItem, String format) {
            // Detaches progress updates before redrawing. The status text from the result, if any,
            // is shown as a long toast.
            booksLoaderModel.removeFileListener(fileListener, cartItem);
			populateBottomPanel();
            if (loadResult != null && !TextUtils.isEmpty(loadResult.getStatusText())) {
                Toast.makeText(getActivity(), loadResult.getStatusText(), Toast.LENGTH_LONG).show();
            }
		}

		@Override
		public void onLoadsCancelled() {
            // Drops fileListener without naming a cart item, the same call used in onDestroyView.
            booksLoaderModel.removeFileListener(fileListener);
			populateBottomPanel();
		}
	};

	private BooksLoaderModel.FileListener fileListener = new BooksLoaderModel.FileListener() {
		@Override
		public void onProgress(long loaded, long total, CartItem cartItem, String format) {
			// Both byte counts are narrowed to int, because ProgressBar takes int max and progress
			// values.
			fileLoadBP.setMax((int) total);
			fileLoadBP.setProgress((int) loaded);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the host as the cart-dialog listener. This throws if the activity does not
		// implement the interface.
		onBookDetailsFragmentListener = (OnBookDetailsFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state exists only on recreation. A fresh instance keeps position 0 and a collapsed
		// info section.
		if (savedInstanceState != null) {
			formatSelectedPosition = savedInstanceState.getInt(FORMAT_SELECTED_KEY);
			isInfoLayExpanded = savedInstanceState.getBoolean(IS_INFO_EXPANDED_KEY);
		}
		accountModel = ModelsFactory.getAccountModel();
		booksLoaderModel = ModelsFactory.getBooksLoaderModel();
		purchaseModel = ModelsFactory.getPurchaseModel();
		
		// The item may still be null here when the model has not loaded it. onCreateView then
		// starts the load.
		itemModel = ModelsFactory.getItemModel(getArguments().getString(ITEM_SHORT_KEY));
		item = itemModel.getModelState().getItem();
		
		showFormatSpinner = getArguments().getBoolean(SHOW_FORMAT_SPINNER_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_book_details, container,
				false);

		progressBP = (ProgressBar) v
				.findViewById(R.id.bp_progress_indicator);
		reloadLayV = v.findViewById(R.id.v_error_description);
		reloadBtn = (Button) v.findViewById(R.id.btn_reload);
		exceptionMessageVTv = (TextView) v
				.findViewById(R.id.tv_load_error_description);
		formatVSp = (Spinner) v.findViewById(R.id.sp_choose_format);

		bookOpenBtn = (Button) v.findViewById(R.id.btn_book_details_do_open);
		bookActionBtn = (Button) v.findViewById(R.id.btn_book_details_do_action);

		mainDataContainerV = v
				.findViewById(R.id.fl_book_details_main_container);
		coverImageVIv = (NetworkImageView) v
				.findViewById(R.id.iv_book_details_cover_image);
		bookTitleVTv = (TextView) v.findViewById(R.id.tv_book_details_title);
		bookAuthorVTv = (TextView) v.findViewById(R.id.tv_book_details_author);
		bookDescriptionVTv = (TextView) v
				.findViewById(R.id.tv_book_details_description);
		infoBookContainerV = v.findViewById(R.id.ll_info_book);
		infoExpandArrowsVIv = (ImageView) v.findViewById(R.id.iv_info_book_arrow_expand);

		infoExpandedFL = (FrameLayout) v
				.findViewById(R.id.fl_book_details_info_book_expanded);
		iEISBNVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_isbn);
		iEPublisherVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_publisher);
		iEYearVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_year);
		iEPagesNumberVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_pages_number);
		iECategoriesVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_categories);
		iELanguagesVTv = (TextView) infoExpandedFL
				.findViewById(R.id.tv_book_details_info_expanded_languages);

		priceTv = (TextView) v.findViewById(R.id.price);
		formatsAvailableVTv = (TextView) v
				.findViewById(R.id.tv_book_details_available_formats);

		fileProgressLayLL = v.findViewById(R.id.ll_load_progress);
		bottomPanelLL = v
				.findViewById(R.id.ll_bottom_panel);
		fileLoadBP = (ProgressBar) v.findViewById(R.id.pb_load_progress);
		loadLableVTv = (TextView) v
				.findViewById(R.id.tv_load_progress_label);

		// add listeners
		itemModel.addListener(this);
		booksLoaderModel.addLoadsListener(loadListener);
		// A download already running for this key has passed its onStartLoading event, so the
		// progress listener is attached here directly.
		String itemId = getArguments().getString(ITEM_SHORT_KEY);
        CartItem cartItem = new CartItem(itemId);
        if (booksLoaderModel.isLoading(cartItem)) {
            booksLoaderModel.addFileListener(fileListener, cartItem);
        }

		purchaseModel.addPurchaseListener(purchaseListener);
		purchaseModel.addBooksListListener(booklistListener);

		// Nothing is cached, so a load starts. Until it finishes, setUIByModelState below shows
		// whatever state the model reports.
		if (item == null) {
			itemModel.loadItem();
		}
		// set onclick listeners
		reloadBtn.setOnClickListener(onClickListener);
		bookOpenBtn.setOnClickListener(onClickListener);
		bookActionBtn.setOnClickListener(onClickListener);
		infoBookContainerV.setOnClickListener(onClickListener);

		isDrmV = (TextView) v.findViewById(R.id.tv_book_details_isdrm);
        previewBtn = (TextView) v.findViewById(R.id.tv_book_details_preview);
        previewBtn.setOnClickListener(onClickListener);

		// update ui by loaded data
		setUIByModelState(itemModel.getModelState());

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

        // Paired with unregisterScanFileReceiver in onPause. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay symmetric.
        registerScanFileReceiver();
	}

    @Override
    public void onPause() {
        super.onPause();

        unregisterScanFileReceiver();
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the spinner index and expansion flag so onCreate can restore them after
		// recreation.
		outState.putInt(FORMAT_SELECTED_KEY, formatSelectedPosition);
		outState.putBoolean(IS_INFO_EXPANDED_KEY, isInfoLayExpanded);
	}
	
	/**
	 * The models come from ModelsFactory rather than being owned by this fragment. Listeners left
	 * registered would keep calling into views that no longer exist.
	 */
	public void onDestroyView() {
		itemModel.removeListener(this);
		booksLoaderModel.removeFileListener(fileListener);
		booksLoaderModel.removeLoadsListener(loadListener);
		purchaseModel.removePurchaseListener(purchaseListener);
		purchaseModel.removeBooksListListener(booklistListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// INTERFACE : BookModelListener

	@Override
	public void onModelStateChanged(BookModel.ModelState modelState) {
		// Called by BookModel on each state change. The whole screen is redrawn from the new
		// state.
		setUIByModelState(modelState);
	}

	// METHODS

    private String getGALabel(){
        // Builds the analytics label. Contributors "A" and "B" with title "T" give "[authors=A, B,
        // #tiltle=T]": each name is followed by ", ", and nothing is trimmed.
        StringBuilder ga_label = new StringBuilder(1000);
        ga_label.append("[");
        ga_label.append("authors=");

        if (item.getContributorsList() != null && !item.getContributorsList().isEmpty()) {
            for (Contributor con : item.getContributorsList()) {
                ga_label.append(con.getName());
                ga_label.append(", ");
            }
        }
        ga_label.append("#tiltle=" + item.getTitle());
        ga_label.append("]");
        return ga_label.toString();
    }
	private void showNoInternetDialog() {
		((BaseActivity) getActivity()).showNoInternetDialog();
	}

	/**
	 * Three mutually exclusive layouts: progress while loading, an error panel with a reload
	 * button, or the main content. Any exception while drawing shows a toast and finishes the host
	 * activity.
	 */
	private void setUIByModelState(BookModel.ModelState modelState) {
        try {
            if (modelState.getState() == BookModel.ModelState.State.LOADING) {
                reloadLayV.setVisibility(View.GONE);
                progressBP.setVisibility(View.VISIBLE);
                mainDataContainerV.setVisibility(View.GONE);
            } else if (modelState.getException() != null) {
                reloadLayV.setVisibility(View.VISIBLE);
                progressBP.setVisibility(View.GONE);
                mainDataContainerV.setVisibility(View.GONE);

                // StringUtils maps the exception to a string resource id for the error text.
                exceptionMessageVTv.setText(StringUtils.getErrorMessageId(modelState.getException()));
            } else {
                reloadLayV.setVisibility(View.GONE);
                progressBP.setVisibility(View.GONE);
                mainDataContainerV.setVisibility(View.VISIBLE);

                // Adopts the model's item before populateUI, which reads this.item throughout.
                item = modelState.getItem();
                RealBookFile realBookFiles = FileUtils.getItemFiles(item);
                populateUI(realBookFiles);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_purchased_book_info_not_available, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
	}

	/**
	 * Redraws the whole content area from this.item and the locally stored files. realBookFiles
	 * may be null, meaning no local copies.
	 */
	private void populateUI(RealBookFile realBookFiles) {

        File samplefile =  null;
        if (realBookFiles != null) {
            samplefile = realBookFiles.getBetterFile(RealBookFile.FileType.SAMPLE);
        }
        String sample = item.getSampleUri();

        File fullfile = null;
        if (realBookFiles != null){
            fullfile = realBookFiles.getBetterFile(RealBookFile.FileType.FULL);
        }

		// Examples: a local full file hides preview. With no full file, no sample URI and no local
		// sample, preview is INVISIBLE, which keeps its layout space. Otherwise preview is shown.
		if (fullfile == null) {
            previewBtn.setVisibility(TextUtils.isEmpty(sample) && samplefile == null ? View.INVISIBLE: View.VISIBLE);
		} else {
            previewBtn.setVisibility(View.INVISIBLE);
        }
        // The label tells apart opening a stored sample from fetching a preview.
        if (samplefile != null) {
            previewBtn.setText(R.string.book_details_open_sample);
        } else {
            previewBtn.setText(R.string.book_details_preview);
        }
        Log.d("sample_dbg","populateUI sample=" + sample);

        // The protection text is shown in isDrmV. The view is GONE when the text is empty.
        String conOwnersText = item.getProtection();
        isDrmV.setVisibility(TextUtils.isEmpty(conOwnersText) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(conOwnersText)) {
            isDrmV.setText(conOwnersText);
        }

		Money money = item.getPrice();
		// A missing price passes a null currency on. The currency symbol and the money string are
		// both produced by the utility classes.
		String currencySymbol = CurrencyUtils.getCurrencySymbol(money != null ? money.getCurrency(): null);
		String priceStr = StringUtils.getMoneyString(money, currencySymbol);
		priceTv.setText(priceStr);

		String itemId = item.getId();
		// Placeholder and error backgrounds are chosen per item id. The cover comes from Volley's
		// NetworkImageView using the shared image loader.
		coverImageVIv
				.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		coverImageVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		coverImageVIv.setImageUrl(item.getPictureBigUrl(),
				ImageLoaderContainer.getImageLoader());
        bookTitleVTv.setText(Html.fromHtml(item.getTitle()));

		if (item.getContributorsList() != null
				&& !item.getContributorsList().isEmpty()) {
			StringBuilder authorsSB = new StringBuilder();
			for (Contributor con : item.getContributorsList()) {
				authorsSB.append(con.getName());
				authorsSB.append(", ");
			}
			// Drops the trailing ", ". For example, "A, B, " has length 6, so substring(0, 4)
			// gives "A, B". With no contributors, the view keeps its previous text.
			bookAuthorVTv.setText(authorsSB.toString().substring(0,
					authorsSB.length() - 2));
		}
		final String description = item.getDescription();
		// The description is rendered as HTML. When empty, the view keeps its previous text.
		if (!TextUtils.isEmpty(description)) {
			bookDescriptionVTv.setText(Html.fromHtml(description));
		}

		adjustExpandableInfoLay(item);

		populateBottomPanel();
	}

	/**
	 * Open is visible only when a full file exists locally. The action button shows one of three
	 * states: purchased gives an enabled download button, in cart gives a disabled button, and
	 * otherwise an enabled add-to-cart button.
	 */
	private void adjustBookActionButton(Item item, FileModel fileModel) {
		bookOpenBtn
				.setVisibility(FileUtils.isItemFileExist(item, RealBookFile.FileType.FULL) ? View.VISIBLE
						: View.INVISIBLE);

        if (purchaseModel.isItemPurchased(item.getId())) {

            bookActionBtn.setEnabled(true);
            bookActionBtn.setText(R.string.download);
        } else if (purchaseModel.isItemAddedToCart(item.getId())) {


			bookActionBtn.setEnabled(false);
			bookActionBtn.setText(getString(R.string.book_details_added_to_cart,
					""));
		} else {


			bookActionBtn.setEnabled(true);
			bookActionBtn.setText(getString(R.string.book_details_add_to_cart,
					""));
		}
	}

	/**
	 * Hides the info container when the item has no info fields. The panel and arrow are updated
	 * only when there is data to show.
	 */
	private void adjustExpandableInfoLay(Item item) {
		infoBookContainerV
				.setVisibility(hasItemDataForBookInfo(item) ? View.VISIBLE
						: View.GONE);

		if (hasItemDataForBookInfo(item)) {
			if (isInfoLayExpanded) {
				populateExpandableInfoLay(item);
			}
			
			infoExpandedFL.setVisibility(isInfoLayExpanded ? View.VISIBLE
					: View.GONE);
			infoExpandArrowsVIv
					.setImageResource(isInfoLayExpanded ? R.drawable.arrow_up
							: R.drawable.arrow_down);
		}
	}

	/**
	 * Public, because the load, list and purchase listeners call it as well. Does nothing until an
	 * item is held.
	 */
	public void populateBottomPanel() {
		if (item != null) {
            populateFormatsAvailableTv();

			CartItem curtItem = new CartItem(item.getId());
			if (booksLoaderModel.isQueuedOrLoading(curtItem)) {
				bottomPanelLL.setVisibility(View.GONE);
				fileProgressLayLL
						.setVisibility(View.VISIBLE);

				// The label is the loading string, a space, and the format upper-cased with
				// Locale.ENGLISH, so "epub" becomes "EPUB" on any device locale.
				String format = booksLoaderModel.getItemFormat(curtItem);
				loadLableVTv.setText(getString(R.string.loading) + " "
						+ format.toUpperCase(Locale.ENGLISH));

				adjustProgressView();
				
			} else {
				bottomPanelLL
						.setVisibility(View.VISIBLE);
				fileProgressLayLL
						.setVisibility(View.GONE);
				adjustFormatSpinner(item);
				// adjust 'book Open'/'book action' buttons
				adjustBookActionButton(item,
						item.getFiles().get(formatSelectedPosition));
			}

		}
	}

	/**
	 * A running download shows a determinate bar fed by fileListener. A queued one is reset to 0
	 * and shown as indeterminate.
	 */
	private void adjustProgressView() {
		CartItem curtItem = new CartItem(item.getId());
			if (booksLoaderModel.isLoading(curtItem)) {
				fileLoadBP.setIndeterminate(false);
			} else {
				fileLoadBP.setProgress(0);
				fileLoadBP.setIndeterminate(true);
			}
	}

	/**
	 * Not purchased: lists all formats. Purchased with a full local file: that file's extension.
	 * Purchased without one: the preferred format to download. An empty file list clears the text.
	 * Exceptions are logged and leave the previous text.
	 */
	private void populateFormatsAvailableTv() {
        try {
            CharSequence availableFormatsText = null;
            if (item.getFiles() != null && !item.getFiles().isEmpty()) {
                if (!purchaseModel.isItemPurchased(item.getId())) {
                    availableFormatsText = getAvailableFormatsText(item
                            .getFiles());
                } else {
                    RealBookFile realBookFile = FileUtils.getItemFiles(item);
                    if (realBookFile != null
                            && realBookFile.exist(RealBookFile.FileType.FULL)) {
                        availableFormatsText = getDownloadedFormatText(
                                realBookFile.getBetterFile(RealBookFile.FileType.FULL), item
                                        .getFiles().size() == 1 ? true : false);
                    } else {
                        availableFormatsText = getPossibleDownloadedFormat(item
                                .getFiles());
                    }
                }
            }
            formatsAvailableVTv.setText(availableFormatsText);
        } catch (Exception e) {
            Log.e("BookDetailsFragment", "Failed to build available formats text", e);
        }
	}

	/**
	 * Joins the short names, then upper-cases them with the default locale. For example, epub and
	 * pdf give "EPUB, PDF".
	 */
	private CharSequence getAvailableFormatsText(
			List<FileModel> itemFileModels) {
		StringBuilder formatsStr = new StringBuilder();
		for (FileModel fm : itemFileModels) {
			if (formatsStr.length() > 0) {
				formatsStr.append(", ");
			}
			formatsStr.append(fm.getFileFormat().getShortName());
		}
		return formatsStr.toString().toUpperCase();
	}

	private CharSequence getDownloadedFormatText(File downloadedFile,
			boolean isOneFormatAvailable) {
		String ext = null;
		
		// Upper-cased, not lower-cased, despite the variable name. "book.fb2.zip" gives "FB2.ZIP"
		// and "novel.epub" gives "EPUB". A name without a dot, or ending in a dot, yields no text,
		// and the method returns null.
		String lowDowloadedName = downloadedFile.getName().toUpperCase();
		if (lowDowloadedName.endsWith(".FB2.ZIP")) {
			ext = "FB2.ZIP";
		} else {
			int indexOfDot = lowDowloadedName.lastIndexOf('.');
			if (indexOfDot >= 0) {
				ext = lowDowloadedName.substring(indexOfDot + 1);
			}
		}
		// Adds an italic second line as HTML, which Html.fromHtml renders as a line break and
		// italics.
		if (!isOneFormatAvailable && !TextUtils.isEmpty(ext)) {
			ext += "<br><i>"
					+ getString(R.string.book_details_available_formats_in_web_msg)
					+ "</i>";
		}
		return !TextUtils.isEmpty(ext) ? Html.fromHtml(ext) : null;
	}

	/**
	 * Preference order is epub, then pdf, then the first file's format. epub and pdf keep the
	 * lower-case literals passed in, while the fallback is upper-cased. For example, files [pdf,
	 * mobi] give "pdf" plus the web note.
	 */
	private CharSequence getPossibleDownloadedFormat(List<FileModel> itemFileModels) {
		CharSequence result = null;
		if (itemFileModels != null && !itemFileModels.isEmpty()) {
			String ext = getPossibleDownloadedFormat(itemFileModels, "epub");
			if (ext == null) {
				ext = getPossibleDownloadedFormat(itemFileModels, "pdf");
			}
			if (ext == null) {
				ext = itemFileModels.get(0).getFileFormat().getShortName().toUpperCase();
			}
			if (itemFileModels.size() > 1 && !TextUtils.isEmpty(ext)) {
				ext += "<br><i>"
						+ getString(R.string.book_details_available_formats_in_web_msg)
						+ "</i>";
			}
			result = !TextUtils.isEmpty(ext) ? Html.fromHtml(ext) : null;
		}
		return result;
	}
	
	/**
	 * Returns the searched extension on the first case-insensitive match of a file's short name,
	 * or null when none match.
	 */
	private String getPossibleDownloadedFormat(List<FileModel> itemFileModels,
			String ext) {
		String result = null;
		for (FileModel fm : itemFileModels) {
			if (fm.getFileFormat().getShortName().equalsIgnoreCase(ext)) {
				result = ext;
				break;
			}
		}
		return result;
	}

	// Expandable info layout code
	private boolean hasItemDataForBookInfo(Item item) {
		boolean hasData = !(StringUtils.isEmpty(item.getIsbn())
				&& StringUtils.isEmpty(item.getPublisher())
				&& item.getPublicationYear() == 0
				&& item.getPagesNumber() == 0
				&& (item.getCategories() == null || item.getCategories()
						.isEmpty()) 
				&& (item.getLanguages() == null || item.getLanguages()
						.isEmpty()));
		return hasData;
	}

	/**
	 * Each row is hidden when its value is absent. The text is still formatted for ISBN,
	 * publisher, year and pages even when hidden.
	 */
	private void populateExpandableInfoLay(Item item) {
		iEISBNVTv.setVisibility(StringUtils.isEmptyOrNull(item.getIsbn()) ? View.GONE
				: View.VISIBLE);
		iEISBNVTv.setText(getString(R.string.book_details_info_expanded_isbn,
				item.getIsbn()));

		iEPublisherVTv.setVisibility(StringUtils.isEmptyOrNull(item.getPublisher()) ? View.GONE
				: View.VISIBLE);
		iEPublisherVTv
				.setText(getString(
						R.string.book_details_info_expanded_publisher,
						item.getPublisher()));

		iEYearVTv.setVisibility(item.getPublicationYear() == 0 ? View.GONE
				: View.VISIBLE);
		// Concatenating with "" turns the int into the string argument of the format resource.
		iEYearVTv.setText(getString(R.string.book_details_info_expanded_year, ""
				+ item.getPublicationYear()));

		iEPagesNumberVTv.setVisibility(item.getPagesNumber() == 0 ? View.GONE
				: View.VISIBLE);
		iEPagesNumberVTv
				.setText(getString(
						R.string.book_details_info_expanded_pages_number,
						"" + item.getPagesNumber()));

		iECategoriesVTv.setVisibility(item.getCategories() != null
				&& !item.getCategories().isEmpty() ? View.VISIBLE
				: View.GONE);
		if (item.getCategories() != null && !item.getCategories().isEmpty()) {
			StringBuilder catBuilder = new StringBuilder();
			for (Category cat : item.getCategories()) {
				catBuilder.append(cat.getName());
				catBuilder.append(", ");
			}

			// The trailing ", " is trimmed as for authors. For example, "X, Y, " becomes "X, Y".
			iECategoriesVTv
					.setText(getString(
							R.string.book_details_info_expanded_categories,
							catBuilder.toString().substring(0,
									catBuilder.length() - 2)));
		}

		iELanguagesVTv.setVisibility(item.getLanguages() != null
				&& !item.getLanguages().isEmpty() ? View.VISIBLE
				: View.GONE);
		if (item.getLanguages() != null && !item.getLanguages().isEmpty()) {
			StringBuilder langBuilder = new StringBuilder();
			for (Language lang : item.getLanguages()) {
				// Languages are listed by their native names, joined and trimmed the same way as
				// categories.
				langBuilder.append(lang.getNativeName());
				langBuilder.append(", ");
			}
			iELanguagesVTv
					.setText(getString(
							R.string.book_details_info_expanded_languages,
							langBuilder.toString().substring(0,
									langBuilder.length() - 2)));
		}
	}

    /**
     * Shown only when the argument flag is on. The adapter is rebuilt when the flag is off or the
     * item has files. Restoring the selection before attaching the listener keeps the saved index,
     * and the listener then redraws the action button.
     */
    private void adjustFormatSpinner(Item item) {
        formatVSp.setVisibility(showFormatSpinner ? View.VISIBLE : View.GONE);
        if (!showFormatSpinner || (item.getFiles() != null && item.getFiles().size() != 0)) {
            FormatSpinnerAdapter adapterFormats = new FormatSpinnerAdapter(
                    getActivity(), item);
            formatVSp.setAdapter(adapterFormats);
            formatVSp.setSelection(formatSelectedPosition);
            formatVSp
                    .setOnItemSelectedListener(itemSelectedListener);
        } else {
            formatVSp.setVisibility(View.GONE);
        }
    }

    /**
     * Fires when a scan completes. Does nothing until the item is loaded. If the reported path is
     * one of this item's files, the reader opens it. The UI is then refreshed, and populateUI
     * handles a null file set.
     */
    private BroadcastReceiver mScanFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String SCAN_FILE_PATH = "fr.tea.ebookreader.decitre.bookscanner.extra.EXTRA_SCANNER_SCAN_FILE_PATH";
            // Ignores scans that arrive before the item has loaded.
            if (item == null) {
                return;
            }
            String path =  intent.getStringExtra(SCAN_FILE_PATH);
            RealBookFile realBookFiles = FileUtils.getItemFiles(item);

            if (realBookFiles != null && !StringUtils.isEmpty(path)) {
                File storedFile = new File(path);
                // The reader opens only for a path that belongs to this item's files, of any type.
                if ( realBookFiles.exist(storedFile, RealBookFile.FileType.ANY) ) {
                    Utils.launchReader(storedFile.getAbsolutePath(), getActivity());
                }
            }
            populateUI(realBookFiles);
        }
    };

    private void registerScanFileReceiver() {
        // The receiver listens only for this scan-completed action.
        IntentFilter filter = new IntentFilter("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
        getActivity().registerReceiver(mScanFileReceiver, filter);
    }

    private void unregisterScanFileReceiver() {
        getActivity().unregisterReceiver(mScanFileReceiver);
    }
}
