/*
 * Builds request documents with the DOM API. Each has a g3quay root and an app_name child. The
 * list upload wraps each location in locationList and location elements. The single upload puts
 * cid and lac directly under the root. The query sends paging fields. Every call builds a fresh
 * document and returns null if the parser cannot be configured.
 */
package com.zentezo.g3wlan.client.smart.biz;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestBuilder {
	/**
	 * 上传基站位置服务
	 * 
	 * @param locList
	 * @return
	 */
	public static Document uploadCellLocation(List<Location> locList) {
		Document retDoc = null;

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(BizConstant.E_ROOT);
			doc.appendChild(rootElement);

			rootElement.appendChild(createElement(doc,
					BizConstant.E_APP_NAME, BizConstant.V_APP_NAME));

			// A null list returns null. An empty list returns a document with an empty
			// locationList.
			if (locList != null) {
				Element ele = doc.createElement(BizConstant.E_RESPONSE_LOCATIONLIST);
				rootElement.appendChild(ele);

				for (Location c : locList) {
					Element _ele = doc.createElement(BizConstant.E_RESPONSE_LOCATION);
					ele.appendChild(_ele);

					_ele.appendChild(createElement(doc, BizConstant.E_CID, c.cid));
					_ele.appendChild(createElement(doc, BizConstant.E_LAC, c.lac));
				}
				retDoc = doc;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return retDoc;
	}

	public static Document uploadCellLocation(Location loc) {
		Document retDoc = null;

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(BizConstant.E_ROOT);
			doc.appendChild(rootElement);

			rootElement.appendChild(createElement(doc,
					BizConstant.E_APP_NAME, BizConstant.V_APP_NAME));

			// A null location returns null even though the root was already built.
			if (loc != null) {
				rootElement.appendChild(createElement(doc, BizConstant.E_CID, loc.cid));
				rootElement.appendChild(createElement(doc, BizConstant.E_LAC, loc.lac));
				retDoc = doc;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return retDoc;
	}

	public static Document queryCellLocations(String lastUpdateTime,
			String province, int type, int startIndex,
			int endIndex) {
		Document retDoc = null;

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(BizConstant.E_ROOT);
			doc.appendChild(rootElement);

			rootElement.appendChild(createElement(doc,
					BizConstant.E_APP_NAME, BizConstant.V_APP_NAME));
			// The query always returns a document when the parser is available. A null time or
			// province gives an empty element instead of leaving it out. For example, type 1,
			// startIndex 0 and endIndex 19 become the texts "1", "0" and "19".
			rootElement.appendChild(createElement(doc, BizConstant.E_LAST_TIME, lastUpdateTime));
			rootElement.appendChild(createElement(doc, BizConstant.E_PROVINCE, province));
			rootElement.appendChild(createElement(doc, BizConstant.E_TYPE, type));
			rootElement.appendChild(createElement(doc, BizConstant.E_START_INDEX, startIndex));
			rootElement.appendChild(createElement(doc, BizConstant.E_END_INDEX, endIndex));

			retDoc = doc;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return retDoc;
	}

	/**
	 * int arguments are boxed to Integer, so String.valueOf writes them as decimal text. A null
	 * value leaves the element without a text node.
	 */
	private static Element createElement(Document doc, String eleName,
			Object value) {
		Element e = doc.createElement(eleName);

		if (value != null) {
			e.appendChild(doc.createTextNode(String.valueOf(value)));
		}

		return e;
	}

}
