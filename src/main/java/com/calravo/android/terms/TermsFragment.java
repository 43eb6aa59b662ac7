/*
 * Same as ContactFragment but for the terms page; only the title and CMS key differ from
 * AboutFragment.
 */
package com.calravo.android.terms;

import com.calravo.android.about.AboutFragment;

/**
 * Shows the Terms page, fetched as HTML from "getcms" under cms_uid "terms", as the About screen does.
 */
public class TermsFragment extends AboutFragment
{
    public TermsFragment()
    {
        title = "Terms";
        cmsUid = "terms";
    }
}
