/*
 * Robolectric tests that start Login through the package's launch intent, then check which account
 * page its WebView loads, when it starts RedFire with the stored userid instead, how the back key
 * and the two quit dialogs behave, and the network check. State shared between Login and the tests
 * lives in the static isConnect/isCreate flags of RedFire and Login and in the "user_info" and
 * "uuid" preferences. The helpers launch, page and userInfo are reused by SignInTest.
 */
package com.garlanix.redfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elvelia.lgeuwf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Every expected page URL starts with this; tests compare whole URLs, so the query order Login
	 * writes matters.
	 */
	static final String ACCOUNT = "https://www.game-account.example/account/";

	@Before
	public void clearFlags() {
		// Static flags would otherwise carry one test's setting into the next, steering which page
		// changeAccount or the back key picks.
		RedFire.isConnect = RedFire.isCreate = Login.isConnect = Login.isCreate = false;
	}

	// as the launcher does: the activity that the package's launch intent names
	static ActivityController<Login> launch() {
		// Using the launch intent, not a bare Login, means the activity starts with the same
		// intent the launcher would send; setup runs create, start and resume.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvelia.lgeuwf");
		return Robolectric.buildActivity(Login.class, intent).setup();
	}

	static String page(Login login) {
		// The URL last handed to the WebView's load call, or null if nothing was loaded yet.
		return shadowOf((WebView) login.findViewById(R.id.webview1)).getLastLoadedUrl();
	}

	static SharedPreferences userInfo() {
		// The preferences Login is expected to read "userid" and "state" from and to write
		// "isQuick" and "state" into.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartShowsTheGuestPageWithAKeptUuid() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
		// The pause and resume must not swap the guest page for another one.
		Login login = launch().pause().resume().get();
		// The empty default lets the later check catch a uuid that was never stored.
		String uuid = RuntimeEnvironment.getApplication().getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("id", "");
		// With a stored uuid of abc, the expected page is ACCOUNT +
		// quick2.php?clientId=10010&deviceType=android&uuid=abc.
		assertEquals(ACCOUNT + "quick2.php?clientId=10010&deviceType=android&uuid=" + uuid, page(login));
		assertFalse(uuid.isEmpty());
		assertTrue(userInfo().getBoolean("isQuick", false));
		assertEquals("login", userInfo().getString("state", ""));
		assertNull(shadowOf(login).getNextStartedActivity());
		// A second launch must reuse the kept uuid, so it loads exactly the same URL.
		assertEquals(page(login), page(launch().get()));
	}

	@Test
	public void returningUserGoesStraightToTheGame() {
		// commit writes at once, so Login sees a userid with state "login" on create and skips the
		// web page.
		userInfo().edit().putString("userid", "KX7").putString("state", "login").commit();
		Login login = launch().get();
		Intent game = shadowOf(login).getNextStartedActivity();
		assertEquals(RedFire.class.getName(), game.getComponent().getClassName());
		assertEquals("KX7", game.getStringExtra("userid"));
		assertTrue(login.isFinishing());

		// The same userid with state "logout" must fall back to the guest page.
		userInfo().edit().putString("state", "logout").commit();
		login = launch().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(page(login).startsWith(ACCOUNT + "quick2.php"));
	}

	@Test
	public void changeAccountShowsTheBindCreateOrGuestPage() {
		Login login = launch().get();
		// Flags are checked in order: isConnect gives login.php, else isCreate gives reg.php, else
		// the guest quick2.php page.
		RedFire.isConnect = true;
		Login.changeAccount(3);
		// changeAccount works through the main looper, so the page only changes after idle runs
		// the posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ACCOUNT + "login.php?clientId=10010&deviceType=android", page(login));
		RedFire.isConnect = false;
		RedFire.isCreate = true;
		Login.changeAccount(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ACCOUNT + "reg.php?clientId=10010&deviceType=android", page(login));
		RedFire.isCreate = false;
		Login.changeAccount(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(login).startsWith(ACCOUNT + "quick2.php"));
	}

	@Test
	public void enterSnsShowsTheAccountSite() {
		Login login = launch().get();
		// Hiding the WebView first proves enterSNS shows it again, not just loads a URL.
		login.findViewById(R.id.webview1).setVisibility(View.GONE);
		RedFire.isConnect = true;
		Login.enterSNS();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ACCOUNT + "login.php?clientId=10010&deviceType=android", page(login));
		assertEquals(View.VISIBLE, login.findViewById(R.id.webview1).getVisibility());
	}

	static void pressBack(Login login) {
		// Both down and up are sent so the key reaches Login whichever half it handles.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyOnTheAccountPageHidesItAndLeaves() {
		Login login = launch().get();
		// Both flags set stand for the account page being open; back must hide it, finish, clear
		// both flags and show no dialog.
		RedFire.isConnect = Login.isConnect = true;
		pressBack(login);
		assertEquals(View.GONE, login.findViewById(R.id.webview1).getVisibility());
		assertTrue(login.isFinishing());
		assertFalse(RedFire.isConnect || Login.isConnect);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void quitDialogCancelKeepsLoginGoing() {
		Login login = launch().get();
		// With the WebView hidden, back falls through to the quit dialog instead.
		login.findViewById(R.id.webview1).setVisibility(View.GONE);
		pressBack(login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.quit_text), shadowOf(dialog).getTitle().toString());
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button must only dismiss the dialog; Login keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void backPressedAsksBeforeLeaving() {
		Login login = launch().get();
		// onBackPressed builds its own dialog with a neutral stay button and a positive leave
		// button, unlike the key path.
		login.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出游戏吗?", shadowOf(dialog).getTitle().toString());
		assertEquals("再玩一会儿吧", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(login.isFinishing());
		// A second press builds a new dialog, which getLatestAlertDialog now returns.
		login.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("挥泪告别", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void networkCheckFollowsTheConnectionState() {
		Login login = launch().get();
		// Robolectric's default connectivity reports a connected network.
		assertTrue(login.isConnectingToInternet());
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected so no connected one is left.
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		assertFalse(login.isConnectingToInternet());
	}
}
