/*
 * Obtains and verifies a device security certificate through MMClientSDK and then has a server
 * authenticate the certificate's SID, exchanging XML over HTTP POST. prepareSecCertAll drives the
 * flow: SDK init, local certificate check, certificate application when needed (SDK prepare,
 * server request, SDK save), then SID authentication. Each stage turns the SDK's or server's raw
 * result into a ReturnCode constant, and the first failing stage's code is returned. The errorMsg
 * field is shared across stages: it is reset at the start of a run and overwritten with server
 * messages or "return code = n" for unmapped raw codes. Server URLs and the SMS number come from
 * preferences read once in the constructor.
 */
package com.zentezo.g3wlan.client.smart.mac;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.renlelio.wlan.CertParameter;
import com.renlelio.wlan.MMClientSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CertHandler {
	private final String TAG = CertHandler.class.getSimpleName();
	private String applySecCertUrl;
	private String applyAuthUrl;
	private Context mContext;
	/**
	 * Detail text for the last failure; read it through getErrorMsg after prepareSecCertAll
	 * returns.
	 */
	private String errorMsg;

	
	/** 设置项：macbpss服务器(host:port)与申请证书的短信号码，MacAuthenPortal也用它 */
	public final static String PREF_MACBPSS_HOST = "macbpss_host";
	public final static String PREF_MACBPSS_SMS_NUMBER = "macbpss_sms_number";
    /**
     * Passed to MMClientSDK.prepareApplySecCert when a new certificate is applied for.
     */
    private final String SMS_NUMBER;  
    
	/**
	 * Preferences are read only here, so a changed host or SMS number takes effect only in a new
	 * instance.
	 */
	public CertHandler(Context context){
		mContext = context;
		String host = Utils.getPreference(context, PREF_MACBPSS_HOST, "");
		SMS_NUMBER = Utils.getPreference(context, PREF_MACBPSS_SMS_NUMBER, "");
		applySecCertUrl = "http://"+host+"/macbpss/reqApplySecCert";
		applyAuthUrl = "http://"+host+"/macbpss/reqApplyAuth";
	}
		
	/**
	 * Raw SDK results 0 to 3 map to the INIT_* codes. Any other result, or an exception, leaves
	 * SDK_NOT_INIT (-1).
	 */
	private int initCASDK(){
		int ret = ReturnCode.SDK_NOT_INIT;
		try {
			int result = MMClientSDK.initialMMSDK(mContext);
			Utils.writeLog("initCASDK  result=" + result);	

			switch (result) {
			case 0: ret = ReturnCode.INIT_SUCCESS; break;
			case 1: ret = ReturnCode.INIT_GET_IMSI_IMEI_FAILED; break;
			case 2: ret = ReturnCode.INIT_GET_APPPATH_FAILED; break;
			case 3: ret = ReturnCode.INIT_VALUE_ERROR; break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns SID_AUTH_SUCCESS (400) only when every stage succeeds. The SDK must be initialised
	 * before the certificate check, and a valid certificate must exist before SID authentication.
	 */
	public int prepareSecCertAll(){
		int ret = ReturnCode.SDK_NOT_INIT;
		
		errorMsg = "No Message";
		
		ret = initCASDK();
		if(ret!=ReturnCode.INIT_SUCCESS){
			return ret;
		}
		
		// 本地证书不存在或校验失败时，申请新证书
		ret = checkSecCert();
		// A missing or invalid certificate falls through into the CHECK_CERT_OK case once the new
		// certificate is saved (SAVE_SUCCESS), so both paths continue to authentication.
		switch(ret){
		case ReturnCode.CHECK_NO_CERT:
		case ReturnCode.CHECK_CERT_INVALID:
			ret = applySecCert();
			
			if(ret!=ReturnCode.SAVE_SUCCESS){
				return ret;
			}
		case ReturnCode.CHECK_CERT_OK:
			break;
		// CHECK_UNKNOWN_ERROR and any other code stop the flow before authentication.
		default:
			return ret;
		}
				
		ReqApplyAuthResp authResp = applySIDAuth();
		ret = authResp.getResult();
		if(ret!=ReturnCode.SID_AUTH_SUCCESS){
			// Only a non-null server message replaces errorMsg, so a detail set earlier in
			// applySIDAuth survives when the response carries none.
			if(authResp.getErrormsg()!=null){
				errorMsg = authResp.getErrormsg();
			}
			return ret;
		}
		
		return ret;
	}
	
	public String getErrorMsg(){	
		return errorMsg;
	}
	
	public String getDescriptionByCode(int ret){
		String desc = "";
		switch(ret){
		case ReturnCode.SDK_NOT_INIT:{
			desc = "";
			break;
		}
		case ReturnCode.PREPARE_PARAM_ERROR:
			desc = "";
			break;
		case ReturnCode.PREPARE_PUBKEY_FAILED:
			desc = "";
			break;
		case ReturnCode.PREPARE_SID_FAILED:
			desc = "";
			break;
		case ReturnCode.PREPARE_SMS_FAILED:
			desc = "";
			break;
		case ReturnCode.PREPARE_UNKNOWN_ERROR: 
			desc = "";
			break;
		case ReturnCode.INIT_GET_APPPATH_FAILED:
			desc = "";
			break;
		case ReturnCode.INIT_GET_IMSI_IMEI_FAILED:
			desc = "";
			break;
		case ReturnCode.INIT_VALUE_ERROR:
			desc = "";
			break;
		case ReturnCode.CHECK_CERT_INVALID:
		case ReturnCode.CHECK_NO_CERT:
			desc = "";
			break;
		case ReturnCode.CHECK_UNKNOWN_ERROR:
			desc = "";
			break;
		case ReturnCode.APPLY_OTHER_ERROR:
		case ReturnCode.APPLY_SMS_NOT_ARRIVAL:
			desc = "";
			break;
		case ReturnCode.APPLY_PARAM_ERROR:
			desc = "";
			break;
		case ReturnCode.SID_AUTH_PARAM_ERROR:				
			desc = "";
			break;
		case ReturnCode.SID_AUTH_SECCERT_NOT_MATCH:
			desc = "";
			break;
		case ReturnCode.SID_AUTH_SID_CHECK_FAILED:
			desc = "";
			break;
		case ReturnCode.SID_AUTH_SIGNATURE_CHECK_FAILED:
			desc = "";
			break;
		case ReturnCode.SID_AUTH_UNKNOWN_ERROR:
			desc = "";
			break;
		case ReturnCode.SAVE_UNKNOWN_ERROR:
			desc = "";
			break;
		case ReturnCode.SAVE_PARAM_ERROR:
			desc = "";
			break;
		case ReturnCode.SAVE_FAILED:
			desc = "";
			break;
		default:
			desc = "";
		}
		return desc;
	}
	
	/**
	 * Raw 0/1/2 mean OK, no certificate, or invalid. Anything else gives CHECK_UNKNOWN_ERROR and
	 * records the raw value, for example "return code = 7".
	 */
	private int checkSecCert(){
		int ret = 0;
		
		int saCheckResult = MMClientSDK.checkSecCert();
		Utils.writeLog("checkSecCert  result=" + saCheckResult);
		
		switch(saCheckResult){
		case 0:ret = ReturnCode.CHECK_CERT_OK; break;
		case 1:ret = ReturnCode.CHECK_NO_CERT; break;
		case 2:ret = ReturnCode.CHECK_CERT_INVALID; break;
		default:
			ret = ReturnCode.CHECK_UNKNOWN_ERROR;
			errorMsg = "return code = "+saCheckResult;
		}
		return ret;
	}
	
	/**
	 * The SDK prepares the SID, public key and IMSI from the SMS number. The server then issues a
	 * certificate from them, and the SDK saves it. The result is a SAVE_* code on reaching the
	 * save step, otherwise an APPLY_* or PREPARE_* code.
	 */
	private int applySecCert(){
		int ret = 0;
		
		CertParameter cp = MMClientSDK.prepareApplySecCert(SMS_NUMBER);
		int prepareResult = cp.getResult();
		Utils.writeLog("applySecCert cp.getResult()=" + cp.getResult());
	
		if (cp.getResult() == 0) {
			String strSID = cp.getStrSID();
			String strPubkey = cp.getStrPubkey();
			String strIMSI = cp.getStrImsi();
			// All three values must be non-empty; otherwise no request is sent.
			if(strSID==null || strSID.length()<=0
					|| strPubkey==null || strPubkey.length()<=0
					|| strIMSI==null || strIMSI.length()<=0){
				ret = ReturnCode.PREPARE_UNKNOWN_ERROR; 
			}else{
				ReqApplySecCertResp resp = requestSecCert(strSID, strPubkey, strIMSI);
				// requestSecCert has already translated the server's raw result into an APPLY_*
				// code.
				if(resp.getResult()==ReturnCode.APPLY_SUCCESS){
					String cert = resp.getCert();
					if(cert!=null && cert.length()>0){
						ret = saveSecCert(cert);
					
					}else{
						ret = ReturnCode.APPLY_OTHER_ERROR;
						Utils.writeLog("applySecCert failed " + resp.toString());
						Log.i(TAG, "applySecCert failed " + resp.toString());
					}
				}else{
					// The APPLY_* failure code is passed back unchanged to prepareSecCertAll.
					ret = resp.getResult();
					Utils.writeLog("applySecCert failed " + resp.toString());
					Log.i(TAG, "applySecCert failed " + resp.toString());
				}
			}
		} else {
			// Raw prepare failures 1 to 5 map to specific PREPARE_* codes. Any other value becomes
			// PREPARE_UNKNOWN_ERROR with the raw number stored in errorMsg.
			switch(prepareResult){
			case 1: ret = ReturnCode.PREPARE_SMS_FAILED; break;
			case 2: ret = ReturnCode.PREPARE_SID_FAILED; break;
			case 3: ret = ReturnCode.PREPARE_PUBKEY_FAILED; break;
			case 4: ret = ReturnCode.PREPARE_IMSI_MD5_FAILED; break;
			case 5: ret = ReturnCode.PREPARE_PARAM_ERROR; break;
			default:
				ret = ReturnCode.PREPARE_UNKNOWN_ERROR;
				errorMsg = "return code = "+prepareResult;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sends the request, retrying once when the server reports that the SMS has not arrived, then
	 * replaces the raw result in the response with an APPLY_* code.
	 */
	private ReqApplySecCertResp requestSecCert(String strSID,String strPubkey,String strIMSI){
		ReqApplySecCertReq req = new ReqApplySecCertReq();
		req.setSid(strSID);
		req.setPubkey(strPubkey);
		req.setIMSI(strIMSI);
		ReqApplySecCertResp resp = null;
		int count = 1;
		try {
			String requestStr = XMLParserXStreamImpl.toXMLString(req);
			// Each attempt waits 2 seconds first. With count starting at 1, a raw result of 1
			// passes 1<2 and retries; on the second try 2<2 fails. That gives at most two posts
			// and about 4 seconds of waiting.
			do{
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				
				resp = handleApplySecCert(requestStr);
			}while(resp.getResult()==1 && count++<2);
			
			int result = resp.getResult();
			// A non-empty server message is kept, but the default branch below overwrites it.
			if(resp.getErrormsg()!=null && resp.getErrormsg().length()>0){
				errorMsg = resp.getErrormsg();
			}
			// A transport or parse failure from handleApplySecCert arrives as 203. That value is
			// not 0, 1 or 2, so it lands in the default branch: errorMsg becomes "return code =
			// 203" and the result is APPLY_OTHER_ERROR.
			switch(result){
			case 0: result = ReturnCode.APPLY_SUCCESS;break;
			case 1: result = ReturnCode.APPLY_SMS_NOT_ARRIVAL;break;
			case 2: result = ReturnCode.APPLY_PARAM_ERROR;break;
			default:
				errorMsg = "return code = "+resp.getResult();
				result = ReturnCode.APPLY_OTHER_ERROR;
			}
			resp.setResult(result);
			
		}catch (IOException e) {
			e.printStackTrace();
			resp = new ReqApplySecCertResp();
			resp.setResult(ReturnCode.APPLY_OTHER_ERROR);			
		}
		
		return resp;
	}
	
	/**
	 * Returns the parsed server response. A missing body (non-200 status or network error) or an
	 * unparsable reply yields a response whose result is APPLY_OTHER_ERROR.
	 */
	private ReqApplySecCertResp handleApplySecCert(String requestStr){
		InputStream is = post(applySecCertUrl, null, requestStr);
		ReqApplySecCertResp resp = null;
		if(is!=null){
			String respStr = generateString(is,null);
			resp = (ReqApplySecCertResp)XMLParserXStreamImpl.fromXML(respStr, new ReqApplySecCertResp());
			if(resp!=null){
				return resp;
			}
		}
		resp = new ReqApplySecCertResp();
		resp.setResult(ReturnCode.APPLY_OTHER_ERROR);
		return resp;
	}
	
	/**
	 * Raw 0, 2 and 3 are mapped. Any other value, including 1, becomes SAVE_UNKNOWN_ERROR with the
	 * raw value in errorMsg.
	 */
	private int saveSecCert(String strRespCert){
		int ret = 0;
		int saveResult = MMClientSDK.saveSecCert(strRespCert);
		Utils.writeLog("saveSecCert saveResult=" + saveResult);
		
		switch(saveResult){
		case 0: ret = ReturnCode.SAVE_SUCCESS; break;
		case 2: ret = ReturnCode.SAVE_PARAM_ERROR; break;
		case 3: ret = ReturnCode.SAVE_FAILED; break;
		default:
			ret = ReturnCode.SAVE_UNKNOWN_ERROR; 
			errorMsg = "return code = "+saveResult;
		}
		return ret;
	}
	
	/**
	 * Signs the SID with the SDK and sends the signature with the phone's IMSI. The request is
	 * made only if both are non-empty.
	 */
	private ReqApplyAuthResp applySIDAuth(){
		ReqApplyAuthResp resp = null;
		
		String sign = MMClientSDK.getSIDSign();
		Utils.writeLog("applySIDAuth sign length=" + sign.length());
		
		String imsi = Utils.getImsi((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE));
		
		if(sign!=null && sign.length()>0 && imsi!=null && imsi.length()>0){
			ReqApplyAuthReq req = new ReqApplyAuthReq();
			req.setSidSignature(sign);
			req.setIMSI(imsi);
			try{
				String requestStr = XMLParserXStreamImpl.toXMLString(req);
				resp = handleApplyAuth(requestStr);
				if(resp.getErrormsg()!=null && resp.getErrormsg().length()>0){
					errorMsg = resp.getErrormsg();
				}
				int result = resp.getResult();
				Utils.writeLog("applySIDAuth authResult=" + result);
				
				// A failed post arrives from handleApplyAuth as 203. That value falls into the
				// default branch and becomes SID_AUTH_UNKNOWN_ERROR, with errorMsg "return code =
				// 203".
				switch(result){
				case 0: result = ReturnCode.SID_AUTH_SUCCESS;break;
				case 1: result = ReturnCode.SID_AUTH_SECCERT_NOT_MATCH;break;
				case 2: result = ReturnCode.SID_AUTH_SID_CHECK_FAILED;break;
				case 3: result = ReturnCode.SID_AUTH_SIGNATURE_CHECK_FAILED;break;
				case 4: result = ReturnCode.SID_AUTH_PARAM_ERROR;break;
				default:
					errorMsg = "return code = "+resp.getResult();
					result = ReturnCode.SID_AUTH_UNKNOWN_ERROR;
				}
				resp.setResult(result);
				
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Covers a skipped request (empty signature or IMSI) and a serialization IOException, so
		// callers never receive null.
		if(resp==null){
			resp = new ReqApplyAuthResp();
			resp.setResult(ReturnCode.SID_AUTH_UNKNOWN_ERROR);
		}

		return resp;
	}
	
	/**
	 * Same pattern as handleApplySecCert, but posting to the authentication URL.
	 */
	private ReqApplyAuthResp handleApplyAuth(String requestStr){
		InputStream is = post(applyAuthUrl, null, requestStr);
		ReqApplyAuthResp resp = null;
		if(is!=null){
			String respStr = generateString(is,null);
			resp = (ReqApplyAuthResp)XMLParserXStreamImpl.fromXML(respStr, new ReqApplyAuthResp());
			if(resp!=null){
				return resp;
			}
		}
		resp = new ReqApplyAuthResp();
		resp.setResult(ReturnCode.APPLY_OTHER_ERROR);
		return resp;
	}
	
	/**
	 * Returns the response body stream only for HTTP 200. Other statuses and caught exceptions
	 * return null, which callers treat as failure. The caller must close the returned stream;
	 * generateString does so.
	 */
	private InputStream post(String url, Map headers, String data) {

		InputStream is = null;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpRes;

		try {
			if (url.startsWith("https")) {
				SSLContext sslCont = SSLContext.getInstance("TLS");
				// 使用系统默认的证书校验
				sslCont.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslCont
						.getSocketFactory());
				SSLSocketFactory socketFactory = SSLSocketFactory
						.getSocketFactory();
				Scheme sch = new Scheme("https", socketFactory, 443);

				httpClient.getConnectionManager().getSchemeRegistry()
						.register(sch);
			}

			HttpPost httpPost = new HttpPost(url);

			// add header
			String contentType = null;

			if (headers != null) {
				// Content-Type is removed from the caller's map and used as the entity's content
				// type instead of as an ordinary header.
				contentType = (String) headers.remove("Content-Type");
				for (Iterator it = headers.keySet().iterator(); headers != null
						&& it.hasNext();) {
					String key = (String) it.next();
					String value = (String) headers.get(key);
					httpPost.setHeader(key, value);
				}
			}

			StringEntity entity = new StringEntity(data, contentType);
			httpPost.setEntity(entity);
			httpRes = httpClient.execute(httpPost);

			if (httpRes.getStatusLine().getStatusCode() == 200) {
				is = httpRes.getEntity().getContent();

			}

		} catch (NoSuchAlgorithmException e) {

		} catch (KeyManagementException e) {

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return is;
	}
	
	/**
	 * Reads the whole stream as text in the given charset, defaulting to UTF-8 and falling back to
	 * the platform default if the name is unsupported. Every line, including the last, gets "\r\n"
	 * appended. A read error returns the text gathered so far. The input stream is always closed.
	 */
	public static String generateString(InputStream in, String charset) {
		BufferedReader bin = null;
		try {
			InputStreamReader inreader = null;
			try {
				if (charset == null) {
					charset = "UTF-8";
				}
				inreader = new InputStreamReader(in, charset);
			} catch (UnsupportedEncodingException el) {
				inreader = new InputStreamReader(in);
			}
			bin = new BufferedReader(inreader);
			String data = "";
			StringBuffer result = new StringBuffer();
			try {
				while ((data = bin.readLine()) != null) {
					result.append(data + "\r\n");
				}
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			return result.toString();
		} finally {
			try {
				in.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}

		}

	}
	
	class G3HostnameVerifier implements HostnameVerifier {

		private String ip;

		public G3HostnameVerifier(String ip) {
			this.ip = ip;
		}

		public boolean verify(String hostname, SSLSession session) {
			return ip.equals(hostname);
		}

	}
	
	class G3TrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	
	/**
	 * The hundreds digit marks the stage and x00 is that stage's success: 1xx prepare, 2xx apply,
	 * 3xx save, 4xx SID auth, 5xx check, 9xx init, and -1 for an SDK that never initialised.
	 */
	public class ReturnCode{
		public static final int SDK_NOT_INIT = -1;
		
		public static final int PREPARE_SUCCESS = 100;
		public static final int PREPARE_SMS_FAILED = 101;
		public static final int PREPARE_SID_FAILED = 102;
		public static final int PREPARE_PUBKEY_FAILED = 103;
		public static final int PREPARE_IMSI_MD5_FAILED = 104;				
		public static final int PREPARE_PARAM_ERROR = 105;
		public static final int PREPARE_UNKNOWN_ERROR = 106;
		
		public static final int INIT_SUCCESS = 900;
		public static final int INIT_GET_IMSI_IMEI_FAILED = 901;
		public static final int INIT_GET_APPPATH_FAILED = 902;
		public static final int INIT_VALUE_ERROR = 903;

		public static final int APPLY_SUCCESS = 200;
		public static final int APPLY_SMS_NOT_ARRIVAL = 201;
		public static final int APPLY_PARAM_ERROR = 202;
		public static final int APPLY_OTHER_ERROR = 203;
		
		public static final int SAVE_SUCCESS = 300;
		public static final int SAVE_PARAM_ERROR = 302;
		public static final int SAVE_FAILED = 303;
		public static final int SAVE_UNKNOWN_ERROR = 304;
		
		public static final int CHECK_CERT_OK = 500;
		public static final int CHECK_NO_CERT = 501;
		public static final int CHECK_CERT_INVALID = 502;
		public static final int CHECK_UNKNOWN_ERROR = 503;
		
		public static final int SID_AUTH_SUCCESS = 400;
		public static final int SID_AUTH_SECCERT_NOT_MATCH = 401;
		public static final int SID_AUTH_SID_CHECK_FAILED = 402;
		public static final int SID_AUTH_SIGNATURE_CHECK_FAILED = 403;
		public static final int SID_AUTH_PARAM_ERROR = 404;
		public static final int SID_AUTH_UNKNOWN_ERROR = 405;
	}
}
