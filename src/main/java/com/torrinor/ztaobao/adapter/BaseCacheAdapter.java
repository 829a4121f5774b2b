/*
 * Base list adapter that gives subclasses a layout inflater, the context and an image loader sized
 * by the application's longest value and backed by the application-wide LRU image cache, so rows
 * can show remote images with a placeholder.
 */
package com.torrinor.ztaobao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.imagecache.ImageWorker;

public abstract class BaseCacheAdapter extends BaseAdapter{

	protected LayoutInflater mInflater;
	
	protected Context mContext;
	
	/**
	 * Handles the image load process in background and sets the result to
	 * ImageView.
	 */
	protected ImageWorker mImageWorker;
	
	public BaseCacheAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageWorker = new ImageFetcher(context, ZTaobaoApplication.getLongest());
		mImageWorker.setImageCache(ZTaobaoApplication.getImageLruCache());
	}
	
	/**
	 * The placeholder is set before loading so it shows while the image is fetched; calling this
	 * after destory fails because the worker is then null.
	 */
	public void setCacheImage(ImageView imageView, String imageUrl, int resId){
		mImageWorker.setLoadingImage(resId);
		mImageWorker.loadImage(imageUrl, imageView);
	}
	
	public void destory(){
		if(mImageWorker!=null){
			mImageWorker.setImageCache(null);
			mImageWorker = null;
		}
		mInflater = null;
	}
	
	
}
