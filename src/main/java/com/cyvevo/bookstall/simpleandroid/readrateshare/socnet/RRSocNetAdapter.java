/*
 * Backs a list of social networks whose rows can be toggled on and off, keeping the entries in
 * mData and the checked ids in mCheckedSet. setData and toogle change that state and redraw the
 * list. getView reads the state to draw each row, using a built-in icon type when one matches the
 * id and a remote image URL otherwise. save and restore copy both collections into and out of a
 * Bundle so the selection survives a state rebuild.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvevo.bookstall.R;

import java.util.ArrayList;
import java.util.HashSet;

public class RRSocNetAdapter  extends BaseAdapter {

    private static final String KEY_DATA = RRSocNetAdapter.class.getCanonicalName() + ".data";
    private static final String KEY_CHECKED_SET = RRSocNetAdapter.class.getCanonicalName() + ".checked_set";

    /**
     * Shared by every URL-loaded row: the list-type drawable shows while loading or when the URL
     * is empty, and images are cached in memory and on disk.
     */
    private static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS =
            new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.sa_ic_list_type_light)
                    .showImageForEmptyUri(R.drawable.sa_ic_list_type_light)
                    .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
                    .decodingOptions(new BitmapFactory.Options()).build();

    private ArrayList<RRSocNet> mData = new ArrayList<RRSocNet>();
    private HashSet<String> mCheckedSet = new HashSet<String>();

    private LayoutInflater mInflater;

    public RRSocNetAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void save(Bundle state) {
        if (state != null) {
            state.putSerializable(KEY_DATA, mData);
            state.putStringArrayList(KEY_CHECKED_SET, new ArrayList<String>(mCheckedSet));
        }
    }

    /**
     * Always empties both collections first, so a null state resets the adapter instead of keeping
     * old rows; it does not call notifyDataSetChanged.
     */
    public void restore(Bundle state) {
        mData.clear();
        mCheckedSet.clear();
        if (state != null) {
            mData.addAll((ArrayList<RRSocNet>) state.getSerializable(KEY_DATA));
            mCheckedSet.addAll(state.getStringArrayList(KEY_CHECKED_SET));
        }
    }
    /**
     * Checked ids are cleared only for null or empty input, so ids selected earlier stay checked
     * when they appear in a new non-empty list.
     */
    public void setData(ArrayList<RRSocNet> data) {
        mData.clear();
        if (data != null && !data.isEmpty()) {
            mData.addAll(data);
            notifyDataSetChanged();
        } else {
            mCheckedSet.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Flips one id: remove returns false when the id was absent, and only then is it added, so
     * toggling "vk" twice leaves the set as it was.
     */
    public void toogle(String id) {
        if (!mCheckedSet.remove(id)) {
            mCheckedSet.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, not a copy, so changes made through it skip notifyDataSetChanged.
     */
    public HashSet<String> getCheckedSet() {
        return mCheckedSet;
    }

    /**
     * Reports the active flag of the first entry with this id, and false when no entry matches.
     */
    public boolean canChecked(String id) {
        for (RRSocNet rrSocNet : mData) {
            if (rrSocNet.id.equals(id)) {
                return rrSocNet.active;
            }
        }
        return false;
    }

    public RRSocNet getSocNet(String id) {
        for (RRSocNet rrSocNet : mData) {
            if (rrSocNet.id.equals(id)) {
                return rrSocNet;
            }
        }
        return null;
    }
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView;
        ViewHolder holder;
        if (convertView == null) {
            rootView = mInflater.inflate(R.layout.sa_img_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) rootView.findViewById(android.R.id.icon);
            holder.background = rootView;
            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ViewHolder) rootView.getTag();
        }
        RRSocNet socNet = mData.get(position);
        boolean checked = mCheckedSet.contains(socNet.id);

        RRSocNetIconType type = RRSocNetIconType.typeOf(socNet.id);
        if (type != null) {
            // A recycled row may still have a pending URL load, and cancelling it keeps that image
            // from replacing the built-in icon later.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            holder.icon.setImageResource(type.iconRes);
            holder.background.setBackgroundResource(checked ? type.activeBgRes : type.passiveBgRes);
        }
        else {
            String url = checked ? socNet.active_url : socNet.inactive_url;
            // Clears any colored background left over from when this view last showed a built-in
            // icon type.
            holder.background.setBackgroundResource(0);
            ImageLoader.getInstance().displayImage(url, holder.icon, DISPLAY_IMAGE_OPTIONS);
        }

        return rootView;
    }

    static class ViewHolder {
        View background;
        ImageView icon;
    }
}
