/*
 * Base activity that owns one image worker, built in the constructor from the application's
 * context, its getLongest() value and its shared LRU image cache. The setCacheImage helpers load a
 * URL into an ImageView through that worker. After destory() the field is null, so neither helper
 * may be called again.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.imagecache.ImageWorker;

public class ZBaseActivity extends Activity {
	
	protected ImageWorker mImageWorker;
	
	public ZBaseActivity() {
		mImageWorker = new ImageFetcher(ZTaobaoApplication.context,
				ZTaobaoApplication.getLongest());
		mImageWorker.setImageCache(ZTaobaoApplication.getImageLruCache());
	}
	
	public void setCacheImage(final ImageView imageView,
			final String imageUrl) {
		Log.v("imageUrl", imageUrl);
		mImageWorker.loadImage(imageUrl, imageView);
	}
	
	public void setCacheImage(final ImageView imageView,
			final String imageUrl, int which) {
		// The placeholder is set on the shared worker, so it also applies to later two-argument
		// calls.
		mImageWorker.setLoadingImage(which);
		mImageWorker.loadImage(imageUrl, imageView);
	}
	
	public void destory() {
		if (mImageWorker != null) {
			mImageWorker.setImageCache(null);
			mImageWorker = null;
		}
	}
	
	

}
