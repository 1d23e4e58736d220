/*
 * Checks the MAC quick-authentication portal calls and CertHandler's certificate bootstrap against
 * MacbpssStandIn, with the SIM played through Robolectric's TelephonyManager shadow. MMClientSDK
 * keeps its ClientSDK in a static field, and some tests swap in a subclass through reflection so
 * that one native call fails. realSdk() puts a fresh ClientSDK back after every test so that no
 * swap leaks into the next.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.renlelio.wlan.ClientSDK;
import com.renlelio.wlan.DeviceInfo;
import com.renlelio.wlan.MMClientSDK;
import com.zentezo.g3wlan.client.smart.mac.CertHandler;
import com.zentezo.g3wlan.client.smart.mac.MacAuthenPortal;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import standin.MacbpssStandIn;
import standin.StandIns;

/** MAC quick authentication and the certificate bootstrap, against the macbpss stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MacCertTest {
	private static final String IMSI = "460001234567890", MAC = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStandIns() {
		StandIns.start();
	}

	@Before
	public void pointAtStandIn() {
		// CertHandler takes the macbpss host and SMS number from preferences, so these two values
		// send all its traffic and SMS where the test checks them.
		Utils.setPreference(app, CertHandler.PREF_MACBPSS_HOST, "macbpss.example:8080");
		Utils.setPreference(app, CertHandler.PREF_MACBPSS_SMS_NUMBER, "10658000");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
		// The IMSI and device id are what CertHandler reads from the SIM during prepareSecCertAll.
		shadowOf(tm).setDeviceId("860000000000001");
	}

	@After
	public void realSdk() throws Exception {
		// clientSDK is static, so without this reset a failing SDK from one test would remain for
		// the next.
		useSdk(new ClientSDK());
	}

	/** Puts sdk in place of the native library MMClientSDK wraps. */
	private static void useSdk(ClientSDK sdk) throws Exception {
		java.lang.reflect.Field f = MMClientSDK.class.getDeclaredField("clientSDK");
		f.setAccessible(true);
		// The target is null because the field is static.
		f.set(null, sdk);
	}

	/** A native library whose SID generation fails. */
	private static ClientSDK noSid() {
		return new ClientSDK() {
			@Override
			public String genSIDNative() {
				return null;
			}
		};
	}

	@Test
	public void commitQueryDropAndLogout() throws Exception {
		MacAuthenPortal portal = new MacAuthenPortal(app);
		// Ordering returns "0"; the status query then reads "1" while an order exists and "0"
		// after it is dropped.
		assertEquals("0", portal.commitWlanOrder(IMSI, "13800138000", MAC));
		assertEquals("1", portal.qryWlanUserStatus(MAC, IMSI));
		assertEquals("0", portal.dropSubsWlanOrder(IMSI, MAC));
		assertEquals("0", portal.qryWlanUserStatus(MAC, IMSI));
		assertEquals("0", portal.commitWlanOrder(IMSI, "13800138000", MAC));
		// After a fresh order, logout returns "0" and the status falls to "0"; a second logout,
		// with no session left, returns "1".
		assertEquals("0", portal.userLogout(IMSI, "10.0.0.8"));
		assertEquals("0", portal.qryWlanUserStatus(MAC, IMSI));
		assertEquals("1", portal.userLogout(IMSI, "10.0.0.8"));
	}

	@Test
	public void freshInstallGetsSavesAndUsesCertificate() {
		assertEquals(CertHandler.ReturnCode.SID_AUTH_SUCCESS, new CertHandler(app).prepareSecCertAll());
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("10658000", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The certificate is stored under the MD5 of the IMSI, not the IMSI itself.
		assertNotNull(MacbpssStandIn.certs.get(MMClientSDK.md5Algorithm(IMSI)));

		sms.clearLastSentTextMessageParams();
		// A second run finds the saved certificate and must succeed without sending another SMS.
		assertEquals(CertHandler.ReturnCode.SID_AUTH_SUCCESS, new CertHandler(app).prepareSecCertAll());
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void certificateRunLogsNoSubscriberData() {
		assertEquals(CertHandler.ReturnCode.SID_AUTH_SUCCESS, new CertHandler(app).prepareSecCertAll());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		String imsiMd5 = MMClientSDK.md5Algorithm(IMSI);
		for (ShadowLog.LogItem item : logs) {
			// Besides the IMSI and its MD5, no message may contain 16 uppercase hex characters
			// followed by '#'; the (?s) flag lets the pattern span line breaks.
			assertFalse(item.msg, item.msg.contains(IMSI) || item.msg.contains(imsiMd5) || item.msg.matches("(?s).*[0-9A-F]{16}#.*"));
		}
	}

	@Test
	public void sidFailureIsReported() throws Exception {
		useSdk(noSid());
		assertEquals(CertHandler.ReturnCode.PREPARE_SID_FAILED, new CertHandler(app).prepareSecCertAll());
	}

	@Test
	public void sidFailureIsNotSigned() throws Exception {
		assertEquals(CertHandler.ReturnCode.SID_AUTH_SUCCESS, new CertHandler(app).prepareSecCertAll());
		useSdk(noSid());
		// Initialization runs again with the failing SDK after a certificate has been saved, so
		// only SID generation fails.
		MMClientSDK.initialMMSDK(app);
		assertEquals("2", MMClientSDK.getSIDSign());
	}

	@Test
	public void deviceInfoFailureFailsInitialization() throws Exception {
		useSdk(new ClientSDK() {
			@Override
			public int transmitInfoNative(DeviceInfo info) {
				// Any return other than success from transmitting device info must make the whole
				// preparation fail with INIT_VALUE_ERROR.
				return 1;
			}
		});
		assertEquals(CertHandler.ReturnCode.INIT_VALUE_ERROR, new CertHandler(app).prepareSecCertAll());
	}
}
