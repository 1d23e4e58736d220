/*
 * Converts message beans to and from XML with XStream. Reads use a prototype object only for its
 * class: its annotations register the root alias, and its package is added to the XStream
 * allow-list. Writes take the bean itself and produce its XML as a string. Every entry point logs
 * to both Log and Utils.writeLog before working.
 */
package com.zentezo.g3wlan.client.smart.mac;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 基于XStream的xml解析
 */
public class XMLParserXStreamImpl {
	private static final String TAG = "XMLParserXStreamImpl";

	/**
	 * xml转对象
	 * 
	 * @param xmlString
	 * @param object
	 * @return 解析出的对象
	 */
	public static Object fromXML(String xmlString, Object object) {
		// xmlString.length() is evaluated in the log text, so the input must be non-null before
		// any parsing starts.
		Log.d(TAG, "execute Object fromXML(String xmlString.length="+xmlString.length()+",Object object="+object+") ");
		Utils.writeLog("execute Object fromXML(String xmlString.length="+xmlString.length()+",Object object="+object+") ");
		XStream xstream = createReadingXStream(object);
		// Returns a new object built from the XML. The prototype itself is never filled.
		return xstream.fromXML(xmlString);
	}

	/**
	 * 创建用于解析的XStream，只接受基础类型与消息类所在包中的类型
	 */
	private static XStream createReadingXStream(Object object) {
		XStream xstream = new XStream();
		// Starts from XStream's default security, then allows only the prototype's package.
		// Classes outside it that the defaults do not permit are rejected while parsing.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { object.getClass().getPackage().getName() + ".*" });
		// Registers the class's annotations, such as @XStreamAlias("response"), so the root
		// element maps to the prototype's class.
		xstream.processAnnotations(object.getClass());
		return xstream;
	}

	/**
	 * 转字串
	 * 
	 * @param object
	 * @return xml字串
	 * @throws IOException
	 */
	public static String toXMLString(Object object) throws IOException {
		Log.d(TAG, "execute Object toXMLString(Object object="+object+") ");
		Utils.writeLog("execute Object toXMLString(Object object="+object+") ");
		// With "_" as the escape, underscores in field names are written as single "_" rather than
		// the doubled default. "_-" stands in for "$".
		XStream xstream = new XStream(new Xpp3Driver(new XmlFriendlyNameCoder("_-", "_")));
		xstream.processAnnotations(object.getClass());
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(outputStream);
		xstream.toXML(object, writer);
		// Both the writer and toString use the platform default charset, so the string decodes
		// what was encoded.
		String xml = outputStream.toString();
		Utils.writeLog("execute Object toXMLString  xml.length = "+xml.length());
		return xml;
	}

	/**
	 * xml字节转对象
	 * 
	 * @param body
	 * @param object
	 * @return 解析出的对象，body为空时为null
	 */
	public static Object fromXML(byte[] body, Object object) {
		Log.d(TAG, "execute Object fromXML(byte[] body="+body+",Object object="+object+") ");
		Utils.writeLog("execute Object fromXML(byte[] body="+body+",Object object="+object+") ");
		Object o = null;
		// A null or zero-length body skips parsing and returns null. A non-empty body is parsed
		// with the same allow-list as the string overload.
		if (body != null && body.length > 0) {
			XStream xstream = createReadingXStream(object);
			InputStream in = new ByteArrayInputStream(body);
			o = xstream.fromXML(in);
		}
		return o;
	}

	/**
	 * 解析测试
	 */
	public static void testForWlan() {

		Log.d(TAG, "execute method testForWlan() begin");

		/**
		 * 请求消息解析测试
		 */
		ReqApplyAuthReq reqApplyAuthReq = new ReqApplyAuthReq();
		// Builds a request bean and logs its XML to check the "request" alias and element names.
		reqApplyAuthReq.setIMSI("wfwwfw");
		reqApplyAuthReq.setSidSignature("SidSignature");

		try {
			Log.d(TAG, toXMLString(reqApplyAuthReq));
		} catch (IOException e) {

			e.printStackTrace();
		}

		/**
		 * 响应消息解析测试
		 */

		String response = "<response>                                      <result>1</result>                              <errormsg>this is a error</errormsg>            <cert>this is cert</cert>                       </response>                                     ";
		// The cast holds because passing a ReqApplySecCertResp prototype registers that class's
		// annotations before the sample <response> string is parsed.
		ReqApplySecCertResp reqApplySecCertResp = (ReqApplySecCertResp) XMLParserXStreamImpl
				.fromXML(response, new ReqApplySecCertResp());

		Log.d(TAG, reqApplySecCertResp.toString());

		Log.d(TAG, "execute method testForWlan() end ");
	}

}
