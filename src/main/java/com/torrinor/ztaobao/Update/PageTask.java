/*
 * Checks in the background whether a newer app revision is published, then offers it to the user
 * on the UI thread. doInBackground takes the Activity as its first argument and fetches the XML at
 * the configured update URL. It parses that XML with UpdateXMLHandler and compares the revision
 * found for this app's name with the local version string, which yields SUCCESS, NOT_UPDATE or
 * NET_REEOR. onPostExecute then uses the activity, resources and m_UpdateInfo stored by that
 * background step. A new revision shows a dialog that can start UpdateDownload, a network failure
 * shows a plain alert, and no update shows nothing.
 */
package com.torrinor.ztaobao.Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrinor.ztaobao.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PageTask extends AsyncTask<Object, Integer, Integer>{

	private Activity				activity;
	
	private WintenUpdateInfo		m_UpdateInfo;
	public static final int					SUCCESS 	= 1;
	public static final int					NET_REEOR 	= 2;
	public static final int					NOT_UPDATE 	= 3;
	private Resources				resource;
	ProgressDialog					m_Dialog;
	String Tag = "PageTask";
	@Override
	protected Integer doInBackground(Object... params) {
		// The caller must pass an Activity as the first execute argument; it is kept in a field
		// because onPostExecute and the dialog listeners need it after this method returns.
		activity = (Activity) params[0];
		resource = activity.getResources();
		int resutCode;
		UpdateXMLHandler UpdateHandler = new UpdateXMLHandler();
		InputStream is = null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// UpdateXMLHandler matches local names, which only a namespace-aware parser reports
		spf.setNamespaceAware(true);
		SAXParser sp = null;
		// Any failure building the URL, the parser or the stream is only logged; is then stays
		// null and the task reports NET_REEOR below.
		try {
			URL url = new URL(resource.getString(R.string.update_configurl));
			sp = spf.newSAXParser();
			is = url.openStream();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		if (is != null) {
			try {
				
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(UpdateHandler);
				// external entities resolve to nothing
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// A parse failure returns NET_REEOR directly, so malformed XML and a dropped
				// connection look the same to the user; the finally block still closes the stream.
				xr.parse(new InputSource(is));

			} catch (Exception e) {
				e.printStackTrace();
				return NET_REEOR;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The handler is asked for the entry matching this app's name; a null result, meaning
			// no such entry, counts as NOT_UPDATE rather than as an error.
			m_UpdateInfo = UpdateHandler.GetUpdateInfo(resource
					.getString(R.string.app_name));
			if (m_UpdateInfo != null) {
				// Any difference in the revision string triggers an update, not only a higher one:
				// a local "1.2" against a remote "1.1" still yields SUCCESS.
				if (!resource.getString(R.string.app_version).equals(
						m_UpdateInfo.GetRevision()))
					resutCode = SUCCESS;
				else
					resutCode = NOT_UPDATE;
			} else {
				resutCode = NOT_UPDATE;
			}

		} else {
			resutCode = NET_REEOR;
		}
		
		return resutCode;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Closes the progress dialog kept by UntilConfig before any result dialog appears.
		UntilConfig.dismissProgressDialog();
		String strMessage ; 
		switch (result) {
		case SUCCESS:
			// The message is the new-revision and content headers, each followed by a newline,
			// then one line per update note; notes [a, b] add "a\nb\n".
			strMessage = resource.getString(R.string.update_newrevision)
						+ "\n" + resource.getString(R.string.update_content)
						+ "\n";
				List<String> UpdateInfoList = m_UpdateInfo
						.GetUpdateInfo();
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
										// Without external storage the download screen is not
										// opened, since UpdateDownload saves the file under the SD
										// card path.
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
											// UpdateDownload finishes at once when this extra is
											// missing, so the URL must travel with the intent.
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
			break;
			
		case NET_REEOR:
			strMessage = resource
			.getString(R.string.update_network_or_connection_error);
			showAlertDialog(strMessage);
			break;
		// An app that is already up to date gets no message.
		case NOT_UPDATE:

			break;

		default:
			break;

		}
		System.out.println("result : " + result);
	}

	@Override
	protected void onPreExecute() {
		System.out.println("onPreExecute : " );
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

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
}
