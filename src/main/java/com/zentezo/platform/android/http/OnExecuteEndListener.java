/*
 * Called with the id of a request that has ended or been cancelled.
 */
package com.zentezo.platform.android.http;

/** 请求执行结束的通知，处理器据此把它移出队列 */
public interface OnExecuteEndListener {

	public void onExecuteEnd(int requestId);

}
