/*
 * Common base class of the app's fragments; it adds nothing to Fragment except the public empty
 * constructor.
 */
package com.calravo.android.components.fragments;

import android.app.Fragment;

/**
 * Base of every screen shown in MainActivity's fragment_content. Subclasses need a public
 * no-argument constructor, because the FragmentManager recreates them through it.
 */
public class GFragment extends Fragment {

	public GFragment() {
		// Empty constructor required for GFragment
	}
}
