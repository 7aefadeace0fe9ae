/*
 * Downloads the app's new installer in a background service and reports progress in a
 * notification. onStartCommand builds the notification, then starts a plain thread running
 * downloadApk. That thread talks to the main-thread handler only through messages: DOWN_PROGRESS
 * with a percent in arg1, then either DOWN_OK or DOWN_ERROR. The handler updates the shared
 * RemoteViews and Builder and re-posts under the same notification id. On success it opens the
 * package installer and stops the service.
 */
package com.mp.zaipang.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.FileControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本：把 CommonUtil.SERVER_APK 下载到应用目录（SD卡/zaipang），通知栏显示进度，
 * 下载完成后打开安装界面（点通知也可安装），然后停止服务。
 */
public class UpdateService extends Service {

	/**
	 * On Android O and later the notification needs a channel; this id and app_name are used to
	 * create it.
	 */
	private static final String CHANNEL_ID = "update";
	private static final int NOTIFY_ID = 1;

	/**
	 * The what values of the messages that the download thread sends to handler.
	 */
	private static final int DOWN_PROGRESS = 1;
	private static final int DOWN_OK = 2;
	private static final int DOWN_ERROR = 3;

	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews contentView;

	private String app_name;
	private File apkFile;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// app_name goes into the channel name and every notification title, so it should be set by
		// whoever starts the service.
		app_name = intent.getStringExtra("app_name");
		apkFile = new File(new FileControl().createFolder(), "zaipang.apk");

		createNotification();
		final String apkUrl = CommonUtil.SERVER_APK;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (downloadApk(apkUrl)) {
					handler.sendEmptyMessage(DOWN_OK);
				} else {
					handler.sendEmptyMessage(DOWN_ERROR);
				}
			}
		}).start();
		// If the process is killed, the service is not restarted and the download is not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * 通知栏：标题、百分比和进度条（notification_item）
	 */
	private void createNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, app_name,
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, app_name + " 正在下载");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker(app_name + " 正在下载").setOngoing(true).setContent(contentView);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 下载安装包，下载中按百分比发 DOWN_PROGRESS
	 */
	private boolean downloadApk(String apkUrl) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(apkUrl).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				con.disconnect();
				return false;
			}
			// getContentLength returns -1 when the server does not send a length; then total is
			// not positive and no progress messages are sent.
			long total = con.getContentLength();
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buffer = new byte[8192];
			long count = 0;
			int lastPercent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					// For example, 512000 bytes read of 2048000 gives 25. Integer division rounds
					// down.
					int percent = (int) (count * 100 / total);
					// A message is sent only when the whole percent rises, so there are at most
					// 100 progress updates rather than one per 8 KB buffer.
					if (percent > lastPercent) {
						lastPercent = percent;
						handler.sendMessage(handler.obtainMessage(DOWN_PROGRESS, percent, 0));
					}
				}
			}
			out.close();
			in.close();
			con.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Created without a Looper, the handler binds to the thread that builds the service, the main
	 * thread, so every notification and activity call below runs there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS:
				contentView.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
				contentView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
				notificationManager.notify(NOTIFY_ID, builder.build());
				break;
			case DOWN_OK:
				// 点击通知或直接打开安装界面
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_IMMUTABLE is required on newer Android versions when creating a
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, 0,
						installIntent, PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_IMMUTABLE);
				contentView.setTextViewText(R.id.notificationTitle, app_name + " 下载完成，点击安装");
				contentView.setTextViewText(R.id.notificationPercent, "100%");
				contentView.setProgressBar(R.id.notificationProgress, 100, 100, false);
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(false)
						.setAutoCancel(true).setContentIntent(pendingIntent);
				notificationManager.notify(NOTIFY_ID, builder.build());
				// A service has no task of its own, which is why installIntent carries
				// FLAG_ACTIVITY_NEW_TASK.
				startActivity(installIntent);
				stopSelf();
				break;
			case DOWN_ERROR:
				contentView.setTextViewText(R.id.notificationTitle, app_name + " 下载失败");
				builder.setOngoing(false).setAutoCancel(true);
				notificationManager.notify(NOTIFY_ID, builder.build());
				stopSelf();
				break;
			}
		}
	};
}
