/*
 * Runs one whole update round against a live update server, using a Robolectric activity as the
 * device, and prints each stage instead of asserting. The version check runs on VersionControl's
 * own thread, so the test waits for it and then reads the activity the check started. If a prompt
 * was started, the test fakes matching signatures for the installed app and the file to be
 * downloaded. It then opens the prompt, presses update now and pumps the main looper until the
 * prompt finishes.
 */
package com.cyrolin.versioncontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cyrolin.versioncontrol.activity.VersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;

/**
 * Runs the library against the update server at update.host:update.port (default 127.0.0.1:8080), with Robolectric
 * as the device: `mvn test -Dtest=UpdateExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

	@Test
	public void checkAndUpdate() throws Exception {
		// The download folder lies under external storage, as VersionControlTest shows, so storage
		// is reported as mounted before the check, as TestServer also does.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		VersionControl mAnVersion = VersionControl.getInstance(app);
		// Integer.getInteger falls back to 8080 when update.port is unset or is not a number.
		mAnVersion.onCheckVersion(System.getProperty("update.host", "127.0.0.1"), Integer.getInteger("update.port", 8080));
		// The check's thread must end before the started activity is read, otherwise the result
		// could still be null; each thread gets up to 10 s.
		TestServer.join(VersionControl.DownloadThread.class);
		mAnVersion.onDestroy();
		// The intent is null when the server's release is not newer than the installed one or the
		// server gave no answer.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			System.out.println("No update prompt was asked for.");
			return;
		}

		// Robolectric reads no APK signatures: as the device's stand-in, record that the installed app and the file
		// it will download are this package with the same signature.
		Signature[] signatures = {new Signature("01")};
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = signatures;
		// The archive info is keyed by the exact path the download will be written to (downloadDir
		// plus apkName), so the signature lookup after the download finds it.
		packages.setPackageArchiveInfo(new File(intent.getStringExtra("downloadDir"), intent.getStringExtra("apkName")).getPath(), archive);

		VersionActivity prompt = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
		System.out.println("Prompt: " + text(prompt, R.id.tv_title) + "\n" + text(prompt, R.id.tv_version) + "\n" + text(prompt, R.id.tv_content));
		prompt.findViewById(R.id.btn_updatesoftware_now).performClick();
		// Each round sleeps 100 ms of real time so the download thread can progress, then runs 100
		// ms of main-looper time for the countdown and UI messages. At most 300 rounds gives about
		// 30 s, and the loop stops early once the prompt is finishing.
		for (int i = 0; i < 300 && !prompt.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("Download: " + text(prompt, R.id.tv_version));
		Intent installer = shadowOf(prompt).getNextStartedActivity();
		System.out.println(installer == null ? "No installer was started." : "Installer: " + installer.getAction() + " " + installer.getDataString() + " " + installer.getType());
	}

	/**
	 * The cast fails if the id is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
