/*
 * Logs a message under one tag, but only in debug builds.
 */
package johnny.idv.digitimes;

import android.util.Log;

public class DefineVar {

	private static String TAG = "DefineVar";

	/**
	 * 除錯訊息（只在 DEBUG 版本輸出）
	 */
	public static void debugPrint(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
