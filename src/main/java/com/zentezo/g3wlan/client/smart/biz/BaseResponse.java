/*
 * Holds the common part of service responses: an error flag, a result code and a description. Only
 * the result code can be read back.
 */
package com.zentezo.g3wlan.client.smart.biz;

/** WlanService响应的公共部分：是否出错、结果码与结果描述 */
public class BaseResponse {
	private boolean error;
	private String resultCode;
	private String resultDesc;

	public void setError(boolean error) {
		this.error = error;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

}
