/*
 * Immutable pair of a title and an icon resource id; NavDrawerListAdapter draws each one as a
 * drawer row.
 */
package com.calravo.android.components.navigation;

/**
 * One row of the side drawer: its title and the drawable resource id of its icon (-1 when the
 * icons array has no entry for it).
 */
public class NavDrawerItem {

	private String title;
	private int icon;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
