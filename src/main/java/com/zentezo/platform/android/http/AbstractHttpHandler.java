/*
 * Base for HTTP handlers that keeps a request id counter, headers added to every request, and a
 * map from id to running executor so that cancel can reach it.
 */
package com.zentezo.platform.android.http;

import com.zentezo.platform.android.log.Logger;
import com.zentezo.platform.http.IAspHttp;
import com.zentezo.platform.log.ILogger;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHttpHandler implements IAspHttp, OnExecuteEndListener {
	protected final String PREFIX_HTTPS = "https";
	protected int requestId;
	protected Map<Integer, HttpExecutor> executors;
	protected Map<String, String> mHeaders;
	protected ILogger log = Logger.getInstance();
	
	public AbstractHttpHandler() {
		requestId = 0;
		executors = new HashMap<Integer, HttpExecutor>();
	}
	
	@Override
	public void cancel(int requestId) {
		HttpExecutor executor = executors.get(requestId);
		if (executor != null) {
			executor.cancel();
		}
	}

	@Override
	public boolean setHeader(String key, String value) {
		if (mHeaders == null) {
			mHeaders = new HashMap<String, String>();
		}
		mHeaders.put(key, value);
		return true;
	}
	
	@Override
	public void removeHeader(String key) {
		
		if ( mHeaders!=null )
			mHeaders.remove(key);
		
	}
	
	/**
	 * Registers this handler as the end listener so that onExecuteEnd drops the executor from the
	 * map once it reports completion; cancel with an id not in the map does nothing.
	 */
	protected void addToQueue(HttpExecutor executor) {
		executor.setOnExecuteEndListener(this);
		executors.put(executor.getId(), executor);
	}
	
	@Override
	public void onExecuteEnd(int requestId) {
		executors.remove(requestId);
	}

}
