/*
 * Drives G3WLANService through its background triggers under Robolectric. Each test shapes the
 * host (SIM, cell, scan results, Wi-Fi and mobile network info, foreground task, traffic
 * counters), creates the service with start(), then fires broadcasts or listener callbacks and
 * checks started activities, notifications, preferences and the PortalStandIn.online session set.
 * The service is only created, never started, so intents it starts for itself wait in
 * Robolectric's started-service queue until deliver() passes them to onStartCommand. Main-looper
 * work runs only when idle() is called. Shared state lives in preferences, the static
 * PortalStandIn.online and TestUtil's singletons, and host() resets these before every test.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import standin.PortalStandIn;
import standin.StandIns;

/**
 * The service's background jobs from their Android triggers. The test plays the host only: radio, SIM and
 * cell, foreground app and traffic, broadcasts, and handing started intents to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	private static final String APP = "com.example.reader";
	private static final String IMSI = "460001234567890"; // 门户账号文件中已开通 WLAN 的 IMSI
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Replaced by every start(), so the last created instance is the one deliver(), stopWatch and
	 * the assertions talk to.
	 */
	private G3WLANService service;
	/**
	 * A field rather than a local because the waitFor lambdas assign it, and a lambda cannot
	 * assign a local variable.
	 */
	private Intent found;

	@BeforeClass
	public static void servers() {
		StandIns.start();
	}

	/** A phone on a known Guangdong cell (assets/cells.txt: cid 12011, lac 0x2345), SIM ready, Wi-Fi on, not connected. */
	@Before
	public void host() throws Exception {
		// Runs first so the preferences and shadows below are set on the state that
		// resetSingletons leaves.
		TestUtil.resetSingletons();
		// PortalStandIn.online is static and outlives each test, so an empty set here means any
		// session found later was made by this test.
		PortalStandIn.online.clear();
		Utils.setPreference(app, "is_first", false);
		// Marks first run as done and the last update as now, in the form Utils.DATETIME_FORMAT
		// gives.
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT));
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setCellLocation(cell(0x2345, 12011));
		shadowOf(wifi).setScanResults(Arrays.asList(scan("CMCC"), scan("CMCC-EASY")));
		// Wi-Fi starts disconnected, so only connected() makes the service see a joined network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	@After
	public void stopWatch() throws Exception {
		// Runs even when a test fails; service is whatever start() created last and may still be
		// null if a test never started it.
		TestUtil.settle(service);
	}

	// ---- Detection ----

	@Test
	public void unlockOnKnownCellWithWifiOffTurnsItOnFindsCmccAndPostsFoundNotification() {
		// The cell is withheld while the service starts and restored only after the cell table has
		// loaded, so the unlock below is the trigger under test.
		shadowOf(tm).setCellLocation(null);
		wifi.setWifiEnabled(false);
		start();
		DBOperation db = new DBOperation(new DbKit(app));
		// Lac 0x2345 is 9029 in decimal, which is why the lookup uses "9029" for the cell set in
		// host().
		TestUtil.waitFor(() -> db.isWlanExistNearby(new Location("9029", "12011"))); // first start loads assets/cells.txt
		shadowOf(tm).setCellLocation(cell(0x2345, 12011));
		broadcast(Intent.ACTION_USER_PRESENT);
		deliver();
		assertTrue(wifi.isWifiEnabled());
		// Without this broadcast the service is not told the radio it switched on is up, so the
		// scan results are not read.
		wifiTurnedOn();
		assertEquals(app.getString(R.string.notify_find_cmcc), notification(R.drawable.status_bar_switch_apps_wifi_problem).tickerText.toString());
		assertFalse(wifi.isWifiEnabled()); // the app gives back the Wi-Fi it turned on
	}

	@Test
	public void appUsingMobileDataOpensRecommandDialogInNotifyMode0() {
		start();
		appUsesData(APP);
		// started() drains the activity queue up to the match, so the dialog intent is read only
		// once.
		Intent dialog = started(CMCCRecommandActivity.class);
		assertEquals(APP, dialog.getStringExtra("package_name"));
	}

	@Test
	public void whiteListedAppIsLeftOutOfDetection() {
		start();
		new DBOperation(new DbKit(app)).addWhiteList(new ShortcutInfo(APP, ""));
		appUsesData(APP);
		assertNull(started(CMCCRecommandActivity.class));
	}

	@Test
	public void appInFrontWhileDataIsIdleCountsOnlyItsOwnData() {
		start();
		// The tx and rx counters each stand at 800, so 1600 bytes in all.
		appUsesData("com.example.first", 800); // 1600 bytes, under AppFlowPoint (3072)
		inFront(APP);
		// The DORMANT callback is what separates the first app's bytes from APP's; counted
		// together they would make 1600 + 1600 = 3200, over 3072, and open the dialog.
		shadowOf(tm).getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_DORMANT);
		appUsesData(APP, 1600); // 1600 bytes more, all APP's
		assertNull(started(CMCCRecommandActivity.class));
	}

	@Test
	public void appDataOnAnUnrecordedCellWithWifiOffLeavesTheFoundNotification() {
		wifi.setWifiEnabled(false);
		shadowOf(tm).setCellLocation(cell(0x1234, 100));
		start();
		// The found notification is posted directly, so the assertion checks that app detection on
		// the unrecorded cell 0x1234/100 leaves it in place.
		service.handleCMCCNotify();
		appUsesData(APP); // app detection: no record for this cell
		assertNotNull(notification(R.drawable.status_bar_switch_apps_wifi_problem));
	}

	@Test
	public void wifiConnectingToCmccDuringADetectionScanEndsTheScanAsFound() {
		// With no scan results, only the CMCC connection can end the scan as found.
		shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList()); // the scan has no results yet
		start();
		broadcast(Intent.ACTION_USER_PRESENT);
		deliver();
		connected("CMCC");
		assertNotNull(notification(R.drawable.status_bar_switch_apps_wifi_problem));
	}

	@Test
	public void wpaPersonalScanResultIsConfiguredWithPsk() {
		ScanResult psk = scan("CMCC");
		// A PSK entry in the capabilities string must set the WPA_PSK bit in allowedKeyManagement;
		// scan() alone gives "[ESS]", an open network.
		psk.capabilities = "[WPA2-PSK-CCMP][ESS]";
		assertTrue(WLANUtils.transScanResult2WifiConfig(psk).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
	}

	/** Auto mode, outside Guangdong on a cell where CMCC was seen: app data → Wi-Fi on → CMCC login; then ReLogin's cancel. */
	@Test
	public void autoModeAppDataLogsInOnCmccAndReLoginCancelTurnsWifiOffAgain() {
		// "2" is the mode the recommand dialog stores when OK is pressed with not_notify ticked,
		// used here as auto mode.
		Utils.setDefaultPreference(app, "notify_mode", "2");
		savedAccount("123456");
		Utils.setPreference(app, "no_longer_remind", true);
		shadowOf(tm).setCellLocation(cell(0x1234, 100));
		start(); // Wi-Fi on: detection finds CMCC here and records the cell
		wifi.setWifiEnabled(false); // the user turns Wi-Fi off
		appUsesData(APP);
		wifiTurnedOn();
		assertEquals(app.getString(R.string.notify_find_cmcc_connecting), notification(R.drawable.status_bar_switch_apps_wifi_problem).tickerText.toString());
		connected("CMCC");
		assertEquals(G3WLANService.LOGINED, service.getLoginState());

		// Emptying the session set makes the portal report the user offline at the next login
		// check.
		PortalStandIn.online.clear();
		broadcast(Intent.ACTION_USER_PRESENT); // unlock runs the login check at once
		deliver();
		TestUtil.waitFor(() -> (found = started(ReLoginActivity.class)) != null);
		Robolectric.buildActivity(ReLoginActivity.class, found).setup();
		// button2 is ReLogin's cancel; its effect reaches the service as a started intent, hence
		// the deliver() after it.
		click(R.id.button2);
		deliver();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(G3WLANService.NOT_RUN, service.getRunState());
	}

	// ---- CMCCRecommand dialog ----

	@Test
	public void recommandOkRememberedSetsAutoModeAndLogsInWithTheSim() {
		start();
		Robolectric.buildActivity(CMCCRecommandActivity.class, new Intent(app, CMCCRecommandActivity.class)).setup();
		// Ticks not_notify before OK so the choice is remembered as notify_mode "2".
		click(R.id.not_notify);
		click(R.id.button_ok);
		assertEquals("2", Utils.getDefaultPreference(app, "notify_mode"));
		deliver(); // Guangdong cell: connect CMCC-EASY
		connected("CMCC-EASY");
		assertEquals("CMCC-EASY", Utils.getPreference(app, "NET_TYPE"));
		// A non-empty session set shows the portal accepted a login made with the SIM.
		assertFalse(PortalStandIn.online.isEmpty());
	}

	@Test
	public void recommandCancelStartsThirtyMinutesOfQuiet() {
		start();
		Robolectric.buildActivity(CMCCRecommandActivity.class, new Intent(app, CMCCRecommandActivity.class)).setup();
		click(R.id.button_cancel);
		deliver();
		// user_cancel_time must have been written within the last 60000 ms, that is, by this
		// click.
		assertTrue(Utils.getPreferenceLong(app, "user_cancel_time") > System.currentTimeMillis() - 60000);
		// Data traffic right after the cancel falls inside the quiet period, so no dialog may
		// follow.
		appUsesData(APP);
		assertNull(started(CMCCRecommandActivity.class));
	}

	// ---- Auto login, login watch ----

	@Test
	public void cmccConnectingWhileAppNotRunningLogsInWithSavedAccountInAutoMode() {
		autoLoggedIn();
		assertFalse(PortalStandIn.online.isEmpty());
		// The logged-in notification uses the wifi_on icon, and its ticker must end with the
		// portal login phrase.
		assertTrue(notification(R.drawable.status_bar_switch_apps_wifi_on).tickerText.toString().endsWith("登录WLAN"));
	}

	@Test
	public void loginWatchOpensReLoginWhenPortalDropsAndLogInLogsInAgain() {
		autoLoggedIn();
		PortalStandIn.online.clear();
		TestUtil.waitFor(() -> (found = started(ReLoginActivity.class)) != null); // first check 10 s after login
		// tips_text tells ReLogin which message to show; a dropped session must give
		// cmcc_relogin2.
		assertEquals(app.getString(R.string.cmcc_relogin2), found.getStringExtra("tips_text"));
		Robolectric.buildActivity(ReLoginActivity.class, found).setup();
		// button1 is ReLogin's log-in choice; deliver() passes its intent to the service, which
		// must log in again.
		click(R.id.button1);
		deliver();
		assertFalse(PortalStandIn.online.isEmpty());
		assertEquals(G3WLANService.LOGINED, service.getLoginState());
	}

	// ---- Retry, notifications ----

	@Test
	public void backgroundLoginFailureOpensRetryAndRetryLogsIn() {
		// A password the portal rejects makes the background login fail and open RetryActivity.
		savedAccount("bad");
		start();
		connected("CMCC");
		// The login request goes through onStartCommand directly, as a started intent carrying
		// EXTRA_LOGIN "login".
		service.onStartCommand(new Intent(app, G3WLANService.class).putExtra("EXTRA_LOGIN", "login"), 0, 1);
		// RetryActivity shows as a dialog, so its views are read through ShadowDialog.
		Robolectric.buildActivity(RetryActivity.class, started(RetryActivity.class)).setup();
		assertEquals(app.getString(R.string.error_login3), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip_text)).getText().toString());
		click(R.id.button1);
		deliver(); // Guangdong cell: retry goes by CMCC-EASY and the SIM
		connected("CMCC-EASY");
		assertEquals(G3WLANService.LOGINED, service.getLoginState());
		assertEquals("CMCC-EASY", Utils.getPreference(app, "NET_TYPE"));
		assertNull(started(RetryActivity.class)); // no second Retry from the first, finished attempt
	}

	@Test
	public void notificationsFollowConnectingAndLoginAndClearOnLogout() {
		savedAccount("123456");
		start();
		// The login is asked for before any network is joined, so the ticker must still say
		// connecting.
		service.onStartCommand(new Intent(app, G3WLANService.class).putExtra("EXTRA_LOGIN", "login"), 0, 1);
		assertEquals(app.getString(R.string.notify_find_cmcc_connecting), notification(R.drawable.status_bar_switch_apps_wifi_problem).tickerText.toString());
		connected("CMCC");
		Notification loggedIn = notification(R.drawable.status_bar_switch_apps_wifi_on);
		// The logged-in notification must be ongoing; the flag is tested by masking, since other
		// flags may also be set.
		assertTrue((loggedIn.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The ticker must have its $time placeholder filled in before it is shown.
		assertFalse(loggedIn.tickerText.toString().contains("$time"));
		service.logout();
		assertNull(notification(R.drawable.status_bar_switch_apps_wifi_on));
	}

	// ---- Boot, screen, unlock ----

	@Test
	public void bootResetsTheSavedState() {
		// Stale state as an earlier run might leave it; boot must clear all three.
		Utils.setPreference(app, "login_state", G3WLANService.LOGINED);
		Utils.setPreference(app, "run_state", G3WLANService.RUN_IN_BACKGROUND);
		Utils.setPreference(app, "connect_status", true);
		// Sent before start(), so the boot receiver's intent waits in the queue until deliver().
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		start();
		deliver();
		assertEquals(G3WLANService.NOT_LOGIN, service.getLoginState());
		assertEquals(G3WLANService.NOT_RUN, service.getRunState());
		// The default is true, so false means boot really wrote the preference.
		assertFalse(Utils.getPreferenceBoolean(app, "connect_status", true));
	}

	@Test
	public void serviceRestartedAfterLogoutTakesTheNullIntentAndIsNotConnected() throws Exception {
		start();
		connected("CMCC");
		// login returns 1 on success; the other tests rely on the same value.
		assertEquals(1, service.login("13800138000", "123456"));
		service.logout();
		TestUtil.settle(service); // the system kills the service ...
		start(); // ... and restarts it, sticky: a null intent
		// A sticky restart hands onStartCommand a null intent, which the service must accept
		// without reconnecting.
		service.onStartCommand(null, 0, 1);
		assertFalse(service.getMConnState().isConnected());
	}

	@Test
	public void screenOffQuietsDetectionAndUnlockStartsIt() {
		shadowOf(tm).setCellLocation(null);
		start();
		shadowOf(tm).setCellLocation(cell(0x2345, 12011));
		// The cell is put back before screen-off so that only the screen state can stop detection
		// below.
		broadcast(Intent.ACTION_SCREEN_OFF);
		deliver();
		appUsesData(APP);
		assertNull(started(CMCCRecommandActivity.class));
		assertNull(notification(R.drawable.status_bar_switch_apps_wifi_problem));
		// Screen-on alone is not enough; the unlock (USER_PRESENT) is what starts detection again.
		broadcast(Intent.ACTION_SCREEN_ON);
		broadcast(Intent.ACTION_USER_PRESENT);
		deliver();
		assertNotNull(notification(R.drawable.status_bar_switch_apps_wifi_problem));
	}

	// ---- Binder ----

	@Test
	public void boundClientReadsLoginStateAndItsPackageIsLeftOutOfDetection() throws Exception {
		start();
		// The explicit package makes the intent resolve to this app's service.
		Intent bind = new Intent("com.zentezo.g3wlan.smart.service").setPackage(app.getPackageName());
		TestUtil.bind(service, bind);
		// A one-slot array because the anonymous ServiceConnection must write the client and
		// cannot assign a local.
		IEasyService[] client = new IEasyService[1];
		app.bindService(bind, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				client[0] = IEasyService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric calls onServiceConnected on the main looper, so client[0] is null until this
		// idle.
		idle();
		assertEquals(G3WLANService.NOT_LOGIN, client[0].getLoginState());
		// The package a bound client names is left out of detection, so APP's data below opens no
		// dialog.
		client[0].setPackageName(APP);
		appUsesData(APP);
		assertNull(started(CMCCRecommandActivity.class));
		connected("CMCC");
		service.login("13800138000", "123456");
		assertEquals(G3WLANService.LOGINED, client[0].getLoginState());
	}

	// ---- the host ----

	private void start() {
		// Only onCreate runs; onStartCommand is never called here, which is why deliver() calls it
		// by hand.
		service = Robolectric.buildService(G3WLANService.class).create().get();
		// Runs work onCreate posted to the main looper, such as registering receivers and the
		// phone state listener.
		idle();
	}

	/** Auto mode with a saved account; the radio joins CMCC while the app is not running. */
	private void autoLoggedIn() {
		Utils.setDefaultPreference(app, "notify_mode", "2");
		savedAccount("123456");
		start();
		// No start intent is delivered before the connection, so the login comes from the
		// service's own reaction to the connectivity change.
		connected("CMCC");
		// The wifi_on notification appears only once the automatic login has finished.
		TestUtil.waitFor(() -> notification(R.drawable.status_bar_switch_apps_wifi_on) != null);
	}

	private void savedAccount(String password) {
		Utils.setPreference(app, "phone_num", "13800138000");
		Utils.setPreference(app, "password", password);
	}

	/** Hands every intent started for the service to its onStartCommand. */
	private void deliver() {
		Intent intent;
		// Each call can start further service intents; the loop keeps taking them until the queue
		// is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Flags 0 and start id 1 on every call; the tests never check start ids.
			service.onStartCommand(intent, 0, 1);
			idle();
		}
	}

	/** The radio joins ssid: connection info, Wi-Fi network connected, CONNECTIVITY_ACTION; then the intents it starts. */
	private void connected(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Connection and network info are set before the broadcast so that receivers querying
		// WifiManager or ConnectivityManager see the new state.
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		idle();
		// Passes on the intents the connectivity receivers started, such as a login request.
		deliver();
	}

	private void wifiTurnedOn() {
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
	}

	/** pkg (with INTERNET) is in front and mobile data on cmnet moves 8 KB: the data listener hears it. */
	private void appUsesData(String pkg) {
		appUsesData(pkg, 4000);
	}

	/** pkg is in front and the mobile counters (from -1) stand at bytes each way on cmnet: the data listener hears it. */
	private void appUsesData(String pkg, int bytes) {
		inFront(pkg);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The mobile network's extra info, the APN name, is set to "cmnet".
		shadowOf(mobile).setExtraInfo("cmnet");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// Both counters get the same value, so traffic totals 2 * bytes; the default 4000 gives
		// 8000 bytes.
		ShadowTrafficStats.setMobileTxBytes(bytes);
		ShadowTrafficStats.setMobileRxBytes(bytes);
		shadowOf(tm).getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
		idle();
	}

	/** pkg, an app with INTERNET, is in front. */
	private void inFront(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Only the requested permissions are set; INTERNET is what marks the package as an app
		// that uses the network.
		info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		shadowOf(app.getPackageManager()).installPackage(info);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Replaces the task list with one task, so pkg is the sole and top running app.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	/** The first activity of that class started since the last look, or null. */
	private Intent started(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents for other classes are taken off the queue and discarded, so a later call
			// will not see them.
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	private Notification notification(int id) {
		// The icon drawable id doubles as the notification id, which is why tests look up
		// notifications by icon.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static void click(int id) {
		// The app's screens show as dialogs, so the view is found in the latest one; idle() then
		// runs what the click posted.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GsmCellLocation cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		// Lac first, then cid; callers pass lac 0x2345 (9029) with cid 12011.
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	private static ScanResult scan(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		// "[ESS]" without a key type makes the entry an open network; level is -60 dBm.
		result.capabilities = "[ESS]";
		result.level = -60;
		return result;
	}
}
