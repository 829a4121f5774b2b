/*
 * Reports whether external storage is mounted by passing the question on to FileUtil.
 */
package com.torrinor.ztaobao.Update;

import com.torrinor.ztaobao.util.FileUtil;

public class StorageUtils {

	// SD卡是否可用
	public boolean externalMemoryAvailable() {
		return FileUtil.isSDCARDMounted();
	}
}
