package com.garlanix.redfire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elvelia.lgeuwf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The device's launcher: starts the app as Android does and prints what the screen then shows.
// Run it with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvelia.lgeuwf");
		// The class comes from the manifest's launcher entry, not a fixed name. asSubclass throws
		// if that class is not an Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(main, launch).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		// Null means Login started nothing and is still on its page, so print the page's URL
		// instead.
		if (next != null) {
			System.out.println(next.getComponent().getClassName() + " userid=" + next.getStringExtra("userid"));
		} else {
			System.out.println(shadowOf((WebView) login.findViewById(R.id.webview1)).getLastLoadedUrl());
		}
	}
}
