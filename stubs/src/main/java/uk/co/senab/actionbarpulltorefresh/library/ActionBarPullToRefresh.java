/*
 * Stand-in written for this project because the real library (ActionBar-PullToRefresh) can't be had
 * here. It holds only what the app uses.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point of the setup: from(activity) gives a wizard that is filled in step by step and
 * committed with setup(layout).
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("An Activity is needed to set up pull-to-refresh");
		}
		return new SetupWizard(activity);
	}

	/**
	 * Collects the target view group, the pullable children and the listener, and applies them to
	 * a PullToRefreshLayout in setup.
	 */
	public static class SetupWizard {

		private final Activity mActivity;
		private ViewGroup mViewGroup;
		private boolean mAllChildrenArePullable;
		private OnRefreshListener mListener;

		private SetupWizard(Activity activity) {
			mActivity = activity;
		}

		/**
		 * On setup, the children of viewGroup move into the PullToRefreshLayout, and the layout
		 * takes their place as viewGroup's only child, filling it.
		 */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			mViewGroup = viewGroup;
			return this;
		}

		/**
		 * Makes every child that the layout receives (or already holds) pullable.
		 */
		public SetupWizard allChildrenArePullable() {
			mAllChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * Setup here only moves the content and sets the pullable views, threshold and listener;
		 * unlike the library, which uses the Activity to add its refresh header to the window over
		 * the action bar, this stub uses the Activity only to read the touch slop.
		 */
		public void setup(PullToRefreshLayout pullToRefreshLayout) {
			if (pullToRefreshLayout == null) {
				throw new IllegalArgumentException("setup needs a PullToRefreshLayout");
			}

			List<View> children = new ArrayList<View>();
			if (mViewGroup != null) {
				if (pullToRefreshLayout.getParent() != null) {
					throw new IllegalStateException("The PullToRefreshLayout already has a parent");
				}
				for (int i = 0; i < mViewGroup.getChildCount(); i++) {
					children.add(mViewGroup.getChildAt(i));
				}
				pullToRefreshLayout.takeContentOf(mViewGroup);
				mViewGroup.addView(pullToRefreshLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				// The layout is already in place; its own children are the content.
				for (int i = 0; i < pullToRefreshLayout.getChildCount(); i++) {
					children.add(pullToRefreshLayout.getChildAt(i));
				}
			}

			if (mAllChildrenArePullable) {
				pullToRefreshLayout.setPullableViews(children);
			} else {
				pullToRefreshLayout.setPullableViews(new ArrayList<View>());
			}
			// The pull must travel further than the platform's touch slop, and at least 80 px.
			int touchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
			pullToRefreshLayout.setPullThreshold(Math.max(touchSlop, PullToRefreshLayout.MIN_PULL_DISTANCE_PX));
			pullToRefreshLayout.setOnRefreshListener(mListener);
		}
	}
}
