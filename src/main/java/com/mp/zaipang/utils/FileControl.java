/*
 * Returns the "zaipang" folder at the root of external storage, calling mkdirs when it does not
 * exist yet.
 */
package com.mp.zaipang.utils;

import java.io.File;

import android.os.Environment;

/**
 * SD卡目录管理
 */
public class FileControl {

	/**
	 * 创建应用在SD卡上的目录并返回它
	 */
	public File createFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "zaipang");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
}
