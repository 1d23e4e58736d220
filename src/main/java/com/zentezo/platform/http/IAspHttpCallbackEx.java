/*
 * Adds download callbacks: headers with content length, progress as bytes done of total, and the
 * saved file's path.
 */
package com.zentezo.platform.http;

import java.util.Hashtable;

/** 文件下载的回调：在请求回调之外报告进度、响应头和下载完成 */
public interface IAspHttpCallbackEx extends IAspHttpCallback {

	public void handleDownloadFileFinish(int requestId, String filePath);

	public void handleProgressChanged(int requestId, int downByte, int totalByte);

	public void handleRequestHeaders(int requestId, int contentLength, Hashtable headerFields);

}
