package com.evteria.walisms.favority;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.FileUtils;

public class BackupHelper implements FilenameFilter {
	private String backupDir;

	public BackupHelper(Context context) {
		backupDir = context.getFilesDir().getAbsolutePath() + "/favority/";
	}

	private void copyDirectory(String srcPath, String desPath,
			boolean needsOverride) {
		try {
			File srcFiles = new File(srcPath);
			String[] files = srcFiles.list(this);
			if (files == null) {
				return;
			}
			int length = files.length;
			if (length > 0) {
				File destDir = new File(desPath);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
			}

			for (int i = 0; i < length; i++) {
				File srcFile = new File(srcPath + files[i]);
				File destFile = new File(desPath + files[i]);
				FileUtils.copyFile(srcFile, destFile, needsOverride);
			}
		} catch (Exception e) {
		}
	}

	public void backupFavorites() {
		copyDirectory(backupDir, "/sdcard/walisms/backup_favorites/", false);
	}

	public void restoreFavorites(boolean needsOverride) {
		copyDirectory("/sdcard/walisms/backup_favorites/", backupDir,
				needsOverride);
	}

	@Override
	public boolean accept(File directory, String filename) {
		return filename != null
				&& (filename.endsWith("password.key") || filename
						.endsWith("gesture.key"));
	}
}
