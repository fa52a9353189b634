/*
 * Goki's work under Robolectric: Goki built from the manifest, its static methods called as the
 * game's native code calls them. What native code received is read from the log under
 * "cocos2dcpp".
 */
package com.obvilia.sologoki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new Goki that start() has taken through its lifecycle up to resumed. Results
 * are checked in four places: the main-looper log, the view tree, Robolectric shadows, and private
 * fields read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class GokiTest {
	/**
	 * Kept so a test can move the activity further through its lifecycle, as the wake-lock test
	 * does with pause().
	 */
	private ActivityController<Goki> controller;
	private Goki goki;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Goki.class).setup();
		goki = controller.get();
	}

	private static void idle() {
		// Robolectric's main looper runs nothing by itself, so work posted by a static call or a
		// broadcast only takes effect here, before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> log(String tag) {
		// Idles first so that lines logged by posted tasks are already in the log. Returns only
		// the message texts for the tag, in the order they were logged.
		idle();
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private ImageView logo() {
		// The splash ImageView that Cocos2dxActivity.onCreate lays over the game view.
		return ReflectionHelpers.getField(goki, "mLogo");
	}

	/** Runs the job with System.exit caught, and fails unless it calls System.exit(0). */
	private static void expectExit(Runnable job) {
		// Allows every permission but turns System.exit into a SecurityException that carries the
		// status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			job.run();
			// Reached only if the job returned without calling exit. fail() throws AssertionError,
			// which the catch below does not take.
			fail("System.exit was not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so that later tests run without exit being trapped.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void gameScreenShowsSplashOverGameView() {
		assertEquals(View.VISIBLE, logo().getVisibility());
		assertEquals(R.drawable.startup_landscape, shadowOf(logo().getDrawable()).getCreatedFromResId());
		// Cocos2dxActivity.onCreate adds the game view to the frame before mLogo, so it is child 0
		// of the logo's parent.
		Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) ((ViewGroup) logo().getParent()).getChildAt(0);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		StringBuilder sizes = new StringBuilder();
		for (String part : new String[] {"Red", "Green", "Blue", "Alpha", "Depth", "Stencil"}) {
			// Reads the private m<Part>Size fields of the view's config chooser, in the order red,
			// green, blue, alpha, depth, stencil.
			sizes.append(ReflectionHelpers.<Integer>getField(chooser, "m" + part + "Size")).append(",");
		}
		// Expects RGB 5-6-5 with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer. The
		// last comma comes from the loop.
		assertEquals("5,6,5,0,16,8,", sizes.toString());
	}

	@Test
	public void loadingCompletedHidesSplashNoSoonerThan3000ms() throws InterruptedException {
		assertEquals("mei", Goki.LoadingCompleted(""));
		idle();
		// The looper clock has not moved yet, so the splash must still be visible.
		assertEquals(View.VISIBLE, logo().getVisibility());
		// Both clocks are moved past the limit, real time by 3100 ms and looper time by 3000 ms,
		// so the hide is seen whichever clock Goki times it by.
		Thread.sleep(3100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, logo().getVisibility());
	}

	@Test
	public void rechargeSendsUnpaidResultToNativeCode() {
		Goki.Recharge("005");
		// GameInterface.doBilling always answers 2, so native code gets the result code, a bar,
		// and then the billing index.
		assertEquals(List.of("PayCallback 2|005"), log("cocos2dcpp"));
	}

	@Test
	public void downloadFileViewsUrlAndEndsProcess() {
		Goki.DownloadFile("http://localhost/goki.apk");
		// The exit happens only when the posted work runs, so idle is the job run under
		// expectExit.
		expectExit(GokiTest::idle);
		// The VIEW intent is still recorded although the exit cut the idle short.
		Intent view = shadowOf(goki).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/goki.apk", view.getDataString());
		assertTrue(goki.isFinishing());
	}

	@Test
	public void exitGameEndsProcessOnlyOnConfirm() {
		assertEquals("mei", Goki.ExitGame(""));
		idle();
		// The negative button calls GameExitCallback.onCancelExit, which must leave the activity
		// running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(goki.isFinishing());

		Goki.ExitGame("");
		idle();
		// The positive button calls onConfirmExit, which posts the finish and the exit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		expectExit(GokiTest::idle);
		assertTrue(goki.isFinishing());
	}

	@Test
	public void getVersionReadsManifest() {
		assertEquals("1.0", Goki.GetVersion(""));
	}

	@Test
	public void getUniquIDDescribesDevice() {
		String id = Goki.GetUniquID("");
		// The limit -1 keeps trailing empty fields, so an empty last part still counts toward the
		// five parts.
		String[] parts = id.split("\\|", -1);
		assertEquals(5, parts.length);
		assertEquals(Build.MODEL, parts[0]);
		// Screen size, written as two numbers joined by "*".
		assertTrue(parts[1].matches("\\d+\\*\\d+"));
		assertEquals(Build.VERSION.RELEASE, parts[2]);
		// 32 uppercase hex digits.
		assertTrue(parts[3].matches("[0-9A-F]{32}"));
		ConnectivityManager connectivity = (ConnectivityManager) goki.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network is mobile, so the last part is its subtype name.
		// String.valueOf turns a null name into "null".
		assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());
		assertEquals(String.valueOf(connectivity.getActiveNetworkInfo().getSubtypeName()), parts[4]);
	}

	@Test
	public void getUniquIDNamesNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) goki.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A Wi-Fi network is named "wifi"; with no active network at all the part is "NULL".
		assertTrue(Goki.GetUniquID("").endsWith("|wifi"));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(Goki.GetUniquID("").endsWith("|NULL"));
	}

	@Test
	public void moreGameOpensMoreGames() {
		assertEquals("mei", Goki.MoreGame(""));
		// viewMoreGames logs exactly one line under its tag per call.
		assertEquals(1, log("GameInterface").size());
	}

	@Test
	public void isMusicEnabledFollowsMusicVolume() {
		AudioManager audio = (AudioManager) goki.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Any music volume above 0 reads as "1".
		assertEquals("1", Goki.isMusicEnabled(""));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		assertEquals("0", Goki.isMusicEnabled(""));
	}

	@Test
	public void foregroundHoldsWakeLockAndReportsBattery() {
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		goki.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		// Level 57 from the broadcast reaches native code as BattQueryCallback 57.
		assertEquals(List.of("BattQueryCallback 57"), log("cocos2dcpp"));

		controller.pause();
		// Pausing releases the wake lock. The level-30 broadcast that follows adds no line, so
		// only the earlier report remains.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		goki.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
		assertEquals(List.of("BattQueryCallback 57"), log("cocos2dcpp"));
	}

	@Test
	public void batteryWithoutLevelReportsZero() {
		goki.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// With no level extra, 0 is reported.
		assertEquals(List.of("BattQueryCallback 0"), log("cocos2dcpp"));
	}
}
