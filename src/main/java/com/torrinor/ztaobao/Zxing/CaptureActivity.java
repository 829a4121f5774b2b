/*
 * Opens the camera in onResume and releases it in onPause. Preview starts only once both the
 * camera and the surface exist, whichever of onResume or surfaceCreated comes second. Each preview
 * frame is handed to zxing; the first successful decode sets mScanned, removes the frame callback
 * and shows the text, and later resumes leave the callback off.
 */
package com.torrinor.ztaobao.Zxing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrinor.ztaobao.R;

import java.io.IOException;

/**
 * 二维码扫描：显示后摄像头的预览，每一帧用 zxing 找二维码，读到第一个就停下，把内容显示出来。
 */
public class CaptureActivity extends Activity implements
		Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Tracks surface lifetime from the holder callbacks, since the surface can appear before or
	 * after the camera opens.
	 */
	private boolean hasSurface;
	private TextView txtResult;
	/** 读到码了，不再解码 */
	private boolean mScanned;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		txtResult = (TextView) findViewById(R.id.txtResult);
		Button back = (Button) findViewById(R.id.capture_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no argument, Camera.open() opens the first back-facing camera.
		mCamera = Camera.open();
		if (!mScanned) {
			mCamera.setPreviewCallback(this);
		}
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		mCamera.stopPreview();
		// The callback is cleared before release so no frame is delivered for a released camera.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
		super.onPause();
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.v("CaptureActivity", "preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mScanned) {
			return;
		}
		// NV21 的前 width*height 个字节就是亮度
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is used as the crop: left and top 0, full width and height, not
		// mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			mScanned = true;
			// Stops further frames; the mScanned check also covers frames already queued.
			camera.setPreviewCallback(null);
			txtResult.setText(result.getText());
		} catch (ReaderException e) {
			// 这一帧里没有码，等下一帧
		} finally {
			// Reader state is reset after every attempt, success or not, so one frame does not
			// affect the next.
			mReader.reset();
		}
	}
}
