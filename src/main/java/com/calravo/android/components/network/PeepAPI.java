package com.calravo.android.components.network;

import android.content.Context;

import com.calravo.android.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the app's API calls. Every call is a POST of form fields (multipart when a file is in the
 * params); the handler gets the answer on the thread that created it. All instances share one
 * client, so its connection pool and thread pool are shared too.
 */
public class PeepAPI {

	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The client's one HttpContext holds the connection of the request in progress; calls
			// running at the same time each need their own, or one takes up another's connection.
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
		}
	};

	public PeepAPI() {
	}

	/**
	 * POSTs to an API call by name, e.g. "getcms" goes to Settings.applicationDomain + "getcms".
	 */
	public void postTo(String endpoint, RequestParams params, ResponseHandlerInterface handler) {
		client.post(Settings.applicationDomain + endpoint, params, handler);
	}

	/**
	 * POSTs to a whole address, e.g. an avatar upload.
	 */
	public void post(String url, RequestParams params, ResponseHandlerInterface handler) {
		client.post(url, params, handler);
	}
}
