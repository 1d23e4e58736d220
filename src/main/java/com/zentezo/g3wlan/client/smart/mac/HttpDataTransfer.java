/*
 * Sends a string body by HTTP POST and returns the response text when the status is 200, or null
 * otherwise.
 */
package com.zentezo.g3wlan.client.smart.mac;

import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDataTransfer {

	private HttpURLConnection httpConn = null;
	private String response = null;	
	
	/**
	 * Redirects are not followed, so a 3xx reply returns null. Connect and read each time out
	 * after 15 seconds. Any exception also returns null, logged through Utils.writeLog. The last
	 * result is also held in the response field.
	 */
	public String sendDataPost(String urlStr, String sendData) {
		try {
			httpConn = (HttpURLConnection) new URL(urlStr).openConnection();
			// setFollowRedirects is static, so this changes the default for every
			// HttpURLConnection later created in the process.
			HttpURLConnection.setFollowRedirects(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setReadTimeout(15000);
			httpConn.setConnectTimeout(15000);
			httpConn.setRequestProperty("Accept-Charset", "utf-8");
			httpConn.setRequestProperty("Content-Type", "html/xml");
			httpConn.setRequestProperty("User-Agent", "");
			httpConn.setInstanceFollowRedirects(false);
		    httpConn.setRequestMethod("POST");
			httpConn.connect();
			//建立输出流，并写入数据
			OutputStream outputStream = httpConn.getOutputStream();
			DataOutputStream dout = new DataOutputStream(outputStream);
			// getBytes() encodes the body in the platform default charset, regardless of the
			// Accept-Charset header.
			dout.write(sendData.getBytes());
			dout.flush();
			dout.close();
			// 获得响应状态
			response = null;
			int rspCode = httpConn.getResponseCode();
			Log.i("HttpDataTransfer", "POST response code: "+rspCode);
			Utils.writeLog("HttpDataTransfer POST response code: " + rspCode);
			
		    if (rspCode == 200) {
				// 获得返回数据
		    	BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "utf-8"));
		    	StringBuffer rspBuf = new StringBuffer();
				String strLine = "";
				while ((strLine = br.readLine()) != null) {
					// Every line gets "\r\n" appended, so the returned text ends with a line
					// break.
					rspBuf.append(strLine + "\r\n");
				}
				this.response = rspBuf.toString();
				Log.i("HttpDataTransfer", "Response of SendDataPost(): "+response);
				br.close();
			} 
		} catch (Exception e) {
			response = null;
			Utils.writeLog("HttpDataTransfer sendDataPost exception: " + e.getMessage());
			e.printStackTrace();
		} finally{
			try {
				// For error statuses getInputStream can throw; the catch still disconnects the
				// connection.
				httpConn.getInputStream().close();
				httpConn.disconnect();
			} catch (Exception e) {
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
		}
		
		return response;
	}
}
