/*
 * Static helpers for an Android WLAN client: building Wi-Fi configurations from scan results,
 * reading and writing two separate preference stores, creating progress and choice dialogs,
 * reading cell, SIM and device identifiers, counting mobile and WLAN traffic, Base64 encoding and
 * decoding, and rewriting portal login URLs. Scan results pass through getScanResultSecurity into
 * setupSecurity, which fills a fresh WifiConfiguration. getNetStat picks, by API level, between
 * reflective TrafficStats calls and parsing the kernel's per-interface counter file. The encode
 * alphabet and the decode table filled in the static initializer must agree with each other. Apart
 * from the static string fields, every other method works only on its arguments and platform
 * services.
 */
package com.zentezo.g3wlan.client.smart.utils;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.R;
import com.zentezo.g3wlan.client.smart.RewriteDialog;
import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;
import com.zentezo.g3wlan.client.smart.pojo.MScanResult;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * 通用功能工具类
 */
public class Utils {
	/**
	 * Security tokens searched for inside a ScanResult capabilities string. OPEN is the fallback
	 * label when none is found, and setupSecurity also accepts it.
	 */
	private static final String EAP = "EAP";
	private static final String PSK = "PSK";
	private static final String WEP = "WEP";
	public static final String OPEN = "Open";
	
	/**
	 * Kernel per-interface byte counter file read by getNetStatFromFile. Trimmed lines starting
	 * with a WIFI_DEV name feed the WLAN slots, and those starting with a CELL_DEV name feed the
	 * mobile slots.
	 */
	private static final String DEV_FILE = "/proc/self/net/dev";
	private static final String WIFI_DEV = "tiwlan0";
	private static final String WIFI_DEV_V7 = "eth0";
	private static final String CELL_DEV = "rmnet0";
	private static final String CELL_DEV_PDP = "pdp0";
	private static final String CELL_DEV_PPP = "ppp0";
	
	public static final int TYPE_IN = 0;
	public static final int TYPE_OUT = 1;
	
	public static final String CONSTANT_DEFAULT_VERSION = "1.0.0";
	
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_CELL = 1;
	
	private static String LOG_FILE = "/sdcard/easywlan.log";
	private static String LOG_TIME_FILE = "/sdcard/g3wlan_time.log";
	private static String LOG_TIME_FILE1 = "/sdcard/easy_time.log";
	private static String DEFAULT_ENCODE = "UTF-8";
	private static final String PREFERENCE_MAIN = "g3wlan_pref";
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * 将输入流中内容返回为字符串 如果此时编码为null，则直接返回DEFAULT_ENCODE 编码
	 */
	public static String generateString(InputStream is, String encoding) {
		// Reads line by line, so every line in the result, including the last, ends with "\r\n"
		// whatever the source's own line endings were. An unsupported encoding name falls back to
		// the platform default charset instead of failing.
		InputStreamReader istream = null;
		try {
			if ( encoding == null ) {
				encoding = DEFAULT_ENCODE;
			}
			istream = new InputStreamReader(is,encoding);
		} catch (UnsupportedEncodingException e) {
			istream = new InputStreamReader(is);
		}
		BufferedReader br = new BufferedReader(istream);
		StringBuffer sb = new StringBuffer();
		String s = "";
		try {
			while ((s = br.readLine()) != null) {
				sb.append(s + "\r\n");
			}
		} catch (IOException e) {
			// An I/O error mid-read is only printed, so the caller gets whatever lines were read
			// before it.
			e.printStackTrace();
		} finally {
			// Both the raw stream and its reader are closed here, so the caller must not reuse the
			// stream after this call.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Unlike generateString, this copies characters in 1024-char chunks without touching line
	 * endings. A null stream yields the empty string.
	 */
	public static String inputStream2String(InputStream is, String encoding) {
		String returnString = "";
		if ( is != null ) {
	        BufferedReader in = null;
	        try {
	        	if ( encoding == null ) {
	        		encoding = DEFAULT_ENCODE;
				}
	        	in = new BufferedReader(new InputStreamReader(is,encoding));
				StringBuffer rsp_buf = new StringBuffer();
				int n = 1024;
				char[] bs = new char[n];
				int read = 0;
				String temp;

				do {
					// read returns -1 at end of stream and may fill fewer than n chars, so only
					// the first read characters of the buffer are appended on each pass.
					read = in.read(bs, 0, n);
					if (read > 0) {
						temp = new String(bs, 0, read);
						rsp_buf.append(temp);
					}
				} while (read != -1);
				returnString= rsp_buf.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if ( in != null ) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if ( is != null ) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
        return returnString;
	}
	
	/**
	 * 创建一个带选择的对话框
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            标题
	 * @param msg
	 *            内容信息
	 * @param messageIsCenter
	 *            内容居中
	 * @param button1_text
	 *            确定按钮显示字符串
	 * @param button2_text
	 *            取消按钮显示字符串
	 * @param onButtonListener
	 *            选择事件
	 * @return 返回对话框对象
	 */
	public static Dialog createDialogWithChoice(Context context, String title,
			String msg, boolean messageIsCenter, String button1_text,
			String button2_text,
			OnButtonClickListener onButtonListener) {
		// The RewriteDialog is filled through its setters and only then turned into a Dialog by
		// alertDialog together with onButtonListener; resume() is called before any setter.
		RewriteDialog dialog = new RewriteDialog();
		dialog.resume();
		dialog.setMessage(msg);
		//确定按钮
		dialog.setButton1_text(button1_text);
		//取消按钮
		dialog.setButton2_text(button2_text);
		dialog.setTitle(title);
		dialog.setMessageIsCenter(messageIsCenter);
		Dialog alert = dialog.alertDialog(context, onButtonListener);
		// Not cancelable, so the back key does not dismiss it.
		alert.setCancelable(false);
		return alert;
	}
	
	/**
	 * 创建一个进度对话框，内容按HTML显示
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param buttonText
	 * @param button_event
	 * @return
	 */
	public static Dialog createProgressDialog(Context context, String title,
			String content, String buttonText,
			View.OnClickListener button_event) {
		// Uses the full-height style and the single-line progress_dialog layout. This variant
		// never calls setCancelable, so it keeps Dialog's default of being cancelable.
		final Dialog root = new Dialog(context, R.style.FullHeightDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogv = inflater.inflate(R.layout.progress_dialog, null);
		TextView alert_title = (TextView) dialogv.findViewById(R.id.alert_title);
		TextView tip_text = (TextView) dialogv.findViewById(R.id.tip_text);
		Button button1 = (Button) dialogv.findViewById(R.id.button1);
		
		alert_title.setText(title);
		// Html.fromHtml renders tags such as <br> or <font> in content. The overload taking a
		// cancelable flag sets the same text as plain text instead.
		tip_text.setText(Html.fromHtml(content));
		
		// Both text and listener are needed before the button is shown. With either missing, the
		// button keeps the visibility declared in the layout.
		if (button_event != null && buttonText != null) {
			button1.setText(buttonText);
			button1.setVisibility(View.VISIBLE);
			button1.setOnClickListener(button_event);
		}
		root.setContentView(dialogv);
		
		return root;
	}
    
	/**
	 * 创建一个三行的进度对话框，progress_num指定正在进行的行
	 * 
	 * @param context
	 * @param title
	 * @param content1
	 * @param content2
	 * @param content3
	 * @param progress_num
	 * @param buttonText
	 * @param button_event
	 * @return
	 */
	public static Dialog createProgressDialog2(Context context, String title,
			String content1, String content2, String content3, int progress_num, String buttonText,
			View.OnClickListener button_event) {
		// Shows three caller-supplied step texts. A progress_num from 1 to 3 marks that step in
		// red and shows only its spinner.
		final Dialog root = new Dialog(context, R.style.FullHeightDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogv = inflater.inflate(R.layout.progress_dialog2, null);
		TextView alert_title = (TextView) dialogv.findViewById(R.id.alert_title);
		TextView tip_text1 = (TextView) dialogv.findViewById(R.id.tip_text1);
		TextView tip_text2 = (TextView) dialogv.findViewById(R.id.tip_text2);
		TextView tip_text3 = (TextView) dialogv.findViewById(R.id.tip_text3);
		ProgressBar my_progress1 = (ProgressBar)dialogv.findViewById(R.id.my_progress1);
		ProgressBar my_progress2 = (ProgressBar)dialogv.findViewById(R.id.my_progress2);
		ProgressBar my_progress3 = (ProgressBar)dialogv.findViewById(R.id.my_progress3);
		Button button1 = (Button) dialogv.findViewById(R.id.button1);
		
		alert_title.setText(title);
		tip_text1.setText(content1);
		tip_text2.setText(content2);
		tip_text3.setText(content3);
		// Any progress_num other than 1, 2 or 3 leaves every text in its default colour and every
		// spinner at its layout visibility.
		if(progress_num == 1){
			tip_text1.setTextColor(Color.RED);
			my_progress1.setVisibility(View.VISIBLE);
			my_progress2.setVisibility(View.INVISIBLE);
			my_progress3.setVisibility(View.INVISIBLE);
		}else if(progress_num == 2){
			tip_text2.setTextColor(Color.RED);
			my_progress1.setVisibility(View.INVISIBLE);
			my_progress2.setVisibility(View.VISIBLE);
			my_progress3.setVisibility(View.INVISIBLE);
		}else if(progress_num == 3){
			tip_text3.setTextColor(Color.RED);
			my_progress1.setVisibility(View.INVISIBLE);
			my_progress2.setVisibility(View.INVISIBLE);
			my_progress3.setVisibility(View.VISIBLE);
		}
		
		if (button_event != null && buttonText != null) {
			button1.setText(buttonText);
			button1.setVisibility(View.VISIBLE);
			button1.setOnClickListener(button_event);
		}
		root.setCancelable(false);
		root.setContentView(dialogv);
		
		return root;
	}
    
	/**
	 * 创建一个进度对话框，可指定是否可取消
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param buttonText
	 * @param cancelabel
	 * @param button_event
	 * @return
	 */
	public static Dialog createProgressDialog(Context context, String title,
			String content, String buttonText, boolean cancelabel,
			View.OnClickListener button_event) {
		// Same layout and button rule as the HTML variant, but content is set as plain text and
		// the caller decides whether back can dismiss the dialog.
		final Dialog root = new Dialog(context, R.style.FullHeightDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogv = inflater.inflate(R.layout.progress_dialog, null);
		TextView alert_title = (TextView) dialogv.findViewById(R.id.alert_title);
		TextView tip_text = (TextView) dialogv.findViewById(R.id.tip_text);
		Button button1 = (Button) dialogv.findViewById(R.id.button1);
		
		alert_title.setText(title);
		tip_text.setText(content);
		
		if (button_event != null && buttonText != null) {
			button1.setText(buttonText);
			button1.setVisibility(View.VISIBLE);
			button1.setOnClickListener(button_event);
		}
		root.setCancelable(cancelabel);
		root.setContentView(dialogv);
		
		return root;
	}

	/**
	 * 创建连接步骤的进度对话框，已完成的步骤后附加对应的结果信息
	 * 
	 * @param context
	 * @param title
	 * @param content1
	 * @param content2
	 * @param content3
	 * @param progress_num
	 * @param buttonText
	 * @param button_event
	 * @return
	 */
	public static Dialog createProgressDialog(Context context, String title,
			String content1, String content2, String content3, int progress_num, String buttonText,
			View.OnClickListener button_event) {
		// Builds the three connection-step rows from string resources. Steps before progress_num
		// get their result text appended after a space, the current step turns red and shows its
		// spinner, and later steps show only the bare label.
		final Dialog root = new Dialog(context, R.style.FullHeightDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogv = inflater.inflate(R.layout.progress_dialog2, null);
		TextView alert_title = (TextView) dialogv.findViewById(R.id.alert_title);
		TextView tip_text1 = (TextView) dialogv.findViewById(R.id.tip_text1);
		TextView tip_text2 = (TextView) dialogv.findViewById(R.id.tip_text2);
		TextView tip_text3 = (TextView) dialogv.findViewById(R.id.tip_text3);
		ProgressBar my_progress1 = (ProgressBar)dialogv.findViewById(R.id.my_progress1);
		ProgressBar my_progress2 = (ProgressBar)dialogv.findViewById(R.id.my_progress2);
		ProgressBar my_progress3 = (ProgressBar)dialogv.findViewById(R.id.my_progress3);
		Button button1 = (Button) dialogv.findViewById(R.id.button1);
		
		alert_title.setText(title);
		
		// Example: progress_num 2 shows the step 1 label plus " " + content1 on row one, the red
		// step 2 label with spinner two, and the plain step 3 label; content2 and content3 are
		// ignored.
		if(progress_num == 1){
			tip_text1.setText(R.string.open_wlan_base);
			tip_text2.setText(R.string.connecting_cmcc_base);
			tip_text3.setText(R.string.logining_base);
			tip_text1.setTextColor(Color.RED);
			my_progress1.setVisibility(View.VISIBLE);
			my_progress2.setVisibility(View.INVISIBLE);
			my_progress3.setVisibility(View.INVISIBLE);
		}else if(progress_num == 2){
			tip_text1.setText(context.getString(R.string.open_wlan_base)+ " "+ content1);
			tip_text2.setText(R.string.connecting_cmcc_base);
			tip_text3.setText(R.string.logining_base);
			tip_text2.setTextColor(Color.RED);
			my_progress1.setVisibility(View.INVISIBLE);
			my_progress2.setVisibility(View.VISIBLE);
			my_progress3.setVisibility(View.INVISIBLE);
		}else if(progress_num == 3){
			tip_text1.setText(context.getString(R.string.open_wlan_base)+ " "+ content1);
			tip_text2.setText(context.getString(R.string.connecting_cmcc_base)+ " "+ content2);
			tip_text3.setText(R.string.logining_base);
			tip_text3.setTextColor(Color.RED);
			my_progress1.setVisibility(View.INVISIBLE);
			my_progress2.setVisibility(View.INVISIBLE);
			my_progress3.setVisibility(View.VISIBLE);
		}else{
			tip_text1.setText(context.getString(R.string.open_wlan_base)+ " "+ content1);
			tip_text2.setText(context.getString(R.string.connecting_cmcc_base)+ " "+ content2);
			tip_text3.setText(context.getString(R.string.logining_base)+ " "+ content3);
			my_progress1.setVisibility(View.INVISIBLE);
			my_progress2.setVisibility(View.INVISIBLE);
			my_progress3.setVisibility(View.INVISIBLE);
		}
		
		if (button_event != null && buttonText != null) {
			button1.setText(buttonText);
			button1.setVisibility(View.VISIBLE);
			button1.setOnClickListener(button_event);
		}
		
		root.setCancelable(false);
		root.setContentView(dialogv);
		
		return root;
	}
    
	/**
	 * 开启自启动设置 不再使用
	 * 
	 * @param context
	 */
	public static void autoStartSetting(Context context) {
	}

	/**
	 * 读取默认的系统配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @return 该key的值
	 */
    public static boolean getDefaultPreferenceBoolean( Context context, String key ) {
        // Reads from the app-wide default preference store, not the private PREFERENCE_MAIN file
        // used by getPreference and setPreference, so keys written through one family cannot be
        // read through the other. A missing key reads as true here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean b = sp.getBoolean(key, true);
		return b;
    }
    
	public static int getDefaultPreferenceInt(Context context, String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key reads as 0.
		int i = sp.getInt(key, 0);
		return i;
	}
	
	public static String getDefaultPreference(Context context, String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key reads as the string "0", not null or empty.
		String s = sp.getString(key, "0");
		return s;
	}
	
	public static void setDefaultPreferenceBoolean(Context context,
			String key, boolean b) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(key, b);
		// commit writes synchronously on the calling thread, and its success result is discarded.
		edit.commit();
	}
	
	/**
	 * 设置配置信息
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */

	public static void setDefaultPreference(Context context, String key,
			String value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * 读取配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @return 该key的值
	 */
	public static int getPreferenceInt(Context context, String key,
			int defaultvalue) {
		// All getPreference and setPreference methods share the private PREFERENCE_MAIN file.
		// Reading a key with a type other than the one it was stored with makes SharedPreferences
		// throw ClassCastException.
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultvalue);
	}

	/**
	 * 读取配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @return 该key的值
	 */
	public static String getPreference(Context context, String key) {
		// A missing key reads as the empty string.
		String str = "";
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		str = prefs.getString(key, "");
		return str;
	}

	/**
	 * 读取配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param defValue
	 *            默认值
	 * @return 该key的值
	 */
	public static String getPreference(Context context, String key,
			String defValue) {
		String str = "";
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		str = prefs.getString(key, defValue);
		return str;
	}

	/**
	 * 读取配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param defValue
	 *            默认值
	 * @return 该key的值
	 */
	public static boolean getPreferenceBoolean(Context context, String key,
			boolean defValue) {
		// Returns defValue when the key is absent; the initial false is always overwritten.
		boolean b = false;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		b = prefs.getBoolean(key, defValue);
		return b;
	}

	/**
	 * 读取配置信息
	 *
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @return 该key的值
	 */
	public static boolean getPreferenceBoolean(Context context, String key) {
		// A missing key reads as false, the opposite of getDefaultPreferenceBoolean.
		boolean b = false;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		b = prefs.getBoolean(key, false);
		return b;
	}

	public static long getPreferenceLong(Context context, String key) {
		long value = 0L;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFERENCE_MAIN, Context.MODE_PRIVATE);
		// A missing key reads as 0.
		value = prefs.getLong(key, 0L);
		
		return value;
	}
	
	/**
	 * The setPreference overloads differ only in the stored type. Each replaces any earlier value
	 * under the same key, whatever its type, and commits synchronously.
	 */
	public static void setPreference(Context context, String key, long value) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(
				PREFERENCE_MAIN, Context.MODE_PRIVATE).edit();
		prefsEditor.putLong(key, value);
		prefsEditor.commit();
	}

	/**
	 * 设置配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param value
	 *            值
	 */
	public static void setPreference(Context context, String key, int value) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(
				PREFERENCE_MAIN, Context.MODE_PRIVATE).edit();
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}

	/**
	 * 设置配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param value
	 *            值
	 */
	public static void setPreference(Context context, String key, String value) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(
				PREFERENCE_MAIN, Context.MODE_PRIVATE).edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	/**
	 * 设置配置信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param value
	 *            值
	 */
	public static void setPreference(Context context, String key, boolean value) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(
				PREFERENCE_MAIN, Context.MODE_PRIVATE).edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}
	
	/**
	 * Quotes the SSID in the form WifiConfiguration expects, derives one security label from the
	 * capabilities string, and lets setupSecurity set the matching bits. No password or key is
	 * filled in.
	 */
	public static WifiConfiguration transScanResult2WifiConfig(ScanResult result) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(result.SSID);
		String encrypt = getScanResultSecurity(result);
		setupSecurity(config, encrypt);
		return config;
	}
	
	/**
	 * Same as the ScanResult overload, but reads SSID and capabilities from the app's MScanResult.
	 */
	public static WifiConfiguration transScanResult2WifiConfig(MScanResult result) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(result.SSID);
		String encrypt = getScanResultSecurity(result);
		setupSecurity(config, encrypt);
		return config;
	}
	
	/**
	 * 获取wifi配置时，将当前认证的SSID转换为开放认证的WifiConfiguration
	 * @param ssid
	 */
	public static WifiConfiguration transScanResult2WifiConfig(String ssid) {
		// Used when only an SSID is known, so the configuration is always built as open, with key
		// management NONE.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(ssid);
		setupSecurity(config, OPEN);
		return config;
	}
	
	/**
	 * Example: abc becomes "abc" with quotes added, and an already quoted "abc" is returned
	 * unchanged. Null or empty input yields the empty string rather than a pair of quotes.
	 */
	private static String convertToQuotedString(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		final int lastPos = string.length() - 1;
		if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
			return string;
		}

		return "\"" + string + "\"";
	}

	/**
	 * Tokens are tried from the end of the array, so the priority is EAP, then PSK, then WEP. For
	 * example, "[WPA2-PSK-CCMP][ESS]" gives PSK, and a string naming both EAP and PSK gives EAP.
	 * Capabilities must be non-null, or contains throws NullPointerException.
	 */
	public static String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { WEP, PSK, EAP };
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return OPEN;
	}
	
	/**
	 * Identical search over MScanResult.capabilities, so both overloads must be kept in step when
	 * the token list changes.
	 */
	public static String getScanResultSecurity(MScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { WEP, PSK, EAP };
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return OPEN;
	}
	
	/**
	 * Every bit set is cleared first, so a reused configuration keeps no flags from a previous
	 * security type. An unrecognised label leaves all of them empty.
	 */
	private static void setupSecurity(WifiConfiguration config, String security) {
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		if (TextUtils.isEmpty(security)) {
			security = OPEN;
		}

		// WEP allows both open and shared-key authentication with no key management, and transmits
		// with key slot 0.
		if (security.equals(WEP)) {
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (security.equals(PSK)) {
			// Let AccessPoint and supplicant work out what key to use
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.status = WifiConfiguration.Status.CURRENT;
		} else if (security.equals(EAP)) {
			 // EAP sets both 802.1X and WPA-EAP key management and leaves the cipher and protocol
			 // sets empty.
			 config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			 config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		} else if (security.equals(OPEN)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}
	
	public static void writeLog(String log) {
	}
	
	public static void writeLogTime1(String log) {
	}
	
	public static void writeLogTime(String log) {
	}
	
	/**
	 * 通过CellLocation获取Location，lac或cid无效时返回null
	 *
	 * @param cell
	 * @return
	 */

	public static Location getLocation(CellLocation cell) {
		// Only GsmCellLocation produces a Location; any other subclass falls through with location
		// still null. The LAC is stored as decimal text, and the CID goes through formatCid.
		if (cell == null) {
			return null;
		}
		Location location = null;
		if (cell instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cell;

			if ((gsm.getCid() == -1) || (gsm.getLac() == -1)) {
				return null;
			}
			//Mcc 对于中国来说，就为460；Mnc 为0或2代表中国移动，为1代表中国联通；Lac(LocationAreaCode) 为位置区码；Cid(CellID) 为基站编号
			location = new Location(gsm.getLac() + "", formatCid(gsm.getCid()));
		}
		return location;
	}


	/**
	 * 判断是否是广东的LAC
	 * @param cell
	 * @param ctx
	 * @return
	 * 返回值说明：true 广东LAC;false 非广东LAC
	 * 比较16进制LAC的前两位，规则取自配置项lac_gd_rule，
	 * 默认为：23,24,25,26,27,28,A5,A6,a5,a6
	 */
	public static boolean isGDLAC(CellLocation cell, Context ctx) {
		// The LAC is compared as lowercase hex. For LAC 9029 the hex text is 2345, its first two
		// characters are 23, which appears in the rule string, so the result is true. A LAC below
		// 16 has only one hex digit and always gives false.
		if (cell != null && cell instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cell;
			if ((gsm.getCid() == -1) || (gsm.getLac() == -1)) {
				return false;
			}
			//将int类型的lac转化为16进制的String类型
			String lac = Integer.toHexString(gsm.getLac());
			String lacGDRule = getPreference(ctx,"lac_gd_rule","23,24,25,26,27,28,A5,A6,a5,a6");
			writeLog("toHexString  isGDLAC:"+lac + "      lacGDRule:"+lacGDRule);
			if(lac.length()>=2&&lacGDRule!=null&&lacGDRule.length()>0){
				lac = lac.substring(0, 2);
			// The match is a substring test on the whole comma-separated rule, not a token
			// comparison. Integer.toHexString emits lowercase letters, which is what the lowercase
			// entries of the default rule match.
			if(lacGDRule.contains(lac)){
				return true;
			}
			}

		}
		return false;
	}

	/**
	 * Expects one package name per line. Surrounding whitespace is trimmed, blank lines are
	 * dropped and duplicates are kept. On an I/O error the method returns null rather than a
	 * partial list, and the stream is not closed here.
	 */
	public static List<String> initSensitivePackages(InputStream is) {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bfr = new BufferedReader(isr);
			String line = null;
			List<String> prohibitsPackages = new ArrayList<String>();
			while((line = bfr.readLine()) != null) {
				line = line.trim();
				if(line.length() > 0) {
					prohibitsPackages.add(line);
				}
			}
			return prohibitsPackages;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * The ComponentName with an empty class name serves only to obtain ctx's package name. If that
     * package is not found, the result is the empty string.
     */
    public static String getVersion(Context ctx) {
    	String version = "";
    	try {
    		ComponentName comp = new ComponentName(ctx, "");
    		PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
    				comp.getPackageName(), 0);
    		version = pinfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return version;
    }

	/**
	 * True only when the Wi-Fi network state is CONNECTED and the SSID, after
	 * WLANUtils.getHumanReadableSsid, exactly equals one of the two hard-coded names.
	 * getNetworkInfo(TYPE_WIFI) must return non-null here.
	 */
	public static boolean isCMCCConnected(ConnectivityManager mCM,
			WifiManager mWifiManager) {
		   NetworkInfo.State wifiSta = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		   if (wifiSta == NetworkInfo.State.CONNECTED) {
			    //有连接
			    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			    if(wifiInfo != null){
				    String ssid = wifiInfo.getSSID();
                    if(ssid != null) {
                        ssid = WLANUtils.getHumanReadableSsid(ssid);
                        if("CMCC".equals(ssid) || "CMCC-EASY".equals(ssid)){
                            return true;
                        }
                    }
			    }
		    }
		    return false;
	}


	/**
	 * A new SimpleDateFormat is built on each call, and the time is rendered in the device's
	 * default time zone.
	 */
	public static String formatTime(long time, String timeFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		return sdf.format(new Date(time));
	}

	/**
	 * Parses datetime with DATETIME_FORMAT and moves it to midnight at the start of the next local
	 * day. It returns true once the current time has reached that point: for any hour of day D,
	 * the answer flips to true at 00:00:00 of day D+1. Date.setDate is lenient, so the last day of
	 * a month rolls into the next month.
	 */
	public static boolean isAnotherDay(String datetime) {
		boolean flag = false;
	    SimpleDateFormat sim=new SimpleDateFormat(DATETIME_FORMAT);
		try {
			Date date = sim.parse(datetime);
			date.setDate(date.getDate() + 1);
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			long create = date.getTime();
			long currentTime = System.currentTimeMillis();
			flag = currentTime>=create;
		} catch (ParseException e) {
			// An unparsable string counts as another day, so bad input is treated like an expired
			// timestamp.
			e.printStackTrace();
			flag = true;
		}
	    return flag;
	}

	/**
	 * 跟进服务器时间类型将其转化为系统时间类型
	 * @param time   20110428171409
	 * @return   2011/04/28 17:14:09
	 */
	public static String formatTime(String time) {
		// Only a 14-character yyyyMMddHHmmss string is reformatted as yyyy/MM/dd HH:mm:ss. Null or
		// any other length is returned unchanged, and the characters are not checked to be digits.
		String formatTime = time;
		if (time != null && time.length() == 14) {
			StringBuffer sb = new StringBuffer(time.substring(0, 4));
			sb.append("/");
			sb.append(time.substring(4, 6));
			sb.append("/");
			sb.append(time.substring(6, 8));
			sb.append(" ");
			sb.append(time.substring(8, 10));
			sb.append(":");
			sb.append(time.substring(10, 12));
			sb.append(":");
			sb.append(time.substring(12));
			formatTime = sb.toString();
		}
		return formatTime;
	}

	/**
	 * 获取wlan服务器地址：以"|"或";,"分隔的第7个字段
	 * @param value
	 */
	public static String getWlanServiceUrl(String value) {
		// Replacing "|" with ";," first lets both separators split alike, so a|b|c|d|e|f|g gives
		// g. Fewer than seven fields give null. Because String.split drops trailing empty fields,
		// an empty seventh field at the end also gives null. value must be non-null.
		String url = null;
		String temp = value.replace("|", ";,");
		String[] arrayStr = temp.split(";,");
		if (arrayStr != null && arrayStr.length > 6) {
			url = arrayStr[6];
			Utils.writeLog("======>getWlanServiceUrl:" + url);
		}
		return url;
	}


	/**
	 * 获取操作系统平台
	 * @return ophone：移动 android：公版Android系统
	 */
	public static String getOsPlatform() {
		// The property is read with an empty default and lowercased, so the two marker substrings
		// match in any case. Without the property, the result is "android".
		String os_platform = "android";
		String platform_version = SystemProperties.get("apps.setting.platformversion","");
		platform_version = platform_version.toLowerCase();
		if(platform_version!=null && (platform_version.indexOf("ophone")!=-1
				||platform_version.indexOf("oms")!=-1)){//ophone or  oms
			os_platform = "ophone";
		}
		return os_platform;
	}


	/**
	 * 是否为中国移动的手机号码
	 * 判断规则：中国的Mcc为460，Mnc为00、02和07表示为移动手机号
	 * @param mTelephonyMgr
	 * @return
	 */
	public static boolean isChinaMobilePhone(TelephonyManager mTelephonyMgr) {
		// getImsi never returns null; a missing IMSI arrives as the empty string, which matches
		// none of the prefixes.
		boolean isMobile = false;
		String imsi = getImsi(mTelephonyMgr);
		if(imsi != null){
			writeLog("imsi:" + imsi);
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")){
				isMobile = true;
			}
		}
		return isMobile;
	}

	/**
	 * 获取IMSI
	 * @param mTelephonyMgr
	 * @return
	 */
	public static String getImsi(TelephonyManager mTelephonyMgr) {
		// getSubscriberId returns null when the IMSI is unavailable, such as without a SIM. It is
		// normalised to the empty string so callers can call string methods directly.
		String imsi = mTelephonyMgr.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	/**
	 * 获取IMEI
	 * @param mTelephonyMgr
	 * @return
	 */
	public static String getImei(TelephonyManager mTelephonyMgr) {
		// The same null-to-empty rule applies to the device ID.
		String imei = mTelephonyMgr.getDeviceId();
		if (imei == null) {
			imei = "";
		}
		return imei;
	}


	/**
	 * 获取Android系统数字版本号
	 * @return
	 */
	public static String getApiVersion() {
		// VERSION.SDK is the API level as a string, for example "8". The numeric checks in this
		// class use SDK_INT instead.
		return android.os.Build.VERSION.SDK;
	}

	/**
	 * 获取Android系统版本描述
	 * @return 要获取到的是类似2.1 2.2
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getModel() {
		// Every space is removed from the model name, and a null model becomes the empty string.
		String model = Build.MODEL;
		if(model != null) {
			model = Build.MODEL.replace(" ", "");
		} else {
			model = "";
		}
		return model;
	}

	/**
	 * Case-insensitive substring match of Build.MODEL against one fixed model token. A null or
	 * empty model gives false.
	 */
	public static boolean isCMCCPhone() {
		String model = Build.MODEL;
		if(model != null && model.length() > 0) {
			if(model.toLowerCase().contains("i9228")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Looks the property reader up by reflection so the code still loads where that class is
	 * absent. A missing class, any reflection failure or a null result leaves "unknown". The class
	 * object is passed as the receiver, which invoke ignores for a static method.
	 */
	public static String getUserAgentOms() {
		Class<?> clz = null;
		Method method = null;
		Object result = null;
		String userAgentString = "unknown";
		try {
			clz = Class.forName("oms.product.ProductProperties");
			method = clz.getDeclaredMethod("get", String.class);
			if (method != null) {
				result = method.invoke(clz, "user_agent_key");
				if (result != null) {
					userAgentString = result.toString();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return userAgentString;
	}

	/** Base64 characters, with '=' used for padding. */
	private static char[] alphabet =
	    ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		 "abcdefghijklmnopqrstuvwxyz" +
		 "0123456789+/=").toCharArray();


	/**
	 * Returns a Base64 encoded representation of the data.
	 */
	public static String encode(byte[] data ) {
	    // Each 3-byte group becomes 4 characters, so the output length is the input length rounded
	    // up to a multiple of 3, times 4/3. For example, 5 bytes give 8 characters, and an empty
	    // array gives an empty string.
	    char[] out = new char[((data.length + 2) / 3) * 4];
	    for (int i=0, index=0; i<data.length; i+=3, index+=4) {
			boolean quad = false;
			boolean trip = false;

			// Each group is packed into a 24-bit value, with missing bytes as zeros. trip and quad
			// record whether the second and third bytes exist; a missing one selects index 64, the
			// padding '='. Example: 0x4D 0x61 packs to 0x4D6100 and encodes as TWE=.
			int val = (0xFF & data[i]);
			val <<= 8;
			if ((i+1) < data.length) {
			    val |= (0xFF & data[i+1]);
			    trip = true;
			}
			val <<= 8;
			if ((i+2) < data.length) {
			    val |= (0xFF & data[i+2]);
			    quad = true;
			}

			// Characters are filled from last to first, shifting val right by 6 bits after each
			// one.
			out[index+3] = alphabet[(quad? (val & 0x3F): 64)];
			val >>= 6;
			out[index+2] = alphabet[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index+1] = alphabet[val & 0x3F];
			val >>= 6;
			out[index+0] = alphabet[val & 0x3F];
	    }
	    return new String(out);
    }
	
	
    /**
     * Mapping table from Base64 characters to 6-bit values, -1 for non-code characters.
     */
    private static byte[] codes = new byte[256];

    static {
	// Every byte value starts at -1, so decode skips anything outside the 64-symbol alphabet,
	// including '=' padding, whitespace and line breaks.
	for (int i=0; i<256; i++) codes[i] = -1;
	for (int i = 'A'; i <= 'Z'; i++) codes[i] = (byte)(i - 'A');
	for (int i = 'a'; i <= 'z'; i++) codes[i] = (byte)(i - 'a' + 26);
	for (int i = '0'; i <= '9'; i++) codes[i] = (byte)(i - '0' + 52);
	codes['+'] = 62;
	codes['/'] = 63;
    }

    /**
     * Decodes Base64 bytes into a string
     *
     * @param base64Bytes the input bytes
     * @return a string built from the decoded value
     */
    public static String decode(byte[] base64Bytes) {
    	// The output size comes from the input length: each 4 characters give 3 bytes, less one
    	// per trailing '='. Example: TWE= gives 3 - 1 = 2 bytes.
    	int len = ((base64Bytes.length + 3) / 4 ) * 3;
        if ( base64Bytes.length > 0 && base64Bytes[ base64Bytes.length - 1 ] == '=' ) len--;
        if ( base64Bytes.length > 1 && base64Bytes[ base64Bytes.length - 2 ] == '=' ) len--;
        byte[] out = new byte[ len ];

        int shift = 0; // # of excess bits stored in accum
        int accum = 0; // excess bits
        int index = 0;

        // we now go through the entire array (NOT using the 'len' value)
        for ( int ix=0; ix < base64Bytes.length; ix++ ) {
            // For TWE=, T and W give 12 bits and write 0x4D with 4 bits left over; E brings that
            // to 10 bits and writes 0x61 with 2 left over; '=' is skipped. Bits pushed off the top
            // of accum are never read, because only the low shift+8 bits are ever extracted.
            int value = codes[ base64Bytes[ix]&0xFF ];
            if ( value >= 0 ) {             // skip over non-code
                accum <<= 6;            // bits shift up by 6 each time thru
                shift += 6;             // loop, with new bits being put in
                accum |= value;         // at the bottom.
                if ( shift >= 8 ) {         // whenever there are 8 or more shifted in,
                    shift -= 8;             // write them out (from the top, leaving any
                    out[ index++ ] =        // excess at the bottom for next iteration.
                        (byte) ((accum >> shift) & 0xff);
                }
            }
            // we will also have skipped processing a padding null byte ('=') here;
            // these are used ONLY for padding to an even length and do not legally
            // occur as encoded data. for this reason we can ignore the fact that
            // no index++ operation occurs in that special case: the out[] array is
            // initialized to all-zero bytes to start with and that works to our
            // advantage in this combination.
        }

        // if there is STILL something wrong we just have to throw up now!
        if (index != out.length) {
            // The length estimate counts every input character, so unpadded input, or input
            // holding skipped characters such as line breaks, reaches this Error. For example, TWE
            // without '=' expects 3 bytes but yields only 2.
            throw new Error( "miscalculated data length!" );
        }

        // The bytes become text through the platform default charset.
        return new String(out);
    }
    
    
	/**
	 * A CID above 0xFFFF keeps only its lowest four hex digits, the same as iCid & 0xFFFF:
	 * 0x1A2B3C (1715004) becomes 2b3c and then 11068. Values up to 0xFFFF, and negative ones such
	 * as -1, are returned as plain decimal.
	 */
	public static String formatCid(int iCid) {
		String strCid = null;
		if (iCid > 0xFFFF) {
			String strHex = Integer.toHexString(iCid);
			if (strHex != null && strHex.length() > 4) {
				strHex = strHex.substring(strHex.length() - 4);
				strCid = Integer.valueOf(strHex, 16).toString();
			}
		}
		if (null == strCid) {
			strCid = new StringBuilder().append(iCid).toString();
		}
		return strCid;
	}
	
	/**
	 * 检查sim卡是否就绪
	 *
	 * @return true SIM卡就绪
	 */
	public static boolean hasSim(TelephonyManager telephonyManager) {
		// Every other SIM state, including absent, PIN-locked or unknown, counts as no SIM.
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
	
	/**
	 * 获取网络状态数据
	 *
	 * @return 提供网络单元lenth=4的向量， 元素0、1为移动网络流量，元素2、3为WLAN流量
	 */
	public static Vector<Long> getNetStat() {
		// From API level 8 the counters come from TrafficStats and the WLAN slots stay 0. Older
		// systems parse the kernel counter file, which also fills the WLAN slots.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			return getNetStatSDK8();
		}else{
			return getNetStatFromFile();
		}
	}

	/**
	 * Slot 0 holds mobile bytes sent and slot 1 mobile bytes received. Either one is -1 when the
	 * reflective call fails or the platform reports the counter as unsupported.
	 */
	public static Vector<Long> getNetStatSDK8(){
		Vector<Long> datas = new Vector<Long>(4);
		long cellRecv = getMobileRxBytes();
		long cellSend = getMobileTxBytes();

		datas.add(0, Long.valueOf(cellSend));
		datas.add(1, Long.valueOf(cellRecv));
		datas.add(2, Long.valueOf(0));
		datas.add(3, Long.valueOf(0));
		return datas;
	}

	/**
	 * All four slots start at 0, so a missing file, a read error or an absent interface leaves
	 * zeros.
	 */
	public static Vector<Long> getNetStatFromFile(){
		Vector<Long> datas = new Vector<Long>(4);
		datas.add(0, Long.valueOf(0));
		datas.add(1, Long.valueOf(0));
		datas.add(2, Long.valueOf(0));
		datas.add(3, Long.valueOf(0));
		FileReader fstream = null;
		try {
			fstream = new FileReader(DEV_FILE);
		} catch (FileNotFoundException e) {
			return datas;
		}
		BufferedReader in = new BufferedReader(fstream, 500);
		String line = null;
		try {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(CELL_DEV) || line.startsWith(CELL_DEV_PDP) || line.startsWith(CELL_DEV_PPP)) {
					// Splitting on runs of colons and spaces separates the interface name even
					// when it is glued to the first counter. In this file's layout, info[1] is the
					// receive-bytes column and info[9] the transmit-bytes column, so here slot 0
					// gets received bytes and slot 1 sent bytes. When several matching interfaces
					// are listed, the last one read wins.
					String info[] = line.trim().split("[: ]+");

					datas.setElementAt(string2Long(info[1]), 0);
					datas.setElementAt(string2Long(info[9]), 1);
					continue;
				}
				if (line.startsWith(WIFI_DEV) || line.startsWith(WIFI_DEV_V7)) {
					String info[] = line.trim().split("[: ]+");
					datas.setElementAt(string2Long(info[1]), 2);
					datas.setElementAt(string2Long(info[9]), 3);
					continue;
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return datas;
	}

	/**
	 * Null or empty gives 0; any other non-numeric text throws NumberFormatException.
	 */
	public static long string2Long(String value) {
		if (value != null && value.length() > 0) {
			return Long.parseLong(value);
		} else {
			return 0;
		}
	}
	
	
	public static String rebuildPortalRequest(String orginUrlLocation, String imsi) {
		if (orginUrlLocation != null && imsi != null) {
			String url = getPostUrl(orginUrlLocation);
			String value = getPostData(orginUrlLocation);

			// getPostData never returns null, so a URL without a query is still rebuilt as
			// base?sim_imsi=... with only the fixed fields. Values are copied without decoding,
			// and a repeated key appears once per occurrence.
			if (value != null) {
				String strParams = "";
				String[] temp = value.split("&");

				for (String param : temp) {
					// 跳过不含"="的参数（包括没有查询串时的空串）
					if (param.indexOf("=") == -1) {
						continue;
					}
					String key = param.substring(0, param.indexOf("="));
					String v = param.substring(param.indexOf("=") + 1);

					if ("wlanacname".equals(key) || "wlanuserip".equals(key)) {
						if (strParams.length() > 0) {
							strParams += "&";
						}
						strParams += key + "=" + v;
					} else if ("wlanacssid".equals(key) || "ssid".equals(key)) {
						if (strParams.length() > 0) {
							strParams += "&";
						}

						strParams += "wlanacssid=" + v;
					}
				}

				if (strParams.length() > 0) {
					strParams += "&";
				}

				strParams += "sim_imsi=" + imsi + "&actiontype=LOGIN&logonsessid=&pwdtype=1";
				return url + "?" + strParams;
			}
		}
		// A null URL or IMSI returns the input unchanged.
		return orginUrlLocation;
	}
	
	public static String getPostUrl(String location) {
		String url = location;
		// Returns everything before the first "?", or the whole string when there is none.
		int index = location.indexOf("?");

		if (index != -1) {
			url = location.substring(0, index);
		}

		return url;
	}
	
	public static String getPostData(String location) {
		String value = "";
		int index = location.indexOf("?");

		// Returns the empty string both when there is no "?" and when "?" is the last character.
		if (index != -1 && index < (location.length() - 1)) {
			value = location.substring(index + 1);
		}

		return value;
	}
	
	
	/** 获取移动网络发送数据流量 */
	public static long getMobileTxBytes() {
		// Below API level 8 this returns -1 without calling TrafficStats.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			return get("getMobileTxBytes");
		}else{
			return -1;
		}
	}

	/** 获取移动网络接收数据流量 */
	public static long getMobileRxBytes() {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			return get("getMobileRxBytes");
		}else{
			return -1;
		}
	}

	/**
	 * method must name a no-argument static method of TrafficStats. Its result is parsed from
	 * toString, and any reflection failure gives -1.
	 */
	private static long get(String method){
		Class<?> clz = null;
		try {
			clz = Class.forName("android.net.TrafficStats");
			if(clz != null){
				Method m = clz.getDeclaredMethod(method);
				if(m != null){
					Object r = m.invoke(clz);
					if(r != null){
						return Long.parseLong(r.toString());
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * ComponentName1的packageName是否和ComponentName2中的一样。
	 *
	 * @param cn1
	 * @param cn2
	 * @return
	 */
	public static boolean isSameProcess(ComponentName cn1, ComponentName cn2) {
		// Compares only package names, so two different components of the same package count as
		// the same. cn1 and cn2 themselves must be non-null.
		String packageName = cn1.getPackageName();
		String newPackageName = cn2.getPackageName();
		if (packageName != null && newPackageName != null
				&& packageName.equals(newPackageName)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Only a package with a launcher activity can give true, since only the first launcher match's
	 * application flags are checked for FLAG_SYSTEM. A system package without a launcher activity
	 * gives false.
	 */
	public static boolean isSystemPackage(PackageManager pm, String pkg) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(pkg);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		boolean result = false;
		if (apps != null && apps.size() > 0) {//此APP带有Activity
			ResolveInfo ri = apps.get(0);
			result = (ri.activityInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0 ? false : true;
		}
		return result;
	}

	/**
	 * Linear scan of every installed package for an exact name match; pkg must be non-null.
	 */
	public static boolean isAppInstalled(PackageManager pm, String pkg) {
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		boolean installed = false;
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (pkg.equals(p.packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}
	
}
