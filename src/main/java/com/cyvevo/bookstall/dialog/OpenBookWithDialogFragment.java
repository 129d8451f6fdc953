/*
 * Lists the apps that can view a book file and opens the book in the app the user taps.
 * onCreateDialog queries the package manager twice for ACTION_VIEW, first with the file's content
 * URI alone and then with its MIME type. It merges the results without duplicates and builds an
 * explicit Intent for each app, so apps, appIntents and the list rows share the same index.
 * onItemClick attaches the BookT from the arguments and passes the intent to the host activity.
 * When no app is found, a plain base dialog without a list is returned.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookWithDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

    private File file;
    /**
     * apps and appIntents are parallel lists: entry i of appIntents launches entry i of apps,
     * which is also list row i.
     */
    private List<ResolveInfo> apps;
    private List<Intent> appIntents;

    /** Create a new instance of OpenBookWithDialogFragment
     * @param path file to open
     * @param book book to send 
     * @return instance of OpenBookWithDialogFragment */
    public static OpenBookWithDialogFragment newInstance(String path, final BookT book) {
        final OpenBookWithDialogFragment dlg = new OpenBookWithDialogFragment();

        final Bundle args = new Bundle();
        args.putString("filePath", path);
        args.putParcelable("book", book);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The path comes from the arguments stored by newInstance.
        file = new File(getArguments().getString("filePath"));

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = FileProvider.getUriForFile(getContext(), "fr.tea.ebookreader.decitre.file", file);
        intent.setData(data);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final PackageManager pm = getActivity().getPackageManager();

        // The first query matches the content URI only.
        List<ResolveInfo> apps1 = pm.queryIntentActivities(intent, 0);

        final String mimeType = GlobalUtils.getMimeType(Utils.getFileExtension(file.getName()));
        intent.setType(mimeType);

        // The second query adds the MIME type derived from the file extension.
        List<ResolveInfo> apps2 = pm.queryIntentActivities(intent, 0);

        apps = new ArrayList<ResolveInfo>();
        appIntents = new ArrayList<Intent>();

        if (apps1 != null) {
            for (ResolveInfo ri : apps1) {
                apps.add(ri);
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Each intent names its component explicitly and starts a new task, so no chooser
                // appears, and lets the app read the file through the content URI.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                i.setData(data);
                appIntents.add(i);
            }
        }

        // Results of the second query add only the apps not yet listed, and their intents carry
        // the MIME type along with the URI.
        if (apps2 != null) {
            for (ResolveInfo ri : apps2) {

                if (!containsActivity(apps, ri)) {
                    apps.add(ri);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    i.setDataAndType(data, mimeType);
                    appIntents.add(i);
                }
            }
        }

        final Dialog dlg;
        if (apps.size() == 0) {
            // The base fragment dialog has no list, so onItemClick cannot be reached in this case.
            dlg = super.onCreateDialog(savedInstanceState);
        }
        else {
            final AppAdapter adapter = new AppAdapter(getSherlockActivity(), apps);

            final View customDlgView = getActivity().getLayoutInflater().inflate(R.layout.sa_dlg_open_with, null);
            // Icon
            ((ImageView)customDlgView.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.ic_menu_info_details);
            // Title
            ((TextView)customDlgView.findViewById(android.R.id.title)).setText(R.string.open_with);
            // App list
            ListView lv = (ListView)customDlgView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);

            dlg = new Dialog(getSherlockActivity(), R.style.Cyvevo_Theme_Dialog);
            dlg.setContentView(customDlgView);
        }
        return dlg;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes appIntents directly because the adapter shows apps in the same order.
        Intent intent = appIntents.get(position);
        intent.putExtra("book", (Parcelable)getArguments().getParcelable("book"));
        // LibraryActivity opens the book through its UI handler; any other host is cast to
        // IBookDataRequester, so it must implement that interface.
        if (getSherlockActivity() instanceof LibraryActivity) {
            ((LibraryActivity)getSherlockActivity()).getUiHandler().openBook(intent);
        } else {
            // the book info screen opens it itself
            ((IBookDataRequester)getSherlockActivity()).openBook(intent);
        }
        dismiss();
    }

    /** Whether list holds the same activity as ri; ResolveInfo has no equals of its own. */
    static boolean containsActivity(List<ResolveInfo> list, ResolveInfo ri) {
        // Linear scan in which a match needs both the package name and the activity class name to
        // be equal.
        for (ResolveInfo r : list) {
            if (r.activityInfo.packageName.equals(ri.activityInfo.packageName)
                    && r.activityInfo.name.equals(ri.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }

    /**
     * Adapter over the same list as apps; each row shows the app's icon and label, loaded through
     * the package manager.
     */
    private static class AppAdapter extends BaseAdapter {

        PackageManager pm;
        LayoutInflater inflater;
        List<ResolveInfo> apps;

        AppAdapter(Context context, List<ResolveInfo> list) {
            pm = context.getPackageManager();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            apps = list;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, since items have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Inflates and tags a new row only when no recycled view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sa_dlg_open_with_list_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(android.R.id.icon);
                holder.text = (TextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Icon and label are loaded again on every bind, including for recycled rows.
            holder.icon.setImageDrawable(apps.get(position).loadIcon(pm));
            holder.text.setText(apps.get(position).loadLabel(pm));

            return convertView;
        }

    }

}
