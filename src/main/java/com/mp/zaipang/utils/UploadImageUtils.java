package com.mp.zaipang.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 头像上传用的临时文件、缩放和相册路径
 */
public class UploadImageUtils {

	/**
	 * 拍照、裁切、上传共用的临时文件，每次都是同一个路径（SD卡上应用目录里）
	 */
	public File getTempFile() {
		return new File(new FileControl().createFolder(), "temp_photo.jpg");
	}

	/**
	 * 宽高都缩小为原来的1/factor
	 */
	public Bitmap setScaleBitmap(Bitmap bitmap, int factor) {
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor,
				bitmap.getHeight() / factor, true);
	}

	/**
	 * 相册返回的Uri转成文件路径：file://直接取路径，content://查MediaStore的DATA列
	 */
	public String parsePicturePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
