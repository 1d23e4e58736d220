/*
 * Contract for an update service that runs asynchronously. Callers register observers and call
 * setUpdateInfo, then checkUpdate; after an update is reported they call startUpdate. Every
 * outcome reaches observers as an event with a StatusCode and an ErrorCode.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public interface IUpdate {
	
	public static interface StatusCode {
		/**业务处理成功*/
		public final static int DOWNLOAD_SUCCESS = 1;
		/**下载进度发生变化*/
		public final static int DOWNLOAD_PROGRESS_CHANGE = 2;
		/**业务处理失败*/
		public final static int PROCESS_FAILED = 0;
		/**有最新版本可升级*/
		public final static int UPDATE_AVAILABLE = 3;
		/**没有最新版本可升级*/
		public final static int NO_UPDATE = 4;
	}
	
	public static interface ErrorCode {
		/**无错误*/
		public final static int NO_ERROR = 0;
		/**网络错误*/
		public final static int ERROR_NETWORK = 1;
		/**解析数据错误*/
		public final static int ERROR_PARSE_XML = 2;
		/**目录不可用*/
		public final static int ERROR_DIR_UNAVALABLE = 3;
	}

	public boolean addObserver(IUpdateObserver observer);
	
	public void removeObserver(IUpdateObserver observer);

	public void setUpdateInfo(UpdateInfoRequest version);

	public int cancelUpdate();
	
	public int checkUpdate();
		
	/**
	 * filePath names a directory; the file name comes from the last check response.
	 */
	public int startUpdate(String filePath);

	public DownloadInfo getDownloadInfo();

	public UpdateInfoResponse getNewVersionUpdateInfo();
}
