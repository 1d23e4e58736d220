package com.renlelio.wlan;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * @fileName: MMClientSDK.java
 * @packageName: com.renlelio.wlan
 * @function: This class is a main class of dll, is the interface of outside
 *            function.
 */
public final class MMClientSDK {

	// Result Value of Exception 0
	private static final int INT_RESULT_0 = 0;

	// Result Value of Exception 1
	private static final int INT_RESULT_1 = 1;

	// Result Value 2
	private static final int INT_RESULT_2 = 2;

	// Result Value of Exception 3
	private static final int INT_RESULT_3 = 3;

	// Result Value of Exception 4
	private static final int INT_RESULT_4 = 4;

	// Result Value of Exception 5
	private static final int INT_RESULT_5 = 5;

	// Debug Tag for Log
	private static final String MMCLIENT_SDK = "MMClientSDK";

	// ClientSDK object instance of ClientSDK
	private static ClientSDK clientSDK = null;

	// Context object instance of caller
	private static Context context = null;

	static {
		// The one native wrapper instance that every static method below shares.
		clientSDK = new ClientSDK();
	}

	/**
	 * @Function: initialize MMSDK
	 * @param context
	 *            : The context of the caller
	 * @return int : the state of initializing
	 * @throws Exception
	 */
	public static int initialMMSDK(Context context) throws Exception {
		// Stored statically for imsiOfMD5Value, so initialMMSDK must run before
		// prepareApplySecCert reaches the SMS path.
		MMClientSDK.context = context;

		// initialize IMSI and IMEI value
		int iResult = initialImsiAndImeiValue();
		Log.v(MMCLIENT_SDK, "initialMMSDK() -> " + iResult);

		return iResult;
	}

	/**
	 * @Function: this function is used to get the version of SDK
	 * @return String : the version of SDK
	 */
	public static String getVersion() {
		// A fixed string, not read from the native library.
		String strVersion = "1.2.1";
		Log.v(MMCLIENT_SDK, "getVersion() -> " + strVersion);

		return strVersion;
	}

	/**
	 * @Function: this function is used to generate the Sid;
	 * @return String: the value of Sid;
	 */
	private static String genSID() {
		String strResult = null;
		try {
			// invoke native function to generate SID;
			strResult = clientSDK.genSIDNative();
			if (null == strResult) {
				// A null from native becomes the string "2", so this method always returns a
				// non-null string.
				strResult = String.valueOf(INT_RESULT_2);
			}
			Log.v(MMCLIENT_SDK, "genSid_PAD() -> " + strResult);
		} catch (ClientSDKException e) {
			strResult = String.valueOf(INT_RESULT_2);
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * @Function: This function is used to generate public and private key
	 * @return int: the state of generating public key
	 */
	private static int genPKIKey() {
		int iResult = INT_RESULT_0;
		try {
			// invoke native function to generate public key
			iResult = clientSDK.genPKIKeyNative();
			Log.v(MMCLIENT_SDK, "genPKIKey_PAD() -> " + iResult);
			// Any non-zero native code collapses to 3, the value sendMessage checks for.
			if (INT_RESULT_0 != iResult) {
				iResult = INT_RESULT_3;
			}
		} catch (ClientSDKException e) {
			iResult = INT_RESULT_3;
			e.printStackTrace();
		}

		return iResult;
	}

	/**
	 * @Function: This function is used to check the safety certificate;
	 * @return int : the state of checking certificate;
	 */
	public static int checkSecCert() {
		int iResult = INT_RESULT_0;
		try {
			// invoke native function to check Security Certificate;
			iResult = clientSDK.checkSecCertNative();

			// Only 0, 1 and 2 pass through unchanged; any other native code is reported as 1.
			if ((INT_RESULT_0 == iResult) || (INT_RESULT_1 == iResult)
					|| (INT_RESULT_2 == iResult)) {
				Log.v(MMCLIENT_SDK, "checkSecCert() -> " + iResult);
			} else {
				iResult = INT_RESULT_1;
				Log.v(MMCLIENT_SDK, "checkSecCert() -> " + iResult);
			}
		} catch (ClientSDKException e) {
			iResult = INT_RESULT_1;
			e.printStackTrace();
		}

		return iResult;
	}

	/**
	 * @Function: This function used to get the public key;
	 * @return String
	 */
	private static String getGenPubkey() {
		String strResult = null;
		try {
			// invoke native function to get Public Key;
			strResult = clientSDK.getPubKey();
			if (null == strResult) {
				// Null becomes "4", which the caller stores as the public key, so "4" in strPubkey
				// means no key was read.
				strResult = String.valueOf(INT_RESULT_4);
			} else {
				Log.v(MMCLIENT_SDK, "getGenPubkey() -> " + strResult);
			}
		} catch (ClientSDKException e) {
			strResult = String.valueOf(INT_RESULT_4);
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * @Function: this function is used to get the MD5 value of the IMSI;
	 * @return String : the MD5 value of the IMSI;
	 */
	private static String imsiOfMD5Value() {
		StringBuilder sb = new StringBuilder();
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strIMSI = mTelephonyMgr.getSubscriberId();
		// getSubscriberId returns null when the IMSI is unavailable; "5" is the sentinel
		// sendMessage compares against.
		if (null == strIMSI) {
			sb.setLength(0);
			sb.append(String.valueOf(INT_RESULT_5));
			return sb.toString().trim();
		}

		try {
			// invoke native function to get MD5 value of IMSI;
			String strMD5Result = clientSDK.getMD5DigestNative(strIMSI);
			if (null == strMD5Result) {
				sb.setLength(0);
				sb.append(String.valueOf(INT_RESULT_5));
				return sb.toString().trim();
			} else {
				Log.v(MMCLIENT_SDK, "imsiOfMD5Value() strMD5Result -> length "
						+ strMD5Result.length());
				sb.setLength(0);
				sb.append(strMD5Result);
			}
		} catch (ClientSDKException e) {
			sb.setLength(0);
			sb.append(String.valueOf(INT_RESULT_5));
			e.printStackTrace();
		}

		return sb.toString().trim();
	}

	/**
	 * @Function: This function is used to get certificate state;
	 * @return int : the state of certificate;
	 */
	private static int getCertState() {
		// Stays -1 when the native call throws.
		int iResult = -1;
		try {
			iResult = clientSDK.getCertStateNative();
			Log.v(MMCLIENT_SDK, "getCertState() -> " + iResult);
		} catch (ClientSDKException e) {
			e.printStackTrace();
		}

		return iResult;
	}

	/**
	 * @Function: the first step of the process of applying certificate;
	 * @param SMSNumber
	 *            : the number for sending the message;
	 * @return CertParameter : the parameter;
	 */
	public static CertParameter prepareApplySecCert(String SMSNumber) {
		// initialize object
		CertParameter certParameter = new CertParameter();

		// A null number returns result 5 before any native call.
		if (null == SMSNumber) {
			certParameter.setResult(INT_RESULT_5);
			return certParameter;
		}

		try {
			int iResult = clientSDK.checkSecCertNative();
			Log.v(MMCLIENT_SDK, "prepareApplySecCert() iResult -> " + iResult);

			// Only code 2 skips the SMS and just reads the public key; 1 and every other code take
			// the full SMS and key-generation path.
			if (INT_RESULT_1 == iResult) {
				certParameter = sendMessage(certParameter, SMSNumber);
			} else if (INT_RESULT_2 == iResult) {
				// get and set the public key
				String strPubkey = getGenPubkey();
				certParameter.setStrPubkey(strPubkey);
				certParameter.setResult(INT_RESULT_0);
			} else {
				certParameter = sendMessage(certParameter, SMSNumber);
			}
		} catch (ClientSDKException e) {
			certParameter.setResult(INT_RESULT_1);
			e.printStackTrace();
		}

		return certParameter;
	}

	/**
	 * @Function: send the message to the number;
	 * @param certParameter
	 *            :the value of parameter;
	 * @param SMSNumber
	 *            : the number for sending the message;
	 * @return certParameter: the value of certParameter;
	 */
	private static CertParameter sendMessage(CertParameter certParameter,
			String SMSNumber) {

		// Order is SID, IMSI digest, SMS, then key generation; each value is stored on
		// certParameter as it is obtained, so an early return still carries the earlier ones.
		String strSID = genSID();
		if ("2".equals(strSID)) {
			certParameter.setResult(INT_RESULT_2);
			return certParameter;
		}
		certParameter.setStrSID(strSID);

		// get the MD5 value of IMSI
		String strImsiMD5 = imsiOfMD5Value();
		// Matches the exact "5" sentinel from imsiOfMD5Value; that failure is reported here as
		// result 4.
		if ("5".equals(strImsiMD5)) {
			certParameter.setResult(INT_RESULT_4);
			return certParameter;
		}
		certParameter.setStrImsi(strImsiMD5);

		// fill in the content of the message
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// Body is GDWLANIDP#<IMSI digest>#<SID>; with a 32-character digest and a 16-character SID
		// that is 9 + 1 + 32 + 1 + 16 = 59 characters, sent in one piece.
		sb.append("GDWLANIDP").append("#").append(strImsiMD5.trim())
				.append("#").append(strSID.trim());

		// Instantiate the object of SmsManager class
		SmsManager smsManager = SmsManager.getDefault();
		// 70 characters is the single-part limit for UCS-2 encoded SMS; above it divideMessage
		// splits the body and each part goes out as a separate message. No sent or delivery
		// intents are passed, so send failures are not seen here.
		if (sb.toString().trim().length() > 70) {
			// divide the message into several message fragments if the size of
			// message is bigger than 70
			ArrayList<String> contents = smsManager.divideMessage(sb.toString()
					.trim());

			// send the divided message fragments one by one
			for (String msg : contents) {
				smsManager.sendTextMessage(SMSNumber, null, msg, null, null);
			}
		} else {
			// send the message in one piece
			smsManager.sendTextMessage(SMSNumber, null, sb.toString().trim(),
					null, null);
		}

		// continue the procedure of applying the Security Certificate
		int iGenPKIKey = genPKIKey();
		if (INT_RESULT_3 == iGenPKIKey) {
			iGenPKIKey = INT_RESULT_3;
			certParameter.setResult(iGenPKIKey);
			return certParameter;
		} else {
			// get and set the public key
			String strPubkey = getGenPubkey();
			certParameter.setStrPubkey(strPubkey);
			certParameter.setResult(INT_RESULT_0);
		}

		return certParameter;
	}

	/**
	 * @Function: save the security certificate alias in the target system;
	 * @param cert
	 *            : the alias of the security certificate;
	 * @return int : the state of saving certificate;
	 */
	public static int saveSecCert(String cert) {
		int iResult = INT_RESULT_0;
		// Null input gives 2 without a native call; any non-zero native result becomes 3.
		if (null == cert) {
			iResult = INT_RESULT_2;
		} else {
			try {
				// invoke the native function to save Security Certificate;
				iResult = clientSDK.saveSecCertNative(cert, null);

				if (iResult == INT_RESULT_0) {
					Log.v(MMCLIENT_SDK, "saveSecCert() iResult -> " + iResult);
				} else {
					iResult = INT_RESULT_3;
					Log.v(MMCLIENT_SDK, "saveSecCert() iResult -> " + iResult);
				}
			} catch (ClientSDKException e) {
				iResult = INT_RESULT_3;
				e.printStackTrace();
			}
		}

		return iResult;
	}

	/**
	 * @Function: the function is used to sign with Sid in order to archieve the
	 *            data source authentication;
	 * @return String the signed data with the Sid.
	 * 
	 */
	public static String getSIDSign() {
		// generate Sid.
		String strSID = genSID();
		if ("2".equals(strSID)) {
			return String.valueOf(INT_RESULT_2);
		}

		String strResult = null;
		try {
			// Data encapsulation
			strResult = clientSDK.SIDSignNative(strSID, null, null);
			if (null == strResult) {
				strResult = String.valueOf(INT_RESULT_1);
			}

			Log.v(MMCLIENT_SDK, "SIDSign() -> length " + strResult.length());
		} catch (ClientSDKException e) {
			strResult = String.valueOf(INT_RESULT_1);
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * @Function: If user wants to transfer the plaintext for being encrypted by
	 *            the MD5 encryption algorithm, you can use this function;
	 * @param strPlaintText
	 *            : the plaintext which you want to encrypt;
	 * @return String : the value of the plaintext after encrypting;
	 */
	public static String md5Algorithm(String strPlaintText) {
		String strResult = null;

		// Null input maps to "1" and native failure to "2"; both come back as strings in the same
		// slot as a digest.
		if (null == strPlaintText) {
			strResult = String.valueOf(INT_RESULT_1);
		} else {
			try {
				strResult = clientSDK.getMD5DigestNative(strPlaintText);
				if (null == strResult) {
					strResult = String.valueOf(INT_RESULT_2);
				}

				Log.v(MMCLIENT_SDK, "md5Algorithm() strResult -> " + strResult);
			} catch (ClientSDKException e) {
				strResult = String.valueOf(INT_RESULT_2);
				e.printStackTrace();
			}
		}

		return strResult;
	}

	/**
	 * @Function: the function is used to obtain the value of IMEI and IMSI,
	 * @return int : the state of initializing;
	 * @throws Exception
	 */
	private static int initialImsiAndImeiValue() throws Exception {
		DeviceInfo deviceInfo = new DeviceInfo();

		// store device information
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// get IMSI of the target system
		String strIMSI = mTelephonyMgr.getSubscriberId();
		// Each missing value returns early, 1 for IMSI or IMEI and 2 for the files directory; the
		// native call happens only when all three are present.
		if (null == strIMSI) {
			return INT_RESULT_1;
		} else {
			deviceInfo.setStrImsi(strIMSI);
			Log.v(MMCLIENT_SDK, "initialImsiAndImeiValue() strIMSI -> length "
					+ strIMSI.length());
		}

		// get IMEI of the target system
		String strIMEI = mTelephonyMgr.getDeviceId();
		if (null == strIMEI) {
			return INT_RESULT_1;
		} else {
			deviceInfo.setStrImei(strIMEI);
			Log.v(MMCLIENT_SDK, "initialImsiAndImeiValue() strIMEI -> "
					+ strIMEI);
		}

		// get the right of file
		File certFile = context.getFilesDir();
		if (null == certFile) {
			return INT_RESULT_2;
		} else {
			// get and set the file path of target system
			String strFilePath = certFile.getPath();
			deviceInfo.setFilePath(strFilePath);
			Log.v(MMCLIENT_SDK, "initialImsiAndImeiValue() FilePath -> "
					+ strFilePath);
		}

		int iResult = INT_RESULT_0;
		try {
			// invoke native function to obtain information of IMEI and IMSI
			iResult = clientSDK.transmitInfoNative(deviceInfo);

			Log.v(MMCLIENT_SDK, "initialImsiAndImeiValue() iResult -> "
					+ iResult);
		} catch (Exception e) {
			iResult = INT_RESULT_3;
		}
		// any failure of the native call is reported as 3
		if (INT_RESULT_0 != iResult) {
			iResult = INT_RESULT_3;
		}

		return iResult;
	}
}
