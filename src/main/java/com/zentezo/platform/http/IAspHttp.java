/*
 * get and post return an id at once. cancel takes that id, and the callback receives it with the
 * result.
 */
package com.zentezo.platform.http;

import java.util.Hashtable;

/** 异步HTTP接口：get/post立即返回请求id，结果经回调送达 */
public interface IAspHttp {

	public void cancel(int requestId);

	public boolean setHeader(String key, String value);

	public void removeHeader(String key);

	public int get(String url, Hashtable header, IAspHttpCallback callback);

	public int post(String url, Hashtable headers, String data, int datalen, IAspHttpCallback callback);

}
