/*
 * Builds an XML request carrying a last-update time, posts it to the configuration service and
 * parses the reply. getConfigParameterl drives the whole exchange, and parseConfigRspXmlString
 * returns the header's return code. The parse also stores the header timestamp and the list of
 * config entries in fields that callers read afterwards through getTimestamp and getConfigList.
 * Those fields are only set after a call that got a response. They keep earlier values when a
 * later reply omits them.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.content.Context;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UpdateConfigParameter {

	/**
	 * Maximum number of POST attempts; the loop below stops at the first non-null response.
	 */
	private int retryTime = 3;

	private String getConfigParameterlUrl = "http://portal.service.example/iss/interface/getConfigParameter.service";

	String encode = "UTF-8";

	private Context context;
	HttpDataTransfer mHttp;

	private static final String REQUEST_BODY = "requestBody";
	private static final String CONFIG = "config";
	private static final String LAST_TIME = "lastTime";

	private String timestamp;
	/**
	 * One map per config element, holding whichever of name, value and updateTime it contained;
	 * null until a reply includes a configList element.
	 */
	private List<Map<String, String>> configList;

	public String getTimestamp() {
		return timestamp;
	}

	public List<Map<String, String>> getConfigList() {
		return configList;
	}

	public UpdateConfigParameter(Context context) {
		this.context = context;
		mHttp = new HttpDataTransfer();
	}

	/**
	 * Returns the trimmed returnCode, or an empty string when every attempt returns null, the
	 * reply lacks returnCode, or parsing throws. With retryTime 3, responses null, null, body
	 * parse that body once; three nulls skip parsing entirely.
	 */
	public String getConfigParameterl(String mobileNo, String lastTime) {
		Document doc = DocumentHelper.createDocument();

		Element headEL = XmlRequestBuilder.createRequestHeaderXML(doc, mobileNo, context);

		// The body is appended under the element returned by the header builder, so it nests
		// inside that element rather than beside it.
		Element requestBody = headEL.addElement(REQUEST_BODY);

		Element configEL = requestBody.addElement(CONFIG);
		Element lastTimeEL = configEL.addElement(LAST_TIME);
		lastTimeEL.addText(lastTime);

		Log.i("getConfigParameterl", "  request: " + doc.asXML());
		Utils.writeLog("getConfigParameterl  request: " + doc.asXML());
		String strConfigRsp = "";
		// The same serialized document is resent on each attempt; only a null result counts as a
		// failure, so an error body still ends the loop.
		for (int i = 0; i < retryTime; i++) {
			strConfigRsp = mHttp.sendDataPost(false, getConfigParameterlUrl, doc.asXML(),
					NetConstant.READ_TIMEOUT, NetConstant.CONNECT_TIMEOUT, encode);

			if (strConfigRsp != null) {
				break;
			}
		}
		Log.i("getConfigParameterl", "strConfigRsp" + "  response: " + strConfigRsp);
		Utils.writeLog("getConfigParameterl strConfigRsp" + " response: " + strConfigRsp);
		String strResult = "";
		if (strConfigRsp != null) {
			strResult = parseConfigRspXmlString(strConfigRsp);
		}
		return strResult;
	}

	/**
	 * Only two paths under the root are read: responseHeader/returnCode and timestamp, and
	 * responseBody/configList/config/name, value, updateTime; any other element is ignored. Any
	 * exception is logged and the code read so far is returned, which can leave configList partly
	 * filled.
	 */
	private String parseConfigRspXmlString(String paramsResultStrXML) {
		String returnCode = "";

		try {
			SAXReader reader = new SAXReader();
			// never load external entities referenced by the response
			reader.setEntityResolver(new EntityResolver() {
				// Every external entity resolves to an empty input, so a DOCTYPE reference yields
				// no content instead of a fetch.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = reader.read(new ByteArrayInputStream(paramsResultStrXML.getBytes("UTF-8")));
			Element root = doc.getRootElement();
			for (@SuppressWarnings("unchecked")
			Iterator it = root.elementIterator(); it.hasNext();) {
				Element elms = (Element) it.next();

				if ("responseHeader".equals(elms.getName())) {
					for (@SuppressWarnings("unchecked")
					Iterator it1 = elms.elementIterator(); it1.hasNext();) {
						Element elms1 = (Element) it1.next();
						if ("returnCode".equals(elms1.getName())) {
							returnCode = elms1.getText().trim();
						} else if ("timestamp".equals(elms1.getName())) {
							timestamp = elms1.getText().trim();
						}
					}
				} else if ("responseBody".equals(elms.getName())) {
					for (@SuppressWarnings("unchecked")
					Iterator it2 = elms.elementIterator(); it2.hasNext();) {
						Element elms2 = (Element) it2.next();
						if ("configList".equals(elms2.getName())) {

							// A fresh list per configList element, so a second configList in the
							// same body replaces the first.
							configList = new ArrayList<Map<String, String>>();

							for (@SuppressWarnings("unchecked")
							Iterator it3 = elms2.elementIterator(); it3.hasNext();) {
								Element elms3 = (Element) it3.next();
								if ("config".equals(elms3.getName())) {
									// A config element with none of the three known children still
									// adds an empty map.
									Map<String, String> configMap = new HashMap<String, String>();
									for (@SuppressWarnings("unchecked")
									Iterator it4 = elms3.elementIterator(); it4.hasNext();) {
										Element elms4 = (Element) it4.next();
										if ("name".equals(elms4.getName())) {
											configMap.put("name", elms4.getText().trim());
										} else if ("value".equals(elms4.getName())) {
											configMap.put("value", elms4.getText().trim());
										} else if ("updateTime".equals(elms4.getName())) {
											configMap.put("updateTime", elms4.getText().trim());
										}
									}

									configList.add(configMap);
								}

							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("UpdateConfigParameter", "parseConfigRspXmlString exception: " + e.getMessage());
			Utils.writeLog("parseConfigRspXmlString exception: " + e.getMessage());
		}

		return returnCode;
	}

}
