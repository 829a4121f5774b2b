/*
 * Returns true only when Android reports external storage as MEDIA_MOUNTED, that is, mounted with
 * read and write access.
 */
package com.torrinor.ztaobao.util;

import android.os.Environment;

public class FileUtil {
	
	public static boolean isSDCARDMounted(){
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
