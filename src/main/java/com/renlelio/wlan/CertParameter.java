package com.renlelio.wlan;

/**
 * @fileName: CertParameter.java
 * @packageName: com.renlelio.wlan
 * @function: This class defines the external parameters of the interface sdk.
 */
public class CertParameter {

	/**
	 * Status code set by MMClientSDK.prepareApplySecCert; 0 on success, and any field a failing
	 * step never reached stays null.
	 */
	private int result;

	private String strSID;

	private String strPubkey;

	private String strImsi;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getStrSID() {
		return strSID;
	}

	public void setStrSID(String strSID) {
		this.strSID = strSID;
	}

	public String getStrPubkey() {
		return strPubkey;
	}

	public void setStrPubkey(String strPubkey) {
		this.strPubkey = strPubkey;
	}

	public String getStrImsi() {
		return strImsi;
	}

	public void setStrImsi(String strImsi) {
		this.strImsi = strImsi;
	}
}
