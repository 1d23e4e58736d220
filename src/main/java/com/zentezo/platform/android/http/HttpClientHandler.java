package com.zentezo.platform.android.http;

import com.zentezo.platform.http.IAspHttpCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientHandler extends AbstractHttpHandler {

	public HttpClientHandler() {
		super();
	}

	@Override
	public int get(String url, Hashtable header,
			IAspHttpCallback callback) {
		// Post-increment, so ids start at 0 and each call returns the value before the increment.
		int id = requestId++;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		if (mHeaders != null) {
			for (String key : mHeaders.keySet()) {
				httpGet.setHeader(key, mHeaders.get(key));
			}
		}
		if (header != null) {
			for (Object key : header.keySet()) {
				httpGet.setHeader((String) key, (String) header.get(key));
			}
		}
		HttpExecutor executor = new HttpClientExecutor(id, httpclient, httpGet, null, callback);
		addToQueue(executor);
		new Thread(executor).start();
		return id;
	}

	@Override
	public int post(String url, Hashtable headers,
			String data, int datalen, IAspHttpCallback callback) {
		int id = requestId++;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The prefix check is case-sensitive. https URLs get a scheme on port 443 with the
		// browser-compatible hostname verifier.
		if (url.startsWith(PREFIX_HTTPS)) {
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			Scheme sch = new Scheme("https", socketFactory, 443);
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		}
		HttpPost httpPost = new HttpPost(url);
		// Content-Type is taken out of the headers and applied through the entity
		String contentType = null;
		if ( mHeaders != null) {
			contentType = mHeaders.get("Content-Type");
			Iterator<String> it1 = mHeaders.keySet().iterator();
			while(it1.hasNext()) {
				String key = it1.next();
				String value = mHeaders.get(key);
				httpPost.setHeader(key, value);
			}
		}
		if (headers != null) {
			// A Content-Type in the headers table overrides the one from mHeaders. These headers are
			// set after mHeaders, so they replace equal names.
			if (headers.containsKey("Content-Type")) {
				contentType = (String) headers.get("Content-Type");
			}
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = (String) headers.get(key);
				httpPost.setHeader(key, value);;
			}
		}
		httpPost.removeHeaders("Content-Type");
		HttpEntity entity = getHttpEntity(data, contentType);
		if (entity != null) {
			httpPost.setEntity(entity);
		}
		HttpExecutor executor = new HttpClientExecutor(id, httpclient, httpPost, data, callback);
		addToQueue(executor);
		new Thread(executor).start();
		return id;
	}
	
	/**
	 * Only an exact "application/x-www-form-urlencoded" builds form pairs, split at the first '=':
	 * "a=1&b=x=y" gives a→1 and b→x=y. A pair without '=' gives its name with an empty value.
	 * Other content types send the text as it is. Returns null on an encoding error, and the post
	 * is then sent without a body.
	 */
	private HttpEntity getHttpEntity(String parameter, String contentType) {
		try {
			if (contentType != null) {
				if (contentType.equals("application/x-www-form-urlencoded")) {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					String[] paramArray = parameter.split("&");
					for (String param : paramArray) {
						int eq = param.indexOf("=");
						String key = eq < 0 ? param : param.substring(0, eq);
						String value = eq < 0 ? "" : param.substring(eq+1);
						paramList.add(new BasicNameValuePair(key, value));
					}
					return new UrlEncodedFormEntity(paramList);
				} else {
					StringEntity entity = new StringEntity(parameter);
					entity.setContentType(contentType);
					return entity;
				}
			} else {
				return new StringEntity(parameter);
			}
		} catch (UnsupportedEncodingException e) {
			log.d(e.getMessage());
		}
		return null;
	}

}
