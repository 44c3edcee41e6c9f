/*
 * Checks a server for a newer build of the running app. onCheckVersion builds a config URL from
 * host and port and starts a background thread; that thread saves the XML config under the
 * AVCON/version folder, parses it into a map, and compares its versionCode with the installed one.
 * Only when the server's code is greater does it start VersionActivity, passing the APK URL and
 * name, both version names, a force flag, the description and the download folder as extras. A
 * per-instance lock makes checks on one instance run one at a time, and onDestroy clears the
 * parsed map and drops the activity reference.
 */
package com.cyrolin.versioncontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.cyrolin.versioncontrol.activity.VersionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

/**
 * ---------------版本控制--------------
 * 版本控制使用说明
 * mAnVersion=VersionControl.getInstance(AppActivity.this);
 * mAnVersion.onCheckVersion(ip, webPort);
 * mAnVersion.onDestroy();
 *
 */
public class VersionControl {
	
	/**
	 * Every call builds a new instance, so the lock and the parsed map are never shared between
	 * callers; keep one instance for both onCheckVersion and onDestroy.
	 */
	public static VersionControl getInstance (Activity context) {
		return new VersionControl(context);
	}
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * These strings are both the XML element names matched in getConfigData and the keys of
	 * hashMap.
	 */
	private final String DESCRIPTION = "description", URL = "url", LOW_CODE = "lowCode", 
			VERSION_NAME = "versionName", VERSION_CODE = "versionCode";

	/**
	 * CONFIG_FILE is both the filename requested from the server and the local file name; dir is
	 * the subfolder created under AVCON.
	 */
	private final String CONFIG_FILE = "update_mob_version.xml", dir = "version";
	/**
	 * Held for a whole download-and-check, so two checks on this instance cannot write the same
	 * config file and fields at once.
	 */
	private Lock lock = new ReentrantLock();

	private String downloadDir;
	
	/**
	 * Stays 0 if the package lookup below fails, so any positive server versionCode then counts as
	 * newer.
	 */
	private int apkVersionCode;
	private String apkVersionName;	
	/**
	 * Filled by getConfigVersion and read by checkUpdate; null until the first config has been
	 * parsed.
	 */
	private Map<String, String> hashMap; 
	private Activity activity;
	
	private String apkUrl;
	private String apkName;
	private VersionControl(Activity activity) {
		this.activity = activity;
		// The literal path below is the fallback when storage is not mounted or when reading the
		// storage root throws.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		String path = "/mnt/sdcard";
		if (sdCardExist) {
			try {
				path = Environment.getExternalStorageDirectory().toString(); // 获取根目录
			} catch (Exception e) {
				
			}
		}
		File file = new File(path, "AVCON");
		if (!file.exists()) {
			file.mkdirs();
		}
		// For example, a storage root R gives R/AVCON/version; only AVCON is created here, and
		// downloadFile creates the last level.
		downloadDir = file.getAbsolutePath() + File.separator + dir;
		String packName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();
		try {
			// Flags 0 are enough, since only versionCode and versionName are read.
			PackageInfo packInfo = packageManager.getPackageInfo(packName, 0);
			apkVersionCode = packInfo.versionCode;
			apkVersionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}

	public void onCheckVersion(String ip, int webPort) {

		String configXmlUrl = "http://" + ip + ":" + webPort
				+ "/download.action?filename=" + CONFIG_FILE;
		// Returns at once; the result only shows as VersionActivity being started from the worker
		// thread.
		new DownloadThread(configXmlUrl, CONFIG_FILE).start();
	}
	
	public void onDestroy() {
		if (hashMap != null)
		hashMap.clear();
		activity = null;
	}
	
	/**
	 * Inner rather than static, so it reads and writes the enclosing instance's fields and lock.
	 */
	class DownloadThread extends Thread {

		private String url;
		private String name;

		public DownloadThread(String url, String name) {
			this.url = url;
			this.name = name;
			Log.i(TAG, "--->configXmlUrl:" + url);
		}

		/**
		 * Overwrites any earlier copy and returns true only when the body was read to the end; any
		 * failure propagates as an exception. mkdir creates one level only and relies on the
		 * constructor having made AVCON.
		 */
		private synchronized boolean downloadFile(String httpURL,String filename) throws Exception {
			boolean success = false;
			File fileDir = new File(downloadDir);
			if (!fileDir.exists()) {
				boolean bCreated = fileDir.mkdir();
				if (!bCreated) {
					throw new Exception("mkdir fail :"+downloadDir); 
				}
			}
			HttpURLConnection httpURLConnection = null;
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			int numRead = 0;
			try {
				URL url = new URL(httpURL);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.connect();// 连接
				inputStream = httpURLConnection.getInputStream();

				File fileSD = new File(downloadDir, filename);
				outputStream = new FileOutputStream(fileSD);
				byte[] buf = new byte[1024];
				while ((numRead = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, numRead);
				}
				success = true;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception ignore) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ignore) {
					}
				}
				if (httpURLConnection != null) {
					try {
						httpURLConnection.disconnect();
					} catch (Exception ignore) {
					}
				}
			}
			return success;
		}

		private void checkUpdate() {
			try {
				int newVersionCode = getConfigVersion();
				Log.i(TAG, "--->checkUpdate  newVersionCode:" + newVersionCode
						+ ",apkVersionCode:" + apkVersionCode);
				// An equal or lower server code opens no screen and clears the earlier results.
				if (newVersionCode > apkVersionCode) {
					String newVersionName = hashMap.get(VERSION_NAME);
					
					apkUrl = hashMap.get(URL);
					// For example, ".../download.action?filename=app.apk" gives "app.apk"; with no
					// "=" in the URL, index is 0 and the whole URL becomes the name.
					int index = apkUrl.lastIndexOf("=") + 1;
					apkName = apkUrl.substring(index);
					boolean force = false;
					// A missing or non-numeric lowCode only leaves force false. For example,
					// lowCode 5 with installed code 3 sets force, which hides the later button.
					try {
						int lowCode = Integer.valueOf(hashMap.get(LOW_CODE));
						if (apkVersionCode < lowCode) {
							force = true; 
						}	
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					String description = hashMap.get(DESCRIPTION);
					// "|" serves as a line break in the config, so "a|b" is shown as two lines.
					if (description != null)
					description = description.replace("|", "\n");
	    
					Intent intent = new Intent(activity, VersionActivity.class);
					intent.putExtra("apkUrl", apkUrl);
					intent.putExtra("apkName", apkName);
					intent.putExtra("oldVersionName", apkVersionName);
					intent.putExtra("newVersionName", newVersionName);
					intent.putExtra("force", force);
					// The description travels under the key "context", which VersionActivity reads
					// back under the same key.
					intent.putExtra("context", description);
					intent.putExtra("downloadDir", downloadDir);
					activity.startActivity(intent);
				} else {
					apkUrl = null;
					apkName = null;
				}
			} catch (Exception e) {
				// A missing file, a bad versionCode or a missing url all end here and are only
				// logged.
				Log.e(TAG, "--->checkUpdate  Exception:" + e);
			}
		}

		private int getConfigVersion() throws Exception {
			int versionCode = -1;
			InputStream inStream = null;
			try {
				String fileFullName = downloadDir + File.separatorChar + CONFIG_FILE;
				Log.i(TAG, "--->getConfigVersion  fileFullName:"
						+ fileFullName);
				File file = new File(fileFullName);
				inStream = new FileInputStream(file);
				// Replaces the shared map on every check, so values from an older config do not
				// linger.
				hashMap = getConfigData(inStream);
				// Integer.valueOf throws when the versionCode tag is absent or not numeric, and
				// that reaches checkUpdate's catch.
				versionCode = Integer.valueOf(hashMap.get(VERSION_CODE));
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
						inStream = null;
					} catch (Exception ignore) {
					}
				}
			}
			return versionCode;
		}

		private HashMap<String, String> getConfigData(InputStream inStream)
				throws Exception {
			// This local map shadows the field; getConfigVersion assigns the result to the field.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(inStream, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Tags are matched by name alone, so nesting depth does not matter and a
					// repeated tag overwrites the earlier value; nextText reads the text up to the
					// matching end tag.
					if (VERSION_CODE.equals(parser.getName())) {
						hashMap.put(VERSION_CODE, parser.nextText());
					} else if (VERSION_NAME.equals(parser.getName())) {
						hashMap.put(VERSION_NAME, parser.nextText());
					} else if (LOW_CODE.equals(parser.getName())) {
						hashMap.put(LOW_CODE, parser.nextText());
					} else if (URL.equals(parser.getName())) {
						hashMap.put(URL, parser.nextText());
					} else if (DESCRIPTION.equals(parser.getName())) {
						hashMap.put(DESCRIPTION, parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			return hashMap;
		}

		@Override
		public void run() {
			// Taken before the download and released in finally, so a failing check never keeps
			// the lock.
			lock.lock();
			try {
				boolean success = downloadFile(url, name);
				Log.i(TAG, "--->downloadFile:" + success);
				if (success) {
					checkUpdate();
				} else {
					// A failed download also clears the results of an earlier check.
					apkUrl = null;
					apkName = null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
	}

}
