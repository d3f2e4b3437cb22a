/*
 * Plays the account site's final redirect by handing rtn.php URLs to the WebView client while
 * LoginBackend answers Login's sign-in POST on port 443. A success marker with a known-good secret
 * must start RedFire with the backend's uid and store it; a fail marker, a new secret for a known
 * key, or a stopped backend must start nothing. Each test gets a fresh backend, so key and uid
 * maps start empty.
 */
package com.garlanix.redfire;

import static com.garlanix.redfire.LoginTest.ACCOUNT;
import static com.garlanix.redfire.LoginTest.launch;
import static com.garlanix.redfire.LoginTest.page;
import static com.garlanix.redfire.LoginTest.userInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.elvelia.lgeuwf.R;
import com.sun.net.httpserver.HttpServer;

import gameportal.LoginBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The account site's last step is played as the WebView does: its client is handed the rtn.php URL.
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private HttpServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = LoginBackend.start(443);
	}

	@After
	public void stopBackend() {
		// A delay of 0 stops without waiting for open exchanges.
		backend.stop(0);
	}

	// hands the URL to the WebView's client, then waits (bounded) for Login to start the game and finish
	static Intent signIn(Login login, String url, long millis) throws InterruptedException {
		WebView web = login.findViewById(R.id.webview1);
		// true means Login's client took the URL itself rather than letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		shadowOf(Looper.getMainLooper()).idle();
		// Polls every 50 ms until Login finishes or millis pass; with 2000 that is about 40 polls,
		// and a null result means no activity was started.
		for (long end = System.currentTimeMillis() + millis; !login.isFinishing() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void signInOrSignUpEntersTheGameWithTheBackendsUid() throws Exception {
		for (String marker : new String[] { "login_return_success", "reg_return_success" }) {
			Login login = launch().get();
			// Each marker uses its own key, so the backend hands out a new uid each round.
			Intent game = signIn(login, ACCOUNT + "rtn.php?" + marker + "&key=k-" + marker + "&secret=s1", 10000);
			assertEquals(RedFire.class.getName(), game.getComponent().getClassName());
			String userid = game.getStringExtra("userid");
			// The backend's numeric uid follows the KX prefix.
			assertTrue(userid.matches("KX[0-9]+"));
			assertEquals(userid, userInfo().getString("userid", ""));
			assertTrue(login.isFinishing());
			// Without clearing, the next launch would go straight to the game from the stored
			// userid.
			userInfo().edit().clear().commit();
		}
	}

	@Test
	public void noGameWithoutSuccessWrongSecretOrBackend() throws Exception {
		assertNull(signIn(launch().get(), ACCOUNT + "rtn.php?login_return_fail&key=k2&secret=s2", 2000));
		// This first success binds secret s2 to key k2 in the backend.
		assertTrue(signIn(launch().get(), ACCOUNT + "rtn.php?login_return_success&key=k2&secret=s2", 10000) != null);
		userInfo().edit().clear().commit();
		// Same key with another secret makes the backend answer ret 0, so nothing is stored or
		// started.
		assertNull(signIn(launch().get(), ACCOUNT + "rtn.php?login_return_success&key=k2&secret=wrong", 2000));
		assertEquals("", userInfo().getString("userid", ""));
		backend.stop(0);
		assertNull(signIn(launch().get(), ACCOUNT + "rtn.php?login_return_success&key=k3&secret=s3", 2000));
		// Restarted so the @After stop has a live server.
		backend = LoginBackend.start(443);
	}

	@Test
	public void onlyAccountPagesLoadInTheWebView() throws Exception {
		Login login = launch().get();
		WebView web = login.findViewById(R.id.webview1);
		for (String page : new String[] { "login.php?a=1", "reg.php?a=1", "quick.php?a=1" }) {
			// Account pages are taken by the client and then loaded into the WebView.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ACCOUNT + page));
			assertEquals(ACCOUNT + page, page(login));
		}
		// Another host is still taken by the client but never loaded, so the last account page
		// stays.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/ad.html"));
		assertEquals(ACCOUNT + "quick.php?a=1", page(login));
	}
}
