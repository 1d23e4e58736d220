/*
 * XStream reply bean for the "response" root element. It adds MSISDN, a numeric status and
 * statusmsg to the BaseResp fields. status stays 0 when the reply leaves it out.
 */
package com.zentezo.g3wlan.client.smart.mac;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** 请求认证响应消息 */
@XStreamAlias("response")
public class ReqApplyAuthResp extends BaseResp {
	private String MSISDN;
	private int status;
	private String statusmsg;

	public String getMSISDN() {
		return MSISDN;
	}

	public void setMSISDN(String mSISDN) {
		MSISDN = mSISDN;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusmsg() {
		return statusmsg;
	}

	public void setStatusmsg(String statusmsg) {
		this.statusmsg = statusmsg;
	}

	@Override
	public String toString() {
		// Output starts with BaseResp's own text, then appends ",name=value" for each field here,
		// for example ",MSISDN=null,status=0,statusmsg=null" when nothing was parsed.
		StringBuffer bf = new StringBuffer();
		bf.append(super.toString());

		bf.append(",MSISDN=" + MSISDN);
		bf.append(",status=" + status);
		bf.append(",statusmsg=" + statusmsg);
		return bf.toString();
	}

}
