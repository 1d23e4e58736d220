/*
 * Adds downloadFile, which saves a URL to a path and reports through the extended callback.
 */
package com.zentezo.platform.http;

import java.util.Hashtable;

/** 在异步HTTP接口上增加文件下载 */
public interface IAspHttpEx extends IAspHttp {

	public int downloadFile(String url, Hashtable header, String path, IAspHttpCallbackEx callback);

}
