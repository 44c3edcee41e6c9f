/*
 * Drives VersionActivity from the intent that the real check produces. The tests cover the
 * countdown title, the back key and the later button, forced mode, the automatic download when the
 * countdown ends, the download and hand-over to the installer, and the error texts. Each test
 * starts with a server that serves APK as app-2.0.apk and an installed app recorded as signed
 * "01". signDownload records the downloaded file's signature, because Robolectric reads none from
 * the bytes. finishDownload must run after any click that starts a download so the UI updates it
 * posts are applied before the asserts.
 */
package com.cyrolin.versioncontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrolin.versioncontrol.R;
import com.cyrolin.versioncontrol.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

	/**
	 * These bytes are not a real package; only their arrival is compared, and the signature comes
	 * from signDownload.
	 */
	private static final byte[] APK = "release 2.0".getBytes();

	private TestServer server;
	private Activity app;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		server.files.put("app-2.0.apk", APK);
		app = Robolectric.buildActivity(Activity.class).setup().get();
		// the device's signature records: the installed app is signed "01"
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("01")};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * versionCode 2 is always newer than the installed 1, so a prompt always opens. lowCode 1
	 * gives the optional prompt and 2 gives the forced one.
	 */
	private VersionActivity open(int lowCode, String apkUrl) throws Exception {
		Intent intent = server.check(app, 2, lowCode, apkUrl);
		return Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
	}

	/** Records the downloaded file as this package signed with the given signature. */
	private void signDownload(VersionActivity prompt, String signature) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {new Signature(signature)};
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// The path must be the one the download lands on, which is always downloadDir plus
		// app-2.0.apk, even when the URL names ../app-2.0.apk.
		packages.setPackageArchiveInfo(new File(prompt.getIntent().getStringExtra("downloadDir"), "app-2.0.apk").getAbsolutePath(), archive);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void finishDownload() throws InterruptedException {
		// The order matters: idling before the thread ends could miss the messages it posts last.
		TestServer.join(VersionActivity.DownloadThread.class);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptShowsVersionsAndCountdown() throws Exception {
		VersionActivity prompt = open(1, server.url("app-2.0.apk"));
		assertEquals("软件更新( 10 秒后自动更新)", text(prompt, R.id.tv_title));
		assertEquals("当前版本：1.0，最新版本：2.0", text(prompt, R.id.tv_version));
		assertEquals("line 1\nline 2", text(prompt, R.id.tv_content));
		// Back is consumed (returns true) and leaves the prompt open.
		assertTrue(prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(prompt.isFinishing());
		prompt.findViewById(R.id.btn_updatesoftware_later).performClick();
		assertTrue(prompt.isFinishing());

		VersionActivity forced = open(2, server.url("app-2.0.apk"));
		// lowCode 2 exceeds the installed code 1, so the later button is hidden.
		assertEquals(View.GONE, forced.findViewById(R.id.btn_updatesoftware_later).getVisibility());
	}

	@Test
	public void countdownEndStartsTheDownload() throws Exception {
		VersionActivity prompt = open(1, server.url("app-2.0.apk"));
		// After 9 s of looper time the count has gone from 10 to 1; one more second reaches the
		// end, which drops the countdown text, shows the progress bar and hides the now button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals("软件更新( 1 秒后自动更新)", text(prompt, R.id.tv_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("软件更新", text(prompt, R.id.tv_title));
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.pb_updatesoftware).getVisibility());
		assertEquals(View.GONE, prompt.findViewById(R.id.btn_updatesoftware_now).getVisibility());
		// This waits for the download that the countdown started, so it does not outlive this
		// test's server.
		finishDownload();
	}

	@Test
	public void nowDownloadsAndHandsOverToTheInstaller() throws Exception {
		VersionActivity prompt = open(1, server.url("app-2.0.apk"));
		// The signature is recorded before the click because the download thread checks it once
		// the file is written.
		signDownload(prompt, "01");
		prompt.findViewById(R.id.btn_updatesoftware_now).performClick();
		assertEquals(prompt.getString(R.string.u_version_downloading), text(prompt, R.id.tv_version));
		finishDownload();

		File apk = new File(prompt.getIntent().getStringExtra("downloadDir"), "app-2.0.apk");
		assertEquals(new String(APK), new String(Files.readAllBytes(apk.toPath())));
		Intent installer = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + apk, installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void parentSegmentsInTheApkNameStayInTheDownloadFolder() throws Exception {
		server.files.put("../app-2.0.apk", APK);
		VersionActivity prompt = open(1, server.url("../app-2.0.apk"));
		signDownload(prompt, "01");
		prompt.findViewById(R.id.btn_updatesoftware_now).performClick();
		finishDownload();
		File dir = new File(prompt.getIntent().getStringExtra("downloadDir"));
		// The name ../app-2.0.apk must not write into the parent folder; the installer gets the
		// file inside downloadDir.
		assertFalse(new File(dir.getParentFile(), "app-2.0.apk").exists());
		assertEquals("file://" + new File(dir, "app-2.0.apk"), shadowOf(prompt).getNextStartedActivity().getDataString());
	}

	@Test
	public void signatureMismatchShowsTheErrorAndClosesLater() throws Exception {
		VersionActivity prompt = open(1, server.url("app-2.0.apk"));
		signDownload(prompt, "02");
		prompt.findViewById(R.id.btn_updatesoftware_now).performClick();
		finishDownload();
		// On a signature mismatch the error text shows, no installer starts, and the prompt closes
		// only after 3 s of looper time.
		assertEquals(prompt.getString(R.string.u_dowanlod_error), text(prompt, R.id.tv_version));
		assertNull(shadowOf(prompt).getNextStartedActivity());
		assertFalse(prompt.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void missingFileAndMalformedUrlShowTheirErrors() throws Exception {
		// app-3.0.apk is not in files, so the server answers 404 and the file error shows.
		VersionActivity missing = open(1, server.url("app-3.0.apk"));
		missing.findViewById(R.id.btn_updatesoftware_now).performClick();
		finishDownload();
		assertEquals(missing.getString(R.string.u_dowanlod_error_file), text(missing, R.id.tv_version));

		// A URL with no scheme or host gives the URL error instead of a download attempt error.
		VersionActivity malformed = open(1, "app-2.0.apk");
		malformed.findViewById(R.id.btn_updatesoftware_now).performClick();
		finishDownload();
		assertEquals(malformed.getString(R.string.u_dowanlod_error_url), text(malformed, R.id.tv_version));
	}
}
