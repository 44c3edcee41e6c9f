/*
 * Checks which activity VersionControl's check starts for a given server answer. A newer
 * versionCode opens VersionActivity with the download URL, file name, both version names,
 * description and download folder as extras. A lowCode above the installed code sets force. An
 * equal version, or a stopped server, starts nothing. Each test gets a new server and host
 * activity, and the server is stopped afterwards.
 */
package com.cyrolin.versioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.cyrolin.versioncontrol.activity.VersionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VersionControlTest {

	private TestServer server;
	private Activity app;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerVersionOpensThePrompt() throws Exception {
		Intent intent = server.check(app, 2, 1, server.url("app-2.0.apk"));
		assertEquals(VersionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.url("app-2.0.apk"), intent.getStringExtra("apkUrl"));
		assertEquals("app-2.0.apk", intent.getStringExtra("apkName"));
		// The installed app here is versionName 1.0, versionCode 1.
		assertEquals("1.0", intent.getStringExtra("oldVersionName"));
		assertEquals("2.0", intent.getStringExtra("newVersionName"));
		assertEquals("line 1\nline 2", intent.getStringExtra("context"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AVCON/version").getAbsolutePath(),
				intent.getStringExtra("downloadDir"));
		// The default of true makes this fail if the extra is missing, not only if it is true.
		assertFalse(intent.getBooleanExtra("force", true));

		// the installed versionCode 1 is below lowCode 2
		assertTrue(server.check(app, 2, 2, server.url("app-2.0.apk")).getBooleanExtra("force", false));
	}

	@Test
	public void sameVersionOrNoServerOpensNothing() throws Exception {
		// A server versionCode of 1 equals the installed one, so no prompt opens.
		assertNull(server.check(app, 1, 1, server.url("app-1.0.apk")));
		server.stop();
		// With the server stopped the check gets no XML and again opens nothing.
		assertNull(server.check(app, 2, 1, server.url("app-2.0.apk")));
	}
}
