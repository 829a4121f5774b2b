/*
 * Supplies the background fetch for ImageWorker. When external storage is mounted, processBitmap
 * first looks for a file named by the MD5 of the URL in a fixed cache directory; otherwise, or on
 * a miss, it downloads over HTTP, saves the bytes to that file and decodes them shrunk toward
 * mImageSize. Any exception or out-of-memory error is logged and becomes null, which ImageWorker
 * treats as no image.
 */
package com.torrinor.ztaobao.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torrinor.ztaobao.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 从网络下载图片（SD卡可用时先读/存文件缓存），按给定尺寸缩小解码
 */
public class ImageFetcher extends ImageWorker {

	private static final String TAG = "ImageFetcher";
	// 图片文件缓存目录，更多里的“清除缓存”清空它
	private static final String CACHE_DIR = "/mnt/sdcard/maxhsh/cache/gril_street";
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Target size in pixels for both sides; 0 or less turns off down-sampling.
	 */
	private int mImageSize;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		mImageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		try {
			Bitmap bitmap = null;
			File file = null;
			if (FileUtil.isSDCARDMounted()) {
				File dir = new File(CACHE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The MD5 hex of the URL is always 32 characters, so any URL maps to a usable file
				// name.
				file = new File(dir, md5(url));
				if (file.exists()) {
					// A cached file that fails to decode gives null, so the image is downloaded
					// again and the file rewritten.
					bitmap = decode(readFile(file));
				}
			}
			if (bitmap == null) {
				byte[] data = download(url);
				if (data == null) {
					return null;
				}
				if (file != null) {
					// Raw bytes are cached, not the scaled bitmap, so another target size can
					// decode the same file.
					writeFile(file, data);
				}
				bitmap = decode(data);
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "processBitmap " + url + " : " + e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "processBitmap " + url + " : " + e);
		}
		return null;
	}

	private byte[] download(String urlString) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + urlString + " : HTTP " + code);
				return null;
			}
			// Only a 200 reply is read; any other code logs and gives null.
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private byte[] readFile(File file) throws IOException {
		return readAll(new FileInputStream(file));
	}

	private byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			// Closes the stream even when reading fails; readFile relies on this to close its
			// FileInputStream.
			in.close();
		}
	}

	// 写文件缓存失败不影响显示
	private void writeFile(File file, byte[] data) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "writeFile " + file + " : " + e);
			// A partly written file is removed so it is not read as cache next time.
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only width and height, allocating no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	// 缩小到约mImageSize大小
	private int calculateInSampleSize(int width, int height) {
		int inSampleSize = 1;
		if (mImageSize > 0) {
			// Doubles while both halved sides stay at least mImageSize, e.g. 800x600 with 120:
			// 400x300 and 200x150 pass, 100x75 fails, so inSampleSize is 4.
			while (width / (inSampleSize * 2) >= mImageSize && height / (inSampleSize * 2) >= mImageSize) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static String md5(String s) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes as two hex digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
