/*
 * Runs the update flow end to end against servers started once for the class. The check starts
 * either from the Settings update row or from the service after a login. Each step is awaited as a
 * dialog whose first button is then pressed. Each test binds a fresh service. The @After method
 * settles its timer and worker threads, then restores a reachable, non-enforced release, so a
 * test's changes to the update server don't reach the next test.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.MD5Util;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import standin.PortalStandIn;
import standin.StandIns;
import standin.UpdateStandIn;

/** Update from a screen (Settings' update row) and from the service after a login. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private G3WLANService service;

	@BeforeClass
	public static void servers() {
		// Started once per class. The servers keep static state across tests, which setUp and the
		// @After method reset.
		StandIns.start();
	}

	@Before
	public void setUp() {
		// PortalStandIn's static fields outlive each test, so they are reset before the service is
		// created.
		PortalStandIn.online.clear();
		PortalStandIn.host = "portal.example";
		service = TestUtil.bindService();
	}

	@After
	public void settleThenReleaseAsInItsFile() throws Exception {
		// Settling comes first. A worker still checking for updates would otherwise read the
		// release while the next lines change it back.
		TestUtil.settle(service);
		UpdateStandIn.stopped = false;
		// Restores the default release the tests assume. enforcedReleaseOffersDownloadOrExit
		// passes "1" instead of "0" as the second argument.
		UpdateStandIn.setRelease("2.3.0", "0");
	}

	private static String text(int id) {
		// Reads from the most recent dialog only. If that dialog has no TextView with this id,
		// this throws, and the throw fails the waiting test.
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getText().toString();
	}

	/** Waits for a dialog saying text, then presses its first button. */
	private void press(int textRes) {
		// The resource may hold markup or a format placeholder. replaceAll drops everything from
		// the first '<' or '$', so only the literal start is compared; for example, "Update
		// <b>now" is matched as "Update ".
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& text(R.id.tip_text).startsWith(
				app.getString(textRes).replaceAll("[<$].*", "")));
		// Both the wait and this click look up the latest dialog. The click therefore lands on the
		// matched dialog only if no newer dialog appeared in between.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
	}

	/** The install prompt's install button starts the installer with the downloaded APK, which is the served file. */
	private void installs(Activity activity) throws Exception {
		press(R.string.msg_install);
		// The recorded start is taken off the list. That is why the second installs call in the
		// Settings test sees only the intent from the second prompt.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Equal MD5s of the served file and the installed file show that the whole download
		// arrived unchanged. The relative path resolves against the working directory of the test
		// run.
		assertEquals(MD5Util.getFileMD5String(new File("stubs/data/update/g3wlan.apk")),
				MD5Util.getFileMD5String(new File(install.getData().getPath())));
	}

	private SettingActivity checkFromSettings() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.update_linear).performClick();
		return settings;
	}

	@Test
	public void settingsOfferDownloadCheckAndInstall() throws Exception {
		SettingActivity settings = checkFromSettings();
		press(R.string.msg_has_update);
		installs(settings);
		// checked again: the saved APK passes its MD5 check, so the install prompt comes without a download
		settings.findViewById(R.id.update_linear).performClick();
		installs(settings);
	}

	@Test
	public void settingsSayNoUpdateWhenCurrent() {
		// Announcing the app's own version as the release makes the check find nothing newer.
		UpdateStandIn.setRelease(Utils.getVersion(app), "0");
		checkFromSettings();
		press(R.string.msg_no_update);
	}

	@Test
	public void settingsSayCheckFailedWhenServerUnreachable() {
		// With this flag set, the update server doesn't answer the check, which should end in the
		// failure dialog.
		UpdateStandIn.stopped = true;
		checkFromSettings();
		press(R.string.check_update_failed);
	}

	private ConnStateActivity loggedInPage() {
		Utils.setPreference(app, "last_update_time", Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT));
		// Built before the login, so the page is already created, resumed and visible (setup runs
		// all of these) when the login's update check posts its dialog.
		ConnStateActivity page = Robolectric.buildActivity(ConnStateActivity.class).setup().get();
		// The update check follows the login on a worker thread, which is why callers wait in
		// press.
		assertEquals(1, service.login("13800138000", "123456"));
		return page;
	}

	@Test
	public void connectionPageOffersReleaseAfterLoginThenInstalls() throws Exception {
		ConnStateActivity page = loggedInPage();
		press(R.string.msg_has_update);
		installs(page);
	}

	@Test
	public void enforcedReleaseOffersDownloadOrExit() {
		UpdateStandIn.setRelease("2.3.0", "1");
		loggedInPage();
		// An enforced release offers no cancel. The test waits for the dialog whose second button
		// reads the exit string, then checks that its first button offers the download.
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null && app.getString(R.string.exit).equals(text(R.id.button2)));
		assertEquals(app.getString(R.string.btn_download), text(R.id.button1));
	}
}
