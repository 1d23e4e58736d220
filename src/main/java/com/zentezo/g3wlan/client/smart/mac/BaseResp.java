/*
 * Holds the shared part of responses, a numeric result and an error message. toString prints both,
 * and subclasses append their own fields.
 */
package com.zentezo.g3wlan.client.smart.mac;

/** 响应消息的公共部分：result(结果码)与errormsg */
public class BaseResp {
	private int result;
	private String errormsg;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrormsg() {
		return errormsg;
	}

	@Override
	public String toString() {
		return "result=" + result + ",errormsg=" + errormsg;
	}

}
