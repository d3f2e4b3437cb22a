package com.garlanix.redfire;

import android.app.Activity;

// The game's activity; its engine is not part of these sources, so it stays a plain screen.
// The game sets these before Login.changeAccount: bind an existing account, or create one.
public class RedFire extends Activity {
	/**
	 * Static, so a value set here lasts for the whole process until it is reset.
	 */
	public static boolean isConnect = false;
	public static boolean isCreate  = false;
}
