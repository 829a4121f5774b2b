/*
 * Shows a menu whose entries open the scanner, help and about screens, clear a cache folder, or
 * swap the menu in place for a recommendation list. The recommendation panel reuses this activity:
 * onClick hides moreLinear, shows commendLinear and the back button, and fills the expandable list
 * from an asset XML parsed by getSoftsFromXml. The back button reverses those visibility changes.
 * Clearing goes through a confirmation dialog whose positive button calls deleteFolder and toasts
 * only when it reports success. onGroupExpand keeps one recommendation group open at a time.
 */
package com.torrinor.ztaobao;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.Zxing.CaptureActivity;
import com.torrinor.ztaobao.adapter.RecommendAdapter;
import com.torrinor.ztaobao.model.Softs;
import com.torrinor.ztaobao.widget.CustomAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @describe 更多界面
 */

public class MoreActivity extends ZBaseActivity implements View.OnClickListener,ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnChildClickListener {

	private TextView aboutTV, helpTV, clearTV, commendaTV, twocodeTV;
	private Button backBtn;
	private LinearLayout moreLinear,commendLinear;
	private TextView titleTV;
	RecommendAdapter recommendAdapter;
	private ExpandableListView softs_list;
	/**
	 * Asset folder prefix for icon file names read from the XML, so an icon named a.png is opened
	 * as moresofts/a.png.
	 */
	private String path = "moresofts/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		findView();
	}

	/**
	 * Looks up every view once and registers this activity as their click listener. The
	 * recommendation panel starts hidden so the first screen shows only the menu, and the group
	 * indicator is set to null so groups show no expand arrow.
	 */
	private void findView() {
		moreLinear = (LinearLayout) findViewById(R.id.more_linear);
		commendLinear = (LinearLayout) findViewById(R.id.commend_Linear);
		commendLinear.setVisibility(View.GONE);
		titleTV = (TextView) findViewById(R.id.more_title);
		titleTV.setTypeface(ZTaobaoApplication.tf);
		backBtn = (Button) findViewById(R.id.commend_back);
		backBtn.setOnClickListener(this);
		commendaTV = (TextView) findViewById(R.id.commendation);
		commendaTV.setTypeface(ZTaobaoApplication.tf);
		commendaTV.setOnClickListener(this);
		clearTV = (TextView) findViewById(R.id.Clear);
		clearTV.setTypeface(ZTaobaoApplication.tf);
		clearTV.setOnClickListener(this);
		helpTV = (TextView) findViewById(R.id.help);
		helpTV.setTypeface(ZTaobaoApplication.tf);
		helpTV.setOnClickListener(this);
		aboutTV = (TextView) findViewById(R.id.about);
		aboutTV.setTypeface(ZTaobaoApplication.tf);
		aboutTV.setOnClickListener(this);
		twocodeTV = (TextView) findViewById(R.id.twocode);
		twocodeTV.setTypeface(ZTaobaoApplication.tf);
		twocodeTV.setOnClickListener(this);
		softs_list = (ExpandableListView) findViewById(R.id.softs_ExpandList);
		softs_list.setGroupIndicator(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back from the recommendation panel restores the menu title and visibility, then hides
		// the back button again, since it is only shown while the panel is open.
		case R.id.commend_back:
			titleTV.setText("更     多");
			moreLinear.setVisibility(View.VISIBLE);
			commendLinear.setVisibility(View.GONE);
			backBtn.setVisibility(View.GONE);
			break;
		case R.id.commendation:
			backBtn.setVisibility(View.VISIBLE);
			titleTV.setText("精品推荐");
			moreLinear.setVisibility(View.GONE);
			commendLinear.setVisibility(View.VISIBLE);
			// List listeners are attached on opening the panel rather than in findView. The
			// adapter is built once and kept, but the XML is parsed again and handed to it on
			// every opening.
			softs_list.setOnGroupExpandListener(this);
			softs_list.setOnChildClickListener(this);
			if (null == recommendAdapter) {
				recommendAdapter = new RecommendAdapter(this);
			}
			recommendAdapter.setmSofts(getSoftsFromXml("moresofts/softs.xml"));
			softs_list.setAdapter(recommendAdapter);
			break;
		case R.id.twocode:
			Intent intent = new Intent(MoreActivity.this, CaptureActivity.class);
			startActivity(intent);
			break;
		case R.id.Clear:
			ClearDialog();
			break;
		case R.id.help:
			Intent help = new Intent(MoreActivity.this, HelpViewActivity.class);
			// Help and about open the same HelpViewActivity, and the "More" extra, "help" or
			// "about", is what tells them apart.
			help.putExtra("More", "help");
			startActivity(help);
			break;
		case R.id.about:
			Intent about = new Intent(MoreActivity.this, HelpViewActivity.class);
			about.putExtra("More", "about");
			startActivity(about);
			break;
		default:
			break;
		}
	}

	private void ClearDialog() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
				MoreActivity.this);
		builder.setMessage("是否清除缓存？");
		// Only the confirm button has a listener; the negative button passes null, so cancelling
		// just dismisses.
		builder.setPositiveButton("确 认", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File("/mnt/sdcard/maxhsh/cache/gril_street");
						if (deleteFolder(file)) {
							Toast.makeText(MoreActivity.this, "清除缓存成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setNegativeButton("取 消", null);
		Dialog mDialog = builder.create();
		// The width is set after show(), once the dialog window exists, to 78% of the display
		// width. On a 1080 px wide display, 1080 × 0.78 = 842.4, cast down to 842 px.
		mDialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = (int) (display.getWidth() * 0.78);
		mDialog.getWindow().setAttributes(lp);
	}

	// 清除缓存
	public boolean deleteFolder(File folder) {
		// Deletes only the direct entries of folder, then folder itself. list() gives null when
		// folder is not a directory or does not exist, and an empty array for an empty directory;
		// both cases go to a plain delete whose success is the result.
		boolean result = false;
		try {
			String childs[] = folder.list();
			if (childs == null || childs.length <= 0) {
				if (folder.delete()) {
					result = true;
				}
			} else {
				// result tracks the children alone: it turns false and the loop stops at the first
				// entry that will not delete, such as a subdirectory that still holds files. Given
				// files a and b that both delete, result is true; if b is a non-empty directory,
				// result is false.
				for (int i = 0; i < childs.length; i++) {
					String childName = childs[i];
					String childPath = folder.getPath() + File.separator
							+ childName;
					File filePath = new File(childPath);
					if (filePath.delete()) {
						result = true;
					} else {
						result = false;
						break;
					}
				}
				{
					// The folder delete runs whatever happened to the children, but its outcome is
					// not part of the return value, and it succeeds only once the folder is empty.
					folder.delete();
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * Builds one Softs per NameTx element under the root, in document order, from the text of the
	 * first id, name, describe, fileSize, icon, url and versions element inside it. On a parser,
	 * I/O or SAX error the stack trace is printed and the list built so far is returned, possibly
	 * empty.
	 */
	public List<Softs> getSoftsFromXml(String fileName) {
		List<Softs> softs = new ArrayList<Softs>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputStream input = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			input = getResources().getAssets().open(fileName);
			Document doc = builder.parse(input);
			Element root = doc.getDocumentElement();
			NodeList bookList = root.getElementsByTagName("NameTx");
			for (int i = 0; i < bookList.getLength(); i++) {
				Softs soft = new Softs();
				Element book = (Element) bookList.item(i);
				Element soft_id = (Element) book.getElementsByTagName("id")
						.item(0);
				// Integer.parseInt throws NumberFormatException for non-numeric id text, and none
				// of the catch blocks below handle that type.
				soft.setSoftsId(Integer.parseInt(soft_id.getFirstChild()
						.getNodeValue()));
				Element soft_name = (Element) book
						.getElementsByTagName("name").item(0);
				soft.setSoftsName(soft_name.getFirstChild().getNodeValue());
				Log.v("xml", soft_name.getFirstChild().getNodeValue());
				Element soft_desc = (Element) book.getElementsByTagName(
						"describe").item(0);
				soft.setSoftsDesc(soft_desc.getFirstChild().getNodeValue());
				Element soft_size = (Element) book.getElementsByTagName(
						"fileSize").item(0);
				soft.setSoftsSize(soft_size.getFirstChild().getNodeValue());
				Element soft_icon = (Element) book
						.getElementsByTagName("icon").item(0);
				InputStream is = getApplicationContext().getAssets().open(
						path + soft_icon.getFirstChild().getNodeValue());
				Bitmap icon = BitmapFactory.decodeStream(is);
				// Each icon stream is closed right after decoding, separately from input, which
				// the finally block closes.
				is.close();
				soft.setSoftsIcon(icon);
				Element soft_url = (Element) book.getElementsByTagName("url")
						.item(0);
				soft.setSoftsUrl(soft_url.getFirstChild().getNodeValue());
				Element soft_vers = (Element) book.getElementsByTagName(
						"versions").item(0);
				soft.setSoftsVers(soft_vers.getFirstChild().getNodeValue());

				softs.add(soft);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return softs;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning false marks the click as not handled, so the list's default child-click
		// handling proceeds.
		return false;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Runs after a group expands; while that group reports expanded, every other index is
		// collapsed. With three groups, expanding group 1 collapses 0 and 2.
		for (int i = 0; i < recommendAdapter.getGroupCount(); i++) {
			if (groupPosition != i)
			{
				if (softs_list.isGroupExpanded(groupPosition)) {
					softs_list.collapseGroup(i);
				}
			}
		}
	}
}
