/*
 * Supplies a two-level navigation list from a list of DrawerItem groups, each of which may hold
 * child items. The expandable list calls getGroupView and getChildView. Each inflates a row layout
 * only when no recycled view is passed in, keeps the looked-up subviews in a holder stored as the
 * view's tag, and then binds values from the item at that position. Group rows show an icon, a
 * title and an expand or collapse indicator. Child rows show a title and an optional count badge.
 * The selected index is only stored and returned here for callers.
 */
package com.draterio.crm.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.crm.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseExpandableListAdapter {

	/**
	 * Nothing in this adapter reads this when drawing rows; it is held only for callers.
	 */
	private int selectedIndex;
	private final Context context;
	/**
	 * Stored as passed, not copied, so the adapter reads whatever the caller later puts in this
	 * list.
	 */
	ArrayList<DrawerItem> mGroupItems;

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedItemIndex) {
		this.selectedIndex = selectedItemIndex;
	}

	public DrawerAdapter(Context context, ArrayList<DrawerItem> groupItems) {
		this.context = context;
		this.mGroupItems = groupItems;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroupItems.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and every group gets id 0, which agrees with hasStableIds returning false.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroupItems.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view;
		GroupViewHolder viewHolder;

		// Inflate only when no recycled row is given; otherwise reuse the row and its cached
		// holder. The cast assumes the recycled row came from this method, since group and child
		// rows use different layouts.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drawer_item_main, parent, false);
			viewHolder = initGroupViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (GroupViewHolder) view.getTag();
		}

		setGroupViewValues(viewHolder, groupPosition, isExpanded);
		return view;
	}

	public GroupViewHolder initGroupViewHolder(View convertView) {
		GroupViewHolder vh = new GroupViewHolder();
		vh.itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
		vh.itemGroup = (TextView) convertView.findViewById(R.id.item_group);
		vh.itemGroupIndicator = (ImageView) convertView
				.findViewById(R.id.group_indicator);
		return vh;
	}

	public void setGroupViewValues(GroupViewHolder vh, int groupPosition,
			boolean isExpanded) {
		DrawerItem group = mGroupItems.get(groupPosition);
		final String headerTitle = group.getTitle();
		vh.itemIcon.setImageResource(group.getIcon());
		// The group position is stored as a tag on the icon, so code holding only that view can
		// recover the row index.
		vh.itemIcon.setTag(groupPosition);

		vh.itemGroup.setText(headerTitle);

		// Both branches set visibility because rows are reused; otherwise a row that earlier
		// showed a group with children would keep its indicator. GONE also removes the indicator's
		// space.
		if (group.hasChildren()) {
			vh.itemGroupIndicator
					.setImageResource(isExpanded ? R.drawable.ic_action_collapse
							: R.drawable.ic_action_expand);
			vh.itemGroupIndicator.setVisibility(View.VISIBLE);
			vh.itemGroupIndicator.setTag(groupPosition);
		} else {
			vh.itemGroupIndicator.setVisibility(View.GONE);
		}

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view;
		ChildViewHolder viewHolder;

		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drawer_item_sub, parent, false);
			viewHolder = initChildViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ChildViewHolder) view.getTag();
		}

		DrawerItem item = mGroupItems.get(groupPosition).getChild(
				childPosition);

		setChildViewValues(viewHolder, item);
		return view;
	}

	public ChildViewHolder initChildViewHolder(View convertView) {
		ChildViewHolder vh = new ChildViewHolder();
		vh.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
		vh.itemCount = (TextView) convertView.findViewById(R.id.item_count);
		
		return vh;
	}
	
	public void setChildViewValues(ChildViewHolder vh, DrawerItem item) {
		final String title = item.getTitle();
		vh.itemTitle.setText(title);
		
		// Both branches set visibility because rows are reused. INVISIBLE hides the count but
		// keeps its layout space, unlike GONE.
		if(!item.isCountVisible())
		{
			vh.itemCount.setVisibility(View.INVISIBLE);
		}
		else
		{
			vh.itemCount.setVisibility(View.VISIBLE);
			int itemCount = item.getCount();
			vh.itemCount.setText(String.valueOf(itemCount));
			
			// Only zero gets the inactive background. For example, a count of 3 or -1 gets the
			// active background and 0 gets the inactive one.
			if (itemCount != 0)
			{
				vh.itemCount.setBackgroundResource(R.drawable.rounded_active_count_edittext);
			}
			else
			{
				vh.itemCount.setBackgroundResource(R.drawable.rounded_inactive_count_edittext);
			}
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Every child row can be selected.
		return true;
	}


	/**
	 * Caches the subviews of a group row so that reused rows skip the findViewById lookups.
	 */
	private class GroupViewHolder {
		ImageView itemIcon;
		TextView itemGroup;
		ImageView itemGroupIndicator;
	}

	private class ChildViewHolder {
		TextView itemTitle;
		TextView itemCount;
	}

}
