/*
 * Singleton that sends cell-location upload and paged query requests asynchronously through
 * HttpClientHandler and receives their replies as the IAspHttpCallback. Each accepted request id
 * goes into uploadList or queryList, and getEventType removes it when a reply arrives, so each
 * reply is matched to its event type once and unknown ids are ignored. Query pages of 100 records
 * accumulate in locations, and the next page is requested from handleRequestComplete until the
 * count reaches the server's total. Only then is the callback told once, with the full list. The
 * callback must be set before replies arrive, because every matched reply calls it.
 */
package com.zentezo.g3wlan.client.smart.biz;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.platform.android.http.HttpClientHandler;
import com.zentezo.platform.http.IAspHttpCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WLANCellsManager implements IAspHttpCallback{
	private String TAG = "WLANCellsManager";
	/**
	 * Created lazily by getInstance.
	 */
	private static WLANCellsManager instance;
	
	private static String URL_UPLOAD_CELL = "http://cells.example:8080/interface/upload_cell_location_info.php";
	private static String URL_QUERY_CELLS = "http://cells.example:8080/interface/query_cell_location_info.php";
	
	public static final String EVENT_UPLOAD  = "upload";
	public static final String EVENT_QUERY 	 = "query";
	
	private ICallback callback;
	
	private HttpClientHandler httpHandler;
	/**
	 * Collects query results across pages; getLocations returns this same list.
	 */
	private List<Location> locations;
	/**
	 * Ids of requests still awaiting a reply, stored as boxed Integers.
	 */
	private LinkedList uploadList;
	private LinkedList queryList;
	
	/**
	 * Saved so that follow-up pages repeat the original query parameters.
	 */
	private String queryTime;
	private String queryProvince;
	private int queryType;
	/**
	 * Index of the first record of the next page, which equals the number already collected.
	 */
	private int start;
	
	
	public static WLANCellsManager getInstance(){
		if(instance == null){
			instance = new WLANCellsManager();
		}
		return instance;
	}

	private WLANCellsManager(){
		locations = new ArrayList<Location>();
		uploadList = new LinkedList();
		queryList = new LinkedList();
		httpHandler = new HttpClientHandler();
	}
	
	public void setCallback(ICallback callback){
		this.callback = callback;
	}
	
	public List<Location> getLocations(){
		return this.locations;
	}
	
	public synchronized void uploadCellLocations(List<Location> locList){
		Document document = RequestBuilder.uploadCellLocation(locList);
		if(document != null){
			String doc = XmlUtil.documentToString(document);
			// An id of -1 is not recorded, so no reply or error is ever matched to that request.
			int requestId = httpHandler.post(URL_UPLOAD_CELL, null, doc, doc.length(),  this);
			if(requestId != -1){
				uploadList.add(requestId);
			}
		}
	}
	
	public synchronized void uploadCellLocation(Location loc){
		Document document = RequestBuilder.uploadCellLocation(loc);
		if(document != null){
			String doc = XmlUtil.documentToString(document);
			int requestId = httpHandler.post(URL_UPLOAD_CELL, null, doc, doc.length(),  this);
			if(requestId != -1){
				uploadList.add(requestId);
			}
		}
	}
	
	public void queryCellLocations(String ltime, String prov, int stype){
		Log.i(TAG,"queryCellLocations!");
		Utils.writeLog("queryCellLocations!");
		this.queryTime = ltime;
		this.queryProvince = prov;
		this.queryType = stype;
		// Clearing the list and resetting start keeps a new query from merging with an earlier
		// one.
		start = 0;
		locations.clear();
		queryCellLocations(queryTime, queryProvince, queryType, start, start+100);
	}
	
	/**
	 * The end index is start+100. For example, after 100 records have arrived the next request
	 * covers 100 to 200.
	 */
	private synchronized void queryCellLocations(String ltime, String prov, int stype, int startIndex, int endIndex){
		Document document = RequestBuilder.queryCellLocations(ltime, prov, stype, startIndex, endIndex);
		if(document != null){
			String doc = XmlUtil.documentToString(document);
			Utils.writeLog("queryCellLocations request="+doc);
			int requestId = httpHandler.post(URL_QUERY_CELLS, null, doc, doc.length(),  this);
			if(requestId != -1){
				queryList.add(requestId);
			}
		}
	}
	
	@Override
	public void handleRequestComplete(int requestId, int statusCode,
			Hashtable headers, InputStream inputStream, int serverId) {
		
		String eventType = getEventType(requestId);
		if(eventType != null){
			boolean needCallback = true;
			// A null stream leaves needCallback true, so the listener is told with all-null
			// arguments.
			if(inputStream != null){
				needCallback = false;
			
				SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				saxParserFactory.setNamespaceAware(true);
				
				try {
					// The body is read as gb2312 text and re-encoded in the same charset before
					// SAX parsing.
					String str = XmlUtil.generateString(inputStream,"gb2312");
					InputStream stream = new ByteArrayInputStream(str.getBytes("gb2312"));
					SAXParser saxParser = saxParserFactory.newSAXParser();
					LocationInfoHandler handler = new LocationInfoHandler();
					saxParser.parse(stream, handler);
					ResponseHeader header = handler.getHeader();
					if(header != null){
						// Only a query with header code 0 enters paging; uploads and non-zero
						// codes notify with the header alone.
						if(EVENT_QUERY.equals(eventType) && header.getCode() == 0){
							List<Location> locList = handler.getLocList();
							if(locList != null){
								locations.addAll(handler.getLocList());
							}
							// 未取完时继续分页查询
							if(locations.size() < handler.getTotal()){
								start = locations.size();
								queryCellLocations(queryTime, queryProvince, queryType, start, start+100);
							}else{
								callback.notifyEvent(eventType, header, locations, handler.getTotal());
							}
						}else{
							callback.notifyEvent(eventType, header, null, 0);
						}
					}else{
						// A reply without a header is treated as a failure.
						needCallback = true;
					}
				} catch (ParserConfigurationException e) {
					needCallback = true;
				} catch (SAXException e) {
					needCallback = true;
					e.printStackTrace();
				} catch (IOException e) {
					needCallback = true;
				}
			}
			if(needCallback){
				callback.notifyEvent(eventType, null, null, 0);
			}
		}
		
	}


	
	@Override
	public void handleRequestError(int requestId, int errorCode) {
		String eventType = getEventType(requestId);
		if(eventType != null){
			callback.notifyEvent(eventType, null, null, 0);
		}
	}

	/**
	 * Shares the lock with the request methods, so ids are added and removed consistently.
	 * Removing with new Integer selects remove(Object) rather than remove(int index).
	 */
	private synchronized String getEventType(int requestId){
		String eventType = null;
		if(uploadList.contains(requestId)){
			uploadList.remove(new Integer(requestId));
			eventType = EVENT_UPLOAD;
		}else if(queryList.contains(requestId)){
			queryList.remove(new Integer(requestId));
			eventType = EVENT_QUERY;
		}
		return eventType;
	}

}
