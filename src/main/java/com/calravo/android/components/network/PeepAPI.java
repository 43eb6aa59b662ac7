/*
 * Wraps one static AsyncHttpClient for every API call. postTo prefixes Settings.applicationDomain,
 * post takes a full address, and both go through the overridden sendRequest. That override gives
 * each request its own HttpContext and passes the library a proxy of the caller's handler. The
 * proxy keeps the handler reachable until its messages have run on the main thread. Instances hold
 * no state of their own, so callers may create them freely.
 */
package com.calravo.android.components.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calravo.android.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Sends the app's API calls. Every call is a POST of form fields (multipart when a file is in the
 * params); the handler gets the answer on the thread that created it. All instances share one
 * client, so its connection pool and thread pool are shared too.
 */
public class PeepAPI {

	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, final ResponseHandlerInterface responseHandler, Context context) {
			// The library hands the answer to the handler's thread through a Handler that holds the
			// response handler only weakly, and the callers keep no reference to theirs, so a garbage
			// collection could drop an answer. The request holds this stand-in for the handler
			// while it runs; once it has sent its last message, a task queued behind those
			// messages on the main thread holds the handler until they are handled.
			ResponseHandlerInterface keeper = (ResponseHandlerInterface) Proxy.newProxyInstance(
					ResponseHandlerInterface.class.getClassLoader(), new Class<?>[] { ResponseHandlerInterface.class },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							try {
								// Every handler method is forwarded to the caller's handler. The
								// reflective wrapper exception is unwrapped, so the library sees
								// the handler's own exception.
								return method.invoke(responseHandler, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							} finally {
								// This sits in finally, so the task is queued even when
								// sendFinishMessage throws.
								if (method.getName().equals("sendFinishMessage")) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											// The call exists only so that this task references
											// responseHandler; its result is unused.
											responseHandler.getRequestURI();
										}
									});
								}
							}
						}
					});
			// The client's one HttpContext holds the connection of the request in progress; calls
			// running at the same time each need their own, or one takes up another's connection.
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, keeper, context);
		}
	};

	/**
	 * There is nothing to set up, because all state lives in the static client.
	 */
	public PeepAPI() {
	}

	/**
	 * POSTs to an API call by name, e.g. "getcms" goes to Settings.applicationDomain + "getcms".
	 */
	public void postTo(String endpoint, RequestParams params, ResponseHandlerInterface handler) {
		// The name is appended with no separator, so applicationDomain must end with one; for
		// example, a base ending in /api/ plus getcms gives /api/getcms.
		client.post(Settings.applicationDomain + endpoint, params, handler);
	}

	/**
	 * POSTs to a whole address, e.g. an avatar upload.
	 */
	public void post(String url, RequestParams params, ResponseHandlerInterface handler) {
		client.post(url, params, handler);
	}
}
