/*
 * Stand-in written for this project because the real library (ActionBar-PullToRefresh) can't be had
 * here. It holds only what the app uses.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A FrameLayout that starts a refresh when its content is pulled down while the pulled view is
 * scrolled to its top. The listener is told once; the refresh lasts, with a thin indeterminate bar
 * at the top, until setRefreshComplete is called. No new pull starts while refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {

	private static final String TAG = "PullToRefreshLayout";

	/** The shortest downward move that counts as a pull, in pixels. */
	static final int MIN_PULL_DISTANCE_PX = 80;

	private final List<View> mPullableViews = new ArrayList<View>();
	private final Rect mTempRect = new Rect();
	private OnRefreshListener mListener;
	private int mPullThreshold = MIN_PULL_DISTANCE_PX;
	private boolean mRefreshing;
	private ProgressBar mProgressBar;

	// State of the gesture in progress
	private float mDownX;
	private float mDownY;
	private View mPulledView;
	private boolean mPullCandidate;
	private boolean mPulling;

	/**
	 * Only the code constructor exists in this stub, so it cannot be inflated from a layout XML
	 * file, unlike the library's PullToRefreshLayout, which also has constructors taking an
	 * AttributeSet.
	 */
	public PullToRefreshLayout(Context context) {
		super(context);
	}

	/**
	 * Ends the refresh that the last pull started, so the next pull can start another one.
	 */
	public void setRefreshComplete() {
		if (mRefreshing) {
			Log.d(TAG, "Refresh complete");
		}
		mRefreshing = false;
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * In this stub a refresh can only be started by a pull; the library's layout also has
	 * setRefreshing to start or stop the refreshing state from code.
	 */
	public boolean isRefreshing() {
		return mRefreshing;
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	void setPullableViews(List<View> views) {
		mPullableViews.clear();
		mPullableViews.addAll(views);
	}

	void setPullThreshold(int pixels) {
		mPullThreshold = pixels;
	}

	/**
	 * Moves all children of viewGroup into this layout. When viewGroup arranges its children
	 * itself (a LinearLayout or RelativeLayout, say), they go into a new container of the same
	 * arrangement, which fills this layout, so that they keep their places and layout params.
	 */
	void takeContentOf(ViewGroup viewGroup) {
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			children.add(viewGroup.getChildAt(i));
		}
		viewGroup.removeAllViews();

		ViewGroup target = createContainerLike(viewGroup);
		if (target == null) {
			target = this;
		} else {
			addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (View child : children) {
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params != null) {
				// addView converts params that do not belong to the target's type
				target.addView(child, params);
			} else {
				target.addView(child);
			}
		}
	}

	/**
	 * @return an empty view group that arranges children as viewGroup does, or null when the
	 *         children can sit in this FrameLayout directly
	 */
	private ViewGroup createContainerLike(ViewGroup viewGroup) {
		Context context = getContext();
		if (viewGroup instanceof FrameLayout) {
			return null;
		}
		if (viewGroup instanceof LinearLayout) {
			LinearLayout original = (LinearLayout) viewGroup;
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(original.getOrientation());
			container.setGravity(original.getGravity());
			container.setBaselineAligned(original.isBaselineAligned());
			container.setWeightSum(original.getWeightSum());
			return container;
		}
		if (viewGroup instanceof RelativeLayout) {
			RelativeLayout original = (RelativeLayout) viewGroup;
			RelativeLayout container = new RelativeLayout(context);
			container.setGravity(original.getGravity());
			return container;
		}
		try {
			return viewGroup.getClass().getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			Log.w(TAG, "Cannot copy the arrangement of " + viewGroup.getClass().getName()
					+ "; its children go into the pull-to-refresh layout directly", e);
			return null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean pulled = trackPull(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// No child took the touch; keep it while it may still become a pull.
			return mPullCandidate;
		}
		return pulled || mPulling || mPullCandidate;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		if (disallowIntercept && mPullCandidate) {
			// A list at its top still claims a downward drag as its own scroll. While that drag may
			// become a pull, keep watching it here; the parents are still told.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return;
		}
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	/**
	 * Follows one gesture. Returns true once the gesture has become a pull, which starts the
	 * refresh.
	 */
	private boolean trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPulling = false;
			mPulledView = null;
			mPullCandidate = false;
			if (mListener != null && !mRefreshing && isEnabled() && !mPullableViews.isEmpty()) {
				mPulledView = findPullableViewAt(mDownX, mDownY);
				if (mPulledView != null) {
					mPullCandidate = !canScrollUpAt(mPulledView, mDownX, mDownY);
				} else {
					// Pulled where no pullable view lies: a pull as long as no content is scrolled.
					mPullCandidate = !anyPullableCanScrollUp();
				}
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mPulling) {
				return true;
			}
			if (mPullCandidate) {
				float dy = ev.getY() - mDownY;
				float dx = ev.getX() - mDownX;
				if (dy > mPullThreshold && dy > Math.abs(dx)) {
					mPullCandidate = false;
					mPulling = true;
					startRefresh(mPulledView != null ? mPulledView : this);
					return true;
				}
				if (-dy > mPullThreshold) {
					// Moving up: the content scrolls, this is no pull.
					mPullCandidate = false;
				}
			}
			return false;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasPulling = mPulling;
			mPullCandidate = false;
			mPulling = false;
			mPulledView = null;
			return wasPulling;

		default:
			return mPulling;
		}
	}

	private void startRefresh(View pulledView) {
		mRefreshing = true;
		showProgressBar();
		Log.d(TAG, "Refresh started");
		mListener.onRefreshStarted(pulledView);
	}

	/**
	 * The refresh indicator in this stub is a horizontal ProgressBar placed inside this layout at
	 * its top, unlike the library, which shows its header over the Activity's action bar.
	 */
	private void showProgressBar() {
		if (mProgressBar == null) {
			mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			mProgressBar.setIndeterminate(true);
		}
		if (mProgressBar.getParent() == null) {
			addView(mProgressBar, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.bringToFront();
	}

	/**
	 * @return the pullable view under the point (in this layout's coordinates), or null
	 */
	private View findPullableViewAt(float x, float y) {
		for (int i = mPullableViews.size() - 1; i >= 0; i--) {
			View view = mPullableViews.get(i);
			if (view.getVisibility() != View.VISIBLE || !isDescendant(view)) {
				continue;
			}
			mTempRect.set(0, 0, view.getWidth(), view.getHeight());
			offsetDescendantRectToMyCoords(view, mTempRect);
			if (mTempRect.contains((int) x, (int) y)) {
				return view;
			}
		}
		return null;
	}

	private boolean isDescendant(View view) {
		Object parent = view.getParent();
		while (parent instanceof View) {
			if (parent == this) {
				return true;
			}
			parent = ((View) parent).getParent();
		}
		return false;
	}

	/**
	 * Whether the pullable view, or any view under the point inside it, can still scroll up.
	 * x and y are in this layout's coordinates.
	 */
	private boolean canScrollUpAt(View pullable, float x, float y) {
		mTempRect.set(0, 0, 0, 0);
		offsetDescendantRectToMyCoords(pullable, mTempRect);
		return canScrollUpAtLocal(pullable, x - mTempRect.left, y - mTempRect.top);
	}

	private boolean canScrollUpAtLocal(View view, float x, float y) {
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			float localX = x + group.getScrollX();
			float localY = y + group.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE
						&& localX >= child.getLeft() && localX < child.getRight()
						&& localY >= child.getTop() && localY < child.getBottom()) {
					return canScrollUpAtLocal(child, localX - child.getLeft(), localY - child.getTop());
				}
			}
		}
		return false;
	}

	private boolean anyPullableCanScrollUp() {
		for (View view : mPullableViews) {
			if (anyCanScrollUp(view)) {
				return true;
			}
		}
		return false;
	}

	private boolean anyCanScrollUp(View view) {
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (anyCanScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
