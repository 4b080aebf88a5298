/*
 * Debug hook that applies a theme zip from external storage. On the APPLY_THEME action it copies
 * the file named by the path extra into the private temp directory, under the same name the
 * download service writes to. It then calls setThemeApplied(false) and sends the download-result
 * broadcast with the returned flag, as a finished download does.
 */
package com.drabeza.movilelauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.services.ThemeDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DebugBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "DebugBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "DEBUG MODE received!");
		
		if ("com.drabeza.movilelauncher.debug.APPLY_THEME".equals(intent.getAction())) {
			
			if (!TextUtils.isEmpty(intent.getStringExtra("path"))) {
				Log.i(TAG, "Trying to apply theme on " + intent.getStringExtra("path"));
				
				try {
					File sdcard = Environment.getExternalStorageDirectory();
					// The path extra is relative to the external storage root, e.g.
					// themes/dark.zip resolves to <storage>/themes/dark.zip.
					File file = new File(sdcard, intent.getStringExtra("path"));
					
					if(file.exists()){
						File tempDir = context.getDir("temp", Context.MODE_PRIVATE);
						File tempFile = new File(tempDir, "theme_download.zip");
						
						// FileOutputStream truncates the target, so any earlier temp zip is
						// replaced.
						copyFile(file, tempFile);
						
						boolean applied = ThemeManager.getInstance().setThemeApplied(false);
						Intent result = new Intent(ThemeDownloadService.ACTION_DOWNLOAD_RESULT);
						result.putExtra(ThemeDownloadService.EXTRA_RESULT, applied);
						
						LocalBroadcastManager.getInstance(context).sendBroadcast(result);
						
					}else{
						Log.e(TAG, "File not found!");
					}
					
				} catch (Exception e) {
					// A failure while copying or applying is only logged, and no result broadcast
					// is sent.
					Log.e(TAG, "Unable to apply theme!", e);
				}
			}				
		}
	}
	
	/**
     * Copies the contents of sourceFile to destFile.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
    	// Copies with one transferTo call from position 0 over the source's full size; both
    	// channels are closed in the finally block even when the transfer throws.
    	FileChannel source = new FileInputStream(sourceFile).getChannel();
    	FileChannel destination = new FileOutputStream(destFile).getChannel();
    	
        try {
        	source.transferTo(0, source.size(), destination);
        	Log.i(TAG, "File copied from " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
        } finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
    }
}
