/*
 * Serves byte arrays over HTTP on a free loopback port, looked up by the name after '=' in the
 * query, with 200 and the bytes or 404 and no body. Tests fill files, call check to publish an
 * update XML and run VersionControl's check against this server, then stop the server in tearDown.
 * Because files is concurrent, tests may add entries while the server thread reads them.
 */
package com.cyrolin.versioncontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The update server on loopback for the tests, serving {@link #files} under /download.action?filename=NAME; also mounts external storage. */
public class TestServer {

	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final int port;
	private final HttpServer server;

	public TestServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below so parallel servers
		// never clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/download.action", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Everything after the first '=' is the name, so filename=../app-2.0.apk looks up
			// "../app-2.0.apk" verbatim.
			byte[] body = files.get(query.substring(query.indexOf('=') + 1));
			// A length of -1 sends no body, which is used for the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		port = server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public String url(String name) {
		return "http://127.0.0.1:" + port + "/download.action?filename=" + name;
	}

	/** Serves update_mob_version.xml for a release 2.0 at apkUrl, then runs the app's check and returns the activity it asked for. */
	public Intent check(Activity app, int versionCode, int lowCode, String apkUrl) throws Exception {
		// The versionName is always 2.0, and the '|' in the description arrives in the prompt as a
		// line break (see VersionControlTest).
		files.put("update_mob_version.xml", ("<update><versionCode>" + versionCode + "</versionCode><versionName>2.0</versionName><lowCode>"
				+ lowCode + "</lowCode><url>" + apkUrl + "</url><description>line 1|line 2</description></update>")
				.getBytes(StandardCharsets.UTF_8));
		VersionControl.getInstance(app).onCheckVersion("127.0.0.1", port);
		join(VersionControl.DownloadThread.class);
		// Returns null when the check started nothing, for example after stop().
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the download threads of the given class to end. */
	public static void join(Class<?> type) throws InterruptedException {
		// Only live threads are listed, so threads that have already ended are skipped. Each
		// remaining thread is joined for at most 10 s so a hung thread cannot stall the test
		// forever.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread)) {
				thread.join(10000);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
