/*
 * Downloads the update package from the URL passed in the intent, shows progress on screen and in
 * a notification, and then offers to install it. onCreate wires the views and calls getFile, which
 * runs getDataSource on a worker thread. That thread never touches views; it sends
 * MSG_PROGRESS_MAX, MSG_PROGRESS, MSG_COMPLETE or MSG_ERROR messages to m_hHandler on the main
 * thread. The fields count and progress_max are shared between that handler and the run loop,
 * which refreshes the notification every 50 ms after Back moves the task away. Install acts only
 * once m_strFilePath names an existing file.
 */
package com.torrinor.ztaobao.Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torrinor.ztaobao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownload extends Activity {	
	public static final String EXTRA_UPDATE_URL ="UpdateUrl";
	public static final String TAG = "UpdateDownload";
	/**
	 * Subdirectory under the path_sdcard resource where the downloaded package is saved.
	 */
	public static final String TMP_DIR = "QRManagerUpdate";
	private String m_strUpdateUrl = null;
	private String m_strUpdateDirPath = null;
	private String m_strFilePath = null;
	private String m_strFileName = null;	
	private TextView m_tvProgressInfo = null;
	private ProgressBar m_pbProgress = null;
	private Button m_btnInstall = null;
	private Button m_btnCancel = null;
	/**
	 * Message codes passed from the download thread to m_hHandler.
	 */
	private final int MSG_PROGRESS = 0;
	private final int MSG_PROGRESS_MAX = 1;
	private final int MSG_COMPLETE = 2;
	private final int MSG_ERROR = 3;
	/**
	 * Bundle keys: size carries a byte count, error carries the text shown in the error dialog.
	 */
	public final String MSG_DATA_SIZE = "size";
	public final String MSG_DATA_ERROR = "error";
	/**
	 * count is the latest byte total seen by the handler and progress_max is the content length;
	 * the notification loop compares them to decide when to stop.
	 */
	int count;
	int progress_max;
	
	/**
	 * notify and cancel use the same id, so each post replaces the single download notification.
	 */
	int notification_id = 19172439;
	NotificationManager notificationMan;
	Notification notification;
	
	/**
	 * Plain Handler used only to schedule run; m_hHandler is the one that receives download
	 * messages.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_download);
		
		m_tvProgressInfo = (TextView)findViewById(R.id.ProgressInfo); 
		m_pbProgress = (ProgressBar)findViewById(R.id.DownloadProgress);
		m_btnInstall = (Button)findViewById(R.id.Install);
		m_btnCancel = (Button) findViewById(R.id.Cancel);
		
		// Null when the activity is started without the extra; this is checked at the end of
		// onCreate, after the listeners are set.
		m_strUpdateUrl = getIntent().getStringExtra(EXTRA_UPDATE_URL);
		
		m_strUpdateDirPath = this.getString(R.string.path_sdcard)+ '/'+TMP_DIR ;
		
		initNotificaiton();
		
		m_btnInstall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// m_strFilePath is set by the download thread before writing starts; the button is
				// made visible only on MSG_COMPLETE.
				if(m_strFilePath!=null)
				{
					File InstallFile =new File(m_strFilePath);
					if(InstallFile.exists())
					{
						InstallApk(InstallFile);
						finish();
					}					
				}
			}
		});
			
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks before cancelling; confirming removes the notification, stops its refresh
				// loop and then closes the screen.
				new AlertDialog.Builder(UpdateDownload.this).setTitle(
						R.string.tip).setMessage(R.string.cancel_update)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										cancelNotification();
										UpdateDownload.this.finish();
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								}).show();

			}
		});		
		// Without a URL the screen closes at once; otherwise the download starts immediately.
		if(m_strUpdateUrl==null)
		{
			cancelNotification();
			finish();
		}
		else
		{
			m_tvProgressInfo.setText(R.string.update_downloading);
			getFile(m_strUpdateUrl);
		}
	}
	
	/**
	 * Builds the notification with a custom layout whose progress bar starts at 0 of 100; it is
	 * not posted here, only in showNotification, and tapping it reopens UpdateDownload.
	 */
	public void initNotificaiton() {
		notificationMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, getString(R.string.update_), System.currentTimeMillis());
		
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_update);
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		
		Intent notificationIntent = new Intent(this, UpdateDownload.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs the blocking download off the main thread; any exception becomes a MSG_ERROR carrying
	 * its message, which the handler shows in a dialog that closes the screen.
	 */
	private void getFile(String strUrl) {
		final String f_strUrl = strUrl; 
		new Thread(new Runnable() {		
			public void run() {
				try {
					getDataSource(f_strUrl);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Message ErrorMsg = new Message();
					ErrorMsg.what = MSG_ERROR;
					Bundle Data = new Bundle();
					Data.putString(MSG_DATA_ERROR,e.getMessage());
					ErrorMsg.setData(Data);
					m_hHandler.sendMessage(ErrorMsg);
				}
			}
		}).start();
	}
	
	private void getDataSource(String strUrl) throws Exception{
		// A URL that is not http or https reports a localized error instead of throwing.
		if(!URLUtil.isNetworkUrl(strUrl)) {
			Message ErrorMsg = new Message();
			ErrorMsg.what = MSG_ERROR;
			Bundle Data = new Bundle();
			Data.putString(MSG_DATA_ERROR,getString(R.string.update_errorurl));
			ErrorMsg.setData(Data);
			m_hHandler.sendMessage(ErrorMsg);	        	
		} 
		else {
			System.out.println("getDataSource\ufffd\u0435\ufffdurl" + strUrl);
			URL url = new URL(strUrl);
			// Request headers are set before connect(), which sends the GET request; the response
			// is read only later through getInputStream.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept","image/gif, image/jpeg, image/pjpeg, image/pjpeg," +
									" application/x-shockwave-flash, application/xaml+xml, " +
									"application/vnd.ms-xpsdocument, application/x-ms-xbap, " +
									"application/x-ms-application, application/vnd.ms-excel, "
									+"application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", strUrl);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 " +
								    "(compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; " +
								    ".NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; " +
								    ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			
			// The name keeps its leading slash: for .../app.apk it is "/app.apk", so the path
			// below gets a double slash, which File normalizes.
			m_strFileName = strUrl.substring(strUrl.lastIndexOf("/"));
			
			File UpdateDir = new File(m_strUpdateDirPath);
			if(!UpdateDir.exists()){UpdateDir.mkdirs();}
			
			m_strFilePath = UpdateDir.getAbsolutePath()+ '/' + m_strFileName;
			
			// getContentLength returns -1 when the server sends no length, and that value becomes
			// both the bar maximum and progress_max.
			int iLength = conn.getContentLength();
			progress_max = iLength;
			Message MSG = new Message();
        	MSG.what = MSG_PROGRESS_MAX;
        	Bundle Data = new Bundle();
        	Data.putInt(MSG_DATA_SIZE, iLength);
        	MSG.setData(Data);
        	m_hHandler.sendMessage(MSG);
			
        	int iSize = 0;
        	InputStream is = conn.getInputStream();
        	if(is ==null) throw new RuntimeException("stream is null"); 
        	
        	// Any earlier file with the same name is deleted and recreated empty.
        	File InstallFile = new File(m_strFilePath);
        	if(InstallFile.exists()){InstallFile.delete();}
        	InstallFile.createNewFile();
        	
			FileOutputStream fos = new FileOutputStream(InstallFile);
			// Each read of up to 128 bytes posts a MSG_PROGRESS with the running total, so a 1 MB
			// file sends at least 8192 messages.
			byte[] buf = new byte[128];
			int numread;
			try {
				while ((numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);

					iSize += numread;
					MSG = new Message();
					MSG.what = MSG_PROGRESS;
					Data = new Bundle();
					Data.putInt(MSG_DATA_SIZE, iSize);
					MSG.setData(Data);
					m_hHandler.sendMessage(MSG);
				}
			} finally {
				fos.close();
				is.close();
			}

			// Sent only after the streams are closed, so the file is complete by the time Install
			// appears.
			Message MsgComplete = new Message();
			MsgComplete.what = MSG_COMPLETE;
			m_hHandler.sendMessage(MsgComplete);
		}     
	}
	
	private Handler m_hHandler = new Handler() 
	{
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int iSize;
			switch (msg.what) {
				case MSG_PROGRESS:  
					iSize = msg.getData().getInt(MSG_DATA_SIZE);
					// Stored in count so the notification loop sees the same progress as the
					// on-screen bar.
					count = iSize;
					m_pbProgress.setProgress(iSize);
					m_pbProgress.invalidate();
				break;
				case MSG_PROGRESS_MAX:
					iSize = msg.getData().getInt(MSG_DATA_SIZE);
					m_pbProgress.setMax(iSize);
					m_pbProgress.invalidate();
				break;
				case MSG_COMPLETE:
					m_tvProgressInfo.setText(R.string.update_downloadcomplete);
					notification.contentView.setTextViewText(R.id.down_tv, getString(R.string.update_ok));
					m_btnInstall.setVisibility(View.VISIBLE);
				break;
				case MSG_ERROR:
					// Stops the notification refresh loop so it does not keep reposting progress
					// after the download failed.
					handler.removeCallbacks(run);
					String strError = msg.getData().getString(MSG_DATA_ERROR);
					new AlertDialog.Builder(UpdateDownload.this)
					.setTitle(R.string.update_error)
					.setMessage(strError)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									UpdateDownload.this.finish();
								}
							}).show();
				break;
			}		
		}	
	};
	
	/**
	 * Hands the saved file to the package installer through an ACTION_VIEW intent with the package
	 * archive MIME type, using NEW_TASK so it runs in its own task.
	 */
	public void InstallApk(File f) {
		Intent intent = new Intent();
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(f);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		startActivity(intent);
	}
	/**
	 * Pushes the current progress into the notification and reposts itself every 50 ms until count
	 * reaches progress_max; with progress_max 1000 and count 400 it schedules again, and at 1000
	 * it stops.
	 */
	Runnable run = new Runnable() {
		public void run() {
			notification.contentView.setProgressBar(R.id.pb, progress_max, count, false);
			showNotification();
			if (count < progress_max) {
				handler.postDelayed(run, 50);
			} else {
				handler.removeCallbacks(run);
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen: the task moves behind, the notification is posted and
		// the refresh loop starts, so the download keeps running.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handler.post(run);
			moveTaskToBack(true);
			showNotification();	
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	public void showNotification() {
		notificationMan.notify(notification_id, notification);
	}

	/**
	 * Removes pending runs first so a queued refresh cannot post the notification again after it
	 * is cancelled.
	 */
	public void cancelNotification() {

		handler.removeCallbacks(run);
		notificationMan.cancel(notification_id);
	}


}
