/*
 * Implements the update flow on top of an HTTP helper. checkUpdate posts the request given to
 * setUpdateInfo, decodes the reply as GBK, parses it with UpdateInfoHandler and keeps the first
 * row as updateResponse. startUpdate later uses that response to download the package into a
 * cleared directory. Both calls return 0 at once, and every outcome, including progress, is
 * broadcast to all observers through handleEvent. requestId tracks the latest request so
 * cancelUpdate can stop it.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.platform.android.http.HttpDownloadHandler;
import com.zentezo.platform.http.IAspHttpCallback;
import com.zentezo.platform.http.IAspHttpCallbackEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class UpdateProcessor implements IUpdate{

	private final String TAG = "UpdateProcessor";

	/**
	 * Observers are notified in the order they were added; the list allows duplicates, and a
	 * duplicate is notified twice.
	 */
	private List<IUpdateObserver> observers;
	private DownloadInfo downloadInfo;

	/**
	 * Each check or download overwrites this, so cancelUpdate affects only the most recent
	 * request.
	 */
	private int requestId;
	private HttpDownloadHandler httpHandler = new HttpDownloadHandler();

	/**
	 * After a successful check this holds the first row, or an empty UpdateInfoResponse when no
	 * update exists; it stays null if the reply could not be parsed.
	 */
	private UpdateInfoResponse updateResponse;
	private UpdateInfoRequest updateRequest;
	
	public UpdateProcessor(){
		observers = new ArrayList<IUpdateObserver>();
	}

	@Override
	public boolean addObserver(IUpdateObserver observer) {
		synchronized(observer){
			return observers.add(observer);
		}
	}

	@Override
	public int cancelUpdate() {
		// Returns 0 whether or not a request was running.
		httpHandler.cancel(requestId);
		return 0;
	}

	@Override
	public int checkUpdate() {
		// Cleared first so a failed reply cannot leave the previous result for startUpdate.
		updateResponse = null;

		// setUpdateInfo must have been called before this, since updateRequest is read here.
		String requestData = updateRequest.getRequestData();
		Log.i(TAG, "checkUpdate request="+updateRequest.getUrl()+"?"+requestData);
		Utils.writeLog(TAG+"   checkUpdate request="+updateRequest.getUrl()+"?"+requestData);
		// The URL built here equals what getRequest would return.
		requestId = httpHandler.post(updateRequest.getUrl()+"?"+requestData, null, "", 0, 
				new IAspHttpCallback(){

					@Override
					public void handleRequestError(int requestId, int errorCode) {
						Log.i(TAG, "errorCode: "+errorCode);
						for(int i=0;i<observers.size();i++){
							IUpdateObserver observer = observers.get(i);
							// The event's error code is ERROR_NETWORK; the helper's own error code
							// travels as the data argument.
							observer.handleEvent(Event.CHECK_UPDATE, StatusCode.PROCESS_FAILED, ErrorCode.ERROR_NETWORK, errorCode);
						}
					}

					@Override
					public void handleRequestComplete(int requestId,
							int statusCode, Hashtable headerFields,
							InputStream input, int contentLength) {
						boolean result = false;

						int status;
						int errorcode;

						if(null!=input){
        					// The body is decoded as GBK into a String for logging, then turned
        					// back into bytes with the platform default charset for parsing.
        					String response = Utils.generateString(input, "GBK");
        					Log.i(TAG, "response="+response);
        					Utils.writeLog(TAG+"   checkUpdate response="+response);

							InputStream responseInputStream = new ByteArrayInputStream(response.getBytes());

							result = parseUpdateResponse(responseInputStream);
						}else{
							Log.i(TAG, "input is null");
						}

						// A null body or a failed parse gives PROCESS_FAILED with ERROR_PARSE_XML.
						// A parsed reply with a first row gives UPDATE_AVAILABLE. A parsed reply
						// with row_count 0 or no rows gives NO_UPDATE.
						if(!result){
							status = StatusCode.PROCESS_FAILED;
							errorcode = ErrorCode.ERROR_PARSE_XML;
						}else{
							if(null!=updateResponse){
								status = StatusCode.UPDATE_AVAILABLE;
								errorcode = ErrorCode.NO_ERROR;
							}else{
								status = StatusCode.NO_UPDATE;
								errorcode = ErrorCode.NO_ERROR;
								// Replaces null so that getNewVersionUpdateInfo returns an object
								// after any successful check.
								updateResponse = new UpdateInfoResponse();
							}
						}

						for(int i=0;i<observers.size();i++){
							IUpdateObserver observer = observers.get(i);
							// No payload is sent; observers fetch the result through
							// getNewVersionUpdateInfo.
							observer.handleEvent(Event.CHECK_UPDATE, status, errorcode, null);
						}
					}

		});
		return 0;
	}

	@Override
	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	@Override
	public UpdateInfoResponse getNewVersionUpdateInfo() {
		return updateResponse;
	}

	@Override
	public void removeObserver(IUpdateObserver observer) {
		synchronized(observer){
			observers.remove(observer);
		}
	}

	@Override
	public void setUpdateInfo(UpdateInfoRequest currentVersionInfo) {
		updateRequest = currentVersionInfo;
	}

	@Override
	public int startUpdate(String filePath) {
		// Without a response from a check, the download is reported as failed with
		// ERROR_PARSE_XML.
		if(updateResponse!=null){
			String fileName = updateResponse.getFileName();
			// isInsideDir runs first, so a file name such as ../x.apk is rejected before ensureDir
			// clears or creates the directory.
			if(isInsideDir(filePath, fileName) && ensureDir(filePath, fileName)){
				// Example: directory /sdcard/upd and file a.apk give /sdcard/upd/a.apk, and a
				// trailing slash is not doubled.
				if(!filePath.endsWith("/"))
					filePath += "/";
				filePath += fileName;
				// The package comes from pkgUrl, which the handler fills from version_url, not
				// from download_url.
				requestId = httpHandler.downloadFile(updateResponse.getPkgUrl(), null, filePath, 
						new IAspHttpCallbackEx(){

							@Override
							public void handleDownloadFileFinish(int requestId,
									String filePath) {
								for(int i=0;i<observers.size();i++){
									IUpdateObserver observer = observers.get(i);
									observer.handleEvent(Event.DOWNLOAD, StatusCode.DOWNLOAD_SUCCESS, ErrorCode.NO_ERROR, filePath);
								}
							}

							@Override
							public void handleProgressChanged(int requestId,
									int downByte, int totalByte) {
								// Widened to long before multiplying so large sizes do not
								// overflow int; e.g. 5,000,000 of 20,000,000 bytes gives 25.
								int precent = (int) (downByte * 100L / totalByte);
								for(int i=0;i<observers.size();i++){
									IUpdateObserver observer = observers.get(i);
									// For progress events, the error code slot carries the percent
									// and data carries the byte count.
									observer.handleEvent(Event.DOWNLOAD, StatusCode.DOWNLOAD_PROGRESS_CHANGE, precent, downByte);
								}
							}

							@Override
							public void handleRequestComplete(int requestId,
									int statusCode, Hashtable headerFields,
									InputStream input, int contentLength) {
								
							}

							@Override
							public void handleRequestError(int requestId,
									int errorCode) {
								for(int i=0;i<observers.size();i++){
									IUpdateObserver observer = observers.get(i);
									observer.handleEvent(Event.DOWNLOAD, StatusCode.PROCESS_FAILED, ErrorCode.ERROR_NETWORK, errorCode);
								}
							}

							@Override
							public void handleRequestHeaders(int requestId,
									int contentLength, Hashtable headerFields) {
								
							}

				});
			}else{
				for(int i=0;i<observers.size();i++){
					IUpdateObserver observer = observers.get(i);
					// Sent when the file name resolves outside the directory or the directory
					// cannot be created.
					observer.handleEvent(Event.DOWNLOAD, StatusCode.PROCESS_FAILED, ErrorCode.ERROR_DIR_UNAVALABLE, null);
				}
			}
		}else{
			for(int i=0;i<observers.size();i++){
				IUpdateObserver observer = observers.get(i);
				observer.handleEvent(Event.DOWNLOAD, StatusCode.PROCESS_FAILED, ErrorCode.ERROR_PARSE_XML, null);
			}
		}
		return 0;
	}

	/**
	 * Returns true whenever parsing completes, even with no rows. updateResponse is set only when
	 * row_count is nonzero and at least one row exists, and then it is the first row.
	 */
	private boolean parseUpdateResponse(InputStream input){
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		// Needed because the handler matches on localName, which a parser without namespace
		// support may leave empty.
		saxFactory.setNamespaceAware(true);
		try {  
            // 解析器  
            SAXParser parser = saxFactory.newSAXParser();  
            // 设置内容处理器  
            UpdateInfoHandler updateHandler = new UpdateInfoHandler(); 
            parser.parse(input, updateHandler);
            
            int updateCount = updateHandler.getUpdateCount();
            if (updateCount != 0){
            	List<UpdateInfoResponse> updateinfos = updateHandler.getUpdateInfo();
            	if(null!=updateinfos){
            		updateResponse = updateinfos.get(0);
            	}
            }

            return true;
        } catch (ParserConfigurationException e) {  
        	e.printStackTrace();
        } catch (SAXException e) { 
        	e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		} 
		return false;
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
	 * a sibling such as /data/upd2 from counting as inside /data/upd. A null fileName becomes the
	 * text null through String.valueOf.
	 */
	private boolean isInsideDir(String dirPath, String fileName){
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath, String.valueOf(fileName)).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes each direct entry of an existing directory so it holds only the new package;
	 * File.delete fails on non-empty subdirectories, so they remain. A missing directory is
	 * created along with its parents, and only a failed creation returns false.
	 */
	private boolean ensureDir(String filePath, String fileName){
		File fileDest = new File(filePath);
		if (fileDest.exists()) {
			File[] fileList = fileDest.listFiles();
			for (File file : fileList) {
				file.delete();
			}
		} else {
			if (!fileDest.mkdirs()) {
				return false;
			}
		}
		return true;
	}
}
