/*
 * Shows a splash layout for about two seconds, then opens HomeActivityGroup. onCreate hands run to
 * a one-off thread pool. run sleeps in 500 ms steps until the deadline, then messages mHandler,
 * which starts the next screen on the main thread and finishes the splash.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZWelcomeActicity extends Activity implements Runnable {
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// a splash left with Back, or rebuilt on rotation, opens nothing
			if (isFinishing() || isDestroyed())
				return;
			startActivity(new Intent().setClass(ZWelcomeActicity.this,HomeActivityGroup.class));
			ZWelcomeActicity.this.finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zwelcomeactivity);
		ExecutorService es = Executors.newCachedThreadPool();
		es.execute(this);
		// shutdown lets the pool end once its single task completes, without cancelling that task.
		es.shutdown();
	}

	public void run() {
		long progressTime = System.currentTimeMillis() + 2000;
		long currentTime = System.currentTimeMillis();
		// Looping on the clock rather than sleeping once means an interrupt only cuts one step
		// short, so the total wait stays at least 2000 ms.
		while (currentTime < progressTime) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			currentTime = System.currentTimeMillis();
		}
		mHandler.sendMessage(mHandler.obtainMessage());
	}
}
