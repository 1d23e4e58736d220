/*
 * Sends HTTP requests over two stacks: HttpURLConnection for the two sendDataPost overloads, and
 * one Apache DefaultHttpClient, built in the constructor, for get, post and getVerifyCode. The
 * HttpURLConnection path keeps the current connection and a raw Set-Cookie string in fields, so a
 * cookie picked up by one sendDataPost call is sent by the next; the longer overload follows 302
 * replies by hand. The Apache path carries a CookieStore field from call to call and picks a
 * redirect handler for each request. Every request method hands back a body or stream only on
 * status 200, and returns null on any other status or on an exception, after writing the stack
 * trace through Utils.writeLog.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpDataTransfer {

	private String TAG = "HttpDataTransfer";
	/**
	 * Replaced by every sendDataPost call and by each redirect hop, so it always refers to the
	 * most recent connection opened.
	 */
	private HttpURLConnection httpConn;
	/**
	 * Whole Set-Cookie header value from the last reply that carried one; it is sent as the Cookie
	 * header by the next long sendDataPost call.
	 */
	private String cookie = null;
	/**
	 * Holds the last body read; it is reset to null before each status check, so a non-200 reply
	 * or an exception leaves null here.
	 */
	private String response = null;
	private DefaultHttpClient httpclient = null;
	/**
	 * Copied out of httpclient after each Apache request and put back before the next, so cookies
	 * persist across get, post and getVerifyCode.
	 */
	private CookieStore cookieStore = null;

	/**
	 * Accepts a certificate only if the name being checked equals the host fixed at construction
	 * and the platform default verifier also accepts it; one built for "a.example" rejects a
	 * connection checked as "b.example".
	 */
	private class MyHostnameVerifier implements HostnameVerifier {
		private String hostname;
		public MyHostnameVerifier(String hostname) {
			this.hostname = hostname;
		}
		public boolean verify(String hostname, SSLSession session) {
			return this.hostname.equals(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
	
	public HttpDataTransfer() {
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are 15000 ms, taken from NetConstant.
		HttpConnectionParams.setConnectionTimeout(httpParameters, NetConstant.CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, NetConstant.READ_TIMEOUT);
		ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
		Scheme scheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
		Scheme schemes = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
		schemeRegistry.register(scheme);
		schemeRegistry.register(schemes);
		new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		// The client is built from the parameters alone, so it reads the 15 s timeouts and
		// HTTP/1.1 from httpParameters.
		httpclient = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Short form that always uses plain HttpURLConnection, GBK decoding and NetConstant timeouts,
	 * and sends no cookie.
	 */
	public String sendDataPost(String strUrl, String outData) {
		try {
			URL url = new URL(strUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			HttpURLConnection.setFollowRedirects(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(NetConstant.READ_TIMEOUT);
			httpConn.setConnectTimeout(NetConstant.CONNECT_TIMEOUT);
			httpConn.setRequestProperty("Accept-Charset", "GBK");
			httpConn.setRequestProperty("Content-Type", "html/xml");
			httpConn.setRequestProperty("User-Agent", "G3WLAN");
			httpConn.setInstanceFollowRedirects(false);
			httpConn.setRequestMethod("POST");
			httpConn.connect();
			DataOutputStream dout = new DataOutputStream(httpConn.getOutputStream());
			// getBytes() with no argument encodes the body in the platform default charset, not in
			// GBK.
			dout.write(outData.getBytes());
			dout.flush();
			dout.close();
			response = null;
			int rspCode = httpConn.getResponseCode();
			Log.i(TAG, "POST response code: " + rspCode);
			Utils.writeLog("POST response code: " + rspCode);
			// Only a 200 body is read; any other code, including a redirect, returns null because
			// response was reset above.
			if (rspCode == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "GBK"));
				StringBuffer rspBuf = new StringBuffer();
				char buff[] = new char[1024];
				int read = 0;
				// Reads in 1024-char chunks until read() returns -1; a zero-length read appends
				// nothing and the loop goes on.
				do {
					read = br.read(buff, 0, buff.length);
					if (read > 0) {
						rspBuf.append(buff, 0, read);
					}
				} while (read != -1);
				response = rspBuf.toString();
				Log.i(TAG, "Response of SendDataPost(): " + response);
				br.close();
			}
		} catch (Exception e) {
			response = null;
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer sendDataPost Exception=" + bs.toString());
			e.printStackTrace();
		} finally {
			try {
				// Failures here, such as no stream after an error reply, are ignored so that
				// disconnect still runs.
				httpConn.getInputStream().close();
			} catch (Exception exc) {
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Leaves a configured but unconnected connection in httpConn; the caller must still set the
	 * method and connect. Output is enabled only for "POST". Any exception is logged and
	 * swallowed, leaving httpConn as it was.
	 */
	private void initHttpConn(boolean flagHttps, int readTimeout, int connectTimeout, String strHttpUrl, String method, String encode) {
		try {
			if (flagHttps) {
				// The TLS context replaces the process-wide default HttpsURLConnection socket
				// factory, so every later HTTPS connection in the app uses it.
				SSLContext sslCont = SSLContext.getInstance("TLS");
				// default trust managers: server certificates are validated against the system store
				sslCont.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslCont.getSocketFactory());
				httpConn = (HttpsURLConnection) new URL(strHttpUrl).openConnection();
				((HttpsURLConnection) httpConn).setHostnameVerifier(new MyHostnameVerifier(new URL(strHttpUrl).getHost()));
			} else {
				httpConn = (HttpURLConnection) new URL(strHttpUrl).openConnection();
			}
			HttpURLConnection.setFollowRedirects(false);
			httpConn.setDoInput(true);
			if ("POST".equals(method)) {
				httpConn.setDoOutput(true);
			} else {
				httpConn.setDoOutput(false);
			}
			httpConn.setReadTimeout(readTimeout);
			httpConn.setConnectTimeout(connectTimeout);
			httpConn.setRequestProperty("Accept-Charset", encode);
			httpConn.setRequestProperty("Content-Type", "html/xml");
			httpConn.setRequestProperty("User-Agent", "G3WLAN");
			httpConn.setInstanceFollowRedirects(false);			
		} catch (Exception e) {
			e.printStackTrace();
			Utils.writeLog("initHttpConn exception: " + e.getMessage());
		}
	}

	/**
	 * Posts outData with the stored cookie, then chases up to 20 302 replies with GET requests,
	 * and returns the final body decoded with encode only when the last status is 200.
	 */
	public String sendDataPost(boolean isHttps, String strUrl, String outData, int readTimeout, int connectTimeout, String encode) {
		try {
			initHttpConn(isHttps, readTimeout, connectTimeout, strUrl, "POST", encode);
			httpConn.setRequestMethod("POST");
			// The cookie stored from earlier calls goes on the first request with no scope check;
			// while it is still null, null is passed as the Cookie value.
			httpConn.setRequestProperty("Cookie", cookie);
			Log.i(TAG, "____cookie of SendDataPost(): " + cookie);
			Utils.writeLog("____cookie of SendDataPost(): " + cookie);
			httpConn.connect();			
			DataOutputStream dout = new DataOutputStream(httpConn.getOutputStream());
			dout.write(outData.getBytes());
			dout.flush();
			dout.close();
			response = null;
			int rspCode = httpConn.getResponseCode();
			Log.i(TAG, "POST response code: " + rspCode);
			Utils.writeLog("POST response code: " + rspCode);
			int n302 = 0;
			// follow up to 20 302 redirects by hand with GET requests, as HttpURLConnection would
			while (rspCode == 302 && n302 < 20) {
				String location = new URL(httpConn.getURL(), httpConn.getHeaderField("Location")).toString();
				// Each Set-Cookie seen along the chain replaces the stored value, so only the
				// latest one is kept.
				if (httpConn.getHeaderField("Set-Cookie") != null) {
					cookie = httpConn.getHeaderField("Set-Cookie");
				}
				n302 ++;
				Log.i(TAG, n302 + "____RspCode of SendDataPost(): " + rspCode);
				Log.i(TAG, n302 + "____location of SendDataPost(): " + location);
				Utils.writeLog(n302 + "____location of SendDataPost(): " + location);
				httpConn.disconnect();
				// Each hop is opened with flagHttps false, which skips this class's hostname
				// verifier even when the location is https.
				initHttpConn(false, readTimeout, connectTimeout, location, "GET", encode);
				httpConn.setRequestMethod("GET");
				// The check compares the original URL with the new location, not with the previous
				// hop, so a cookie is forwarded only while the chain stays on the starting host.
				if (cookie != null && sharesCookieScope(strUrl, location)) {
					httpConn.setRequestProperty("Cookie", cookie);
				}
				Log.i(TAG, n302 + "____cookie of SendDataPost(): " + cookie);
				Utils.writeLog(n302 + "____cookie of SendDataPost(): " + cookie);
				httpConn.connect();
				rspCode = httpConn.getResponseCode();
				Utils.writeLog(n302 + " GET response code after 302: " + rspCode);
			}
			// After 20 hops a further 302 falls through with response still null.
			if (rspCode == 200) {
				if (httpConn.getHeaderField("Set-Cookie") != null) {
					cookie = httpConn.getHeaderField("Set-Cookie");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), encode));
				StringBuffer rspBuf = new StringBuffer();
				char buff[] = new char[1024];
				int read = 0;
				do {
					read = br.read(buff, 0, buff.length);
					if (read > 0) {
						rspBuf.append(buff, 0, read);
					}
				} while (read != -1);
				response = rspBuf.toString();
				br.close();
				httpConn.getInputStream().close();
				httpConn.disconnect();
			}
		} catch (Exception e) {
			response = null;
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer sendDataPost Exception=" + bs.toString());
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return response;
	}

	private boolean sharesCookieScope(String fromUrl, String toUrl) {
		try {
			URL from = new URL(fromUrl);
			URL to = new URL(toUrl);
			if ("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol())) {
				return false;
			}
			return from.getHost() != null && from.getHost().equalsIgnoreCase(to.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * With autoRedirect false a 302 is left unfollowed, so handlerHttpResponse sees 302 and
	 * returns null; other redirect codes are still followed by the client.
	 */
	public String get(String url, boolean autoRedirect, String encode) {
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Accept-Charset", encode);
			httpGet.setHeader("User-Agent", "G3WLAN");
			if (!autoRedirect) {
				httpclient.setRedirectHandler(new ManulRedirectHandler());
			} else {
				httpclient.setRedirectHandler(new DefaultRedirectHandler());
			}
			Header[] headers = httpGet.getAllHeaders();
			Log.i(TAG, "===========Request Header===========");
			for (Header h : headers) {
				Log.i(TAG, h.getName()+"="+h.getValue());
			}
			// The stored cookie store is put back because the handler and store are set on the
			// shared client, not on the request.
			if (cookieStore != null) {
				httpclient.setCookieStore(cookieStore);
			}
			HttpResponse httpRes = httpclient.execute(httpGet);
			cookieStore = httpclient.getCookieStore();
			return handlerHttpResponse(httpRes, encode);
		} catch (ClientProtocolException e) {
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer get Exception=" + bs.toString());
			e.printStackTrace();
		} catch (IOException e) {
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer get Exception=" + bs.toString());
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Always follows redirects. On 200 the entity stream is returned still open, so the caller
	 * must read and close it; any other status gives null.
	 */
	public InputStream getVerifyCode(String url, String encode) {
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Accept-Charset", encode);
			httpGet.setHeader("User-Agent", "G3WLAN");
			httpclient.setRedirectHandler(new DefaultRedirectHandler());
			Utils.writeLog("getVerifyCode image  url:" + url);
			
			Header[] headers = httpGet.getAllHeaders();
			Log.i(TAG, "===========Request Header===========");
			Utils.writeLog("===========Request Header===========");
			for (Header h : headers) {
				Log.i(TAG, h.getName()+"="+h.getValue());
				Utils.writeLog("===========Request Header===========");
			}
			if (cookieStore != null) {
				httpclient.setCookieStore(cookieStore);
				writeLogCookie(cookieStore);
				
			} else {
				Utils.writeLog("cookies is null");
			}
			Utils.writeLog("httpclient.execute");
			HttpResponse httpRes = httpclient.execute(httpGet);
			cookieStore = httpclient.getCookieStore();
			writeLogCookie(cookieStore);
				if (httpRes.getStatusLine().getStatusCode() == 200) {
					InputStream is=httpRes.getEntity().getContent();
					return is;		
				}
				else{
					return null;
				}
		} catch (ClientProtocolException e) {
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer get Exception=" + bs.toString());
			e.printStackTrace();
		} catch (IOException e) {
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");			
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer get Exception=" + bs.toString());
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * data is sent as a plain StringEntity, since getHttpEntity is called with no content type; if
	 * building it fails the request goes out with no body.
	 */
	public String post(String url, String data, boolean autoRedirect, String encode) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept-Charset", encode);
			httpPost.setHeader("User-Agent", "G3WLAN");
			HttpEntity entity = getHttpEntity(data, null);
			if (entity != null)
				httpPost.setEntity(entity);
			Header[] headers = httpPost.getAllHeaders();
			Log.i(TAG, "===========Request Header===========");
			Utils.writeLog("===========Request Header===========");
			for (Header h : headers) {
				Log.i(TAG, h.getName()+"="+h.getValue());
				Utils.writeLog(h.getName()+"="+h.getValue());
			}

			if (!autoRedirect) {
				httpclient.setRedirectHandler(new ManulRedirectHandler());
			} else {
				httpclient.setRedirectHandler(new DefaultRedirectHandler());
			}
			if (cookieStore != null) {
				httpclient.setCookieStore(cookieStore);
				writeLogCookie(cookieStore);

			} else {
				Utils.writeLog("cookies is null");
			}
			Utils.writeLog("httpclient.execute");
			HttpResponse httpRes = httpclient.execute(httpPost);
			cookieStore = httpclient.getCookieStore();

			return handlerHttpResponse(httpRes, encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Log.i(TAG, "HttpDataTransfer post Exception=" + bs.toString());
			Utils.writeLog("HttpDataTransfer post Exception=" + bs.toString());
		} catch (IOException e) {
			e.printStackTrace();
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Log.i(TAG, "HttpDataTransfer post Exception=" + bs.toString());
			Utils.writeLog("HttpDataTransfer post Exception=" + bs.toString());
		}
		return null;
	}

	/**
	 * Logs the response headers and the client's cookies, then decodes the entity with encode
	 * through Utils.inputStream2String only on 200, also storing it in the response field.
	 */
	private String handlerHttpResponse(HttpResponse httpRes, String encode) {
		try {
			Header[] headers = httpRes.getAllHeaders();
			Log.i(TAG, "===========Response Header===========");
			Utils.writeLog("===========Response Header===========");
			for (Header h : headers) {
				Log.i(TAG, h.getName()+"="+h.getValue());
				Utils.writeLog(h.getName()+"="+h.getValue());
			}

			CookieStore cookies = httpclient.getCookieStore();
			writeLogCookie(cookies);
			httpRes.getFirstHeader("Set-Cookie");
			StatusLine status = httpRes.getStatusLine();
			int code = status.getStatusCode();
			Utils.writeLog("Response Code of post(): " + code);
			if (code == 200) {
				InputStream is = httpRes.getEntity().getContent();
				response = Utils.inputStream2String(is, encode);
				return response;
			}
		} catch (IOException e) {
			StackTraceElement[] in = e.getStackTrace();
			int nLength = in.length;
			StringBuffer bs = new StringBuffer(e.getLocalizedMessage() + "\n");
			for (int i = 0; i < nLength; i++) {
				bs.append(in[i].toString() + "\n");
			}
			Utils.writeLog("HttpDataTransfer handlerHttpResponse Exception=" + bs.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Used when a caller turns off automatic redirects.
	 */
	class ManulRedirectHandler extends DefaultRedirectHandler {
		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			// The parent decides whether the status is a redirect at all; this override then drops
			// only 302, so 301, 303 and 307 are still followed.
			boolean isRedirect = super.isRedirectRequested(response, context);
			if (isRedirect) {
				int code = response.getStatusLine().getStatusCode();
				// if 302,we handle manual,avoid handling automatically
				return code != 302;
			}
			return false;
		}

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
			URI uri = super.getLocationURI(response, context);
			return uri;
		}
	}

	/**
	 * With a form content type, pairs are split on "&" and each at its first "=": "a=1&b=x=y"
	 * gives (a,1) and (b,x=y). A pair with no "=" makes substring throw, and that exception is not
	 * caught here. Any other non-null type wraps the text as is; null uses the StringEntity
	 * defaults.
	 */
	private HttpEntity getHttpEntity(String parameter, String contentType) {
		HttpEntity entity = null;
		try {
			if (contentType != null) {
				if (contentType.equals("application/x-www-form-urlencoded")) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String[] paramArray = parameter.split("&");
					for (String param : paramArray) {
						String name = param.substring(0, param.indexOf("="));
						String value = param.substring(param.indexOf("=") + 1);
						params.add(new BasicNameValuePair(name, value));
					}
					entity = new UrlEncodedFormEntity(params);
				} else {
					entity = new StringEntity(parameter, contentType);
				}
			} else {
				entity = new StringEntity(parameter);
			}
		} catch (UnsupportedEncodingException e) {
		}
		// Stays null only if the charset was rejected.
		return entity;
	}

	/**
	 * Writes each cookie's name, value, domain, path and version; an empty store writes "None" and
	 * still writes the begin and end markers.
	 */
	private void writeLogCookie(CookieStore cookies) {
		List<Cookie> cookie = cookies.getCookies();
		if (cookie.isEmpty()) {
			Utils.writeLog("None");
		}
		Utils.writeLog("===========begin println cookie===========");
		for (int i = 0; i < cookie.size(); i++) {
			Cookie cookie1 = cookie.get(i);
			Utils.writeLog("cookiename==" + cookie1.getName());
			Utils.writeLog("cookieValue==" + cookie1.getValue());
			Utils.writeLog("Domain==" + cookie1.getDomain());
			Utils.writeLog("Path==" + cookie1.getPath());
			Utils.writeLog("Version==" + cookie1.getVersion());
		}
		Utils.writeLog("end  println cookie.");
	}
}
