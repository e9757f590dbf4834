/*
 * Runnable base with a static check of whether the calling thread's Looper is the main Looper.
 */
package app.threading;

import android.os.Looper;

public abstract class MainLooperRunnable implements Runnable {
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
