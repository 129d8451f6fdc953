/*
 * Groups the commands by group resource for an expandable list, keeping the groups in order of
 * first appearance and each group's commands in enum order. The group and child ids are the
 * resource id and the ordinal. Row views are reused where possible, and the command passed in is
 * shown in bold.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The commands by group for picking one; the selected command is shown in bold. */
public class CmdListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final Cmd selected;
	/**
	 * groups and children are parallel lists: groups.get(i) is a group's resource id, and
	 * children.get(i) holds its commands.
	 */
	private final ArrayList<Integer> groups = new ArrayList<Integer>();
	private final ArrayList<ArrayList<Cmd>> children = new ArrayList<ArrayList<Cmd>>();

	public CmdListAdapter(Context context, Cmd selected) {
		this.context = context;
		this.selected = selected;
		for (Cmd c : Cmd.VALUES) {
			// Boxed-integer search by equality; a new resource id opens a new group at the end.
			int g = groups.indexOf(c.group_res_id);
			if (g < 0) {
				groups.add(c.group_res_id);
				children.add(new ArrayList<Cmd>());
				g = groups.size() - 1;
			}
			children.get(g).add(c);
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return context.getString(groups.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The resource id serves as the group id and is unique per group.
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The ordinal is unique across all groups and stays stable while the enum order is
		// unchanged.
		return ((Cmd)getChild(groupPosition, childPosition)).ordinal();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private TextView makeText(View convertView, ViewGroup parent, boolean group) {
		// Reuses a recycled row if it is a TextView; otherwise it inflates the platform layout and
		// returns its text1 view.
		if (convertView instanceof TextView)
			return (TextView)convertView;
		int res = group ? android.R.layout.simple_expandable_list_item_1 : android.R.layout.simple_list_item_1;
		View v = View.inflate(context, res, null);
		return (TextView)v.findViewById(android.R.id.text1);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView tv = makeText(convertView, parent, true);
		tv.setText((String)getGroup(groupPosition));
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = makeText(convertView, parent, false);
		Cmd cmd = (Cmd)getChild(groupPosition, childPosition);
		tv.setText(cmd.cmd_res_id);
		// The typeface is set on every bind, because a recycled row may still be bold from the
		// selected command.
		tv.setTypeface(null, cmd == selected ? Typeface.BOLD : Typeface.NORMAL);
		return tv;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
