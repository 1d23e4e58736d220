/*
 * Holds a response header: a numeric code and a message, of which only the code is readable.
 */
package com.zentezo.g3wlan.client.smart.biz;

/** 小区服务响应的header：returnCode(0为成功)与errorMessage */
public class ResponseHeader {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
