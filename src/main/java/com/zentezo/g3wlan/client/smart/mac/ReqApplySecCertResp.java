/*
 * Maps a "response" element through XStream, adding the cert text to the shared result and
 * message.
 */
package com.zentezo.g3wlan.client.smart.mac;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** 申请安全证书响应消息 */
@XStreamAlias("response")
public class ReqApplySecCertResp extends BaseResp {
	private String cert;

	public String getCert() {
		return cert;
	}

	@Override
	public String toString() {
		return super.toString() + ",cert=" + cert;
	}

}
