/*
 * Lists the format names it is given and reports the tapped one, as an index into that list,
 * together with the item id. The report goes to the OwnedBooksFragment hosted in the
 * fl_owned_books container of the same fragment manager. If that fragment is not found the choice
 * is dropped, and the dialog closes either way.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.fragment.OwnedBooksFragment;

import java.util.ArrayList;

public class ChooseFormatDialog extends DialogFragment  {

	private static final String ITEMS_KEY = "ChooseFormatDialog.items_key";
	private static final String ITEM_ID = "ChooseFormatDialog.item_id";
	public static final String CHOOSE_FORMAT_DIALOG_TAG = "chooseFormatDialog_tag"; 

	
	public static ChooseFormatDialog newInstance(String itemShortID, ArrayList<String> items) {
		
		ChooseFormatDialog chooseFormatDialog = new ChooseFormatDialog();

		Bundle arguments = new Bundle();
		arguments.putString(ITEM_ID, itemShortID);
		arguments.putStringArrayList(ITEMS_KEY, items);
		chooseFormatDialog.setArguments(arguments);
		
		return 	chooseFormatDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        View view =  inflater.inflate(R.layout.dialog_choose_format, container, false);

        ListView itemsVLv = (ListView) view.findViewById(R.id.dialog_formats_list);
        
        ((TextView)view.findViewById(R.id.tv_dialog_title)).setText(R.string.dialog_choose_format_title);
        
        // A field id of 0 makes ArrayAdapter treat the whole row layout as the TextView, so
        // row_dialog_choose_format must be a single TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.row_dialog_choose_format, 0,
                getArguments().getStringArrayList(ITEMS_KEY));
        
        itemsVLv.setAdapter(adapter);
        itemsVLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    			// position matches the index in the list passed to newInstance, because the
    			// adapter shows that list unchanged.
    			passSelection(getArguments().getString(ITEM_ID), position);
    			dismiss();
			}
        });
        
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removes the framework title bar; the layout sets its own title text.
		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.OST_Theme_Dialog_NoActionBar;
		setStyle(style, theme);
	}
	
    private void passSelection(String itemShortID, int position) {
    	
    	OwnedBooksFragment obf = (OwnedBooksFragment) getFragmentManager().findFragmentById(
    			R.id.fl_owned_books);
    	if (obf != null) {
    		obf.receiveFormatSelected(itemShortID, position);
    	}
    }
}
