/*
 * Binder stub for IEasyService that forwards remote calls to G3WLANService. Login state is fetched
 * fresh on every call and cached in mState, and package names are added to or removed from the
 * service's set, with null or empty names ignored.
 */
package com.zentezo.g3wlan.client.smart;

import android.os.RemoteException;

public class EasyServiceManager extends IEasyService.Stub {
	private G3WLANService mContext;
	private int mState;

	public EasyServiceManager(G3WLANService context) {
		mContext = context;
	}
	
	public void setState(int state) {
		mState = state;
	}	
	
	@Override
	public int getLoginState() throws RemoteException {
		setState(mContext.getLoginState());
		return mState;
	}
	
	@Override
	public void setPackageName(String packageName) throws RemoteException {
		if (packageName != null && packageName.length() > 0) {
			mContext.addPackageNameSet(packageName);
		}
	}
	
	@Override
	public void deletePackageName(String packageName) throws RemoteException {
		if (packageName != null && packageName.length() > 0) {
			mContext.deletePackageNameSet(packageName);
		}
		
	}

	
}
