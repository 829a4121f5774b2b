/*
 * Keeps process-wide statics: the application context, a shared typeface, and a lazily built
 * bitmap memory cache sized from the VM heap limit.
 */
package com.torrinor.ztaobao;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.LruCache;

public class ZTaobaoApplication extends Application {

	public static Context context;
	public static Typeface tf; //全局字体
	private static LruCache<String, Bitmap> mImageLruCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// Other classes, such as ZSQLiteNtDatabase, read this static context, so they depend on
		// onCreate having run first.
		context = getApplicationContext();
		tf = Typeface.DEFAULT;
	}

	/**
	 * 屏幕较长一边的像素
	 */
	public static int getLongest() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * 全局图片内存缓存，大小为最大内存的1/8（KB）
	 */
	public static synchronized LruCache<String, Bitmap> getImageLruCache() {
		if (mImageLruCache == null) {
			// Sizes are in kilobytes: e.g. a 64 MB heap gives 65536 KB, so the cache holds up to
			// 8192 KB of bitmaps.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			mImageLruCache = new LruCache<String, Bitmap>(maxMemory / 8) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Each bitmap costs its pixel byte count in KB, the same unit as the maximum
					// size.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
		return mImageLruCache;
	}
}
