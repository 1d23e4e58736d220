/*
 * Turns an XML update listing into a list of UpdateInfoResponse objects, driven by a SAX parser
 * that calls startElement, characters and endElement in document order. A row start creates a
 * fresh response, each known child element's trimmed text is copied into it on that element's end,
 * and the row end adds it to the list. The row_count value is held in a field and stamped onto
 * each new row, so it must appear before the rows to reach them. After parsing, callers read the
 * results through getUpdateInfo and getUpdateCount.
 */
package com.zentezo.g3wlan.client.smart.net;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 更新信息解析handler
 */
public class UpdateInfoHandler extends DefaultHandler {
	/**
	 * The row currently being filled; replaced at every row start, so field elements always write
	 * into the most recently opened row.
	 */
	private UpdateInfoResponse updateResponse;
	/**
	 * Parsed row_count value; stays 0 if the element is missing or its text is not an integer.
	 */
	private int count;
    private String currentElement;
    private List<UpdateInfoResponse> updateInfos;
    /**
     * Text gathered for the current element; reset to empty at each element start because SAX may
     * deliver one text node in several characters calls.
     */
    private String mText;
    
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
    private final String ELEMENT_MD5 = "md5";
    private final String ELEMENT_FILE_SIZE = "file_size";
    
	public UpdateInfoHandler(){
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	if(length == 0){
    		return ;
    	}
        // Appends rather than assigns so split chunks join, e.g. "1.2" then ".3" gives "1.2.3".
        mText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	// Trimming drops the whitespace and newlines between tags, so values such as " 3 " become
    	// "3" before they are stored or parsed.
    	mText = mText.trim();
    	// The list is created at the first row start, so this null check only fails if a row ends
    	// without having started.
    	if(ELEMENT_ROW.equals(localName)){
    		if(updateInfos != null)
    			updateInfos.add(updateResponse);
    	} else if(ELEMENT_ROW_COUNT.equals(localName)){
    		try{
    			// A non-numeric count is only printed; count keeps its previous value.
    			count = new Integer(mText).intValue();
    		} catch(NumberFormatException e){
    			System.out.println(e.getMessage());
    		}
    	} else if(ELEMENT_VERSION_ID.equals(localName)){
			updateResponse.setVersionId(mText);
		} else if(ELEMENT_VERSION.equals(localName)){
			updateResponse.setVersion(mText);
		} else if(ELEMENT_VERSION_INFO.equals(localName)){
			updateResponse.setVersionInfo(mText);
		} else if(ELEMENT_VERSION_URL.equals(localName)){
			updateResponse.setPkgUrl(mText);
		} else if(ELEMENT_DOWNLOAD_URL.equals(localName)){
			updateResponse.setFileUrl(mText);
		} else if(ELEMENT_FILE_NAME.equals(localName)){
			updateResponse.setFileName(mText);
		} else if(ELEMENT_MAX_ID.equals(localName)){
			// The max_id text is stored as the update time.
			updateResponse.setUpdateTime(mText);
		} else if(ELEMENT_IS_ENFORCE.equals(localName)){
			updateResponse.setIsEnforce(mText);
		} else if(ELEMENT_MD5.equals(localName)){
			updateResponse.setMd5(mText);
		} else if(ELEMENT_FILE_SIZE.equals(localName)){
			updateResponse.setFileSize(mText);
		}
    }

    @Override
    public void startDocument() throws SAXException {
    	super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
    		Attributes attributes) throws SAXException {
        currentElement = localName;
        // Clearing here means a parent's text is lost once a child starts; only leaf elements
        // carry usable text.
        mText = "";
        if(ELEMENT_ROW.equals(currentElement)){
        	if(updateInfos == null)
        		updateInfos = new ArrayList<UpdateInfoResponse>();
        	updateResponse = new UpdateInfoResponse();
        	// Copies the count read so far, e.g. row_count 2 before two rows gives each row a
        	// count of 2.
        	updateResponse.setRowCount(count);
        }
    }
    
    /**
     * Returns null when the document contained no row element.
     */
    public List<UpdateInfoResponse> getUpdateInfo(){
		return updateInfos;
	}
    
    public int getUpdateCount(){
		return count;
	}

}
