/*
 * Activity group that finishes on any key press and returns false, reporting the key as unhandled.
 */
package com.torrinor.ztaobao;

import android.app.ActivityGroup;
import android.view.KeyEvent;

public class ZBaseActivityGroup extends ActivityGroup {
	    @Override
	    public boolean onKeyDown(int keyCode,KeyEvent event){
	    	finish();
	    	return false;
	    }
}
