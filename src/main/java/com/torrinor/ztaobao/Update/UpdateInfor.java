/*
 * Checks for a newer app revision synchronously on the calling thread, using the same configured
 * XML feed and UpdateXMLHandler as PageTask. getUpdateInfo fetches and parses the feed and stores
 * the entry for this app's name in m_UpdateInfo. updateProduct and checkUpdate then compare that
 * entry with the local version string. updateProduct shows the same update dialog as PageTask,
 * whose confirm button leads to UpdateDownload. getUpdateInfo blocks on network I/O while it reads
 * the feed.
 */
package com.torrinor.ztaobao.Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.widget.Toast;

import com.torrinor.ztaobao.R;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpdateInfor {

	private Activity				activity;
	
	private WintenUpdateInfo		m_UpdateInfo;
	public static final int					SUCCESS 	= 1;
	public static final int					NET_REEOR 	= 2;
	public static final int					NOT_UPDATE 	= 3;
	private Resources				resource;
	ProgressDialog					m_Dialog;
	/**
	 * Keeps the activity for dialogs and toasts, and reads its resources once.
	 */
	public UpdateInfor(Activity activity)
	{
		this.activity = activity;
		resource = activity.getResources();
	}
	
	public void updateProduct() 
	{
		// Fills m_UpdateInfo; if the fetch fails, the value stored by an earlier call is kept,
		// possibly null, and then no dialog is shown.
		getUpdateInfo();
		if (m_UpdateInfo != null) {
			if (!resource.getString(R.string.app_version).equals(
					m_UpdateInfo.GetRevision())) {
				String strMessage = resource
						.getString(R.string.update_newrevision)
						+ "\n"
						+ resource.getString(R.string.update_content)
						+ "\n";
				List<String> UpdateInfoList = m_UpdateInfo
						.GetUpdateInfo();
				// Builds the same message as PageTask: the two headers, then one line per update
				// note.
				int iUpdateInfoCount = UpdateInfoList.size();
				for (int i = 0; i < iUpdateInfoCount; i++) {
					strMessage = strMessage + UpdateInfoList.get(i)
							+ "\n";
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.update_title)
						.setMessage(strMessage)
						.setPositiveButton(R.string.update_confirm,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										StorageUtils SU = new StorageUtils();
										// The download screen opens only when external storage is
										// available, because the package is written there.
										if (!SU.externalMemoryAvailable()) {
											Toast
													.makeText(
															activity,
															resource
																	.getString(R.string.update_cannotfindSD),
															Toast.LENGTH_LONG)
													.show();
										} else {
											Intent UpdateIntent = new Intent(
													activity,
													UpdateDownload.class);
											UpdateIntent
													.putExtra(
													UpdateDownload.EXTRA_UPDATE_URL,
															m_UpdateInfo
																	.GetUpdateUrl());
											activity
													.startActivity(UpdateIntent);
										}

									}
								})
						.setNegativeButton(R.string.update_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		}
	}
	
	/**
	 * Returns the entry parsed for this app's name; every error is logged and swallowed, so on
	 * first use null means either a failed fetch or a feed without that entry.
	 */
	public WintenUpdateInfo getUpdateInfo()
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try {

			URL url = new URL(resource
					.getString(R.string.update_configurl));

			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			UpdateXMLHandler UpdateHandler = new UpdateXMLHandler();
			xr.setContentHandler(UpdateHandler);
			// external entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputStream is = url.openStream();
			// The stream is closed in the finally block whether or not parsing succeeds; a parse
			// exception then falls through to the outer catch.
			if (is != null) {
				try {
					xr.parse(new InputSource(is));
					m_UpdateInfo = UpdateHandler
							.GetUpdateInfo(resource
									.getString(R.string.app_name));
				} finally {
					is.close();
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_UpdateInfo;
	} 
	
	/**
	 * True only when an entry exists and its revision string differs from app_version, so a failed
	 * first fetch reads as no update.
	 */
	public boolean checkUpdate()
	{
		WintenUpdateInfo m_UpdateInfo = this.getUpdateInfo();
		if (m_UpdateInfo == null)
			return false;
		if(!resource.getString(R.string.app_version).equals(m_UpdateInfo.GetRevision()))
			return true;
		else
			return false;
	}
	
	/**
	 * Repeats the fetch and parse of getUpdateInfo, then classifies the outcome into the SUCCESS,
	 * NOT_UPDATE and NET_REEOR codes used by PageTask.
	 */
	public void updateProductDemo() {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try {

			URL url = new URL(resource
					.getString(R.string.update_configurl));

			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			UpdateXMLHandler UpdateHandler = new UpdateXMLHandler();
			xr.setContentHandler(UpdateHandler);
			// external entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputStream is = url.openStream();
			if (is != null) {
				try {
					xr.parse(new InputSource(is));
					m_UpdateInfo = UpdateHandler
							.GetUpdateInfo(resource
									.getString(R.string.app_name));
				} finally {
					is.close();
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null entry, from a failed fetch or a missing app name, is classed as NET_REEOR here,
		// unlike in PageTask.
		if (m_UpdateInfo != null) {
			if (!resource.getString(R.string.app_version).equals(
					m_UpdateInfo.GetRevision())) {
				Message msgNeedUpdate = new Message();
				msgNeedUpdate.what = SUCCESS;
			} else {
				Message msgOK = new Message();
				msgOK.what = NOT_UPDATE;
			}
		} else {
			Message msgErroeNet = new Message();
			msgErroeNet.what = NET_REEOR;
		}
	}
	/**
	 * Shows a titled alert with a single confirm button that only dismisses it.
	 */
	public void showAlertDialog(final String msg) {
		new AlertDialog.Builder(activity).setTitle(R.string.update_title)
				.setMessage(msg).setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}
	
	/**
	 * Shows msg as a short toast on the stored activity.
	 */
	public void showToast(String msg)
	{
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}
