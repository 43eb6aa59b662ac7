/*
 * Adapts a list of NavDrawerItem to the drawer's ListView. getView inflates a row only when none
 * is recycled, caches its icon and title views in a ViewHolder kept as the row's tag, and refills
 * them for each position. The constructor keeps the caller's list itself, so later changes to that
 * list show once the adapter is told of them.
 */
package com.calravo.android.components.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravo.android.R;

import java.util.ArrayList;

/**
 * Rows of the side drawer, each an icon and a title from R.layout.drawer_list_item.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private Activity activity;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, Activity activity,
			ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.activity = activity;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public NavDrawerItem getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are inflated with the activity's inflater so they take the activity's theme.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.drawer_list_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.drawer_list_item_title);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder that was set as its tag when it was
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		NavDrawerItem item = navDrawerItems.get(position);
		holder.title.setText(item.getTitle());
		// An item without an icon (id -1 or 0) shows an empty image.
		if (item.getIcon() > 0) {
			holder.icon.setImageResource(item.getIcon());
		} else {
			// Recycled rows keep their previous image, so clearing it stops an icon-less item from
			// showing another row's icon.
			holder.icon.setImageDrawable(null);
		}

		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
