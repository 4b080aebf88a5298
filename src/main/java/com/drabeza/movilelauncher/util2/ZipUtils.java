/*
 * Extracts a zip stream into a folder, creating directory entries as needed and skipping entries
 * whose path would resolve outside it; every error is logged rather than thrown, so callers get no
 * failure signal.
 */
package com.drabeza.movilelauncher.util2;

import com.drabeza.movilelauncher.util.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipUtils {

	/**
	 * True if the directory already exists or mkdirs creates it along with its parents.
	 */
	private static boolean ensureDirectory(File root, String path) {

		File dir = new File(root, path);
		if (dir.isDirectory()) {
			return true;
		}

		return dir.mkdirs();
	}

	public static void unzip(InputStream in, File outFolder) {
		byte[] buffer = new byte[256];

		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null) {

				Log2.logInfo("Unzipping " + outFolder + "/" + ze.getName());

				// Compares canonical paths with a trailing separator: for folder /data/t the entry
				// ../t2/a resolves to /data/t2/a, which fails the /data/t/ prefix test and is
				// skipped.
				if (!new File(outFolder, ze.getName()).getCanonicalPath()
						.startsWith(outFolder.getCanonicalPath() + File.separator)) {
					Log2.logError("entry outside the target folder " + ze.getName());
				} else if (ze.isDirectory()) {
					if (!ensureDirectory(outFolder, ze.getName())) {
						Log2.logError("can´t create new dir " + ze.getName());
					}
				} else {
					FileOutputStream fout = new FileOutputStream(outFolder + "/" + ze.getName());

					int length;
					while ((length = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, length);
					}

					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();

		} catch (Exception e) {
			Log2.logError("unzip", e);
		}
	}
}
