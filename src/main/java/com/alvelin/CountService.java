/*
 * Each start command begins its own poll, which checks every ten seconds whether the package in
 * "package_name" was first installed after "package_time". On the first positive check a
 * background thread sends one GET request built from the intent extras; after 180 negative checks
 * the poll gives up. watching counts the unfinished polls and is only changed on the main-thread
 * Handler. The service stops itself when that count drops to zero.
 */
package com.alvelin;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alvelin.util.AlveLinUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 安装统计服务：广告推广的应用(package_name)在点击之后(package_time)安装时，向服务器报告一次激活(actype)，然后停止
 */
public class CountService extends Service {

	/**
	 * Milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	private static final int TIMEOUT_TIME = 30000;
	// 每10秒检查一次，最多检查30分钟
	private static final long CHECK_TIME = 10 * 1000;
	/**
	 * 180 checks spaced CHECK_TIME apart cover 180 × 10 s = 30 minutes.
	 */
	private static final int CHECK_COUNT = 180;

	private Handler handler;
	// 尚未结束的检查数
	private int watching = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Incremented before the first check is posted; each poll calls finishWatch exactly once,
		// either when it gives up or after its report has been sent.
		watching++;
		handler.postDelayed(new CheckInstallRunnable(intent), CHECK_TIME);
		// Not sticky: if the process is killed, pending polls are lost and are not restarted.
		return START_NOT_STICKY;
	}

	private void finishWatch() {
		watching--;
		if (watching == 0) {
			stopSelf();
		}
	}

	/**
	 * 应用是否在给定时间之后安装
	 */
	private boolean installedAfter(String packageName, long time) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			// Both values are milliseconds since the epoch, so an app that was already installed
			// before the click does not count; a missing package counts as not installed, and with
			// the default package_time of 0 any installed package matches.
			return info.firstInstallTime > time;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private class CheckInstallRunnable implements Runnable {
		private Intent intent;
		private int count = 0;

		public CheckInstallRunnable(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			String packageName = intent.getStringExtra("package_name");
			if (installedAfter(packageName, intent.getLongExtra("package_time", 0))) {
				Log.d(AlveLinUtil.ALVELIN, "CountService installed: " + packageName);
				// The network request runs off the main thread, and finishWatch is deferred until
				// the report completes.
				new Thread(new SendActiveRunnable(intent)).start();
			} else if (++count < CHECK_COUNT) {
				handler.postDelayed(this, CHECK_TIME);
			} else {
				Log.d(AlveLinUtil.ALVELIN, "CountService not installed: " + packageName);
				finishWatch();
			}
		}
	}

	// 报告激活
	private class SendActiveRunnable implements Runnable {
		private Intent intent;

		public SendActiveRunnable(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			// The seven extras fill urlActivation's placeholders in this fixed order; a missing
			// extra is formatted as "null".
			String url = String.format(AlveLinUtil.urlActivation, intent.getStringExtra("appid"), intent.getStringExtra("cid"), intent.getStringExtra("uuid"), intent.getStringExtra("country"),
					intent.getStringExtra("adtype"), intent.getStringExtra("type"), intent.getStringExtra("actype"));
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_TIME);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_TIME);
			HttpClient client = new DefaultHttpClient(params);
			try {
				HttpResponse response = client.execute(new HttpGet(url));
				Log.d(AlveLinUtil.ALVELIN, "CountService active: " + response.getStatusLine().toString());
			} catch (Exception e) {
				Log.w(AlveLinUtil.ALVELIN, "Caught Exception in CountService", e);
			}
			// finishWatch is posted back to the main handler so that watching is never changed
			// from this worker thread.
			handler.post(new Runnable() {
				public void run() {
					finishWatch();
				}
			});
		}
	}
}
