/*
 * XStream request bean serialized under the "request" root. It carries IMSI, the public key and
 * sid on top of the BaseReq fields.
 */
package com.zentezo.g3wlan.client.smart.mac;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("request")
public class ReqApplySecCertReq extends BaseReq {
	private String IMSI;

	private String pubkey;

	private String sid;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getPubkey() {
		return pubkey;
	}

	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}

	public String getIMSI() {
		return IMSI;
	}

	public void setIMSI(String iMSI) {
		IMSI = iMSI;
	}

}
