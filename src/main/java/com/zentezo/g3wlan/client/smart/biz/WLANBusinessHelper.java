/*
 * Builds XML request messages, posts them to a WLAN service and parses the XML replies into
 * response objects. Both public methods take the same path: build a dom4j document with a
 * MessageHeader of version, language and client type, then Account and BizType. They post it
 * through httpConn, trying up to retryTime times until a non-null reply arrives. A non-blank reply
 * is parsed, and a null or blank one yields null. The parsers read the ErrorCode/ErrorDesc
 * children when the raw text contains "Error" and the ResultCode/ResultDesc children otherwise,
 * and the package reply also reads CurPackage and NextPackage. Any parse exception is turned into
 * an error response with code "-1" instead of being thrown.
 */
package com.zentezo.g3wlan.client.smart.biz;

import android.content.Context;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.net.HttpDataTransfer;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 获取套餐和密码的接口
 */
public class WLANBusinessHelper {
	   /**
	    * Used as the prefix for both the Android log and the Utils.writeLog entries, so the two
	    * logs can be matched.
	    */
	   private String TAG = WLANBusinessHelper.class.getSimpleName();
	/**
	 * Element names shared by the request builders and the parsers; parsing compares them
	 * case-sensitively against getName().
	 */
	private static final String  MESSAGE_HEADER  = "MessageHeader";
	private static final String  VERSION         = "Version";
	private static final String  LANGUAGE        = "Language";
	private static final String  CLIENTTYPE      = "ClientType";
	private static final String  ACCOUNT         = "Account";
	private static final String  BIZ_TYPE        = "BizType";
	private static final String  ERRORCODE       = "ErrorCode";
	private static final String  ERRORDESC       = "ErrorDesc";
	private static final String  RESULT_CODE     = "ResultCode";
	private static final String  RESULT_DESC     = "ResultDesc";
	private static final String  CUR_PACKAGE     = "CurPackage";
	private static final String  NEXT_PACKAGE    = "NextPackage";
	private static final String  EFF_DATE        = "EffDate";
	private static final String  EXP_DATE        = "ExpDate";
	private static final String  FREE_RES        = "FreeRes";
	private static final String  PKG_CODE        = "PkgCode";
	private static final String  PKG_NAME        = "PkgName";
	private static final String  PKG_DESC        = "PkgDesc";
	/**
	 * Root element names of the two request messages.
	 */
	private static final String  GET_PASSWORD_REQ     = "WlanGetPasswordReq";
	private static final String  GET_WLANPACKAGE_REQ  = "WlanGetAllPackageReq";
	/**
	 * These three values go into every request header (language and version) and set the charset
	 * passed to the HTTP post.
	 */
	private final String  LANGUAGE_ZH         = "zh";
	private final String  version             = "1.0";
	private final String  encode              = "UTF-8";
	/**
	 * Resolved once in the constructor, so a later change to the preference is not seen by an
	 * existing instance.
	 */
	private  String businessRequestUrl;	
	private Context  mContext;
	/**
	 * Maximum number of post attempts per request. The loop stops at the first non-null reply, so
	 * with 3 a server that yields null twice and then a body is called exactly three times.
	 */
	private int retryTime = 3;
	
	/**
	 * Shared by both request methods; each call posts synchronously and returns the reply text or
	 * null.
	 */
	HttpDataTransfer httpConn;
	
	public WLANBusinessHelper( Context context){
		mContext = context;
		httpConn = new HttpDataTransfer();
		// The stored "wlanservice_url" preference wins, and a null or empty value falls back to
		// the built-in default below.
		businessRequestUrl = Utils.getPreference(context, "wlanservice_url");
		if(businessRequestUrl ==null || businessRequestUrl.length() ==0){
			businessRequestUrl = "http://203.0.113.10:8002/wlan/WlanService";	
		}
	}
	
	/**
	 * Returns null when every attempt returns null or the reply is blank. Otherwise it returns a
	 * parsed object, whose error flag the caller must check.
	 */
	public GetWLANPackageResp getWLANPackage(String account, String bizType){
		Document dom4jDoc = DocumentHelper.createDocument();		
		Element dom4jEleWlanGetAllPackageReq = dom4jDoc.addElement(GET_WLANPACKAGE_REQ);
				
		Element dom4jEleMessageHeader = dom4jEleWlanGetAllPackageReq.addElement(MESSAGE_HEADER);
		Element dom4jEleVersion = dom4jEleMessageHeader.addElement(VERSION);
		dom4jEleVersion.addText( version );
		Element dom4jEleLanguage = dom4jEleMessageHeader.addElement(LANGUAGE);
		dom4jEleLanguage.addText(LANGUAGE_ZH);
		Element dom4jEleClientType = dom4jEleMessageHeader.addElement(CLIENTTYPE);
		// Client type is "UE,Android," followed by the app version from Utils.getVersion.
		dom4jEleClientType.addText("UE,Android,"+ Utils.getVersion(mContext));
		
		Element dom4jEleAccount = dom4jEleWlanGetAllPackageReq.addElement(ACCOUNT);
		dom4jEleAccount.addText(account);
		Element dom4jEleBizType = dom4jEleWlanGetAllPackageReq.addElement(BIZ_TYPE);
		dom4jEleBizType.addText( bizType );
		
		Log.i(TAG, "getWLANPackage  request: " + dom4jDoc.asXML());
		Log.i(TAG, "getWLANPackage url: " + businessRequestUrl);
		Utils.writeLog(TAG + " getWLANPackage url: " + businessRequestUrl);
		Utils.writeLog(TAG + " getWLANPackage request: " + dom4jDoc.asXML());
		// Starts as "" so that, if retryTime were 0, the blank check below still returns null
		// instead of parsing.
		String response = "";
		// An empty-string reply counts as non-null and ends the retries, but it is then treated as
		// blank and yields null.
		for(int i = 0; i < retryTime; i++){
			response = httpConn.post(businessRequestUrl, dom4jDoc.asXML(),true, encode);
			if(response != null){
				break;
			}
		}
		Log.i(TAG, "getWLANPackage  response: " + response);
		Utils.writeLog(TAG + " getWLANPackage response: " + response);
		GetWLANPackageResp iData = null;
		// A whitespace-only body skips parsing entirely, so the caller gets null rather than an
		// error object.
		if(response != null && response.trim().length() > 0){
			iData = parseGetWLANPackageResp(response);
		}
		
		return iData;
	}

	/**
	 * Same build, retry and blank-check flow as getWLANPackage, but only result or error code and
	 * description are parsed from the reply.
	 */
	public BaseResponse getPassword(String account, String bizType){
		Document dom4jDoc = DocumentHelper.createDocument();
		Element dom4j_EleWlanGetPasswordReq = dom4jDoc.addElement(GET_PASSWORD_REQ);
				
		Element dom4j_EleMessageHeader = dom4j_EleWlanGetPasswordReq.addElement(MESSAGE_HEADER);
		Element dom4j_EleVersion = dom4j_EleMessageHeader.addElement(VERSION);
		dom4j_EleVersion.addText( version );
		Element dom4j_EleLanguage = dom4j_EleMessageHeader.addElement( LANGUAGE );
		dom4j_EleLanguage.addText(LANGUAGE_ZH);
		Element dom4j_EleClientType = dom4j_EleMessageHeader.addElement(CLIENTTYPE);
		dom4j_EleClientType.addText("UE,Android,"+ Utils.getVersion(mContext));
		
		Element dom4j_EleAccount = dom4j_EleWlanGetPasswordReq.addElement( ACCOUNT );
		dom4j_EleAccount.addText( account );
		Element dom4j_EleBizType = dom4j_EleWlanGetPasswordReq.addElement( BIZ_TYPE );
		dom4j_EleBizType.addText( bizType );
		
		Log.i(TAG, "getPassword  request: " + dom4jDoc.asXML());
		Log.i(TAG, "getPassword url: " + businessRequestUrl);
		Utils.writeLog(TAG + " getPassword url: " + businessRequestUrl);
		Utils.writeLog(TAG + " getPassword request: " + dom4jDoc.asXML());
		String response = "";
		for(int i = 0; i < retryTime; i++){
			response = httpConn.post(businessRequestUrl, dom4jDoc.asXML(),true, encode);
			if(response != null){
				break;
			}
		}
		
		Log.i(TAG, "getPassword  response: " + response);
		Utils.writeLog(TAG + " getPassword response: " + response);
		BaseResponse iData = null;
		if(response != null && response.trim().length() > 0){
			iData = parseGetPasswordResp(response);
		}
		
		return iData;
	}
	
	/**
	 * 创建不解析外部实体的SAXReader
	 * @return
	 */
	private SAXReader createSaxReader(){
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return saxReader;
	}
	
	/**
	 * 解析Server发来的获取密码响应报文
	 * @param response
	 * @return
	 */
	private BaseResponse parseGetPasswordResp( String response ){
		final BaseResponse iData = new BaseResponse();
		try{
			SAXReader saxReader = createSaxReader();			
			// Trimming drops leading whitespace that would otherwise sit before the XML
			// declaration and fail the parse; getBytes() uses the platform default charset.
			Document dom4j_Doc = saxReader.read( new ByteArrayInputStream(response.trim().getBytes() ));
			
			Element dom4j_EleRoot = dom4j_Doc.getRootElement();
			
			// The branch is chosen by searching the whole raw text, tags and content alike, for
			// "Error". For example "<R><ErrorCode>5</ErrorCode></R>" sets the error flag and
			// result code "5".
			if(response.indexOf("Error") != -1){
				iData.setError(true);
				// Only direct children of the root are scanned, unknown names are skipped, and a
				// repeated element overwrites the earlier value.
				Iterator iterWlanPasswordResp = dom4j_EleRoot.elementIterator(  );
	            while ( iterWlanPasswordResp.hasNext() )
	            {
	            	Element dom4j_Element = (Element) iterWlanPasswordResp.next();
	                if( ERRORCODE.equals( dom4j_Element.getName() ) ){
	                	iData.setResultCode( dom4j_Element.getText().trim() );
	                }else if( ERRORDESC.equals( dom4j_Element.getName() ) ){
	                	iData.setResultDesc( dom4j_Element.getText().trim() );
	                }
	            }
				
			}else{
				Iterator iterWlanPasswordResp = dom4j_EleRoot.elementIterator(  );
				 
	            while ( iterWlanPasswordResp.hasNext() )
	            {
	            	Element dom4j_Element = (Element) iterWlanPasswordResp.next();
	                if( RESULT_CODE.equals( dom4j_Element.getName() ) ){
	                	iData.setResultCode( dom4j_Element.getText().trim() );
	                }else if( RESULT_DESC.equals( dom4j_Element.getName() ) ){
	                	iData.setResultDesc( dom4j_Element.getText().trim() );
	                }
	            }
				            
			}
            
		}catch(Exception e){
			// Any failure while reading or walking the document ends here: the result is flagged
			// as an error with code "-1", and the description keeps whatever was set before the
			// failure.
			e.printStackTrace();
			iData.setError(true);
			iData.setResultCode("-1");
			
			StackTraceElement stack[] = e.getStackTrace();
			int len = stack.length;
			// Builds the exception message followed by one stack frame per line for the file log.
			StringBuffer msg = new StringBuffer(e.getLocalizedMessage() + "\n");
			for(int i = 0; i < len; i++){
				msg.append(stack[i].toString() + "\n");
			}
			Utils.writeLog("parseGetPasswordResp exception: " + msg.toString());
			
			e.printStackTrace();
		}
		return iData;
	}
	
	/**
	 * 解析Server发来的获取套餐响应报文
	 * @param response
	 * @return
	 */
	private GetWLANPackageResp parseGetWLANPackageResp( String response ){
		// Parses the package reply; the error branch works as in parseGetPasswordResp, and the
		// success branch also fills the current and next package.
		final GetWLANPackageResp iData = new GetWLANPackageResp();
		try{
			SAXReader saxReader = createSaxReader();			
			Document dom4j_Doc = saxReader.read( new ByteArrayInputStream(response.trim().getBytes() ));
			
			Element dom4j_EleRoot = dom4j_Doc.getRootElement();
			
			if(response.indexOf("Error") != -1){
				iData.setError(true);
				Iterator iterGetAllPackageResp = dom4j_EleRoot.elementIterator(  );
	            while ( iterGetAllPackageResp.hasNext() )
	            {
	            	Element dom4j_Element = (Element) iterGetAllPackageResp.next();
	                if( ERRORCODE.equals( dom4j_Element.getName() ) ){
	                	iData.setResultCode( dom4j_Element.getText().trim() );
	                }else if( ERRORDESC.equals( dom4j_Element.getName() ) ){
	                	iData.setResultDesc( dom4j_Element.getText().trim() );
	                }
	            }
				
			}else{
				 Iterator iterGetAllPackageResp = dom4j_EleRoot.elementIterator(  );
		            while ( iterGetAllPackageResp.hasNext() )
		            {
		            	Element dom4j_Element = (Element) iterGetAllPackageResp.next();
		                if( RESULT_CODE.equals( dom4j_Element.getName() ) ){
		                	iData.setResultCode( dom4j_Element.getText().trim() );
		                }else if( RESULT_DESC.equals( dom4j_Element.getName() ) ){
		                	iData.setResultDesc( dom4j_Element.getText().trim() );
		                }else if( CUR_PACKAGE.equals( dom4j_Element.getName() ) ){
		                	WLANPackage iPack = parseWLANPackage(dom4j_Element);
		                	iData.setCurPackage( iPack );
		                	
		                }else if( NEXT_PACKAGE.equals( dom4j_Element.getName() ) ){
		                	WLANPackage iPack = parseWLANPackage(dom4j_Element);
		                	iData.setNextPackage( iPack );
		                }
		            }
				            
			}
            
		}catch(Exception e){
			e.printStackTrace();
			iData.setError(true);
			iData.setResultCode("-1");
			
			StackTraceElement stack[] = e.getStackTrace();
			int len = stack.length;
			StringBuffer msg = new StringBuffer(e.getLocalizedMessage() + "\n");
			for(int i = 0; i < len; i++){
				msg.append(stack[i].toString() + "\n");
			}
			Utils.writeLog("parseGetWLANPackageResp exception: " + msg.toString());
			
			e.printStackTrace();
		}
		return iData;
	}
	
	/**
	 * Copies the trimmed text of known direct children into a new WLANPackage, ignoring other
	 * names. Nothing is caught here, so an exception reaches the caller's catch block.
	 */
	private WLANPackage parseWLANPackage(Element dom4j_EleWLANPackage){
		WLANPackage iData = new WLANPackage();
         Iterator iterWLANPackage = dom4j_EleWLANPackage.elementIterator(  );
         
         while ( iterWLANPackage.hasNext() )
         {
             Element dom4j_ele = (Element) iterWLANPackage.next();
             if( EFF_DATE.equals( dom4j_ele.getName() ) ){
            	 iData.setEffDate( dom4j_ele.getText().trim() );
             }else if( EXP_DATE.equals( dom4j_ele.getName() ) ){
            	 iData.setExpDate( dom4j_ele.getText().trim() );
             }else if( FREE_RES.equals( dom4j_ele.getName() ) ){
            	 iData.setFreeRes( dom4j_ele.getText().trim() );
             }else if( PKG_CODE.equals( dom4j_ele.getName() ) ){
            	 iData.setPkgCode( dom4j_ele.getText().trim() );
             }else if( PKG_NAME.equals( dom4j_ele.getName() ) ){
            	 iData.setPkgName( dom4j_ele.getText().trim() );
             }else if( PKG_DESC.equals( dom4j_ele.getName() ) ){
            	 iData.setPkgDesc( dom4j_ele.getText().trim() );
             }
         }
         return iData;
	}
}
