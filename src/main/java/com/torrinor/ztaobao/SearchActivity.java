/*
 * Shows a search screen of hot keywords and opens results for a chosen or typed keyword. onCreate
 * parses the hot-keyword JSON held in HomeActivityGroup.keywordJson into the static Namekeywords,
 * then fills the KeywordsFlow with random picks and animates them. Tapping a keyword, or the
 * search button with text entered, starts SearchGridView with the keyword under the "searchText"
 * extra. The accelerometer is registered in onResume and unregistered in onPause and onStop. A
 * strong shake while the screen is in front reshuffles the keywords and clears the input box.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.results.GethotkeyInfos;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.widget.KeywordsFlow;

import java.util.Random;

public class SearchActivity extends Activity implements SensorEventListener {

	/**
	 * Parsed hot-keyword reply; it stays null when the parse throws BizException, and getJsonData
	 * then changes nothing.
	 */
	private GethotkeyInfos mHotkeyInfos;
	KeywordsFlow keywordsFlow;
	private EditText searchET;
	// 摇晃传感器
	private SensorManager mSensorManager;
	// 搜索按钮
	private Button searchBT;

	private String result = "";
	private String desc = "";

	private String hotkeywords;

	private TextView searchTV;

	Thread myThread;
	showThread thread;

	/**
	 * Static, so the list outlives this activity and is shared by every instance; a later reply
	 * whose result isn't "0" leaves the previous list in place.
	 */
	public static String[] Namekeywords;
	private String Defaultkey[] = { "童装", "品质男装", "卫衣", "风衣", "夹克", "男包",
			"男鞋", "女包", "男鞋", "保暖内衣", "手机", "羽绒服", "秋冬新装", "棉衣", "雪地靴",
			"女靴", "牛仔裤", "秋冬大衣", "打底裤", "套装", "打底衫" };
	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs there and
	 * may touch the views; message what 2 redraws the keyword cloud.
	 */
	Handler nameshandler = new Handler() { // 关键字处理
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				showKeywords();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getJsonData runs first so Namekeywords is set before showKeywords reads it, and findView
		// runs before InitData and showKeywords because both use the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getJsonData();
		findView();
		InitData();
		showKeywords();

	}

	/**
	 * A result of "0" means success. The comma list "a,b" becomes ["a","b"], and an empty list
	 * falls back to Defaultkey. Any other result shows desc as a toast and leaves Namekeywords as
	 * it was, Defaultkey when no list came yet, as when the JSON is missing or unreadable.
	 */
	private void getJsonData() {
		if (Namekeywords == null)
			Namekeywords = Defaultkey;
		try {
			mHotkeyInfos = HttpJsonAdapter.getInstance().get(
					HomeActivityGroup.keywordJson, GethotkeyInfos.class);
		} catch (BizException e) {
			e.printStackTrace();
		}
		if (mHotkeyInfos != null) {
			Log.v("热门关键字", HomeActivityGroup.keywordJson);
			result = mHotkeyInfos.getResult();
			desc = mHotkeyInfos.getDesc();
			hotkeywords = mHotkeyInfos.getHotkeywords();
			if (result.equals("0")) {
				if (!hotkeywords.equals("")) {
					Namekeywords = hotkeywords.split(",");
				} else {
					Namekeywords = Defaultkey;
				}
			} else {
				UiUtil.showToast(this, desc);
			}
		}
	}

	private void findView() {
		// Every text view and the keyword cloud get the application-wide typeface
		// ZTaobaoApplication.tf.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		keywordsFlow = (KeywordsFlow) this.findViewById(R.id.frameLayout1);
		keywordsFlow.setTypeface(ZTaobaoApplication.tf);

		searchTV = (TextView) this.findViewById(R.id.searchTV);
		searchTV.setTypeface(ZTaobaoApplication.tf);

		searchET = (EditText) this.findViewById(R.id.searchET);
		searchET.setTypeface(ZTaobaoApplication.tf);
		searchBT = (Button) this.findViewById(R.id.searchBT);
		searchBT.setTypeface(ZTaobaoApplication.tf);
	}

	/**
	 * Loop flag for showThread; both click handlers clear it before leaving for the results
	 * screen.
	 */
	boolean isshowkeyflower = false;

	/**
	 * While isshowkeyflower is true, posts what 2 to nameshandler every 5000 ms, so the redraw
	 * itself happens on the main thread and not on this thread.
	 */
	class showThread extends Thread {
		@Override
		public void run() {
			while (isshowkeyflower) {
				try {
					//handler--消息处理器
					nameshandler.sendEmptyMessage(2);
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void InitData() {

		keywordsFlow.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each item of the cloud is a TextView whose text is the keyword; it is also
				// copied into the search box.
				final String keyword = ((TextView) v).getText().toString();
				isshowkeyflower = false;
				Intent intent = new Intent(SearchActivity.this,
						SearchGridView.class);
				intent.putExtra("searchText", keyword);
				searchET.setText(keyword);
				startActivity(intent);
			}
		});

		searchBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String keyword = searchET.getText().toString();
				// Empty input shows a toast and opens nothing; only a non-empty keyword reaches
				// SearchGridView.
				if (keyword.equals("")) {
					Toast.makeText(SearchActivity.this, "请输入关键字",
							Toast.LENGTH_SHORT).show();
				} else {
					isshowkeyflower = false;
					Intent intent = new Intent(SearchActivity.this,
							SearchGridView.class);
					intent.putExtra("searchText", keyword);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the unregister in onPause, so shake events arrive only while this screen is
		// in the foreground.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);

		super.onStop();
	};

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	/**
	 * Draws KeywordsFlow.MAX entries at random with replacement, so one keyword can appear more
	 * than once; arr needs at least one entry, because Random.nextInt(0) throws
	 * IllegalArgumentException.
	 */
	private void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
		Random random = new Random();
		for (int i = 0; i < KeywordsFlow.MAX; i++) {
			int ran = random.nextInt(arr.length);
			String tmp = arr[ran];
			keywordsFlow.feedKeyword(tmp);
		}
	}

	private void showKeywords() {
		// rubKeywords clears the cloud before the new feed, so each call shows a fresh set rather
		// than adding to the old one.
		keywordsFlow.rubKeywords();
		feedKeywordsFlow(keywordsFlow, Namekeywords);
		Random random = new Random();

		// 随机选择关键字的动画方式
		int ran = random.nextInt(10);
		// ran is 0 to 9, five even and five odd values, so go2Show(2) and go2Show(1) are each
		// chosen half the time.
		if ((ran % 2) == 0) {
			keywordsFlow.go2Show(2);
		
		} else {
			keywordsFlow.go2Show(1);

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {

			// A phone lying still reads about 9.8 m/s² from gravity, below the 14 threshold; a
			// jolt on any one axis, such as values (3, 15, 9) through Y, triggers. Each event over
			// the threshold reshuffles, so one shake can redraw several times.
			if ((Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math
					.abs(values[2]) > 14)) {
				// 摇晃之后执行的操作
				showKeywords();
				searchET.setText(null);

			}
		}
	}

}
