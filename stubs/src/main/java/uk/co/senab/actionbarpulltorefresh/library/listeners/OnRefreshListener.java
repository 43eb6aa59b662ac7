/*
 * Stand-in written for this project because the real library (ActionBar-PullToRefresh) can't be had
 * here. It holds only what the app uses.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told once when a pull on a PullToRefreshLayout starts a refresh. The refresh lasts until the
 * layout's setRefreshComplete is called.
 */
public interface OnRefreshListener {

	/**
	 * @param view the pullable view the pull was made on, or the layout itself when the pull
	 *             started outside every pullable view
	 */
	void onRefreshStarted(View view);
}
