/*
 * Reports a list of error-log records to the portal and returns the server's return code.
 * uploadErrorInfo builds a dom4j document with the shared request header from XmlRequestBuilder,
 * appends one errorLog element per record under requestBody/errorLogList, then posts it through
 * HttpDataTransfer with up to three attempts. A non-null reply is parsed by
 * parseErrorLogRspXmlString for responseHeader/returnCode. An empty string comes back when every
 * attempt failed, the reply could not be parsed or it had no return code.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.pojo.ErrorLogInfo;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UploadErrorLogInfo {
    /**
     * 重发次数
     */
    private int retryTime = 3;
    /**
     * 上传上网日志url
     */
    private String strErrorLoglUrl = "http://portal.example/iss/interface/uploadErrorLog.service";
    
    /**
     * Needed by XmlRequestBuilder to look up telephony data and the app version for the header.
     */
    private Context context;
    
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String SIGN_SIZE = "signSize";
    private static final String ACCOUNT = "account";
    private static final String ACCOUNT_TYPE = "accountType";
    private static final String WLAN_SSID = "wlanSsid";
    private static final String LOG_TIME = "logTime";
    private static final String REQUEST_BODY = "requestBody";
    private static final String ERROR_LOG_LIST = "errorLogList";
    private static final String ERROR_LOG = "errorLog";
    /**
     * One transfer helper per instance, reused for every attempt.
     */
    HttpDataTransfer mHttp;
    
    /**
     * Charset name passed to the transfer helper with each post.
     */
    String encode = "UTF-8";
    
    public UploadErrorLogInfo(Context context) {
    	this.context = context;
    	mHttp = new HttpDataTransfer();
	}

	/**
	 * secNo becomes the header's mobile number; every record in list is serialised in iteration
	 * order, and an empty list still sends an empty errorLogList.
	 */
	public String uploadErrorInfo(String secNo, TelephonyManager tm, List<ErrorLogInfo> list) {
		Document document = DocumentHelper.createDocument();
		// The header builder adds the root element, so it must run on the fresh document before
		// requestBody is attached.
		Element root = XmlRequestBuilder.createRequestHeaderXML(document, secNo, context);
        
    	Element requestBody = root.addElement(REQUEST_BODY);

        Element errorLogList = requestBody.addElement(ERROR_LOG_LIST);
        
        for(Iterator<ErrorLogInfo> iterator = list.iterator(); iterator.hasNext();){
	              ErrorLogInfo errorlog = iterator.next();
	              Element errorLog = errorLogList.addElement(ERROR_LOG);
	              
	              // Numeric fields are written with String.valueOf, so an errorCode of 5 is sent
	              // as the text "5".
	              errorLog.addElement(ERROR_CODE).addText(String.valueOf(errorlog.getErrorCode()));
	              errorLog.addElement(ERROR_MESSAGE).addText(errorlog.getErrorMessage());
	              errorLog.addElement(SIGN_SIZE).addText(String.valueOf(errorlog.getSignSize()));
	              errorLog.addElement(ACCOUNT).addText(errorlog.getAccount());
	              errorLog.addElement(ACCOUNT_TYPE).addText(String.valueOf(errorlog.getAccountType()));
	              errorLog.addElement(WLAN_SSID).addText(errorlog.getWlanSsid());
	              errorLog.addElement(LOG_TIME).addText(errorlog.getLogTime());
	              
        }
        
    	Log.i("uploadErrorInfo", "  request: " + document.asXML());
    	Utils.writeLog("uploadErrorInfo  request: " + document.asXML());

    	String strErrorLogRsp = "";
    		// Stops at the first non-null reply; with retryTime 3, a failure, a failure and then a
    		// success takes three posts, and three failures leave the reply null.
    		for(int i=0; i<retryTime; i++){
    			strErrorLogRsp = mHttp.sendDataPost(false, strErrorLoglUrl, document.asXML(), NetConstant.READ_TIMEOUT, NetConstant.CONNECT_TIMEOUT, encode);
    			if(strErrorLogRsp != null)
    				break;
    		}

    	Log.i("uploadErrorInfo", "strErrorLogRsp  response: " + strErrorLogRsp);
    	Utils.writeLog("uploadErrorInfo strErrorLogRsp response: " + strErrorLogRsp);
    	
        String str = "";
        // Parsing is skipped for a null reply, so the method then returns the empty string.
        if(strErrorLogRsp != null)
        	str = parseErrorLogRspXmlString(strErrorLogRsp);

    	return str;
    }

	/**
	 * 把xml中responseHeader下的returnCode分析出来
	 * @param ErrorLogRsp
	 * @return returnCode
	 */
	private String parseErrorLogRspXmlString(String ErrorLogRsp) {
		try{    
	    	// The resolver below returns an empty source for every external entity, so DOCTYPE
	    	// references are never loaded while parsing the reply.
	    	SAXReader reader = new SAXReader();
	    	// 不加载外部实体
	    	reader.setEntityResolver(new EntityResolver() {
	    		public InputSource resolveEntity(String publicId, String systemId) {
	    			return new InputSource(new StringReader(""));
	    		}
	    	});
			// Reads the reply as UTF-8 bytes whatever encoding the transfer used to decode it.
			Document doc = reader.read(new ByteArrayInputStream(ErrorLogRsp.getBytes("UTF-8")));    
			
			Element  downEle,receiveEle,elementLevel2;
			downEle =  doc.getRootElement();
			// Scans only direct children of the root, then direct children of responseHeader; a
			// returnCode nested any deeper is not found.
			Iterator iter = downEle.elementIterator();
			for(; iter.hasNext();){
				receiveEle = (Element)iter.next();
				if("responseHeader".equals(receiveEle.getName())){
					Iterator iter2 = receiveEle.elementIterator();
					for(; iter2.hasNext();){
						elementLevel2 = (Element)iter2.next();
						if("returnCode".equals(elementLevel2.getName())){
							// Returns the first match trimmed, e.g. "<returnCode> 0000
							// </returnCode>" yields "0000".
							return elementLevel2.getText().trim();
						}
					}
				}
			}
		}catch(Exception ex){    
			ex.printStackTrace();  
			Log.e("UploadErrorLogInfo", "parseErrorLogRspXmlString exception: " + ex.getMessage());
			Utils.writeLog("parseErrorLogRspXmlString exception: " + ex.getMessage());
			// Malformed XML is logged and mapped to the same empty result as a missing return
			// code.
			return "";
		}    
		return "";
	}

}
