/*
 * Activity that runs only the ZBaseActivity setup and sets no layout.
 */
package com.torrinor.ztaobao;

import android.os.Bundle;

public class CommendActivity extends ZBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
