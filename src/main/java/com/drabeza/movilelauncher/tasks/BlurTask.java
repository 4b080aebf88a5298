/*
 * Scales and blurs sourceBitmap in the background using strength; both fields must be set before
 * the task runs.
 */
package com.drabeza.movilelauncher.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.drabeza.movilelauncher.util2.BitmapUtils;

public class BlurTask extends AsyncTask<Void, Void, Object>
{
	protected Bitmap sourceBitmap;
	protected int strength;

	@Override
	protected Bitmap doInBackground(Void... args)
	{
		return renderBlur(args);
	}

	protected Bitmap renderBlur(Void... args)
	{
		Bitmap result = null;

		// A null source cancels the task; an already cancelled task skips the blur. Either way the
		// result is null.
		if (!isCancelled() && sourceBitmap == null)
			cancel(true);
		else if (!isCancelled() && sourceBitmap != null)
		{
			// Apply blur
			result = BitmapUtils.scaleAndBlur(sourceBitmap, 0.3f, 50, strength);
		}

		return result;
	}
}
