/*
 * Supplies Html image drawables for keys and animates GIFs by returning the next decoded frame on
 * each call. The decoder comes from WorkerCache for the key. When it has a frame, one
 * BitmapDrawable is reused by swapping its bitmap; otherwise a static bitmap decoded from
 * PatternHolder's bytes is shown.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.lang.reflect.Field;

import unnamed.PatternHolder;
import unnamed.WorkerCache;

public class GifImageGetter implements Html.ImageGetter, LockCallback {
	private Context context;
	private Bitmap gifBitmap;
	private BitmapDrawable staticDrawable;
	private Bitmap staticBitmap;
	private BitmapDrawable gifDrawable;

	public GifImageGetter(Context context) {
		this.gifBitmap = null;
		this.staticDrawable = null;
		this.staticBitmap = null;
		this.gifDrawable = null;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String key) {
		GifDecoder gd = WorkerCache.getInstance().acquire(key, context, this);
		// The first call takes frame 0 and later calls step the decoder's frame cursor, so
		// repeated re-rendering plays the animation.
		if (this.gifBitmap == null)
			this.gifBitmap = gd.getFirstFrame();
		else {
			GifFrame frame = gd.getNextFrame();
			if (frame != null) {
				this.gifBitmap = frame.image;
			}
		}

		if (this.gifBitmap != null) {

			// Once animated frames exist, the static fallback is dropped and its bitmap recycled.
			if (this.staticDrawable != null) {
				this.staticDrawable = null;
			}

			if (this.staticBitmap != null) {
				this.staticBitmap.recycle();
				this.staticBitmap = null;
			}

			if (this.gifDrawable != null) {
				Log.d("GifImageGetter", "no allocted");
				// Writing the drawable's private mBitmap field by reflection keeps the same
				// drawable object; if that fails, a new drawable is built instead.
				try {
					// swap the bitmap of the existing drawable in place
					Class<?> bd = android.graphics.drawable.BitmapDrawable.class;
					Field field = bd.getDeclaredField("mBitmap");
					field.setAccessible(true);
					field.set(gifDrawable, gifBitmap);

				} catch (Exception e) {
					this.gifDrawable = new BitmapDrawable(context.getResources(), this.gifBitmap);
					this.gifDrawable.setBounds(0, 0, gd.getWidth(), gd.getHeight());
				}

			} else {
				Log.d("GifImageGetter", "allocted");
				this.gifDrawable = new BitmapDrawable(context.getResources(),this.gifBitmap);
				this.gifDrawable.setBounds(0, 0, gd.getWidth(), gd.getHeight());
			}
			return this.gifDrawable;
		} else {
			if (staticDrawable == null) {
				if (staticBitmap == null) {
					// Decoded once and kept until GIF frames become available.
					byte raw[] = PatternHolder.getInstance(context).getEncoded(key);
					staticBitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
				}
				staticDrawable = new BitmapDrawable(staticBitmap);
				staticDrawable.setBounds(0, 0, staticBitmap.getWidth(), staticBitmap.getHeight());
			}
			return this.staticDrawable;
		}
	}

	/**
	 * Decoder progress callbacks are ignored here.
	 */
	@Override
	public void onResult(boolean result, int id) {
		
	}
}
