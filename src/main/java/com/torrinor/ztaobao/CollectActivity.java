/*
 * Lists saved favorites from ZSQLiteNtDatabase in an ExpandableListView through ExpandListAdapter,
 * with a search bar and a clear-all button. Every change (resuming, typing in the search box,
 * clearing) reloads a fresh list from the database, hands it to the adapter with setmDatas and
 * sets the adapter on the list again. The search bar toggles with a slide-in animation, and
 * expanding a group collapses all the others.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrinor.ztaobao.adapter.ExpandListAdapter;
import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.widget.CustomAlertDialog;

import java.util.ArrayList;

public class CollectActivity extends Activity implements ExpandableListView.OnChildClickListener, View.OnClickListener, ExpandableListView.OnGroupExpandListener {
	private RelativeLayout collect_searchbar ;
	private ExpandableListView expandList;
	private ExpandListAdapter mExpandListAdapter;
	/**
	 * True while the search bar is hidden; the showSearch button flips it.
	 */
	private boolean searchHidden = true;
	private TextView serachTitle ;
	private Button showSearch, chear;
	private EditText searchET;

	public static int GroupPos;
	
	ArrayList<NameTx> mDatas;

	@Override
	protected void onResume() {
		// Reloads the full list each time the activity comes to the front, so favorites added on
		// other screens appear; the adapter is created once and reused.
		mDatas = ZSQLiteNtDatabase.Instance().getAll();
		if(mExpandListAdapter == null)
			mExpandListAdapter = new ExpandListAdapter(this);
		mExpandListAdapter.setmDatas(mDatas);
		expandList.setAdapter(mExpandListAdapter);
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);
		mDatas = ZSQLiteNtDatabase.Instance().getAll();
		findView();
		
		if(mExpandListAdapter == null)
			mExpandListAdapter = new ExpandListAdapter(this);
		mExpandListAdapter.setmDatas(mDatas);
		expandList.setAdapter(mExpandListAdapter);
		
		searchET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit queries the database with the whole current text instead of filtering
				// the list already shown.
				mDatas = ZSQLiteNtDatabase.Instance().getSearchMess(s.toString());
				mExpandListAdapter.setmDatas(mDatas);
				expandList.setAdapter(mExpandListAdapter);
			}
		});
	}

	private void findView() {
		serachTitle = (TextView) findViewById(R.id.topbar_title);
		serachTitle.setTypeface(ZTaobaoApplication.tf);
		searchET = (EditText) findViewById(R.id.collect_searchET);
		searchET.setTypeface(ZTaobaoApplication.tf);
		chear = (Button) findViewById(R.id.collect_chear);
		chear.setOnClickListener(this);
		showSearch = (Button) findViewById(R.id.showSearch);
		showSearch.setOnClickListener(this);
		expandList = (ExpandableListView) findViewById(R.id.mExpandList);
		expandList.setGroupIndicator(null);
		expandList.setOnChildClickListener(this);
		expandList.setOnGroupExpandListener(this);
		collect_searchbar = (RelativeLayout) findViewById(R.id.collect_searchbar);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false leaves child clicks unhandled here, so the list applies its default
		// handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_chear:
			// Clearing needs confirmation: only the positive button deletes every favorite and
			// reloads, and the negative button is given no listener.
			CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(this);
			dialog.setMessage("是否清空所有收藏的宝贝");
			dialog.setPositiveButton("确 定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							ZSQLiteNtDatabase.Instance().chearMess();
							mDatas = ZSQLiteNtDatabase.Instance().getAll();
							mExpandListAdapter.setmDatas(mDatas);
							expandList.setAdapter(mExpandListAdapter);
						}
					});
			dialog.setNegativeButton("取   消",null);
			Dialog mDialog = dialog.create();
			mDialog.show();
			WindowManager windowManager = getWindowManager();   
			Display display = windowManager.getDefaultDisplay();   
			WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();   
			// The width is applied after show() and is 79% of the screen width, truncated; for a
			// 1080 px display, 1080 × 0.79 = 853.2, which gives 853.
			lp.width = (int)(display.getWidth() * 0.79);  
			mDialog.getWindow().setAttributes(lp);
			break;
		case R.id.showSearch:
			if (searchHidden) {
				collect_searchbar.setVisibility(View.VISIBLE);
				// Slides the bar down from half its own height above its place to its resting spot
				// over 200 ms, with no horizontal movement.
				TranslateAnimation showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						0, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0);
				showaction.setDuration(200);
				collect_searchbar.startAnimation(showaction);
				searchHidden = false;
			} else {
				// Hiding has no animation; the bar disappears at once.
				collect_searchbar.setVisibility(View.GONE);
				searchHidden = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		int groupCount = mExpandListAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (groupPosition != i) {// 判断是否为同一组
				// The test is on the group just opened, so every other index is collapsed; with 3
				// groups, expanding group 1 collapses groups 0 and 2.
				if (expandList.isGroupExpanded(groupPosition)) {// 判断那个组被打开
					expandList.collapseGroup(i);// 将其他组关闭
				}
			}
		}
	}
}
