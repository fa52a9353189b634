/*
 * Stand-in for the carrier billing library, with only what Goki calls. No billing service can be
 * had, so doBilling always answers unpaid; no game catalogue can be had, so viewMoreGames only
 * logs that it was asked.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class GameInterface {
	private static final String TAG = "GameInterface";
	private static Context sContext = null;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object arg);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void initializeApp(Activity activity) {
		sContext = activity.getApplicationContext();
	}

	/** Answers 2, unpaid, for the given billing index. */
	public static void doBilling(Context context, boolean showUi, boolean repeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		callback.onResult(2, billingIndex, null);
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage("Exit?")
				.setPositiveButton("OK", (dialog, which) -> callback.onConfirmExit())
				.setNegativeButton("Cancel", (dialog, which) -> callback.onCancelExit())
				.show();
	}

	public static void viewMoreGames(Context context) {
		Log.i(TAG, "viewMoreGames asked; no game catalogue can be had");
	}

	public static boolean isMusicEnabled() {
		AudioManager audio = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
	}
}
