/*
 * Loads images into ImageViews. loadImage checks the optional memory cache on the calling thread;
 * on a miss it shows the loading image and runs the subclass's processBitmap on a shared pool of
 * three daemon threads. The result is then cached and posted to the main thread, with the
 * ImageView tag guarding against views that have been rebound to another URL.
 */
package com.torrinor.ztaobao.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台加载图片并设置到ImageView，先查内存缓存
 */
public abstract class ImageWorker {

	// 所有ImageWorker共用的后台线程池
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageWorker");
			// Daemon threads do not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	});

	protected Context mContext;
	private LruCache<String, Bitmap> mImageCache;
	private int mLoadingResId;
	private Handler mHandler;

	public ImageWorker(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void setImageCache(LruCache<String, Bitmap> cache) {
		mImageCache = cache;
	}

	public void setLoadingImage(int resId) {
		mLoadingResId = resId;
	}

	public void loadImage(final String url, final ImageView imageView) {
		// 标记该ImageView当前要显示的url，复用后旧的结果不再设置
		imageView.setTag(url);
		// Without a cache set, every call goes to the pool.
		LruCache<String, Bitmap> cache = mImageCache;
		Bitmap bitmap = cache != null ? cache.get(url) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingResId != 0) {
			imageView.setImageResource(mLoadingResId);
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = processBitmap(url);
				if (result == null) {
					// On failure the loading image stays and nothing is cached.
					return;
				}
				LruCache<String, Bitmap> cache = mImageCache;
				if (cache != null) {
					cache.put(url, result);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Set only if the view still wants this URL; if it was rebound meanwhile,
						// the result is only cached.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 在后台线程中取得图片，失败返回null
	 */
	protected abstract Bitmap processBitmap(String url);
}
