/*
 * Base class for one asynchronous request. Subclasses implement run, report through callback, and
 * check isCancel. cancel sets the flag and at once tells the end listener, so the handler can drop
 * the request before run stops.
 */
package com.zentezo.platform.android.http;

import com.zentezo.platform.android.log.Logger;
import com.zentezo.platform.http.IAspHttpCallback;
import com.zentezo.platform.log.ILogger;

/** 一个异步请求的执行体，在自己的线程里运行；取消后不再回调 */
public abstract class HttpExecutor implements Runnable {
	protected int requestId;
	protected IAspHttpCallback callback;
	/**
	 * Volatile, so a run on another thread sees a cancel set elsewhere.
	 */
	protected volatile boolean isCancel;
	protected ILogger log = Logger.getInstance();
	private OnExecuteEndListener endListener;

	public HttpExecutor(int requestId, String data, IAspHttpCallback callback) {
		this.requestId = requestId;
		this.callback = callback;
	}

	public abstract void run();

	/**
	 * 取消后请求对处理器而言已结束，随即移出队列
	 */
	public void cancel() {
		isCancel = true;
		if (endListener != null) {
			endListener.onExecuteEnd(requestId);
		}
	}

	public int getId() {
		return requestId;
	}

	public void setOnExecuteEndListener(OnExecuteEndListener listener) {
		endListener = listener;
	}

}
