/*
 * Drives the app's settings, white-list, signal, connection-page, login and intro screens under
 * Robolectric against a G3WLANService bound fresh for each test. Each test checks what an
 * interaction stores in preferences or the database, or what it starts, shows or reports. Screens
 * that start the service leave their intents queued on the shadow application, and
 * deliverStartedService stands in for the host by passing the next one to onStartCommand. Checks
 * on work that finishes later go through TestUtil.waitFor. Teardown puts PortalStandIn's delay and
 * UpdateStandIn's release back, because single tests change them and the next test must get the
 * usual server answers.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.event.DataActivityCallback;
import com.zentezo.g3wlan.client.smart.pojo.InstallPackageInfo;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import standin.PortalStandIn;
import standin.StandIns;
import standin.UpdateStandIn;

/** Settings, white list, signal screen, intro pages, connection page, login screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Signal-screen helpers set scan results, signal level and connection info on this manager's
	 * shadow.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Assigned in setUp; tests call login and onStartCommand on it directly rather than going
	 * through Android.
	 */
	private G3WLANService service;

	@Before
	public void setUp() throws Exception {
		// WLANOperator is a singleton holding the first test's context: give this test's app its own
		TestUtil.resetStatic(WLANOperator.class, "instance");
		// The returned instance is the one the screens bind to, so a test's direct calls and the
		// screens' calls reach the same service.
		service = TestUtil.bindService();
	}

	@After
	public void stopWatch() throws Exception {
		TestUtil.settle(service);
		// enforcedInstallPromptComesWhileTheLogoutRunsOffTheMainThread raises this to 1500 ms; a
		// later test would otherwise see slow portal replies.
		PortalStandIn.delay = 0;
		// The enforced-install test changes the second value to "1"; this restores "0".
		UpdateStandIn.setRelease("2.3.0", "0"); // as in stubs/data/update/release.properties
	}

	private SettingActivity settings() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestUtil.waitFor(() -> true);
		// Intents started while the screen was created are dropped, so the next
		// deliverStartedService gets the one the test's click started.
		shadowOf(app).clearStartedServices();
		return activity;
	}

	/** The host's part: hands the service the intent the screen started it with. */
	private void deliverStartedService() {
		// Passes flags 0 and start id 1 with the oldest queued intent, as the host would.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	private static String dialogText(int id) {
		// Reads the text of a view in the most recently created dialog; callers use it after an
		// action that shows that dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	// ---------------- Settings ----------------

	@Test
	public void autoCheckOffStopsServiceListenersAndOnStartsThem() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		SettingActivity activity = settings();
		// The first click turns auto_check off, which assumes it starts on.
		activity.findViewById(R.id.auto_check_linear).performClick();
		assertFalse(Utils.getDefaultPreferenceBoolean(app, "auto_check"));
		// The phone-state listener changes only once the service handles the intent the click
		// started, so the flags are read after delivery.
		deliverStartedService();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
		// The second click turns the setting back on; after delivery the service listens again.
		activity.findViewById(R.id.auto_check_linear).performClick();
		deliverStartedService();
		assertNotEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	@Test
	public void eachNotifyModeIsStoredAndShown() {
		SettingActivity activity = settings();
		int[] radios = { R.id.alert_dialog_mode, R.id.manual_mode, R.id.auto_connect_mode };
		int[] summaries = { R.string.notify_mode1, R.string.notify_mode2, R.string.notify_mode3 };
		// Counting down from 2 means each round picks a mode different from the previous round, so
		// every assertion sees a value the last round did not leave behind.
		for (int i = 2; i >= 0; i--) {
			activity.findViewById(R.id.notify_mode_linear).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A radio click both stores the mode and dismisses the dialog.
			dialog.findViewById(radios[i]).performClick();
			assertFalse(dialog.isShowing());
			// The stored value is the radio's index as a string: manual_mode stores "1" and its
			// summary is notify_mode2.
			assertEquals(String.valueOf(i), Utils.getDefaultPreference(app, "notify_mode"));
			assertEquals(app.getString(summaries[i]),
					((TextView) activity.findViewById(R.id.notify_mode_summary)).getText().toString());
		}
	}

	@Test
	public void autoLoginWithoutAccountShowsAlert() {
		SettingActivity activity = settings();
		// No phone number or password is stored yet, so auto login is refused with this alert and
		// no_longer_remind stays false.
		activity.findViewById(R.id.auto_login_linear).performClick();
		assertEquals(app.getString(R.string.alert_phone_pwd_empty2), dialogText(R.id.tip_text));
		assertFalse(Utils.getPreferenceBoolean(app, "no_longer_remind", false));
	}

	@Test
	public void setPhoneSavesAccountThenAutoLoginTurnsOn() {
		SettingActivity activity = settings();
		activity.findViewById(R.id.set_phone_linear).performClick();
		Intent set = shadowOf(activity).getNextStartedActivity();
		// SetPhonePwdActivity is built from the intent Settings started, so it gets whatever
		// extras Settings passed.
		SetPhonePwdActivity setPhone = Robolectric.buildActivity(SetPhonePwdActivity.class, set).setup().get();
		// The phone and password form is a dialog, not the activity's own layout.
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.phone)).setText("13800138000");
		((EditText) form.findViewById(R.id.pwd)).setText("123456");
		form.findViewById(R.id.button1).performClick();
		assertEquals("13800138000", Utils.getPreference(app, "phone_num"));
		assertEquals("123456", Utils.getPreference(app, "password"));
		// Passes the form's result back to Settings as the host would; without this Settings would
		// not see the new account.
		shadowOf(activity).receiveResult(set, shadowOf(setPhone).getResultCode(), shadowOf(setPhone).getResultIntent());

		// With an account stored, the same click that raised the alert before now checks the box
		// and sets no_longer_remind.
		activity.findViewById(R.id.auto_login_linear).performClick();
		assertTrue(((CheckBox) activity.findViewById(R.id.auto_login_checkbox)).isChecked());
		assertTrue(Utils.getPreferenceBoolean(app, "no_longer_remind", false));
	}

	@Test
	public void versionHistoryAsksForBrowser() {
		SettingActivity activity = settings();
		activity.findViewById(R.id.version_history_linear).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		// The history opens in an outside browser through an ACTION_VIEW intent; no in-app page is
		// shown.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://wlan-client.example/history/android"), browser.getData());
	}

	@Test
	public void leavingSettingsReleasesItsServiceBinding() {
		// Runs the whole lifecycle to destroy; a binding left open would stay in the shadow's list
		// of connections.
		Robolectric.buildActivity(SettingActivity.class).setup().pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void ratesTipsRowHidesConnectionPageTipsWhenOffAndShowsThemWhenOn() {
		// The logins below need the portal and the other servers running.
		StandIns.start();
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT)); // no cell sync today
		SettingActivity activity = settings();
		// Tips start shown, so the first click hides them (GONE) and the second shows them again
		// (VISIBLE); the order of this array depends on that.
		for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
			activity.findViewById(R.id.rates_tips_linear).performClick();
			// The portal's online set is emptied before each login, so every login starts with no
			// account online.
			PortalStandIn.online.clear();
			assertEquals(1, service.login("13800138000", "123456")); // stubs/data/portal-accounts.txt
			assertEquals(visibility, tipOnConnectionPage("CMCC", R.id.cmcc_rates_tips));
			PortalStandIn.online.clear();
			// The one-argument login is the CMCC-EASY path, checked against that page's own tip.
			assertEquals(1, service.login("460001234567890"));
			assertEquals(visibility, tipOnConnectionPage("CMCC-EASY", R.id.easy_rates_tips));
		}
	}

	/** Opens the connection page after a login on ssid; the visibility of its tip. */
	private int tipOnConnectionPage(String ssid, int tip) {
		// NET_TYPE decides which network's layout, and which tip, the page builds.
		Utils.setPreference(app, "NET_TYPE", ssid);
		ConnStateActivity page = Robolectric.buildActivity(ConnStateActivity.class).setup().get();
		// The tip view is added after setup returns, so the lookup waits for it.
		TestUtil.waitFor(() -> page.findViewById(tip) != null);
		return page.findViewById(tip).getVisibility();
	}

	// ---------------- White list ----------------

	private void install(String pkg, String... perms) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Only the requested permissions are set; the white list filters on them.
		info.requestedPermissions = perms;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void whiteListShowsInternetAppsAndUncheckedOnesAreSkippedByDetection() {
		// Three packages: one asking for INTERNET, one asking for nothing, and one that asks for
		// INTERNET but is on the black list; only the first may be shown.
		install("com.example.news", Manifest.permission.INTERNET);
		install("com.example.offline");
		install("com.android.phone", Manifest.permission.INTERNET); // listed in black_packages.txt
		SettingActivity settings = settings();
		settings.findViewById(R.id.white_list_linear).performClick();
		WhiteListActivity activity = Robolectric
				.buildActivity(WhiteListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = activity.getListView();
		// The adapter is set after the installed packages have been loaded, not during setup.
		TestUtil.waitFor(() -> list.getAdapter() != null);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			shown.add(((InstallPackageInfo) list.getItemAtPosition(i)).getPackageName());
		}
		assertTrue(shown.contains("com.example.news"));
		assertFalse(shown.contains("com.example.offline"));
		assertFalse(shown.contains("com.android.phone"));

		// Builds the news row straight from the adapter, so its checkbox can be clicked without a
		// real layout pass.
		View row = list.getAdapter().getView(shown.indexOf("com.example.news"), null, list);
		DBOperation db = new DBOperation(new DbKit(app));
		// Checking the box adds the package to the white list, and its traffic then no longer
		// triggers the listener.
		row.findViewById(R.id.cb).performClick();
		assertEquals(1, db.queryWhiteListsByPackageName("com.example.news").size());
		assertFalse(appTrafficDetected("com.example.news"));
		// Unchecking removes the database row, resets the row's state text to app_relevance, and
		// traffic is detected again.
		row.findViewById(R.id.cb).performClick();
		assertEquals(0, db.queryWhiteListsByPackageName("com.example.news").size());
		assertEquals(app.getString(R.string.app_relevance),
				((TextView) row.findViewById(R.id.app_state)).getText().toString());
		assertTrue(appTrafficDetected("com.example.news"));
	}

	@Test
	public void whiteListRowTappedBeforeTheListIsSetStoresTheApp() {
		InstallPackageInfo solo = new InstallPackageInfo();
		solo.setPackageName("com.example.solo");
		WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		// The adapter gets its one-item list in the constructor, before the activity has handed it
		// any list of its own.
		AppListAdapter adapter = new AppListAdapter(activity, R.layout.app_item, new ArrayList<InstallPackageInfo>(List.of(solo)));
		// The click alone must store the package, even with no list set through the activity.
		adapter.getView(0, null, activity.getListView()).findViewById(R.id.cb).performClick();
		assertEquals(1, new DBOperation(new DbKit(app)).queryWhiteListsByPackageName("com.example.solo").size());
	}

	/** Plays 5 KB of cmnet traffic by pkg in front and says whether the service's listener reports it. */
	private boolean appTrafficDetected(String pkg) {
		// A connected mobile network whose extra info is cmnet is the only kind the listener
		// watches in this helper.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo("cmnet");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// The running-task list names pkg as the top activity, so the listener charges the traffic
		// to it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		final boolean[] toggled = { false };
		// Tx bytes are 1000 when the listener is built and 6000 when activity is reported, so 6000
		// - 1000 = 5000 bytes count as sent.
		ShadowTrafficStats.setMobileTxBytes(1000);
		DataActivityListener listener = new DataActivityListener(service, null, new DataActivityCallback() {
			public void toggleData(ComponentName component, String text) {
				// Only a toggle naming pkg counts; a toggle for any other package leaves the flag
				// false.
				toggled[0] = pkg.equals(component.getPackageName());
			}

			public void reset() {
			}
		});
		ShadowTrafficStats.setMobileTxBytes(6000);
		// The outgoing-activity callback is what makes the listener compare byte counts and
		// decide.
		listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_OUT);
		return toggled[0];
	}

	// ---------------- Signal screen ----------------

	private ActivityController<DetectionSignalActivity> signalScreen;

	private DetectionSignalActivity signal(String page) {
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setSignalLevelInPercent(0.25f); // the host's level for the scan's -90 dBm
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("CMCC", "00:11:22:33:44:55", "[ESS]", -90, 2412)));
		// conn_ssid names the hotspot the screen looks for; page decides what cancel does, and
		// only service_page tells the service.
		Intent intent = new Intent(app, DetectionSignalActivity.class).putExtra("conn_ssid", "CMCC").putExtra("page", page);
		signalScreen = Robolectric.buildActivity(DetectionSignalActivity.class, intent).setup();
		DetectionSignalActivity activity = signalScreen.get();
		// Running the main looper lets the screen read the first scan and show its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void signalShowsScanLevelInDbmWithItsText() {
		signal("wel_page");
		// The line is the wifi_signal label, the scan's dBm value and a level word in parentheses.
		assertEquals(app.getString(R.string.wifi_signal) + "-90 dbm (弱)", dialogText(R.id.strength));
	}

	@Test
	public void signalWithoutTheHotspotInScanShowsWeakest() {
		signal("wel_page");
		shadowOf(wifi).setSignalLevelInPercent(1f); // the host's top level, as 0 dBm is on a device
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Other", "00:11:22:33:44:66", "[ESS]", -50, 2412)));
		// One second of looper time lets the screen read the new scan; with CMCC absent it shows 0
		// dbm and the weakest wording, though the other network is strong.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.wifi_signal) + "0 dbm (很弱)", dialogText(R.id.strength));
	}

	@Test
	public void signalExitUnregistersItsReceiverAndStopsScanning() {
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Receivers counted before the screen opens, so the check after destroy compares against
		// this count, not zero.
		int receivers = shadowOf(app).getReceiversForIntent(scanned).size();
		signal("wel_page");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
		signalScreen.pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(scanned).size());
		int[] scans = { 0 };
		// A receiver of our own counts scan broadcasts; none in three seconds means the screen has
		// stopped its periodic scans.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				scans[0]++;
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, scans[0]);
	}

	@Test
	public void connectJoinsCmccAndToasts() {
		DetectionSignalActivity activity = signal("wel_page");
		// OK asks the screen to join CMCC; the lines below bring the connection up the way the
		// host would.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		// the host's part: the network comes up on CMCC
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CMCC");
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
		// The screen closes itself once the connectivity broadcast reports CMCC connected.
		TestUtil.waitFor(activity::isFinishing);
		assertEquals(app.getString(R.string.cmcc_connected), ShadowToast.getTextOfLatestToast());
		// Joining added a network configuration to the Wi-Fi manager.
		assertTrue(wifi.getConfiguredNetworks().size() > 0);
	}

	@Test
	public void cancelFromServicePageTellsServiceUserCancelled() {
		DetectionSignalActivity activity = signal("service_page");
		// Services started while the screen opened are dropped, so the peek below sees the intent
		// the cancel started.
		shadowOf(app).clearStartedServices();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
		assertTrue(activity.isFinishing());
		// peek leaves the intent queued, so deliverStartedService can still hand the same intent
		// to the service.
		Intent sent = shadowOf(app).peekNextStartedService();
		assertTrue(sent.getBooleanExtra("user_cancelled", false));
		deliverStartedService();
		// Handling user_cancelled makes the service store the time of the cancel.
		assertTrue(Utils.getPreferenceLong(app, "user_cancel_time") > 0);
	}

	// ---------------- Connection page ----------------

	/** Opens the connection page while not logged in: it shows the disconnected state. */
	private ActivityController<ConnStateActivity> disconnectedPage() {
		Utils.setPreference(app, "NET_TYPE", "CMCC");
		ActivityController<ConnStateActivity> screen = Robolectric.buildActivity(ConnStateActivity.class).setup();
		// The page fills in its connection-state view after setup, so this waits for it.
		TestUtil.waitFor(() -> screen.get().findViewById(R.id.connect_state) != null);
		return screen;
	}

	/** Waits for a dialog whose text starts as textRes does. */
	private void waitForDialog(int textRes) {
		// Cuts the resource text at its first '<' or '$', so markup and format arguments drop out:
		// a text "v%1$s ready" becomes "v%1".
		String start = app.getString(textRes).replaceAll("[<$].*", "");
		// A dialog that was created but dismissed does not count; it must be showing and its
		// tip_text must match.
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& dialogText(R.id.tip_text).startsWith(start));
	}

	@Test
	public void refreshOnDisconnectedPageOffersRelease() {
		StandIns.start();
		ConnStateActivity page = disconnectedPage().get();
		// The refresh menu item starts the update check from the page.
		shadowOf(page).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // Wi-Fi off, the check 8 s later
		waitForDialog(R.string.msg_has_update);
	}

	@Test
	public void updateCheckEndingWhileSettingsCoverThePageShowsNoDialog() {
		ActivityController<ConnStateActivity> screen = disconnectedPage();
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle(); // its progress dialog shows
		// Opening settings and pausing leaves the page covered while the check is still running.
		shadowOf(screen.get()).clickMenuItem(R.id.setting);
		screen.pause();
		// Mobile data is reported disconnected, so the update check has no network to use.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED)); // no mobile data
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the check fails: no network
		// The check ends while the page is paused; the page must not leave its progress dialog or
		// any result dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void enforcedInstallPromptComesWhileTheLogoutRunsOffTheMainThread() {
		StandIns.start();
		// A second value of "1" instead of the default "0" gives the release this test's install
		// prompt.
		UpdateStandIn.setRelease("2.3.0", "1");
		// Cells count as synced today, so login does not start a cell download.
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT));
		// The page must be up to show the update prompt that the login brings.
		Robolectric.buildActivity(ConnStateActivity.class).setup();
		PortalStandIn.online.clear();
		assertEquals(1, service.login("13800138000", "123456"));
		waitForDialog(R.string.msg_has_update);
		// The portal answers 1500 ms late, so the logout that the download starts is still running
		// when the install prompt is due.
		PortalStandIn.delay = 1500;
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick(); // download
		waitForDialog(R.string.msg_install);
		// A non-empty online set means the logout has not finished; the prompt came anyway, so the
		// logout did not block the main thread.
		assertFalse(PortalStandIn.online.isEmpty()); // the portal logout is still under way
		// Waiting for the logout to finish keeps it from running into the next test.
		TestUtil.waitFor(PortalStandIn.online::isEmpty);
	}

	// ---------------- Login screen ----------------

	private LoginActivity loginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The password field exists only after the screen has built its form, so this waits for
		// it.
		TestUtil.waitFor(() -> login.findViewById(R.id.input_password) != null);
		return login;
	}

	@Test
	public void loginBackWithRememberOffKeepsNoPassword() {
		LoginActivity login = loginScreen();
		((EditText) login.findViewById(R.id.input_phone)).setText("13800138000");
		((EditText) login.findViewById(R.id.input_password)).setText("123456");
		// The click turns remember-password off, which assumes it starts on.
		login.findViewById(R.id.check_remeber_pwd).performClick();
		// Leaving with back saves the form; with remember off the stored password is the empty
		// string.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("", Utils.getPreference(app, "password"));
	}

	@Test
	public void loginPasswordStopsAtTwentyCharactersAndDeleteStillWorks() {
		EditText pwd = (EditText) loginScreen().findViewById(R.id.input_password);
		// Twenty characters fill the field to its limit.
		pwd.setText("12345678901234567890");
		pwd.setSelection(20);
		// Typing "1" at the limit is refused (still 20 characters) and delete then removes the
		// last one, leaving the 19 asserted.
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DEL }) {
			pwd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			pwd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("1234567890123456789", pwd.getText().toString());
	}

	// ---------------- Intro pages ----------------

	@Test
	public void swipeMovesFromFirstIntroPageToSecond() {
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		// The dialog shown first is dismissed so the touches go to the pages.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		ScrollLayout pages = (ScrollLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Layout must run before the width is known; a width of 0 would make the swipe distances
		// meaningless.
		shadowOf(Looper.getMainLooper()).idle();
		int width = pages.getWidth();
		assertTrue(width > 0);
		long t = SystemClock.uptimeMillis();
		// Drags from 90% to 10% of the width in 100 ms, right to left, which moves to the next
		// page.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width * 0.5f, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));
		// Two seconds of looper time let the scroller finish its animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pages.computeScroll(); // drawing's part: the scroller's position is read at draw time
		// The second page starts one page width in, so scrollX equals the width.
		assertEquals(width, pages.getScrollX());
	}
}
