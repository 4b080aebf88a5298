package com.drabeza.movilelauncher.tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;

/**
 * Asynchronous task generating a tile texture.
 */
public class TileTask extends AsyncTask<Integer, Void, Void>
{
	/**
	 * Shared by all instances and loaded once; stays null if the drawable is missing, in which
	 * case drawTiles draws nothing.
	 */
	private static Bitmap tileBitmap = null;

	private final WeakReference<ImageView> viewRef;
	private Bitmap resultBitmap;

	@Override
	protected Void doInBackground(Integer... args)
	{
		return renderTiles(args);
	}

	@Override
	protected void onPostExecute(Void arg)
	{
		applyResult(arg);
	}

	public TileTask(final ImageView view, final Resources resources)
	{
		resultBitmap = null;
		viewRef = new WeakReference<>(view);
		loadTile(resources);
	}
	
	private static void loadTile(final Resources resources)
	{
		if (tileBitmap == null)
		{
			// The cast requires widget_tile to be a bitmap drawable.
			BitmapDrawable tile = (BitmapDrawable)resources.getDrawable(R.drawable.widget_tile);
			if (tile != null)
				tileBitmap = tile.getBitmap();
		}
	}

	@Override
	protected void onPreExecute()
	{
		// Runs on the main thread; the view's current bitmap, if any, becomes the drawing target
		// and is cleared and redrawn in place.
		ImageView view = viewRef.get();
		if (view != null)
		{
			// Extract a bitmap from the view
			BitmapDrawable drawable = (BitmapDrawable)view.getDrawable();
			if (drawable != null)
			{
				resultBitmap = drawable.getBitmap();
			}
		}
	}

	protected Void renderTiles(Integer... args)
	{
		// Arguments must be given in this order: tiles across, tiles down, maximum width in
		// pixels.
		final int tileCountX = args[0];
		final int tileCountY = args[1];
		final int maxWidth = args[2];

		drawTiles(tileCountX, tileCountY, maxWidth);

		return null;
	}

	protected void applyResult(Void arg)
	{
		ImageView view = viewRef.get();
		if (view != null)
		{
			Resources resources = view.getResources();
			// The result is wrapped in a new drawable even when it is the view's own bitmap drawn
			// in place.
			Drawable drawable = new BitmapDrawable(resources, resultBitmap);
			view.setImageDrawable(drawable);
		}
	}

	/**
	 * Draws the tiles on the current output bitmap.
	 * 
	 * @param tileCountX Number of tiles horizontally
	 * @param tileCountY Number of tiles vertically
	 * @param maxWidth Maximum width, in pixels, of the resulting bitmap
	 */
	private void drawTiles(final int tileCountX, final int tileCountY, final int maxWidth)
	{
		if (tileBitmap == null)
			return;
		
		float scale = 1;
		int width = tileBitmap.getWidth() * tileCountX;
		int height = tileBitmap.getHeight() * tileCountY;

		// Only the width is limited; the height uses the same factor to keep the aspect ratio.
		// Example: 64x64 tile, 5x2 tiles give 320x128; with maxWidth 160, scale is 0.5 and the
		// output is 160x64.
		if (width > maxWidth)
			scale = (float)maxWidth / (float)width;

		// The compound assignment truncates the scaled float back to int.
		width *= scale;
		height *= scale;

		Canvas canvas = new Canvas();
		if (resultBitmap == null || resultBitmap.getWidth() != width || resultBitmap.getHeight() != height)
		{
			// A new bitmap is created when the view had none or one of another size.
			resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(resultBitmap);
		}
		else
		{
			canvas.setBitmap(resultBitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		Rect src = new Rect(0, 0, tileBitmap.getWidth(), tileBitmap.getHeight());
		RectF tile = new RectF(0, 0, tileBitmap.getWidth() * scale, tileBitmap.getHeight() * scale);
		// Centers the grid horizontally inside the bitmap; the division is done in integers.
		float x = (resultBitmap.getWidth() - width) / 2;
		for (int i = 0; i < tileCountX; ++i)
		{
			float y = 0;
			for (int j = 0; j < tileCountY; ++j)
			{
				tile.offsetTo(x, y);
				canvas.drawBitmap(tileBitmap, src, tile, paint);
				y += scale * tileBitmap.getHeight();
			}
			x += scale * tileBitmap.getWidth();
		}
	}
}
