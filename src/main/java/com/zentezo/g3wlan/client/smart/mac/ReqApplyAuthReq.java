/*
 * XStream request bean. The "request" alias makes it serialize as a <request> root holding IMSI
 * and sidSignature next to the fields inherited from BaseReq.
 */
package com.zentezo.g3wlan.client.smart.mac;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("request")
public class ReqApplyAuthReq extends BaseReq {
	private String IMSI;
	private String sidSignature;

	public String getSidSignature() {
		return sidSignature;
	}

	public void setSidSignature(String sidSignature) {
		this.sidSignature = sidSignature;
	}

	public String getIMSI() {
		return IMSI;
	}

	public void setIMSI(String iMSI) {
		IMSI = iMSI;
	}

}
