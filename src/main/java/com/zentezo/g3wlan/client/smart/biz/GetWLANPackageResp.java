/*
 * Response holding the current and the next WLANPackage on top of the BaseResponse fields; the
 * setters only store the values.
 */
package com.zentezo.g3wlan.client.smart.biz;

public class GetWLANPackageResp extends BaseResponse {

	private WLANPackage curPackage;

	private WLANPackage nextPackage;

	public WLANPackage getCurPackage() {
		return curPackage;
	}

	public void setCurPackage(WLANPackage curPackage) {
		this.curPackage = curPackage;
	}

	public WLANPackage getNextPackage() {
		return nextPackage;
	}

	public void setNextPackage(WLANPackage nextPackage) {
		this.nextPackage = nextPackage;
	}

}
