/*
 * SAX handler that builds a ResponseHeader, a list of Location and a total count from response
 * XML. startElement clears the text buffer and creates the object that matches the tag. characters
 * adds trimmed text to the buffer. endElement copies the buffered text into the current object or
 * field. Read the getters after parsing ends. Because locList is created only while null, reusing
 * one instance adds to the earlier list.
 */
package com.zentezo.g3wlan.client.smart.biz;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationInfoHandler extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================

	private ResponseHeader header;
	
	private List<Location> locList;
	
	private int total;
	
	private Location location;

	private String currentElement;
	/**
	 * Text of the innermost open element. It is reset at every start tag, so a parent element
	 * never gathers text from its children.
	 */
	private String mText;

	public List<Location> getLocList() {
		return locList;
	}

	public ResponseHeader getHeader() {
		return header;
	}
	public int getTotal(){
		return total;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each chunk is trimmed and blank chunks are skipped, so chunks "ab " and "cd" give
		// "abcd". A number split as "1" and "2" still gives "12".
		String theString;  
        if (length != 0) {  
   
            char[] tempStr = new char[length];  

            System.arraycopy(ch, start, tempStr, 0, length);  
   
            theString = new String(tempStr).trim();  
              
            if ((theString.length() > 0)) {
                mText = mText + theString;
            }  
        } 
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// A location is added only if a locationList start tag came first; otherwise it is
		// dropped.
		if (BizConstant.E_RESPONSE_LOCATION.equals(localName)) {
			if (locList != null && location != null) {
				locList.add(location);
			}
		}
		else if (BizConstant.E_RESPONSE_TOTAL.equals(localName)) {
			try {
				// Text that is not a number leaves total unchanged, which starts at 0.
				total = Integer.parseInt(mText);
			} catch (NumberFormatException e) {
				System.out.println(e.getMessage());
			}
		}
		else if (BizConstant.E_CID.equals(localName)) {
			// cid and lac must appear inside a location element, because location is null until
			// the first one starts.
			location.setCid(mText);
		}
		else if (BizConstant.E_LAC.equals(localName)) {
			location.setLac(mText);
		}
		else if (BizConstant.E_RETURN_CODE.equals(localName)) {
			if (header != null) {
				// A returnCode that cannot be parsed is stored as -1. A returnCode outside any
				// header is ignored.
				int code = -1;
				try {
					code = Integer.parseInt(mText);
				} catch (NumberFormatException e) {
					System.out.println(e.getMessage());
				}
				header.setCode(code);
			}
		}
		else if (BizConstant.E_ERROR_MESSAGE.equals(localName)) {
			if (header != null) {
				header.setMessage(mText);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		currentElement = localName;
		mText = "";
		
		if (BizConstant.E_RESPONSE_HEADER.equals(currentElement)) {
			// Each header start tag replaces the previous header object.
			header = new ResponseHeader();
		}
		else if (BizConstant.E_RESPONSE_LOCATIONLIST.equals(currentElement)) {
			if (locList == null) {
				locList = new ArrayList<Location>();
			}
		}
		else if (BizConstant.E_RESPONSE_LOCATION.equals(currentElement)) {
			location = new Location();
		}
	}
}
