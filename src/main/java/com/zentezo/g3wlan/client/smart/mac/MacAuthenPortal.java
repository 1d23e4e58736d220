/*
 * Sends four MAC-authentication portal operations as hand-built XML POSTs and reduces each reply
 * to one result code. Every public call follows the same order: rebuild the shared URL field from
 * the host read at construction, stamp a millisecond oid, escape the parameters into a
 * <request><params> body, and log the URL, request and response. The reply then goes through one
 * SAX handler that fills a QuickAuthenPojo from the oid, result and errormsg elements. A null pojo
 * means parsing failed or no response element was seen. The three session calls then return "1",
 * and the status query returns "0".
 */
package com.zentezo.g3wlan.client.smart.mac;

import android.content.Context;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MAC认证门户接口，构造XML请求报文并解析返回结果
 */
public class MacAuthenPortal {
	/**
	 * Used as the Log tag and as the prefix of every Utils.writeLog line.
	 */
	private String TAG = "MacAuthenPortal";
	/**
	 * Not a constant: each public method overwrites it with its own endpoint before posting, so it
	 * always holds the URL of the latest call.
	 */
	private String URL = null;
	private String host;

	public MacAuthenPortal(Context context) {
		// Read once per instance, so all four calls on this object reach the same host:port. A
		// later change to the preference only reaches new instances.
		host = Utils.getPreference(context, CertHandler.PREF_MACBPSS_HOST, "203.0.113.10:8080");
	}

	/**
	 * 认证并建立SESSION
	 * @param imsi
	 * @param telNum
	 * @param macAddress
	 * @return 结果码，解析失败时为"1"
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String commitWlanOrder(String imsi,String telNum,String macAddress) throws IOException, XmlPullParserException {

		URL = "http://" + host + "/macbpss/commitWlanOrder";
		// The oid is the current time in milliseconds, so two requests built in the same
		// millisecond carry the same oid.
		long oid = System.currentTimeMillis();
		StringBuffer requestStr = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestStr.append("<request>"); 
		requestStr.append("<oid>").append(oid).append("</oid>");
		requestStr.append("<params>");  
		// escapeXml returns null for null input, and StringBuffer.append then writes the text
		// "null", for example <IMSI>null</IMSI>.
		requestStr.append("<IMSI>").append(escapeXml(imsi)).append("</IMSI>");
		requestStr.append("<phonenumber>").append(escapeXml(telNum)).append("</phonenumber>");
		requestStr.append("<macaddress>").append(escapeXml(macAddress)).append("</macaddress>");
		requestStr.append("</params>");  
		requestStr.append("</request>");  

		Log.i(TAG, "  commitWlanOrder  requestStr:"+requestStr.toString());
		Utils.writeLog(TAG +"  commitWlanOrder  requestUrl:" +URL);
		Utils.writeLog(TAG + "  commitWlanOrder  requestStr:" + requestStr.toString());
		
		HttpDataTransfer httpDataTransfer = new HttpDataTransfer();
		String responseStr = httpDataTransfer.sendDataPost(URL, requestStr
				.toString());
		
		Log.i(TAG, "  commitWlanOrder  responseStr:"+responseStr);
		Utils.writeLog(TAG + "  commitWlanOrder  responseStr:" + responseStr);

		// The same parser serves all four endpoints because their replies share the
		// oid/result/errormsg shape.
		QuickAuthenPojo quickAuthenPojo = parseCommitWlanOrderRspXmlString(responseStr);
		// "1" is the fallback for a reply that failed to parse or had no response element.
		return quickAuthenPojo != null ? quickAuthenPojo.getResult() : "1";
	}

	/**
	 * 清除用户SESSION
	 * @param imsi
	 * @param macAddr
	 * @return 结果码，解析失败时为"1"
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String dropSubsWlanOrder(String imsi,String macAddr) throws IOException, XmlPullParserException {

		URL = "http://" + host + "/macbpss/dropSubsWlanOrder";
		long oid = System.currentTimeMillis();
		StringBuffer requestStr = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestStr.append("<request>"); 
		requestStr.append("<oid>").append(oid).append("</oid>");
		requestStr.append("<params>");  
		requestStr.append("<IMSI>").append(escapeXml(imsi)).append("</IMSI>");
		requestStr.append("<macaddress>").append(escapeXml(macAddr)).append("</macaddress>");
		requestStr.append("</params>");  
		requestStr.append("</request>");  
		
		Log.i(TAG, "  dropSubsWlanOrder  requestStr:"+requestStr.toString());
		Utils.writeLog(TAG +"  dropSubsWlanOrder  requestUrl:" +URL);
		Utils.writeLog(TAG + "  dropSubsWlanOrder  requestStr:" + requestStr.toString());
		
		HttpDataTransfer httpDataTransfer = new HttpDataTransfer();
		String responseStr = httpDataTransfer.sendDataPost(URL, requestStr
				.toString());
		
		Log.i(TAG, "  dropSubsWlanOrder  responseStr:"+responseStr);
		Utils.writeLog(TAG + "  dropSubsWlanOrder  responseStr:" + responseStr);

		// Reuses the commitWlanOrder parser, since only result is read from the reply.
		QuickAuthenPojo quickAuthenPojo = parseCommitWlanOrderRspXmlString(responseStr);
		return quickAuthenPojo != null ? quickAuthenPojo.getResult() : "1";
	}

	/**
	 * 用户本地ip地址注销
	 * @param imsi
	 * @param userIP
	 * @return 结果码，解析失败时为"1"
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String userLogout(String imsi,String userIP) throws IOException, XmlPullParserException {

		URL = "http://" + host + "/macbpss/userLogout";
		long oid = System.currentTimeMillis();
		StringBuffer requestStr = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestStr.append("<request>"); 
		requestStr.append("<oid>").append(oid).append("</oid>");
		requestStr.append("<params>");  
		requestStr.append("<IMSI>").append(escapeXml(imsi)).append("</IMSI>");
		requestStr.append("<userip>").append(escapeXml(userIP)).append("</userip>");
		requestStr.append("</params>");  
		requestStr.append("</request>");  
		
		Log.i(TAG, "  userLogout  requestStr:"+requestStr.toString());
		Utils.writeLog(TAG +"  userLogout  requestUrl:" +URL);
		Utils.writeLog(TAG + "  userLogout  requestStr:" + requestStr.toString());
		
		HttpDataTransfer httpDataTransfer = new HttpDataTransfer();
		String responseStr = httpDataTransfer.sendDataPost(URL, requestStr
				.toString());
		
		Log.i(TAG, "  userLogout  responseStr:"+responseStr);
		Utils.writeLog(TAG + "  userLogout  responseStr:" + responseStr);

		// Same reply shape and the same "1" fallback as the two session calls above.
		QuickAuthenPojo quickAuthenPojo = parseCommitWlanOrderRspXmlString(responseStr);
		return quickAuthenPojo != null ? quickAuthenPojo.getResult() : "1";
	}

	/**
	 * 查询用户是否已认证
	 * @param macAddr
	 * @param imsi
	 * @return 结果码，解析失败时为"0"
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String qryWlanUserStatus(String macAddr,String imsi) throws IOException, XmlPullParserException {

		URL = "http://" + host + "/macbpss/qryWlanUserStatus";
		long oid = System.currentTimeMillis();
		StringBuffer requestStr = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestStr.append("<request>"); 
		requestStr.append("<oid>").append(oid).append("</oid>");
		requestStr.append("<params>");  
		requestStr.append("<macaddress>").append(escapeXml(macAddr)).append("</macaddress>");
		requestStr.append("<IMSI>").append(escapeXml(imsi)).append("</IMSI>");
		requestStr.append("</params>");  
		requestStr.append("</request>");  
		
		Log.i(TAG, "  qryWlanUserStatus  requestStr:"+requestStr.toString());
		Utils.writeLog(TAG +"  qryWlanUserStatus  requestUrl:" +URL);
		Utils.writeLog(TAG + "  qryWlanUserStatus  requestStr:" + requestStr.toString());
		
		HttpDataTransfer httpDataTransfer = new HttpDataTransfer();
		String responseStr = httpDataTransfer.sendDataPost(URL, requestStr
				.toString());
		
		Log.i(TAG, "  qryWlanUserStatus  responseStr:"+responseStr);
		Utils.writeLog(TAG + "  qryWlanUserStatus  responseStr:" + responseStr);

		QuickAuthenPojo quickAuthenPojo = parseCommitWlanOrderRspXmlString(responseStr);
		// The fallback here is "0", not "1", so callers of this query see "0" both when the portal
		// says so and when parsing yields nothing.
		return quickAuthenPojo != null ? quickAuthenPojo.getResult() : "0";
	}

	/**
	 * 转义XML特殊字符
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersand is replaced first, so entities made by the later replacements are not escaped
		// again. For "a<b&c" this gives "a&lt;b&amp;c"; with & last, "&lt;" would turn into
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private QuickAuthenPojo parseCommitWlanOrderRspXmlString(String xmlStr) {

		QuickAuthenPojo quickAuthenPojo = null;
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// The handler matches on localName, and SAX leaves localName empty when namespace
			// processing is off. Without this line no element would match.
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// 禁止解析外部实体
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}

			CommitWlanOrderSAXHandler commitWlanOrderSAXHandler = new CommitWlanOrderSAXHandler();
			xmlReader.setContentHandler(commitWlanOrderSAXHandler);
			// Any exception from here, including malformed or empty XML, is caught below and
			// leaves the result null.
			xmlReader.parse(new InputSource(new StringReader(xmlStr)));
			quickAuthenPojo = commitWlanOrderSAXHandler.getQuickAuthenPojo();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return quickAuthenPojo;

	}

	/**
	 * COMMIT_SUBSCRIBERS_WLAN_ORDER接口-返回值SAX解析
	 */
	private class CommitWlanOrderSAXHandler extends DefaultHandler {

		/**
		 * Created only when a response start tag is seen, so a reply without one yields null. A
		 * second response element replaces the first object.
		 */
		private QuickAuthenPojo quickAuthenPojo;

		/**
		 * Name of the element whose start tag came last. Text is assigned only while it names oid,
		 * result or errormsg.
		 */
		private String currentElement;

		public CommitWlanOrderSAXHandler() {

		}

		/**
		 * 接收元素开始的通知。
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			this.currentElement = localName;
			Log.i("localName-------->", localName);
			if ("response".equals(localName)) {
				quickAuthenPojo = new QuickAuthenPojo();
			}
			super.startElement(uri, localName, qName, attributes);
		}

		/**
		 * 接收元素结尾的通知。
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Cleared on every end tag, so whitespace between elements, as in "</result>
			// <errormsg>", is not written into the previous field.
			this.currentElement = "";

			if ("response".equals(localName)) {
			}
			super.endElement(uri, localName, qName);
		}

		/**
		 * 接收字符数据 的通知。
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// Only these three element names are copied. Any other element's text is ignored.
			if ("oid".equals(this.currentElement)) {
				this.quickAuthenPojo.setOid(new String(ch, start, length));
			} else if ("result".equals(this.currentElement)) {
				this.quickAuthenPojo.setResult(new String(ch, start, length));
			}  else if ("errormsg".equals(this.currentElement)) {
				this.quickAuthenPojo
						.setErrormsg(new String(ch, start, length));
			} 
			super.characters(ch, start, length);
		}

		/**
		 * 返回回来的对象
		 * 
		 * @return 解析结果
		 */
		public QuickAuthenPojo getQuickAuthenPojo() {
			return quickAuthenPojo;
		}

	}

}
