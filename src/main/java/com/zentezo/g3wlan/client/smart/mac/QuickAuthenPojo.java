/*
 * Holds a quick authentication response with oid, result and error message, all as strings. Only
 * the result is readable.
 */
package com.zentezo.g3wlan.client.smart.mac;

/** macbpss快速认证接口的响应：oid、result(结果码)、errormsg */
public class QuickAuthenPojo {
	private String oid;
	private String result;
	private String errormsg;

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

}
