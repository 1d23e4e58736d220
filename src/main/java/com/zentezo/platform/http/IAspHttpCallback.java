/*
 * Receives either a completed response (status, headers, body stream and length) or an error code,
 * each tagged with the request id.
 */
package com.zentezo.platform.http;

import java.io.InputStream;
import java.util.Hashtable;

/** 异步HTTP请求的结果回调 */
public interface IAspHttpCallback {

	public void handleRequestComplete(int requestId, int statusCode, Hashtable headerFields, InputStream input,
			int contentLength);

	public void handleRequestError(int requestId, int errorCode);

}
