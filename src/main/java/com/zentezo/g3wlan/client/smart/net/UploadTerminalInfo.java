/*
 * Posts terminal and login details to the portal as g3quay XML and extracts the user_id from the
 * reply, and also sends a logout notice for that id. Both uploadInfo and logoutInfo go through
 * sendDataPost, which opens a connection with initHttpConn, writes the body, follows up to 20 302
 * redirects using GET, and reads a 200 body as UTF-8. The connection and the cookie are instance
 * fields, so a Set-Cookie from one successful call is sent with every later request on the same
 * object. Because of that shared state, calls on one instance should not overlap. A null result
 * from sendDataPost means no 200 response was read.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.pojo.TerminalInfoPojo;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UploadTerminalInfo {
	/**
	 * cookie
	 */
	private String cookie = null;
	/**
	 * http通道
	 */
	private HttpURLConnection httpConn;
	/**
	 * 服务器响应
	 */
	private String response = null;
	/**
	 * 重发次数
	 */
	private int retryTime = 3;
	/**
	 * 上传终端信息url
	 */
	private String strTerminalUrl;
	/**
	 * Used only by logoutInfo; strLoginUrl is assigned but not read anywhere in this class.
	 */
	private String strLoginUrl;
	private String strLogoutUrl;
	
	private static final String G3QUAY = "g3quay";
	private static final String APP_NAME = "app_name";
	private static final String TERMINAL_TYPE = "terminal_type";
	private static final String MOBILE_NO = "mobile_no";
	private static final String ACCOUNT_TYPE = "account_type";
	private static final String ACTION_TYPE = "action_type";
	private static final String PROVINCE = "province";
	private static final String CITY = "city";
	private static final String SSID = "wifi_ssid";
	private static final String RSSI = "wifi_rssi";
	private static final String TERMINAL = "terminal";
	private static final String TERMINAL_INFO = "terminal_info";
	private static final String SOFTWARE_NAME = "software_name";
	private static final String SOFTWARE_VERSION = "software_version";
	private static final String OS_PLATFORM = "os_platform";
	private static final String OS_VERSION = "os_version";
	private static final String IMSI = "imsi";
	private static final String IMEI = "imei";
	private static final String ICCID = "iccid";
	private static final String SCREEN = "screen";
    
	/**
	 * Endpoints are fixed at construction, and all of them use plain http on the same host.
	 */
	public UploadTerminalInfo() {
    	strTerminalUrl = "http://portal.example:8080/interface/upload_terminal_info.php";
    	strLoginUrl = "http://portal.example:8080/interface/user_login.php";
    	strLogoutUrl = "http://portal.example:8080/interface/user_logout.php";
	}

	/**
	 * Makes a single attempt with 6000 ms read and connect timeouts, and the reply is only logged,
	 * so the caller cannot tell whether the logout succeeded.
	 */
	public void logoutInfo(String userId) {
		Document document = DocumentHelper.createDocument();
        org.dom4j.Element g3quay = document.addElement(G3QUAY);
        g3quay.addElement("user_id").addText(userId);
        
    	Log.i("logoutInfo", "  request: " + document.asXML());
    	Utils.writeLog("logoutInfo  request: " + document.asXML());
        
    	String strLogoutRsp = "";
    	// Any cookie kept from an earlier uploadInfo on this instance is sent here too.
    	strLogoutRsp = sendDataPost(false, strLogoutUrl, document.asXML(), 6000, 6000);

    	Log.i("logoutInfo", "strLogoutRsp  response: " + strLogoutRsp);
    	Utils.writeLog("logoutInfo strLogoutRsp response: " + strLogoutRsp);
	}
	
	
	/**
	 * Terminal details go into a nested terminal element, while the account and network fields sit
	 * directly under g3quay.
	 */
	public String uploadInfo(TerminalInfoPojo terminalInfoPojo) {
		Document document = DocumentHelper.createDocument();
        org.dom4j.Element g3quay = document.addElement(G3QUAY);
        
        g3quay.addElement(APP_NAME).addText(terminalInfoPojo.getApp_name());
        g3quay.addElement(TERMINAL_TYPE).addText(terminalInfoPojo.getTerminal_type());
        g3quay.addElement(MOBILE_NO).addText(terminalInfoPojo.getMobile_no());
        g3quay.addElement(ACCOUNT_TYPE).addText(terminalInfoPojo.getAccount_type());
        g3quay.addElement(ACTION_TYPE).addText(terminalInfoPojo.getAction_type());
        g3quay.addElement(PROVINCE).addText(terminalInfoPojo.getProvince());
        g3quay.addElement(CITY).addText(terminalInfoPojo.getCity());
        g3quay.addElement(SSID).addText(terminalInfoPojo.getWifi_ssid());
        // The signal strength is converted with String.valueOf, so -65 is sent as "-65".
        g3quay.addElement(RSSI).addText(String.valueOf(terminalInfoPojo.getWifi_rssi()));
        
        org.dom4j.Element terminal = g3quay.addElement(TERMINAL);
        terminal.addElement(TERMINAL_INFO).addText(terminalInfoPojo.getTerminal_info());
        terminal.addElement(SOFTWARE_NAME).addText(terminalInfoPojo.getSoftware_name());
        terminal.addElement(SOFTWARE_VERSION).addText(terminalInfoPojo.getSoftware_version());
        terminal.addElement(OS_PLATFORM).addText(terminalInfoPojo.getOs_platform());
        terminal.addElement(OS_VERSION).addText(terminalInfoPojo.getOs_version());
        terminal.addElement(IMSI).addText(terminalInfoPojo.getImsi());
        terminal.addElement(IMEI).addText(terminalInfoPojo.getImei());
        terminal.addElement(ICCID).addText(terminalInfoPojo.getIccid());
        terminal.addElement(SCREEN).addText(terminalInfoPojo.getScreen());
        
    	Log.i("UploadTerminalInfo", "  request: " + document.asXML());
    	Utils.writeLog("UploadTerminalInfo  request: " + document.asXML());
        
    	String strTerminalRsp = "";
    	String str = "";
    	// Repeats the whole request until a reply is non-null, up to three times, and rebuilds the
    	// XML string on each attempt.
    	for(int i=0; i<retryTime; i++){
    		strTerminalRsp = sendDataPost(false, strTerminalUrl, document.asXML(), NetConstant.READ_TIMEOUT, NetConstant.CONNECT_TIMEOUT);
    		if(strTerminalRsp != null)
    			break;
    	}

    	Log.i("UploadTerminalInfo", "strTerminalRsp  response: " + strTerminalRsp);
    	Utils.writeLog("UploadTerminalInfo strTerminalRsp response: " + strTerminalRsp);

    	// Returns the parsed user_id, or an empty string if every attempt failed or the reply had
    	// no user_id.
    	if(strTerminalRsp != null)
    		str = parseTerminalRspXmlString(strTerminalRsp);
    	
    	return str;
	}

	/**
	 * 把xml中的userId分析出来
	 * @param TerminalRsp
	 * @return userId
	 */
	private String parseTerminalRspXmlString(String TerminalRsp) {
		try{    
	    	// External entities resolve to empty input, so a DOCTYPE in the reply triggers no
	    	// further fetch.
	    	SAXReader reader = new SAXReader();
	    	// 不加载外部实体
	    	reader.setEntityResolver(new EntityResolver() {
	    		public InputSource resolveEntity(String publicId, String systemId) {
	    			return new InputSource(new StringReader(""));
	    		}
	    	});
			Document doc = reader.read(new ByteArrayInputStream(TerminalRsp.getBytes("UTF-8")));    
			
			org.dom4j.Element  g3quay,body,row,element;
			g3quay =  doc.getRootElement();
			Iterator iter = g3quay.elementIterator();
			for(; iter.hasNext();){
				body = (org.dom4j.Element)iter.next();
				// Walks the fixed path root, body, row, user_id one level at a time; the first
				// user_id found in any row wins, e.g. two rows with ids 7 and 9 return "7".
				if("body".equals(body.getName())){
					Iterator iter2 = body.elementIterator();
					for(; iter2.hasNext();){
						row = (org.dom4j.Element)iter2.next();
						if("row".equals(row.getName())){
							Iterator iter3 = row.elementIterator();
							for(; iter3.hasNext();){
								element = (org.dom4j.Element)iter3.next();
								if("user_id".equals(element.getName())){
									if(element.getText().trim() != null)
										return element.getText().trim();
								}
							}
						}
					}
				}

			}
		}catch(Exception ex){    
			ex.printStackTrace();  
			Log.e("UploadTerminalInfo", "parseTerminalRspXmlString exception: " + ex.getMessage());
			Utils.writeLog("parseTerminalRspXmlString exception: " + ex.getMessage());
			return "";
		}    
		return "";
	}

    //----------初始化http配置
    private void initHttpConn(boolean flagHttps,String strHttpUrl,int readTimeoutInt,int connectTimeoutInt) {
        // Errors are logged and not rethrown, so sendDataPost goes on with whatever httpConn then
        // holds.
        try {
            if(flagHttps){
        		// Passing null key and trust managers makes the TLS context use the platform
        		// defaults.
        		SSLContext sslCont = SSLContext.getInstance("TLS");
        		sslCont.init(null, null, new SecureRandom());
            	// This replaces the process-wide default socket factory, so it affects every
            	// HttpsURLConnection opened later in the process, not just this one.
            	HttpsURLConnection.setDefaultSSLSocketFactory(sslCont.getSocketFactory());
                httpConn = (HttpsURLConnection)new URL(strHttpUrl).openConnection();
                ((HttpsURLConnection)httpConn).setHostnameVerifier(new MyHostnameVerifier(new URL(strHttpUrl).getHost()));
            }else{
            	httpConn = (HttpURLConnection)new URL(strHttpUrl).openConnection();
            }
        	
            // Automatic redirects are switched off both globally and on this connection so that
            // sendDataPost can see each 302 and handle it itself.
            HttpURLConnection.setFollowRedirects(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(readTimeoutInt);
            httpConn.setConnectTimeout(connectTimeoutInt);
            httpConn.setRequestProperty("Accept-Charset", "GBK");
            // These headers are applied to every connection this method opens, including the GET
            // requests used to follow redirects.
            httpConn.setRequestProperty("Content-Type", "html/xml");
            httpConn.setRequestProperty("User-Agent", "G3WLAN");
            httpConn.setInstanceFollowRedirects(false);
        }catch(Exception ex){    
            ex.printStackTrace();  
            Utils.writeLog("initHttpConn exception: " + ex.getMessage());
        }    
    } 
    
    /**
     * 发送数据
     * @param isHttps 是否使用https
     * @param strUrl 地址
     * @param outData 信息
     * @param readTimeoutInt
     * @param connectTimeoutInt
     * @return 服务器响应，失败时为null
     */
    public String sendDataPost(boolean isHttps,String strUrl, String outData,int readTimeoutInt,int connectTimeoutInt) {

        // Returns the 200 body, or null when the final status is not 200, 20 redirects are used
        // up, or any step throws.
        try {
        	//----------初始化http配置
            initHttpConn(isHttps,strUrl,readTimeoutInt,connectTimeoutInt);
           
            // The method must be set before connect; the redirect loop below switches to GET.
            httpConn.setRequestMethod("POST");
            if (cookie != null) {
            	httpConn.setRequestProperty("Cookie", cookie);
            	Log.i("AuthenPortal", "____cookie of SendDataPost(): present");
            	Utils.writeLog("____cookie of SendDataPost(): present");
            }
            httpConn.connect();
            
            // Opening the output stream sends the request body; the response code cannot be read
            // until it is written and closed.
            DataOutputStream dout = new DataOutputStream(httpConn.getOutputStream());
            
            // getBytes() with no argument encodes with the platform default charset, not
            // necessarily UTF-8.
            dout.write(outData.getBytes());
            dout.flush();
            dout.close();
            
            // Cleared before each exchange so that a failed call never returns the body of an
            // earlier one.
            response = null;
            int _responsecode = httpConn.getResponseCode();
            Log.i("UploadTerminalInfo","POST response code: "+_responsecode);
            Utils.writeLog("POST response code: "+_responsecode);
            // 跟随302跳转（至多20次，同HttpURLConnection），改用GET请求
            int _302Count = 0;
            // Example: a POST answered with 302 is followed by a GET to the Location, and a 200
            // there ends the loop; after 20 consecutive 302s the code stays 302 and nothing is
            // read.
            while((_responsecode != 200) && (_responsecode==302) && (_302Count < 20)){
            	// Location is resolved against the current URL, so a relative path such as "/a"
            	// stays on the same host.
            	String tempurl = new URL(httpConn.getURL(), httpConn.getHeaderField("Location")).toString();
            	_302Count++;
            	Log.i("UploadTerminalInfo",_302Count + "____RspCode of SendDataPost(): " + _responsecode);
            	Log.i("UploadTerminalInfo",_302Count + "____location of SendDataPost(): " + tempurl);
            	Utils.writeLog(_302Count + "____location of SendDataPost(): " + tempurl);
            	httpConn.disconnect();
            	// Every redirect step opens a new connection without the TLS branch and issues a
            	// GET carrying no body.
            	initHttpConn(false,tempurl,readTimeoutInt,connectTimeoutInt);
                httpConn.setRequestMethod("GET");
                if (cookie != null) {
                	httpConn.setRequestProperty("Cookie", cookie);
                }
            	Log.i("UploadTerminalInfo",_302Count + "____cookie of SendDataPost(): " + (cookie != null ? "present" : "null"));
            	Utils.writeLog(_302Count + "____cookie of SendDataPost(): " + (cookie != null ? "present" : "null"));
                httpConn.connect();
                _responsecode = httpConn.getResponseCode();
                Utils.writeLog(_302Count + " GET response code after 302: "+_responsecode);
            }

            if(_responsecode==200){
                // 取回cookie
            	cookie = httpConn.getHeaderField("Set-Cookie");
            	
                BufferedReader br;
                // Reads 1024 chars at a time until read returns -1; a zero-length read adds
                // nothing but the loop continues.
                br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
                StringBuffer sb = new StringBuffer();
                char[] b = new char[1024];
                int result = 0;
                do{
                    result = br.read(b, 0, b.length);
                    if(result>0){
                        sb.append(b,0,result);
                    }
                }while(result != -1);
                response = sb.toString();
                br.close();
                httpConn.getInputStream().close();
                //释放服务器资源
                httpConn.disconnect();
            }
        }catch(Exception ex){    
        	// Any exception, including a timeout, turns into a null result, and the retry loops in
        	// the callers rely on that.
        	response = null;
        	Utils.writeLog("sendDataPost exception: " + ex.getMessage());
            ex.printStackTrace();  
        }finally{
            // Runs on every path, so the connection is released even when reading fails part-way.
            if(httpConn != null){
                httpConn.disconnect();
            }
        }
        return response;     
    }
    
    /**
     * Accepts a host only when it equals the host captured from the request URL and the platform
     * default verifier also accepts the session.
     */
    private class MyHostnameVerifier implements HostnameVerifier{
    	private String hostname;
    	public MyHostnameVerifier(String hostname){
    		this.hostname = hostname;
    	}
    	public boolean verify(String hostname,SSLSession sess) {
    		return this.hostname.equals(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sess);
    	}
    }

}
