/*
 * Shows an update prompt with the current and new version names and a description, then downloads
 * the APK on a worker thread and passes it to the system installer. A ten-second countdown in the
 * title starts the download on its own unless the user taps "now" first, or taps "later" to close;
 * in force mode the later button is hidden. The worker sends progress, finish and error messages
 * to a main-thread Handler, which moves the bar, opens the install view for the file, or shows the
 * error and closes after three seconds. The file is handed on only when its package name and
 * signatures match the installed app.
 */
package com.cyrolin.versioncontrol.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrolin.versioncontrol.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class VersionActivity extends Activity{

	private final String TAG = getClass().getSimpleName();
	/**
	 * The message codes in the what field, shared by the worker's senders and the Handler's
	 * switch.
	 */
	private final int MSG_PROGRESS=1,MSG_FINISH=2,MSG_ERROR=-1;
	
	private String apkUrl,apkName,newVersionName,oldVersionName,description;
	private boolean force;
	private String downloadDir;
	/**
	 * Set by the worker thread in downloadFile before it sends MSG_FINISH; the Handler then builds
	 * the install URI from it.
	 */
	private File fileSD;
	private TextView tv_version,tv_content,tv_title;
	private ProgressBar pb_updatesoftware;
	private Button btn_updatesoftware_now,btn_updatesoftware_later;
	private Handler handler;
	/**
	 * Seconds left before the download starts on its own.
	 */
	private int countdown = 10;
	private String title,titleAuto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
        // initView must run first, because initData and autoUpdate use the handler and views it
        // creates.
        initView();
        initData();
        
	}

	private void initView() {
		// Created on the main thread, so handleMessage runs there and can update views on behalf
		// of the worker thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_PROGRESS:
					// arg1 carries a percentage computed by the worker, 0 to 100 for a known
					// length.
					pb_updatesoftware.setProgress(msg.arg1);
					break;
				case MSG_FINISH:
					pb_updatesoftware.setProgress(100);
					tv_version.setText(getString(R.string.u_apk_install));
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The installer is given a file URI for the downloaded APK, and this screen
					// finishes right after starting it.
					intent.setDataAndType(Uri.parse("file://" + fileSD), "application/vnd.android.package-archive");
					startActivity(intent);
					finish();
					break;
				case MSG_ERROR:
					tv_version.setText(msg.obj.toString());
					// Leaves the error text visible for three seconds before closing.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 3000);
					break;
				default:
					break;
				}
			}

		};
		tv_title        = (TextView) findViewById(R.id.tv_title);
        tv_version      = (TextView) findViewById(R.id.tv_version);
        tv_content      = (TextView) findViewById(R.id.tv_content);
        pb_updatesoftware = (ProgressBar) findViewById(R.id.pb_updatesoftware);
        btn_updatesoftware_now = (Button) findViewById(R.id.btn_updatesoftware_now);
        btn_updatesoftware_later = (Button) findViewById(R.id.btn_updatesoftware_later);
        
        // Keeps the layout's title text so the countdown can be appended to it and then removed in
        // startUpdate.
        title = tv_title.getText().toString();
        btn_updatesoftware_now.setOnClickListener(clickListener);
        btn_updatesoftware_later.setOnClickListener(clickListener);
	}
	/**
	 * 数据初始化
	 */
	private void initData() {
		Intent intent = getIntent();
		apkUrl = intent.getStringExtra("apkUrl");
		apkName = intent.getStringExtra("apkName");
		newVersionName = intent.getStringExtra("newVersionName");
		oldVersionName = intent.getStringExtra("oldVersionName");
		force = intent.getBooleanExtra("force",false);
		// The description is sent under the key "context".
		description = intent.getStringExtra("context");
		downloadDir = intent.getStringExtra("downloadDir");
		
		titleAuto = getString(R.string.u_auto_update);
		String msg = getString(R.string.u_version_current)+oldVersionName+"，"+getString(R.string.u_version_new)+newVersionName;
		tv_version.setText(msg);
		tv_content.setText(description);
		
		pb_updatesoftware.setVisibility(View.GONE);
		pb_updatesoftware.setProgress(0);
		btn_updatesoftware_now.setVisibility(View.VISIBLE);
		// In force mode only the "now" button stays, so the user cannot close the prompt this way.
		btn_updatesoftware_later.setVisibility(force?View.GONE:View.VISIBLE);
		autoUpdate();
	}
	private void autoUpdate() {
		// With countdown 10 the title reads title + "( 10 " + titleAuto + ")"; each tick redraws
		// it with one less.
		tv_title.setText(title+"( "+countdown+" "+titleAuto+")");
		// Starting at 10, ten ticks of one second reach 0, and the download then starts without a
		// tap.
		if(countdown<=0) {
			startUpdate();
		}else {			
			handler.postDelayed(runAuto, 1000);
		}
	}
	/**
	 * Each tick decrements countdown and re-enters autoUpdate, which schedules the next tick or
	 * starts the download.
	 */
	private Runnable runAuto=new Runnable() {
		@Override
		public void run() {
			countdown--;
			autoUpdate();
		}
	};
	private void startUpdate() {
		// Drops any pending tick, so after a tap the countdown cannot call startUpdate a second
		// time.
		handler.removeCallbacks(runAuto);
		tv_title.setText(title);
		tv_version.setText(getString(R.string.u_version_downloading));
		pb_updatesoftware.setVisibility(View.VISIBLE);
		btn_updatesoftware_now.setVisibility(View.GONE);
		btn_updatesoftware_later.setVisibility(View.GONE);
		// 启动线程开始下载
		DownloadThread downloadThread = new DownloadThread(apkUrl, apkName);
		downloadThread.start();
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_updatesoftware_now) {
				startUpdate();
			} else if (id == R.id.btn_updatesoftware_later) {
				// The "later" button only closes this screen; no download is started.
				finish();
			}
		}
	};
	
	class DownloadThread extends Thread {

		private String url;
		private String name;

		public DownloadThread(String url, String name) {
			this.url = url;
			this.name = name;
			Log.i(TAG, "--->url:" + url);

		}
		
		/**
		 * Takes a pooled Message instead of allocating a new one for every progress update.
		 */
		private Message getMessage(int what) {
			Message msg = Message.obtain();
			msg.what = what;
			return msg;
		}

		private void updateProgress(int progress) {
			Message msg = getMessage(MSG_PROGRESS);
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}

		private void updateFinish() {
			handler.sendMessage(getMessage(MSG_FINISH));// 下载完毕
		}
		private void updateError(String msg) {
			Message m = getMessage(MSG_ERROR);
			m.obj = msg;
			handler.sendMessage(m);
		}
		/**
		 * getName keeps only the last path segment, so a name like "a/b.apk" is saved as b.apk
		 * inside downloadDir. Finish is sent only after the copy completes and the signature check
		 * passes.
		 */
		private synchronized void downloadFile(String httpURL, String filename)
				throws Exception {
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
			try {
				URL url = new URL(httpURL);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.connect();// 连接
				int length = httpURLConnection.getContentLength();
				inputStream = httpURLConnection.getInputStream();

				fileSD = new File(downloadDir, new File(filename).getName());
				outputStream = new FileOutputStream(fileSD);
				byte[] buf = new byte[1024];
				int numRead = 0;
				int totalNumRead = 0;
				while ((numRead = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, numRead);
					totalNumRead += numRead;
					// For example, 51200 of 204800 bytes gives 1f * 51200 / 204800 * 100 = 25; the
					// float factor stops integer division from rounding to 0.
					int progress = (int) (1f * totalNumRead / length * 100);
					updateProgress(progress);
				}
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
			// Runs after the streams are closed; a mismatch throws, so run reports the generic
			// error and the installer never opens.
			if (!hasMatchingSignature(fileSD)) {
				throw new Exception("signature mismatch :" + fileSD);
			}
			updateFinish();
		}

		private boolean hasMatchingSignature(File apk) {
			PackageManager pm = getPackageManager();
			// Returns null for a file that cannot be parsed as a package, which counts as a
			// mismatch.
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				// Arrays.equals compares element by element, so the same signatures in the same
				// order are required.
				return Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public void run() {
			try {
				// 下载文件
				downloadFile(url, name);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				updateError(getString(R.string.u_dowanlod_error_url));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				updateError(getString(R.string.u_dowanlod_error_file));
			} catch (Exception e) {
				e.printStackTrace();
				updateError(getString(R.string.u_dowanlod_error));
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always swallowed, so the screen closes only through "later", the installer, or
		// the error delay.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		// Stops a pending countdown tick from calling autoUpdate after the screen is destroyed.
		handler.removeCallbacks(runAuto);
		super.onDestroy();
	}
}
