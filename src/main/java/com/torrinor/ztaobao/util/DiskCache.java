/*
 * Contract for a cache of files addressed by string keys. Entries can be stored from a byte array
 * or a stream, checked, read back, removed one at a time or all at once, and cleaned up. Only
 * getInputStream declares IOException.
 */
package com.torrinor.ztaobao.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {//缓存
	public File getFile(String key);
	public String getPath();
	public void store(String key, byte[] bytes);
    public void store(String key, InputStream is);
    public boolean exists(String key);
    public InputStream getInputStream(String key) throws IOException;
    public void invalidate(String key);
    public void clear();
    public void cleanup();
}
