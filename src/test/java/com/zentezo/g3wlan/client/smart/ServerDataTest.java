/*
 * Checks the data the service exchanges with servers around a portal login: terminal info and user
 * id, cells synced both ways, config parameters, the login error log, and the WLAN package on the
 * connection page. The servers start once for the class, and before each test the portal's online
 * set is emptied and its host reset. Each test builds the service itself through startService,
 * binding it only where a screen needs it. Most tests mark cells as synced today so a login leaves
 * the cell tables alone. The database outlives a test, so row counts are compared against counts
 * taken first.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.utils.PackageUtils;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import standin.CellsStandIn;
import standin.ErrorLogStandIn;
import standin.PortalStandIn;
import standin.StandIns;
import standin.TerminalStandIn;

/** Terminal info, cells, config parameters, login error log, the connection page's WLAN package: after a portal login. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
	private static final String PHONE = "13800138000", PWD = "123456";
	private final Application app = RuntimeEnvironment.getApplication();
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private G3WLANService service;

	@BeforeClass
	public static void servers() {
		StandIns.start();
	}

	@Before
	public void setUp() {
		PortalStandIn.online.clear();
		// The WLAN package test switches to another portal host to get the non-Guangdong page.
		PortalStandIn.host = "portal.example";
	}

	@After
	public void stopWatch() throws Exception {
		TestUtil.settle(service);
	}

	private void startService() {
		// Created but not bound; tests that open screens bind it with TestUtil.bind.
		service = Robolectric.buildService(G3WLANService.class).create().get();
	}

	/** Cells were synced today, so a login doesn't sync them. */
	private void cellsSyncedToday() {
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT));
	}

	/** The app's database outlives a test (DbKit keeps one connection per process), so counts are taken as differences. */
	private int count(String sql) {
		// Reads the first column of the first row, so sql must be a single-value query such as a
		// count.
		Cursor c = new DbKit(app).getConnection().rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void terminalInfoGetsUserIdAndLogoutReportsIt() {
		// The device id is set before the service starts, so the terminal info it sends carries
		// it.
		shadowOf(tm).setDeviceId("356938035643001");
		startService();
		cellsSyncedToday();
		assertEquals(1, service.login(PHONE, PWD));
		// The flag preference is set once the terminal info reply has come back.
		TestUtil.waitFor(() -> Utils.getPreferenceBoolean(app, "flag"));
		String userId = TerminalStandIn.userIdOf("356938035643001");
		assertTrue(TerminalStandIn.isOnline(userId));
		service.logout();
		assertFalse(TerminalStandIn.isOnline(userId));
	}

	@Test
	public void cellsLoadedUploadedAndDownloadedByPages() throws Exception {
		// Counts the non-blank lines of cells.txt, the number of rows the service loads into
		// table_cell at startup.
		int seeded = (int) new String(Files.readAllBytes(new File("src/main/assets/cells.txt").toPath())).lines()
				.filter(l -> !l.isBlank()).count();
		int before = count("select count(*) from table_cell");
		startService();
		TestUtil.waitFor(() -> count("select count(*) from table_cell") == before + seeded);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9473, 31001);
		shadowOf(tm).setCellLocation(cell);
		// wlan.state 3 makes the service record the current cell locally, marked unsynced with
		// is_sync '0'.
		service.onStartCommand(new Intent(app, G3WLANService.class).putExtra("wlan.state", 3), 0, 1);
		String found = "select count(*) from table_cell_local where cell_id='31001' and lac='9473' and is_sync=";
		assertEquals(1, count(found + "'0'"));
		assertEquals(1, service.login(PHONE, PWD));
		// After the login the cell reaches the cells server and is marked synced with '1'.
		TestUtil.waitFor(() -> CellsStandIn.holds("31001", "9473") && count(found + "'1'") == 1);
		// a new day: the cells the server got since then come down, over 100 of them, so in more than one page
		service.logout();
		// Emptying table_cell and setting an older sync time makes the next login a new day, so it
		// downloads cells.
		new DbKit(app).getConnection().delete("table_cell", null, null);
		Utils.setPreference(app, "last_update_time", "2024-04-01 00:00:00");
		assertEquals(1, service.login(PHONE, PWD));
		// the download stores the cells one at a time, then notes the day it synced
		TestUtil.waitFor(() -> !Utils.isAnotherDay(Utils.getPreference(app, "last_update_time")));
		// More than 100 cells means the download went over more than one page.
		assertTrue(count("select count(*) from table_cell") > 100);
		assertEquals(1, count("select count(*) from table_cell where cell_id='31001' and lac='9473'"));
		// another day: only the cells the server got since June come down, not the April ones of the last download
		service.logout();
		new DbKit(app).getConnection().delete("table_cell", null, null);
		// A later sync time than the last download: only cells the server got after it come down.
		Utils.setPreference(app, "last_update_time", "2024-06-01 00:00:00");
		assertEquals(1, service.login(PHONE, PWD));
		TestUtil.waitFor(() -> !Utils.isAnotherDay(Utils.getPreference(app, "last_update_time")));
		assertEquals(1, count("select count(*) from table_cell where cell_id='31001' and lac='9473'"));
		// The 51106/10242 cell came in before this sync time, so it is not downloaded again.
		assertEquals(0, count("select count(*) from table_cell where cell_id='51106' and lac='10242'"));
	}

	@Test
	public void configParametersLandWhereTheServiceUsesThem() {
		// The package lists are loaded before the service starts, so the config the login brings
		// can update them.
		PackageUtils.updateInstance(app);
		startService();
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(0x2901, 1234);
		// Before the login no LAC rule is stored, so 0x2901 does not count as a Guangdong LAC.
		assertFalse(Utils.isGDLAC(cell, app));
		cellsSyncedToday();
		assertEquals(1, service.login(PHONE, PWD));
		// The LAC rule preference is filled once the config parameters have arrived.
		TestUtil.waitFor(() -> Utils.getPreference(app, "lac_gd_rule").length() > 0);
		assertTrue(Utils.isGDLAC(cell, app));
		assertEquals(4096, Utils.getPreferenceInt(app, "app_flow_point", 0));
		assertEquals(-85, Utils.getPreferenceInt(app, "wifi_rssi_point", 0));
		assertTrue(PackageUtils.getInstance(app).isSensitivePackage("com.sina.weibo"));
		assertTrue(PackageUtils.getInstance(app).isSystemPackage("com.android.launcher"));
		TestUtil.bind(service);
		// is_first false makes the welcome screen skip the first-run path and show the configured
		// login tips.
		Utils.setPreference(app, "is_first", false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("一键登录CMCC，免费体验WLAN",
				((TextView) welcome.findViewById(R.id.login_tips_text)).getText().toString());
	}

	@Test
	public void failedLoginIsLoggedThenUploadedAndClearedAfterNextLogin() {
		DBOperation db = new DBOperation(new DbKit(app));
		startService();
		cellsSyncedToday();
		// Baselines, because earlier tests may have left logs in both places.
		int sent = ErrorLogStandIn.logs.size(), stored = db.queryAllErrorLogs().size();
		// The wrong password fails and leaves one new error log in the database.
		assertNotEquals(1, service.login(PHONE, "654321"));
		assertEquals(stored + 1, db.queryAllErrorLogs().size());
		assertEquals(1, service.login(PHONE, PWD));
		// The next successful login uploads the stored logs and then deletes them.
		TestUtil.waitFor(() -> db.queryAllErrorLogs().isEmpty());
		List<Map<String, String>> got = ErrorLogStandIn.logs.subList(sent, ErrorLogStandIn.logs.size());
		// The uploaded entry carries the account and error code "3".
		assertTrue(got.stream().anyMatch(l -> PHONE.equals(l.get("account")) && "3".equals(l.get("errorCode"))));
	}

	@Test
	public void databaseOpensAgainAfterItsConnectionWasClosed() {
		new DbKit(app).closeConnection();
		// count gets a new connection, so the database must open again after the close.
		assertEquals(1, count("select count(*) from sqlite_master where name='table_cell'"));
	}

	@Test
	public void connectionPageShowsWlanPackageAfterNonGuangdongPortalLogin() {
		PortalStandIn.host = "portal.service.example";
		startService();
		cellsSyncedToday();
		TestUtil.bind(service);
		// The page is open before the login, so it must pick up the package info when it arrives.
		ConnStateActivity page = Robolectric.buildActivity(ConnStateActivity.class).setup().get();
		assertEquals(1, service.login(PHONE, PWD));
		TestUtil.waitFor(() -> "WLAN 20元套餐，每月20元含40小时"
				.equals(((TextView) page.findViewById(R.id.cur_package_name)).getText().toString()));
		assertEquals("27小时35分", ((TextView) page.findViewById(R.id.package_surplus_name)).getText().toString());
	}
}
