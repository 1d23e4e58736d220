/*
 * SAX handler that turns the update server's XML reply into UpdateInfoResponse objects.
 * startElement clears the text buffer. For each row element it also creates a fresh response,
 * stamped with the row_count value read so far. characters accumulates text, and endElement trims
 * it and copies it into the matching field of the current response. When a row closes, that
 * response is added to the list. After parsing, callers read the count and the list back through
 * getUpdateCount and getUpdateInfo.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfoHandler extends DefaultHandler {
	
	/**
	 * Stays null until the first row starts, so a reply without rows yields a null list.
	 */
	private List<UpdateInfoResponse> updateInfos;	
    private String currentElement;
    private String mText;	    
    /**
     * Rows copy this value when they start, so row_count must appear before the rows for them to
     * carry it.
     */
    private int count;
    
    private UpdateInfoResponse updateResponse;

	private final String ELEMENT_ROW_COUNT = "row_count";
	private final String ELEMENT_ROW = "row";
	private final String ELEMENT_VERSION_ID = "version_id";
	private final String ELEMENT_VERSION = "version";
	private final String ELEMENT_VERSION_INFO = "version_info";
	private final String ELEMENT_VERSION_URL = "version_url";
	private final String ELEMENT_DOWNLOAD_URL = "download_url";
	private final String ELEMENT_FILE_NAME = "file_name";
	private final String ELEMENT_MAX_ID = "max_id";
	private final String ELEMENT_IS_ENFORCE = "is_enforce";
	private final String ELEMENT_FILE_SIZE = "file_size";
	private final String ELEMENT_MD5 = "md5";
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (length == 0)
			return;
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// replacing the buffer.
		mText += new String(ch, start, length);
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The buffer holds only the text since the latest startElement. For a parent that closes
		// after its children, such as row, it holds just the whitespace after the last child.
		mText = mText.trim();
		// 更新信息每条节点结束
		if (ELEMENT_ROW.equals(localName)) {
			// 当前更新信息添加到更新信息列表中
			if (updateInfos != null) {
				updateInfos.add(updateResponse);
			}
		} else if (ELEMENT_ROW_COUNT.equals(localName)) {
			try{
				// A non-numeric row_count is only printed, and count keeps its earlier value, zero
				// if it was never set.
				count = new Integer(mText).intValue();
			} catch (NumberFormatException e){
				System.out.println(e.getMessage());
			}
		} else if (ELEMENT_VERSION_ID.equals(localName)) {
			// Field elements must sit inside a row, since they write into the response created at
			// the most recent row start.
			updateResponse.setVersionId(mText);
		} else if (ELEMENT_VERSION.equals(localName)) {
			updateResponse.setVersion(mText);
		} else if (ELEMENT_VERSION_INFO.equals(localName)) {
			updateResponse.setVersionInfo(mText);
		} else if (ELEMENT_VERSION_URL.equals(localName)) {
			updateResponse.setPkgUrl(mText);
		} else if (ELEMENT_DOWNLOAD_URL.equals(localName)) {
			updateResponse.setFileUrl(mText);
		} else if (ELEMENT_FILE_NAME.equals(localName)) {
			updateResponse.setFileName(mText);
		} else if (ELEMENT_MAX_ID.equals(localName)) {
			updateResponse.setUpdateTime(mText);
		} else if (ELEMENT_FILE_SIZE.equals(localName)) {
			int size = 0;
			try{
				// A non-numeric file_size is printed, and the size is left unset on the response.
				size = new Integer(mText).intValue();
				updateResponse.setFileSize(size);
			} catch (NumberFormatException e){
				System.out.println(e.getMessage());
			}
		} else if (ELEMENT_IS_ENFORCE.equals(localName)) {
			updateResponse.setEnforce(mText);
		} else if (ELEMENT_MD5.equals(localName)) {
			updateResponse.setMd5(mText);
		}
		
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = localName;
		mText = "";

		if (ELEMENT_ROW.equals(currentElement)) {
			if (updateInfos == null) {
				updateInfos = new ArrayList<UpdateInfoResponse>();
			}
			updateResponse = new UpdateInfoResponse();
			// Every row gets the same count, the last row_count parsed before it.
			updateResponse.setRowCount(count);
		}
		
	}

	// external entities in the server response are never loaded
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}
	
    public List<UpdateInfoResponse> getUpdateInfo() {
		return updateInfos;
	}

    public int getUpdateCount(){
    	return count;
    }
	
}
