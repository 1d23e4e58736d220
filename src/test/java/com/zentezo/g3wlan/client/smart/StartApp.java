/*
 * Boots the app in Robolectric as a device would: servers started, the macbpss host preference
 * set, the service bound, then WelcomeActivity built. If Welcome finishes and starts another
 * activity, that activity is built from the intent, and every queued service intent is delivered.
 * The resulting screen, with any showing dialog, is drawn at 480 by 800 and written as a PNG whose
 * path is printed.
 */
package com.zentezo.g3wlan.client.smart;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zentezo.g3wlan.client.smart.mac.CertHandler;
import com.zentezo.g3wlan.client.smart.utils.Utils;

/**
 * Starts the app as Android would, in Robolectric: the stand-in servers, G3WLANService created and bound, the
 * launcher activity (and the screen it hands on to); writes a PNG of the screen and prints its path.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		standin.StandIns.start();
		Application app = RuntimeEnvironment.getApplication();
		Utils.setPreference(app, CertHandler.PREF_MACBPSS_HOST, "macbpss.example:8080");
		G3WLANService service = TestUtil.bindService();
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// A second screen is built only when Welcome both started an activity and is finishing;
		// otherwise Welcome itself is drawn.
		if (next != null && next.getComponent() != null && activity.isFinishing()) {
			activity = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		Intent started;
		// Delivers every queued service intent in order until none is left.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service.onStartCommand(started, 0, 1);
		}
		TestUtil.waitFor(() -> true);
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + png);
	}

	/** The activity's window with the dialog it shows, if any, drawn on top. */
	private static Bitmap screen(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A fixed 480 by 800 frame, so the PNG's size does not depend on the device configuration.
		int w = 480, h = 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(decor, canvas, w, h, View.MeasureSpec.EXACTLY);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View view = dialog.getWindow().getDecorView();
			// AT_MOST lets the dialog take its own height, no more than the frame.
			draw(view, canvas, w, h, View.MeasureSpec.AT_MOST);
		}
		return bitmap;
	}

	private static void draw(View view, Canvas canvas, int w, int h, int heightMode) {
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, heightMode));
		view.layout(0, 0, w, view.getMeasuredHeight());
		canvas.save();
		// Centres the view vertically: a 300 px dialog is moved down (800 - 300) / 2 = 250 px, and
		// the full-height window by 0.
		canvas.translate(0, (h - view.getMeasuredHeight()) / 2f);
		view.draw(canvas);
		canvas.restore();
	}
}
