/*
 * Sends portal-login HTTP traffic in two ways: hand-driven HttpURLConnection calls (sendDataGet,
 * sendDataPost) and a pooled Apache DefaultHttpClient (get, post). Both paths leave the last body
 * in response, and callers read it through getResponse() after a call returns. A 302 answer is
 * where login happens: when imsi is set, the Location URL is rebuilt with it, split into a POST
 * URL and a form body, and posted. The connection, cookie, response and host fields are shared by
 * every call, so concurrent calls on one instance would overwrite each other's state.
 */
package com.zentezo.g3wlan.client.smart;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class G3WLANHttp {
	private final String TAG = G3WLANHttp.class.getSimpleName();
	private final String BJ_IP = "203.0.113.140";
	/**
	 * Matched against redirect Location values to decide whether the next hop is opened as
	 * HttpsURLConnection.
	 */
	private final String PREFIX_HTTPS = "https";

	/**
	 * Used only by get and post; its pool and cookie store persist across calls for the life of
	 * this object.
	 */
	private DefaultHttpClient httpclient;
	/**
	 * Reassigned by every initHttpConn call, so it always refers to the most recent hop of the
	 * current sendData call.
	 */
	private HttpURLConnection httpConn;
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	/**
	 * When non-null, a 302 is not simply followed: sendDataGet and handlerHttpResponse rebuild the
	 * Location with it and send a login POST instead.
	 */
	private String imsi;
	
	

	/**
	 * Holds the raw value of the last Set-Cookie header seen by sendDataGet or sendDataPost and is
	 * sent back verbatim as the Cookie header.
	 */
	private String cookie = null;
	/**
	 * Cleared to null before each response is read and on exceptions, so null after a call means
	 * no body was read; sendDataPost may instead leave a fixed error text here when its network
	 * probe fails.
	 */
	private String response = null;

	/**
	 * Updated only when sendDataGet ends on a 200, with the host of the final hop after redirects.
	 */
	private String host = null;

	public String getHost() {
		return host;
	}

	public String getResponse() {
		return response;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * The thread-safe pool lets get and post reuse connections across calls, which is why
	 * handlerHttpResponse drains bodies it does not read.
	 */
	public G3WLANHttp() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);// 设置链接超时
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);// 设置socket超时
		ConnManagerParams.setMaxTotalConnections(params, 100);// 设置最大连接数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				PlainSocketFactory.getSocketFactory(), 443));

		// 重新注册，https 改用 SSL socket factory
		final SocketFactory sf = PlainSocketFactory.getSocketFactory();
		final SocketFactory sfs = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("http", sf, 80));
		// Registering a name that is already present replaces the earlier entry, so these two
		// calls decide the factory and port finally used for each scheme.
		schemeRegistry.register(new Scheme("https", sfs, 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		httpclient = new DefaultHttpClient(cm, params);

	}

	/**
	 * Opens a new connection into httpConn and applies the shared settings, but does not connect.
	 * A failure is only logged, leaving httpConn as it was; callers depend on their own catch
	 * blocks for what follows.
	 */
	private void initHttpConn(boolean flagHttps, String strHttpUrl,
			String method) {

		try {
			// The cast to HttpsURLConnection succeeds only for https URLs; true with an http URL
			// throws ClassCastException, which the catch below logs.
			if (flagHttps) {
				URL httpsUrl = new URL(strHttpUrl);
				httpConn = (HttpsURLConnection) httpsUrl.openConnection();

			} else {
				URL httpUrl = new URL(strHttpUrl);
				httpConn = (HttpURLConnection) httpUrl.openConnection();
			}

			// Redirect following is turned off both process-wide and for this instance, so 302
			// answers reach the callers' loops instead of being followed silently.
			HttpURLConnection.setFollowRedirects(false);
			httpConn.setDoInput(true);

			// Output is enabled only for POST, so getOutputStream in sendDataPost works while GET
			// requests carry no body.
			if ("POST".equals(method)) {
				httpConn.setDoOutput(true);
			} else {
				httpConn.setDoOutput(false);
			}

			// These 20-second timeouts apply to the HttpURLConnection path only; httpclient uses
			// the 60 seconds set in the constructor.
			httpConn.setReadTimeout(20000);
			httpConn.setConnectTimeout(20000);
			httpConn.setRequestProperty("Accept-Charset", "gb2312");
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("User-Agent", "G3WLAN");
			httpConn.setInstanceFollowRedirects(false);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.writeLog("initHttpConn exception: " + e.getMessage());
			
		}

	}
	
	/**
	 * Posts outData as the body, then follows each 302 with a GET that carries the current cookie,
	 * until a non-302 answer arrives. It returns true on a final 200 with response filled, and
	 * false on other statuses and most exceptions. It also returns true when a non-login call
	 * fails with a timeout or system-call I/O error and the probe GET also fails; callers tell
	 * this no-network case apart by the fixed error text left in response.
	 */
	public boolean sendDataPost(boolean isHttps, String strUrl, String outData,boolean isLogin){
		boolean isNoNetwork = false;
		try {
			Log.i(TAG, "request POST: " + strUrl);
			Utils.writeLog("request POST: " + strUrl);
			initHttpConn(isHttps, strUrl, "POST");
			httpConn.setRequestMethod("POST"); // 默认为get
			if (cookie != null)
				httpConn.setRequestProperty("Cookie", cookie);

			Log.i(TAG, "Cookie set: " + (cookie != null));
			Utils.writeLog("Cookie set: " + (cookie != null));
			httpConn.connect();
			DataOutputStream dout = new DataOutputStream(
					httpConn.getOutputStream());
			dout.write(outData.getBytes());
			dout.flush();
			dout.close();

			response = null;

			int rspCode = httpConn.getResponseCode();

			Log.i(TAG, "POST response code: " + rspCode);
			Utils.writeLog("POST response code: " + rspCode);
			int j = 0;
			// Example: the POST gets 302 to a page that answers 302 again, then 200; the loop runs
			// twice, j ends at 2, and the 200 body is read below. Any other status, such as 404,
			// breaks out and the call returns false. Nothing limits the number of hops.
			while (rspCode != HttpURLConnection.HTTP_OK) {
				if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String strLoc = httpConn.getHeaderField("Location");
					j++;

					Log.i(TAG, " 302, Location=" + strLoc);
					Utils.writeLog(" 302, Location=" + strLoc);
					httpConn.disconnect();
					Log.i(TAG, "request GET: " + strLoc);
					Utils.writeLog("request GET: " + strLoc);
					initHttpConn(strLoc.startsWith(PREFIX_HTTPS), strLoc, "GET");
					httpConn.setRequestMethod("GET");
					httpConn.setRequestProperty("Cookie", cookie);
					Log.i(TAG, "Cookie set: " + (cookie != null));
					Utils.writeLog("Cookie set: " + (cookie != null));
					httpConn.connect();
					rspCode = httpConn.getResponseCode();
					Utils.writeLog(j + " response code after 302: " + rspCode);
				} else {
					break;
				}
			}
			
			if (rspCode == HttpURLConnection.HTTP_OK) {
				// A new Set-Cookie replaces the stored cookie; when the header is absent, the old
				// cookie is kept for later calls.
				String strSetCookie = httpConn.getHeaderField("Set-Cookie");
				Log.i(TAG, "Set-Cookie received: " + (strSetCookie != null));
				Utils.writeLog("Set-Cookie received: " + (strSetCookie != null));
				if (strSetCookie != null)
					cookie = strSetCookie;
				
				response = "empty";
				Utils.writeLog("httpConn.getInputStream()="+httpConn.getInputStream());
				response = Utils.inputStream2String(httpConn.getInputStream(),"gb2312");
				
				Log.i(TAG, "Response of SendDataPost(): " + response);
				Utils.writeLog("Response of SendDataPost(): " + response);
				httpConn.disconnect();
				return true;
			}else {
				httpConn.disconnect();
				return false;
			}
		} catch (Exception e) {
			if (httpConn != null)
				httpConn.disconnect();
			response = null;
			Utils.writeLog("sendDataPost exception: " + e.getMessage());
			// Only non-login calls run the connectivity probe. The login POST started from
			// sendDataGet passes isLogin true, so its failures simply return false.
			if (!isLogin&&e.getMessage()!=null && (e.getMessage().indexOf("I/O error during system call")!=-1 || e.getMessage().indexOf("Connection timed out")!=-1 )){
				// The probe counts as passed only if the body contains that site's host name,
				// which a portal page would not. It overwrites response and may also change cookie
				// and host, or even start the imsi login path inside sendDataGet.
				if (sendDataGet(false, "http://www.baidu.com")&&response!=null&&response.indexOf("www.baidu.com")!=-1){
					// 网络可用
				}else {
					isNoNetwork = true;	
					response = "I/O error during system call";				
				}
			}
		}
		return isNoNetwork;
	}

	/**
	 * GETs outDataUrl and follows 302s by hand, without sending the cookie. With imsi set, the
	 * first 302 is not followed: its Location becomes a login POST through sendDataPost with
	 * isLogin true, and that result is returned directly, so host is not updated on that path. A
	 * final 200 records host, cookie and response and returns true; any other status or an
	 * exception returns false.
	 */
	public boolean sendDataGet(boolean isHttps, String outDataUrl) {
		try {
			Log.i(TAG, "request GET: " + outDataUrl);
			Utils.writeLog("request GET: " + outDataUrl);
			initHttpConn(isHttps, outDataUrl, "GET"); // 只发送GET
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			response = null;
			int rspCode = httpConn.getResponseCode();
			Log.i(TAG, "GET response code: " + rspCode);
			Utils.writeLog("GET response code: " + rspCode);
			int j = 0;
			while (rspCode != HttpURLConnection.HTTP_OK) {
				if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String strLoc = httpConn.getHeaderField("Location");
					j++;
					Log.i(TAG, " 302, Location=" + strLoc);
					Utils.writeLog(" 302, Location=" + strLoc);
					Utils.writeLogTime(" 302, Location=" + strLoc);
					//自动登录
					if (imsi!=null){
						strLoc = Utils.rebuildPortalRequest(strLoc, imsi);
						String url = Utils.getPostUrl(strLoc);
						String data = Utils.getPostData(strLoc);
						Log.i(TAG, "url= " + url);
						Utils.writeLog("url= " + url);
						Log.i(TAG, "data length= " + data.length());
						Utils.writeLog("data length= " + data.length());
						return sendDataPost(false,url, data,true);
					}
					
					
					httpConn.disconnect();
					initHttpConn(strLoc.startsWith(PREFIX_HTTPS), strLoc, "GET");
					httpConn.setRequestMethod("GET"); // 默认为get
					httpConn.connect();
					rspCode = httpConn.getResponseCode();
					Utils.writeLog(j + "response code after 302: " + rspCode);
				} else {
					break;
				}

			}
			if (HttpURLConnection.HTTP_OK == rspCode) {
				// getURL belongs to the connection opened for the last hop, so this is the host
				// that finally answered 200.
				host = httpConn.getURL().getHost();
				String strSetCookie = httpConn.getHeaderField("Set-Cookie");// Set-Cookie，可存在多个，转入位置需作适当调整（暂只获取最后一个）
				Log.i(TAG, "Set-Cookie received: " + (strSetCookie != null));
				Utils.writeLog("Set-Cookie received: " + (strSetCookie != null));
				if (strSetCookie != null)
					cookie = strSetCookie;
				response = Utils.inputStream2String(httpConn.getInputStream(),
						"gb2312");
				Log.i(TAG, "Response of SendDataGet(): " + response);
				Utils.writeLog("Response of SendDataGet(): " + response);
				httpConn.disconnect();
				return true;
			}else {
				httpConn.disconnect();
				return false;
			}
		} catch (Exception e) {
			if (httpConn != null)
				httpConn.disconnect();
			response = null;
			Log.i(TAG, "sendDataGet exception: " + e.getMessage());
			Utils.writeLog("sendDataGet exception: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 用HttpClient get请求
	 */
	public boolean get(String url, boolean autoRedirect) {
		// autoRedirect false installs ManulRedirectHandler, so a 302 comes back to
		// handlerHttpResponse and can become a login POST; true lets HttpClient follow it. The
		// handler is set on the shared client and stays in place for later calls until another one
		// replaces it.
		try {
			Utils.writeLog("get url="+url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Accept-Charset", "gb2312");
			httpGet.setHeader("User-Agent", "G3WLAN");

			if (!autoRedirect) {
				httpclient.setRedirectHandler(new ManulRedirectHandler());
			} else {
				httpclient.setRedirectHandler(new DefaultRedirectHandler());
			}
			//Print the header
			Header[] headers = httpGet.getAllHeaders();
			 Log.i(TAG,"===========Request Header===========");
			for (Header h :headers){
				Log.i(TAG,h.getName()+"="+h.getValue());
			}
			// Cookies from these responses collect in httpclient's own cookie store, separate from
			// the cookie field used by the HttpURLConnection path.
			HttpResponse httpRes = httpclient.execute(httpGet);

			return handlerHttpResponse(httpRes);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Utils.writeLog("get ClientProtocolException: "+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog("get IOException: "+e.getMessage());
		}
		return false;
	}

	/**
	 * 用HttpClient来执行post请求
	 */
	public boolean post(String url, String data, boolean autoRedirect) {
		// If getHttpEntity returns null because the form cannot be encoded, the POST is still
		// sent, with no body. Protocol and I/O errors are logged and give false.
		try {
			Utils.writeLog("post url="+url+"data="+data);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept-Charset", "gb2312");
			httpPost.setHeader("User-Agent", "G3WLAN");
			String contentType = "application/x-www-form-urlencoded";
			
			HttpEntity entity = getHttpEntity(data, contentType);
			if (entity != null)
				httpPost.setEntity(entity);
			
			//Print the header
			Header[] headers = httpPost.getAllHeaders();
			 Log.i(TAG,"===========Request Header===========");
			for (Header h :headers){
				Log.i(TAG,h.getName()+"="+h.getValue());
			}

			if (!autoRedirect) {
				httpclient.setRedirectHandler(new ManulRedirectHandler());
			} else {
				httpclient.setRedirectHandler(new DefaultRedirectHandler());
			}

			HttpResponse httpRes = httpclient.execute(httpPost);

			return handlerHttpResponse(httpRes);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Utils.writeLog("post ClientProtocolException: "+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog("post IOException: "+e.getMessage());
		}
		return false;
	}

	/**
	 * 解析响应
	 */
	private boolean handlerHttpResponse(HttpResponse httpRes) {
		// A 200 stores the gb2312 body in response and returns true. A 302, which only reaches
		// here when autoRedirect was false, becomes a follow-up POST whose result is returned.
		// Every other status returns false. Cookies in the client's store are only printed here.
		try {
			//Print the header
			Header[] headers = httpRes.getAllHeaders();
			 Log.i(TAG,"===========Response Header===========");
			for (Header h :headers){
				Log.i(TAG,h.getName()+"="+h.getValue());
			}
			
			List<Cookie> cookies = httpclient.getCookieStore()
					.getCookies();
			if (cookies.isEmpty()) {
			    System.out.println("None");
			}
			System.out.println("===========begin println cookie===========");
			for (int i = 0; i < cookies.size(); i++) {
			    Cookie cookieItem = cookies.get(i);
			    System.out.println("cookiename==" + cookieItem.getName());
			    System.out.println("cookieValue==" + cookieItem.getValue());
			    System.out.println("Domain==" + cookieItem.getDomain());
			    System.out.println("Path==" + cookieItem.getPath());
			    System.out.println("Version==" + cookieItem.getVersion());
			}
			System.out.println("end  println cookie.");

			StatusLine status = httpRes.getStatusLine();
			int code = status.getStatusCode();
			
			Utils.writeLog("http response code: "+ code);
			if (code != HttpURLConnection.HTTP_OK) {
				// 不读的应答体也要读完，连接才放回连接池
				httpRes.getEntity().consumeContent();
			}
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream is = httpRes.getEntity().getContent();
				response = Utils.inputStream2String(is, "gb2312");
				Log.i(TAG, "Response of post(): " + response);
				Utils.writeLog("Response of post(): " + response);
				return true;
			} else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
				// 处理重定向 如果自动跳转则不会进入这里
				Header locationHeader = httpRes.getFirstHeader("location");
				if (locationHeader == null) {
					Utils.writeLog("Received redirect response "
									+ httpRes.getStatusLine()
									+ " but no location header");
					return false;
				}
				
				String loc = locationHeader.getValue();
				// Without imsi the Location is used as it stands; in both cases getPostUrl and
				// getPostData split it into a target and a form body.
				if (imsi!=null){
					loc = Utils.rebuildPortalRequest(loc, imsi);
				}
				
				String url = Utils.getPostUrl(loc);
				String data = Utils.getPostData(loc);
				Log.i(TAG, "url= " + url);
				Utils.writeLog("url= " + url);
				Log.i(TAG,"data= "+ data);
				Utils.writeLog("data= " + data);
				// Passing autoRedirect true means a second 302 is followed by HttpClient instead
				// of recursing through this method again.
				return post(url, data, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog("http response IOException: "+e.getMessage());
		}
		return false;
	}

	/**
	 * Lets HttpClient follow every redirect status except 302, which is returned as the response
	 * itself. Example: a 301 is followed automatically, while a 302 makes isRedirectRequested
	 * return false, so handlerHttpResponse sees code 302.
	 */
	class ManulRedirectHandler extends DefaultRedirectHandler {
		@Override
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			boolean isRedirect = super
					.isRedirectRequested(response, context);
			if (isRedirect) {
				// 302 不自动跳转，交由调用方处理
				int responseCode = response.getStatusLine().getStatusCode();
				return responseCode != HttpURLConnection.HTTP_MOVED_TEMP;
			}
			return false;
		}

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			return super.getLocationURI(response, context);
		}
	}

	/**
	 * For form content the string is split on '&' and each piece at its first '='. Example:
	 * "a=1&b=x=y&c" gives a=1 and b=x=y, and c is dropped. Values are passed as they stand to
	 * UrlEncodedFormEntity, which applies its own encoding. An encoding failure returns null
	 * instead of throwing.
	 */
	private HttpEntity getHttpEntity(String parameter, String contentType) {
		HttpEntity entity = null;

		try {

			if (contentType != null) {
				// 如果有表单提交，使用Form方式提交
				if (contentType.equals("application/x-www-form-urlencoded")) {
					// 存放Post的参数
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					String[] params = parameter.split("&");
					for (String param : params) {
						// 跳过不含"="的参数
						if (param.indexOf("=") == -1) {
							continue;
						}
						String name = param.substring(0, param.indexOf("="));
						String value = param.substring(param.indexOf("=") + 1);
						paramList.add(new BasicNameValuePair(name, value));
					}
					entity = new UrlEncodedFormEntity(paramList);
				} else {
					entity = new StringEntity(parameter, contentType);
				}
			} else {
				entity = new StringEntity(parameter);
			}
		} catch (UnsupportedEncodingException e) {
			entity = null;
		}
		return entity;
	}

}
