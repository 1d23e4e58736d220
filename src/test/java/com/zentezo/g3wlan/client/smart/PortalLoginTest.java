/*
 * Runs the portal login and logout flows screen by screen under Robolectric: tests set the SIM and
 * cell, declare a Wi-Fi network with connected(), open activities, click views in their dialogs
 * and follow the activities each step starts. Results between activities are handed over by hand
 * with receiveResult. Outcomes are read from preferences, dialog texts, PortalStandIn.online and
 * the G3WLANHttp log tag. Login calls that block are run on separate threads and awaited with
 * TestUtil.waitFor; PortalStandIn.delay slows the portal for the cancel test, and setUp puts it
 * back to 0.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import standin.PortalStandIn;
import standin.StandIns;

/** Portal login and logout on the stand-in (CMCC, CMCC-EASY, login screen, cancel); the test plays the radio and SIM. */
@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest {
	private static final String PHONE = "13800138000", PWD = "123456"; // stubs/data/portal-accounts.txt
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private G3WLANService service;
	/**
	 * Keeps every started activity intent, because Robolectric's queue hands each one out only
	 * once while tests ask for the same class more than once.
	 */
	private final List<Intent> startedActivities = new ArrayList<Intent>();

	@BeforeClass
	public static void servers() {
		StandIns.start();
	}

	@Before
	public void setUp() throws Exception {
		TestUtil.resetSingletons();
		PortalStandIn.online.clear();
		// delay is static; j17 sets it to 1500, so every test starts it at 0.
		PortalStandIn.delay = 0;
		Utils.setPreference(app, "is_first", false);
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT));
		// No SIM by default; only the IMSI tests put one in.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		service = TestUtil.bindService();
		wifi.setWifiEnabled(true);
	}

	@After
	public void stopWatch() throws Exception {
		TestUtil.settle(service);
	}

	@Test
	public void j3ImsiLoginFromWelcomeEndsOnConnectionPage() {
		// A SIM with a WLAN-enabled IMSI on the Guangdong cell sends the login through CMCC-EASY.
		chinaMobileSimOnGuangdongCell("460001234567890");
		connected("CMCC-EASY");
		WelcomeActivity welcome = welcomeLogin();
		TestUtil.waitFor(() -> started(ConnStateActivity.class) != null);
		// An IMSI login stores its phone number under cmcc_easy_phone.
		assertEquals("13912345678", Utils.getPreference(app, "cmcc_easy_phone"));
	}

	@Test
	public void j3UnsubscribedImsiOpensWlanNotKtWhoseOpenSendsKtwlan() {
		chinaMobileSimOnGuangdongCell("460007654321098");
		connected("CMCC-EASY");
		WelcomeActivity welcome = welcomeLogin();
		TestUtil.waitFor(() -> started(WlanNotKtActivity.class) != null);
		Intent notKt = started(WlanNotKtActivity.class);
		Activity page = Robolectric.buildActivity(WlanNotKtActivity.class, notKt).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.wlan_open).performClick();
		// Robolectric does not pass activity results between activities, so the page's result is
		// handed to Welcome here; sending the SMS happens in Welcome's result handling.
		shadowOf(welcome).receiveResult(notKt, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("KTWLAN", sms.getText());
	}

	@Test
	public void j4PhoneLoginWithoutSimAsksForAccountThenEndsOnConnectionPage() {
		connected("CMCC");
		WelcomeActivity welcome = welcomeLogin();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick(); // 无 SIM 卡：使用 CMCC
		TestUtil.waitFor(() -> started(SetPhonePwdActivity.class) != null);
		Intent ask = started(SetPhonePwdActivity.class);
		Activity form = Robolectric.buildActivity(SetPhonePwdActivity.class, ask).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pwd)).setText(PWD);
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(app.getString(R.string.alert_phone_empty), tipText());
		((EditText) dialog.findViewById(R.id.phone)).setText(PHONE);
		dialog.findViewById(R.id.button1).performClick();
		shadowOf(welcome).receiveResult(ask, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		TestUtil.waitFor(() -> started(ConnStateActivity.class) != null);
		// A successful phone login stores the number under phoneok.
		assertEquals(PHONE, Utils.getPreference(app, "phoneok"));
	}

	@Test
	public void j4WrongPasswordShowsCode3MessageAndClearsPassword() {
		Utils.setPreference(app, "phone_num", PHONE);
		// A password that does not match the account, so the portal refuses the login.
		Utils.setPreference(app, "password", "654321");
		Utils.setPreference(app, "no_longer_remind", true);
		connected("CMCC");
		welcomeLogin();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		TestUtil.waitFor(() -> app.getString(R.string.error_login3).equals(tipText()));
		// A refused login clears the stored password to an empty string.
		assertEquals("", Utils.getPreference(app, "password"));
	}

	@Test
	public void j5ConnectionPageShowsAccountAndTimeAndDisconnectLogsOut() throws Exception {
		connected("CMCC");
		assertEquals(1, service.login(PHONE, PWD));
		// Set by hand because login() is called directly, bypassing the screens that would store
		// NET_TYPE.
		Utils.setPreference(app, "NET_TYPE", "CMCC");
		ConnStateActivity page = Robolectric.buildActivity(ConnStateActivity.class).setup().get();
		TestUtil.waitFor(() -> page.findViewById(R.id.login_number) != null);
		assertEquals(PHONE, text(page, R.id.login_number));
		// Just after login the hours field must read "00".
		assertEquals("00", text(page, R.id.hour));
		page.findViewById(R.id.disconnect_btn).performClick();
		TestUtil.waitFor(page::isFinishing);
		HttpURLConnection baidu = (HttpURLConnection) new URL("http://www.baidu.com").openConnection();
		// Redirects are not followed, so the response code shows the portal redirect that returns
		// once the session is logged out.
		baidu.setInstanceFollowRedirects(false);
		assertEquals(302, baidu.getResponseCode());
	}

	@Test
	public void loginLogsNeitherThePasswordNorTheSessionCookie() {
		connected("CMCC");
		assertEquals(1, service.login(PHONE, PWD));
		String cookie = Utils.getPreference(app, "cookie");
		// The session cookie is read back from preferences so the check below can look for its
		// exact value in the logs.
		assertTrue(cookie.startsWith("JSESSIONID="));
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("G3WLANHttp")) {
			assertFalse(log.msg, log.msg.contains("password=" + PWD) || log.msg.contains(cookie));
		}
	}

	/** G3WLANHttp's HttpClient path: www.baidu.com's 302 to the portal is followed by hand, each time. */
	@Test
	public void httpClientGetFollowsThePortalRedirectAgainAndAgain() {
		G3WLANHttp http = new G3WLANHttp();
		boolean[] ok = new boolean[3];
		// The three calls run in order on one thread; waitFor polls until it ends before the
		// results are read.
		Thread t = new Thread(() -> {
			for (int i = 0; i < ok.length; i++) {
				ok[i] = http.get("http://www.baidu.com", false);
			}
		});
		t.start();
		TestUtil.waitFor(() -> !t.isAlive());
		assertTrue(ok[0] && ok[1] && ok[2]);
	}

	@Test
	public void httpClientPostSendsFormDataWithABareParameter() {
		// "flag" has no '=' and value; the post must still succeed with it in the form body.
		assertTrue(new G3WLANHttp().post("http://portal.example:8080/portal/index.jsp", "actiontype=LOGIN&flag", false));
	}

	@Test
	public void j24LoginActivityFormLogsIn() {
		connected("CMCC");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestUtil.waitFor(() -> login.findViewById(R.id.input_phone) != null);
		((EditText) login.findViewById(R.id.input_phone)).setText(PHONE);
		((EditText) login.findViewById(R.id.input_password)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		TestUtil.waitFor(() -> started(ConnStateActivity.class) != null);
		assertEquals(PWD, Utils.getPreference(app, "password")); // 记住密码
	}

	@Test
	public void j17TappingTheLoggingInNotificationCancelsTheLogin() throws Exception {
		connected("CMCC");
		// A slow portal keeps the login in flight long enough to tap the notification.
		PortalStandIn.delay = 1500;
		// MIN_VALUE marks a result the login thread never set.
		int[] result = { Integer.MIN_VALUE };
		Thread login = new Thread(() -> result[0] = service.login(PHONE, PWD));
		login.start();
		// Posts the logging-in notification, whose content intent is the cancel being tested.
		service.handleStartNotify(R.string.notify_find_cmcc_and_logining);
		TestUtil.waitFor(() -> service.getLoginState() == G3WLANService.LOGINING);
		// Gives the login time to reach the slow portal request after the state has turned
		// LOGINING.
		Thread.sleep(300);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(R.drawable.status_bar_switch_apps_wifi_problem).contentIntent.send();
		TestUtil.waitFor(() -> !login.isAlive());
		assertNotEquals(1, result[0]);
		// A cancelled login must leave no session on the portal.
		assertTrue(PortalStandIn.online.isEmpty());
	}

	private void chinaMobileSimOnGuangdongCell(String imsi) {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(0x2345, 12011);
		// Lac 0x2345 is 9029 in decimal, with cid 12011.
		shadowOf(tm).setCellLocation(cell);
	}

	/** The radio is on ssid. */
	private void connected(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		// Unlike a real join, no CONNECTIVITY_ACTION is sent; only code that queries WifiManager
		// or ConnectivityManager sees the network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens Welcome and taps its login button. */
	private WelcomeActivity welcomeLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestUtil.waitFor(() -> welcome.findViewById(R.id.btn_login) != null);
		welcome.findViewById(R.id.btn_login).performClick();
		TestUtil.waitFor(() -> true);
		return welcome;
	}

	/** The last intent started for cls so far (the started intents are kept for later calls). */
	private Intent started(Class<?> cls) {
		// Moves newly started intents into startedActivities so later calls can still find them.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			startedActivities.add(i);
		}
		Intent found = null;
		for (Intent i : startedActivities) {
			// Intents with no component are skipped; the loop keeps the last match, so the most
			// recent start of cls wins.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found = i;
			}
		}
		return found;
	}

	private static String tipText() {
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip_text);
		// Null when the latest dialog has no tip_text view, so waitFor conditions can compare
		// without throwing.
		return tip == null ? null : tip.getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
