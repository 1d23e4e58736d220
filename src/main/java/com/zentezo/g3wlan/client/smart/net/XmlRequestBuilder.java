/*
 * Starts every portal request document: createRequestHeaderXML adds the root element to an empty
 * dom4j document and fills its requestHeader with a sequence id, a version, a timestamp, the
 * terminal type, the caller's mobile number, device identifiers from TelephonyManager, and OS and
 * app details. The root element is returned so the caller can append its own requestBody next to
 * the header.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.util.Random;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 用来创建xml请求头
 * 
 */
public class XmlRequestBuilder {

	private static final String ROOT = "root";

	private static final String REQUEST_HEADER = "requestHeader";
	private static final String SEQUENCE = "sequence";
	private static final String VERSION = "version";
	private static final String TIMESTAMP = "timestamp";
	private static final String TERMINAL_TYPE = "terminalType";
	private static final String MOBILE_NO = "mobileNo";
	private static final String IMSI = "imsi";
	private static final String IMEI = "imei";
	private static final String UA = "ua";
	private static final String OS_PLATFORM = "osPlatform";
	private static final String OS_VERSION = "osVersion";
	private static final String APP_VERSION = "appVersion";
	private static final String APP_NAME = "appName";

	/**
	 * Every header built here reports this fixed terminal type.
	 */
	private static final String terminalType = "Mobile";

	/**
	 * 创建root元素及requestHeader
	 * 
	 * @param c
	 * @return root元素
	 */
	public static Element createRequestHeaderXML(Document document,String mobileNo, Context c) {
		// A new Random per call is used only for the sequence suffix.
		Random random = new Random();
		
		// The document is expected to have no root yet; the header is always the first child of
		// root.
		Element root = document.addElement(ROOT);
		Element rh = root.addElement(REQUEST_HEADER);

		int id = Math.abs(random.nextInt());
		// The sequence is the current milliseconds followed by the random id with no separator,
		// e.g. 1000 and 42 give "100042", so lengths vary between calls.
		rh.addElement(SEQUENCE).addText(System.currentTimeMillis() + "" + id);
		// 版本号
		rh.addElement(VERSION).addText("1.0.0");
		// "yyyy-MM-dd HH:mm:ss" 时间格式
		rh.addElement(TIMESTAMP).addText(Utils.formatTime(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
		// 设备类型
		rh.addElement(TERMINAL_TYPE).addText(terminalType);
		// 用户号码
		rh.addElement(MOBILE_NO).addText(mobileNo);
		// The telephony service supplies the IMSI and IMEI values written below.
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// IMSI号
		rh.addElement(IMSI).addText(Utils.getImsi(tm));
		// IMEI号
		rh.addElement(IMEI).addText(Utils.getImei(tm));
		// 设备型号
		rh.addElement(UA).addText(Utils.getModel());
		// 操作系统平台
		rh.addElement(OS_PLATFORM).addText(Utils.getOsPlatform());
		// 操作系统版本
		rh.addElement(OS_VERSION).addText(Utils.getOsVersion());
		// 应用程序版本
		rh.addElement(APP_VERSION).addText(Utils.getVersion(c));
		// 应用程序名称
		rh.addElement(APP_NAME).addText("EasyWLAN");

		// The caller adds the requestBody to this element and serialises the whole document.
		return root;

	}
}
