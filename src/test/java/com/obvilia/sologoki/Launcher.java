/*
 * Starts the app as Android does, under Robolectric: the manifest's MAIN/LAUNCHER activity, then,
 * after its two-second timer, the activity that it asked for. The app's log goes to standard
 * output. This is the launch's test too.
 */
package com.obvilia.sologoki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Finds the launch activity through the package manager, as the home screen would, rather than by
 * naming it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		// Echoes every Log call to standard output so the launch can be followed.
		ShadowLog.stream = System.out;
		// Limiting the query to this package keeps only the app's own launcher entry, and the
		// first match is used.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity loading = Robolectric.buildActivity(first, main).setup().get();
		View root = ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0);
		// The loading screen's root view must have exactly this opaque colour as a ColorDrawable.
		assertEquals(0xFF1B2A4A, ((ColorDrawable) root.getBackground()).getColor());

		// Waits in real time, 500 ms past the two-second timer and with no looper idling, then
		// reads the intent the activity started.
		Thread.sleep(2500);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertTrue(loading.isFinishing());
		// The second activity is built from the intent's component and started with that same
		// intent, as Android would start it.
		Class<? extends Activity> second = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity game = Robolectric.buildActivity(second, next).setup().get();
		// The launch chain must end in Goki, with its splash still visible.
		assertEquals(Goki.class, game.getClass());
		ImageView logo = ReflectionHelpers.getField(game, "mLogo");
		assertEquals(View.VISIBLE, logo.getVisibility());
		System.out.println("Started " + first.getSimpleName() + ", then " + second.getSimpleName());
	}
}
