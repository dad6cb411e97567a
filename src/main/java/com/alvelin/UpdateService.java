/*
 * Downloads the file named by the mogo_title and mogo_link extras into a folder on external
 * storage and shows progress in a status bar notification. On success it opens the saved file with
 * the package installer. onStart fills the service's fields and starts an updateRunnable thread,
 * which copies those fields when it is constructed, so later starts don't disturb it. The thread
 * reports its outcome by sending one Message to updateHandler, with the runnable as obj. The
 * handler then updates that download's notification and stops the service.
 */
package com.alvelin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
	private String title = "";
	private String path = "";
	private File updateDir = null;
	private File updateFile = null;
	/**
	 * Incremented on every start and used as the notification id, so concurrent downloads keep
	 * separate notifications.
	 */
	private static int index = 0;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	private PendingIntent updatePendingIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// With a null intent there is no title or link, so only a toast is shown and no download
		// starts.
		if (intent == null) {
			Toast.makeText(this, "启动下载服务失败", Toast.LENGTH_SHORT).show();
			return;
		}
		index++;
		title = intent.getStringExtra("mogo_title");
		path = intent.getStringExtra("mogo_link");

		// Without mounted storage, updateDir and updateFile keep their previous values (null on a
		// first start). The runnable's checks then fail and report the storage error.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {// 判断sd卡是否存在
			updateDir = new File(Environment.getExternalStorageDirectory(),
					"MOGO/download/");
			// title comes straight from the intent and may contain path segments.
			// isInsideUpdateDir later rejects names that resolve outside updateDir.
			updateFile = new File(updateDir.getPath(), title + ".apk");
		}

		updateNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification(
				android.R.drawable.stat_sys_download, "\"" + title + "\"开始下载",
				System.currentTimeMillis());

		updateIntent = new Intent(this, UpdateService.class);
		updatePendingIntent = PendingIntent
				.getActivity(this, 0, updateIntent, 0);
		updateNotification.setLatestEventInfo(this, "\"" + title + "\"正在下载",
				"0%", updatePendingIntent);

		// FLAG_ONGOING_EVENT keeps the user from dismissing the notification while the download
		// runs.
		updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		updateNotificationManager.notify(index, updateNotification);

		// The runnable's field initializers run here, on the calling thread. They capture the
		// current fields before the next onStart can overwrite them.
		new Thread(new updateRunnable()).start();

		super.onStart(intent, startId);
	}

	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {
			// 每个下载用自己的文件、标题和通知
			updateRunnable download = (updateRunnable) msg.obj;

			switch (msg.what) {

			case DOWNLOAD_COMPLETE:

				Uri uri = Uri.fromFile(download.updateFile);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// The pending intent now opens the saved file as an APK archive.
				download.updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
				download.updateNotification.icon = android.R.drawable.stat_sys_download_done;

				download.updateNotification.tickerText = "\"" + download.title + "\"下载完成,准备安装";
				updateNotificationManager.notify(download.index, download.updateNotification);
				updateNotificationManager.cancel(download.index);
				UpdateService.this.startActivity(intent);
				UpdateService.this.stopService(updateIntent);
				break;
			case DOWNLOAD_FAIL:

				String failMessage = msg.getData().getString("faild");
				Toast.makeText(UpdateService.this, failMessage, Toast.LENGTH_SHORT)
						.show();
				download.updateNotification.icon = android.R.drawable.stat_sys_warning;
				download.updateNotification.tickerText = failMessage;
				// FLAG_AUTO_CANCEL removes the failure notification when it is tapped.
				download.updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				download.updateNotification.setLatestEventInfo(UpdateService.this,
						download.title, failMessage, download.updatePendingIntent);
				updateNotificationManager.notify(download.index, download.updateNotification);
				UpdateService.this.stopService(updateIntent);
				break;

			default:
				UpdateService.this.stopService(updateIntent);
			}

		}

	};

	class updateRunnable implements Runnable {
		// 启动时记下本次下载的文件、标题和通知，后来的下载改写服务的字段也不影响本次
		String title = UpdateService.this.title;
		String path = UpdateService.this.path;
		File updateDir = UpdateService.this.updateDir;
		File updateFile = UpdateService.this.updateFile;
		int index = UpdateService.index;
		Notification updateNotification = UpdateService.this.updateNotification;
		PendingIntent updatePendingIntent = UpdateService.this.updatePendingIntent;
		/**
		 * Passing this as obj lets handleMessage reach this download's own file, title, index and
		 * notification. Each run sends the message at most once.
		 */
		Message message = updateHandler.obtainMessage(DOWNLOAD_COMPLETE, this);

		public void run() {

			message.what = DOWNLOAD_COMPLETE;
			try {

				// The check runs before any directory or file is created, so a name that escapes
				// updateDir never touches the disk. Any exception here, including a null file
				// after missing storage, is reported with the storage failure text.
				if (!isInsideUpdateDir(updateFile)) {
					throw new IOException("invalid file name: " + title);
				}
				if (!updateDir.exists()) {
					updateDir.mkdirs();

				}
				if (!updateFile.exists()) {

					updateFile.createNewFile();

				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				Bundle bundle = new Bundle();
				bundle.putString("faild", "\"" + title + "\"" + "下载失败，您的SD卡存在异常。");
				message.setData(bundle);
				updateHandler.sendMessage(message);
				return;
			}
			try {

				long downloadSize = downloadUpdateFile(path, updateFile, this);
				// A download of zero bytes counts as a failure and is reported with the network
				// failure text.
				if (downloadSize > 0) {

					updateHandler.sendMessage(message);
				} else {
					throw new IOException("nothing downloaded");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				Bundle bundle = new Bundle();
				bundle.putString("faild", "\"" + title + "\"" + "下载失败，请确认您的网络连接是否正常。");
				message.setData(bundle);
				updateHandler.sendMessage(message);
				return;
			}
		}

	}

	private boolean isInsideUpdateDir(File file) throws IOException {
		// Appending the separator stops a sibling folder whose name only begins with "download"
		// from matching. getCanonicalPath resolves ".." segments first. The comparison uses the
		// service's current updateDir field.
		String base = updateDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the number of bytes written. The file is opened without append, so earlier content
	 * is truncated.
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile, updateRunnable download) throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		HttpURLConnection httpConnection = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");

			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// getContentLength returns -1 when the server sends no length, and then no progress
			// notifications are posted.
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			inputStream = httpConnection.getInputStream();
			fileOutputStream = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			while ((readsize = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, readsize);
				totalSize += readsize;
				// 百分比每增加10才通知一次（长度未知时不通知）
				if (updateTotalSize > 0 && ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
					downloadCount += 10;

					download.updateNotification.setLatestEventInfo(UpdateService.this, "\"" + download.title + "\"正在下载", (int) (totalSize * 100 / updateTotalSize) + "%",
							download.updatePendingIntent);
					updateNotificationManager.notify(download.index, download.updateNotification);
				}
			}
		} finally {
			// The connection and both streams are released on every path; exceptions still
			// propagate to run, which reports them as a network failure.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
		return totalSize;
	}

}
