/*
 * Downloads a URL to a local file on a new thread through URLConnection and reports progress,
 * completion or failure to an extended callback. downloadFile shares the request counter and
 * executor map with the inherited handler. It returns -1, starting nothing, when the target's
 * parent directory does not exist.
 */
package com.zentezo.platform.android.http;

import com.zentezo.platform.http.IAspHttpCallbackEx;
import com.zentezo.platform.http.IAspHttpEx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class HttpDownloadHandler extends HttpClientHandler implements IAspHttpEx {
	
	private final int BUFFER_SIZE = 1024;

	@Override
	public int downloadFile(String url, Hashtable header,
			String path, IAspHttpCallbackEx callback) {
		// The counter is advanced before use, so a counter of 4 yields id 5.
		requestId ++;
		File file = new File(path);
		if (file.getParentFile().exists()) {
		    HttpExecutor executor = new DownloadExecutor(requestId, url, path,callback);
		    addToQueue(executor);
		    new Thread(executor).start();
		    return requestId;
		}
		return -1;
		
	}
	
	class DownloadExecutor extends HttpExecutor {
		
		private String fileUrl;
		private String filePath;
		private IAspHttpCallbackEx callback;
		
		/**
		 * The callback is kept here with its extended type so that run can call the
		 * download-specific methods.
		 */
		public DownloadExecutor(int requestId, String fileUrl, String filePath, IAspHttpCallbackEx callback) {
			super(requestId, null, callback);
			this.fileUrl = fileUrl;
			this.filePath = filePath;
			this.callback = callback;
		}
		
		public void run() {
			BufferedOutputStream output = null;
			BufferedInputStream input = null;
			try {
				URL url = new URL(fileUrl);
				
				URLConnection connection = url.openConnection();
				input = new BufferedInputStream(connection.getInputStream());
				// The size the server announces; -1 when it announces none, in which case no progress
				// is reported.
				int total = connection.getContentLength();
				System.out.println("total size2 = "+ total);
				// FileOutputStream replaces any existing file at filePath.
				FileOutputStream fos = new FileOutputStream(filePath);
				output = new BufferedOutputStream(fos, BUFFER_SIZE);
				int len;
				byte[] data = new byte[BUFFER_SIZE];
				int received = 0;
				while((len = input.read(data, 0, BUFFER_SIZE)) >= 0){
					output.write(data, 0, len);
					received += len;
					// Progress stops one step short of the end: with total 2500 and full 1024-byte
					// reads it reports 1024 and 2048, and the read that reaches 2500 is left to
					// handleDownloadFileFinish.
					if (received < total && !isCancel) {
						callback.handleProgressChanged(requestId, received, total);
					}
				}
				output.flush();
				if (!isCancel) {
					callback.handleDownloadFileFinish(requestId, filePath);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Errors reach the callback even after cancellation, unlike progress and finish.
				callback.handleRequestError(requestId, -1);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}

}
