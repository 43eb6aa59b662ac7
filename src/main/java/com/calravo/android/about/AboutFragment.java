/*
 * Shows a CMS page in a WebView. Creating the view does three things: it sets the action bar title
 * from title, lowers the WebView text zoom, and posts cmsUid to the getcms endpoint. The success
 * callback takes the JSON field page_content and loads that HTML into the same WebView.
 * MainActivity's progress indicator runs from the start of the request to its end. A subclass
 * changes the page by assigning title and cmsUid before onCreateView runs.
 */
package com.calravo.android.about;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.network.PeepAPI;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends GFragment
{
    /**
     * Assigned in onCreateView before the request is sent, so the success callback always has a
     * WebView to fill.
     */
    private WebView webview;
    private PeepAPI api;
    /** The page's title and its cms_uid; the Terms and Contact screens set their own. */
    protected String title = "About", cmsUid = "RCQWfX052e9c44e6d4f4";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        webview = (WebView)view.findViewById(R.id.about_webview);
        WebSettings ws = webview.getSettings();
        // Lowers the text zoom by 50 percentage points from its current value; from the default of
        // 100 the page text renders at 50%.
        ws.setTextZoom(ws.getTextZoom() - 50);

        ((MainActivity)getActivity()).setActionBarTitle(title);

        // Sent on every view creation, so returning to this screen fetches the page again rather
        // than reusing earlier content.
        getAboutPage();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void getAboutPage()
    {
        RequestParams params = new RequestParams();
        params.put("cms_uid", cmsUid);

        // Each fetch makes a new PeepAPI, and the field keeps only the latest one.
        api = new PeepAPI();
        api.postTo("getcms", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();

                MainActivity.startProgress();
                Log.i(getString(R.string.app_name), "Get Data Started.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e)
            {
                super.onFailure(statusCode, headers, responseBody, e);

                // Stopped here and again in onFinish, which the handler runs after either outcome,
                // so a second stop must be harmless.
                MainActivity.stopProgress();
                // getString needs an attached fragment; an answer can arrive after the user has left.
                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Success");
                    // Stays empty when the response has no page_content, so the WebView then shows
                    // a blank page instead of failing.
                    String content = "";
                    try
                    {
                        content = response.getString("page_content");
                        Log.i(getString(R.string.app_name), "About Content: " + content);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // loadData would read '#' and '%' in the page as URL escapes.
                    webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
            }

            @Override
            public void onFinish()
            {
                super.onFinish();

                // Runs after both success and failure, so the indicator started in onStart is
                // always stopped here.
                MainActivity.stopProgress();
                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Get Data Finished.");
                }
            }
        });
    }
}
