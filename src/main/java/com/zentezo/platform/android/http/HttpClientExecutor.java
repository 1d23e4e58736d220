/*
 * Runs one prepared HttpClient request and reports the outcome to the callback unless isCancel is
 * set. The client's connection manager is shut down after every run, so each instance serves a
 * single request.
 */
package com.zentezo.platform.android.http;

import com.zentezo.platform.http.IAspHttpCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientExecutor extends HttpExecutor {
	private HttpUriRequest request;
	private HttpClient httpClient;
	
	public HttpClientExecutor(int requestId, HttpClient connection, HttpUriRequest request, String data,
			IAspHttpCallback callback) {
		super(requestId, data, callback);
		this.httpClient = connection;
		this.request = request;
	}
	
	public void run() {
		try {
			HttpResponse httpRes = httpClient.execute(request);
			StatusLine status = httpRes.getStatusLine();
			int code = status.getStatusCode();
			InputStream is = null;
			// Only a 200 response passes its body stream, and any other status reaches the
			// callback with a null stream. The callback must read the stream before returning,
			// because the finally block shuts the connections down afterwards.
			if (code == 200) {
				is = httpRes.getEntity().getContent();
			}
			if (!isCancel) {
				callback.handleRequestComplete(requestId, code, getResponseHeader(httpRes.getAllHeaders()), is, 0);
			}
		} catch (IOException e) {
			log.d(e.getMessage());
			if (!isCancel) {
				callback.handleRequestError(requestId, -1);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public void cancel() {
		super.cancel();
	}
	
	private Hashtable getResponseHeader(Header[] headers) {
		if (headers != null) {
			Hashtable headerTable = new Hashtable(headers.length);
			// Repeated header names keep the last value, since Hashtable.put replaces the earlier
			// one.
			for (Header header : headers) {
				System.out.println(header.getName()+"="+header.getValue());
				headerTable.put(header.getName(), header.getValue());
			}
			return headerTable;
		}
		return null;
	}

}
