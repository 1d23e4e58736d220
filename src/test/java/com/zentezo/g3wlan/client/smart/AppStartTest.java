/*
 * Robolectric tests that follow the app from its launcher. On a first run the introduction opens
 * with an agreement dialog. Agreeing clears is_first and the button returns to welcome, while
 * refusing closes the page with the flag kept. Later runs clear is_first first. The welcome page
 * then shows the version and login tip, hands on to the connection page when that was last shown,
 * and opens help and about from the menu. TestUtil awaits the workers after each test.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.Utils;

/** First run, Welcome, help and about, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() {
		TestUtil.awaitWorkers();
	}

	private WelcomeActivity welcome() {
		// Marks the first run as done, so the launcher stays on welcome instead of starting the
		// introduction.
		Utils.setPreference(app, "is_first", false);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestUtil.waitFor(() -> true);
		return activity;
	}

	private static String nextActivity(Activity activity) {
		// Each call consumes one started intent, so two calls look at two different starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunConsentThenIntoLeadsToWelcome() {
		// No is_first is written first, so the launcher treats this as a first run.
		WelcomeActivity launcher = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent intro = shadowOf(launcher).getNextStartedActivity();
		assertEquals(IntroduceActivity.class.getName(), intro.getComponent().getClassName());
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class, intro).setup().get();
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		// button1 agrees, and the next check shows that agreeing stores is_first as false.
		agreement.findViewById(R.id.button1).performClick();
		assertFalse(Utils.getPreferenceBoolean(app, "is_first", true));
		activity.findViewById(R.id.into).performClick();
		assertEquals(WelcomeActivity.class.getName(), nextActivity(activity));
	}

	@Test
	public void firstRunExitLeavesFirstRunSet() {
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		// button2 refuses. Because is_first is read with a false default, a true result means it
		// stayed stored as true.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(Utils.getPreferenceBoolean(app, "is_first", false));
	}

	@Test
	public void welcomeShowsVersionAndLoginTip() {
		TestUtil.bindService();
		WelcomeActivity activity = welcome();
		assertEquals("2.2.0", ((TextView) activity.findViewById(R.id.version_number)).getText().toString());
		assertEquals(app.getString(R.string.login_tips),
				((TextView) activity.findViewById(R.id.login_tips_text)).getText().toString());
	}

	@Test
	public void welcomeHandsOnToTheConnectionPageWhenItWasLast() {
		// Makes the service report the state page as last shown, which should send welcome on to
		// ConnStateActivity.
		TestUtil.bindService().setLastPage(G3WLANService.STATE_PAGE);
		assertEquals(ConnStateActivity.class.getName(), nextActivity(welcome()));
	}

	@Test
	public void helpShowsHelpPageAndAboutShowsVersion() {
		TestUtil.bindService();
		WelcomeActivity activity = welcome();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		Intent help = shadowOf(activity).getNextStartedActivity();
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// HelpActivity sets a bare WebView as its content, so it is the first child of the content
		// frame.
		WebView web = (WebView) ((ViewGroup) helpActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help.htm", shadowOf(web).getLastLoadedUrl());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip_text);
		assertTrue(text.getText().toString().contains("2.2.0"));
	}
}
