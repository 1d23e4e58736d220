/*
 * Single-method listener that receives an event type, a response header, a payload and a
 * caller-supplied argument.
 */
package com.zentezo.g3wlan.client.smart.biz;

public interface ICallback {

	public void notifyEvent(String type, ResponseHeader header, Object data,
			Object notifyArg);

}
