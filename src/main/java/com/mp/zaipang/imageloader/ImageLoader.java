/*
 * Loads images into ImageViews off the main thread. It tries three sources in turn: an in-memory
 * LRU cache, then a disk cache file named by the MD5 hex of the url, then the network for http(s)
 * urls or the file path itself for other urls. loadImage does the memory lookup on the caller's
 * thread and hands the rest to a pool of three workers. Each worker fills the memory cache and
 * posts the bitmap back to the main thread, where it is drawn only if the view's tag still holds
 * the same url. The class is used through the single shared instance from getInstance.
 */
package com.mp.zaipang.imageloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * 图片加载：内存缓存 → 磁盘缓存（文件名为md5(url)） → 网络或本地文件
 */
public class ImageLoader {
	private static ImageLoader instance;

	private LruCache<String, Bitmap> memoryCache;
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		// The cache budget is counted in kilobytes and is one eighth of the maximum heap: a 64 MB
		// heap gives 8192 KB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The size is in KB, so it matches the budget unit above.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * 异步加载图片；view的tag设为url，加载完成时tag仍是该url才显示
	 * flag：调用处都传true，未使用
	 */
	public void loadImage(final String url, final ImageView view, boolean flag) {
		// The tag is set before the empty-url return. Any earlier load still pending for this view
		// then fails the tag check and does not overwrite it.
		view.setTag(url);
		if (url == null || url.equals("")) {
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		final File cacheFile = getDiskCacheDir(view.getContext(), md5(url));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, cacheFile);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled list cell may have been given another url since this load
						// began; only a matching tag lets the bitmap through.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	// 在子线程执行：磁盘缓存，没有则下载（http地址）或读取本地文件
	private Bitmap getBitmap(String url, File cacheFile) {
		if (cacheFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		// A non-http url is read as a local path and decoded directly; it is never copied into the
		// disk cache.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return BitmapFactory.decodeFile(url);
		}
		// The download goes to a ".tmp" file and is renamed only after it completes. An
		// interrupted transfer therefore never leaves a partial file under the cache name.
		File tempFile = new File(cacheFile.getPath() + ".tmp");
		try {
			cacheFile.getParentFile().mkdirs();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				con.disconnect();
				return null;
			}
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			con.disconnect();
			tempFile.renameTo(cacheFile);
		} catch (Exception e) {
			e.printStackTrace();
			tempFile.delete();
			return null;
		}
		// If the downloaded bytes do not decode, the cache file is deleted, so the next call
		// downloads again instead of failing on it forever.
		Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
		if (bitmap == null) {
			cacheFile.delete();
		}
		return bitmap;
	}

	/**
	 * 缓存目录中名为name的文件：SD卡可用时在外部缓存目录，否则在内部缓存目录
	 */
	public File getDiskCacheDir(Context context, String name) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath, name);
	}

	public String md5(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 is unavailable, the string hash serves as the file name instead; it can
			// collide between urls.
			return String.valueOf(key.hashCode());
		}
	}
}
