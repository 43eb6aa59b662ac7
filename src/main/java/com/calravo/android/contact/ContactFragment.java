/*
 * Reuses AboutFragment unchanged; the constructor only sets the title and CMS key, so both are in
 * place before any lifecycle call.
 */
package com.calravo.android.contact;

import com.calravo.android.about.AboutFragment;

/**
 * Shows the Contact page, fetched as HTML from "getcms" under cms_uid "contact", as the About screen does.
 */
public class ContactFragment extends AboutFragment
{
    public ContactFragment()
    {
        title = "Contact";
        cmsUid = "contact";
    }
}
