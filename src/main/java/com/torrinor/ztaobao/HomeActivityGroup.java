/*
 * Runs the app's main screen, a horizontal scroll container that holds a side menu list and a
 * content page with a title bar, a content frame and five bottom tabs. Each tab click restyles all
 * five tabs, with white text and the pressed icon for the chosen tab and pink 0xffffc1c1 text and
 * the idle icon for the rest. It then sets which title-bar parts are visible and calls
 * setCurrentActivity, which puts a registered child activity's window into the frame through the
 * local activity manager. The homeTab and gridShown flags decide what the right title button does.
 * onCreate also opens the help screen on first launch, starts a keyword request whose JSON
 * onComplete stores in keywordJson, and runs a PageTask.
 */
package com.torrinor.ztaobao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrinor.ztaobao.Update.PageTask;
import com.torrinor.ztaobao.util.DataStore;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFApi;
import com.torrinor.ztaobao.wcf.WcfApiListener;
import com.torrinor.ztaobao.wcf.WcfError;
import com.torrinor.ztaobao.widget.SlidingMenu.MenuHorizontalScrollView;
import com.torrinor.ztaobao.widget.SlidingMenu.adapter.MenuExpandListAdapter;
import com.torrinor.ztaobao.widget.SlidingMenu.callback.SizeCallBackForMenu;

/**
 * Acts as its own listener for side-menu group expansion and for the keyword request's callbacks.
 */
public class HomeActivityGroup extends ZBaseActivityGroup implements
		OnGroupExpandListener,WcfApiListener {
	/**
	 * Frame that receives each child activity's decor view; setCurrentActivity throws while this
	 * is still null, so pages can only be switched after onCreate has assigned it.
	 */
	private FrameLayout content;
	private TextView home, collect, center, search,  more, topbar_title;
	private Button menuBtn, menuRight;
	/**
	 * Inflated page with the title bar, content frame and tabs; it becomes the second child of the
	 * scroll view.
	 */
	private View currentPage;
	private LayoutInflater inflater;
	/**
	 * Pressed and idle icon for each of the five tabs, loaded once in onCreate and reused on every
	 * tab click.
	 */
	private Drawable home_press, collect_press, mycenter_press, search_press,
			more_press, home_null, collect_null, mycenter_null, search_null,
			more_null;
	private MenuHorizontalScrollView scrollView;
	private ExpandableListView menuList;
	private MenuExpandListAdapter menuListAdapter;
	/**
	 * The two views given to scrollView.initViews: a transparent placeholder first, then the
	 * content page.
	 */
	private View[] children;
	private RelativeLayout titleBar;
	/**
	 * gridShown is true while ZMainGridView22 is shown and false while ZMainGridView23 is shown.
	 * homeTab is true when the right title button toggles between those two views, and false when
	 * it opens the collection page instead.
	 */
	private boolean gridShown = true,homeTab=true;
	private SharedPreferences firstShared;
	/**
	 * MODE_PRIVATE keeps the "first" preferences readable only by this app.
	 */
	private int MOD = Context.MODE_PRIVATE;
	private String preferencesName = "first";
	
	
	/**
	 * Static so it outlives this instance; it stays null until onComplete runs and is replaced by
	 * each later completed response.
	 */
	public static String keywordJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(HomeActivityGroup.this);

		Resources res = getResources();
		home_press = res.getDrawable(R.drawable.homepage_press);
		collect_press = res.getDrawable(R.drawable.collect_press);
		mycenter_press = res.getDrawable(R.drawable.mycenter_press);
		search_press = res.getDrawable(R.drawable.search_press);
		more_press = res.getDrawable(R.drawable.more_press);
		home_null = res.getDrawable(R.drawable.homepage_null);
		collect_null = res.getDrawable(R.drawable.collect_null);
		mycenter_null = res.getDrawable(R.drawable.mycenter_null);
		search_null = res.getDrawable(R.drawable.search_null);
		more_null = res.getDrawable(R.drawable.more_null);
		// Runs before setContentView, so on first launch the help activity is started while this
		// screen is still being built.
		isFirst();

		// 热门搜索请求
		WCFApi.TestGethotkeywords(this);
		

		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));
		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		menuListAdapter = new MenuExpandListAdapter(this, 0);

		menuList = (ExpandableListView) findViewById(R.id.menuList);
		// Passing null removes the default expand arrow from each group row.
		menuList.setGroupIndicator(null);

		menuList.setAdapter(menuListAdapter);

		// Registers this class so onGroupExpand runs whenever a menu group opens.
		menuList.setOnGroupExpandListener(this);

		// Publishes the scroll view in a static field of DataStore, which other code can reach
		// without a reference to this activity.
		DataStore.scrollView = scrollView;
		currentPage = inflater.inflate(R.layout.homeactivitygroup, null);
		titleBar = (RelativeLayout) currentPage.findViewById(R.id.titleBar);
		menuBtn = (Button) currentPage.findViewById(R.id.menuBtn);// 菜单按钮
		menuRight = (Button) currentPage.findViewById(R.id.menuRight);

		topbar_title = (TextView) currentPage.findViewById(R.id.topbar_title);
		// A transparent, empty first child for the scroll view; the content page follows it in the
		// children array.
		View leftView = new View(HomeActivityGroup.this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		children = new View[] { leftView, currentPage };
		scrollView.initViews(children, new SizeCallBackForMenu(menuBtn),
				menuList);
		scrollView.setMenuBtn(menuBtn);
		menuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollView.clickMenuBtn();
			}
		});
		// Field names follow each tab's role, not its layout id: collect is R.id.active, center is
		// R.id.nearby and search is R.id.memeber.
		content = (FrameLayout) currentPage.findViewById(R.id.content);
		home = (TextView) currentPage.findViewById(R.id.home);
		home.setTypeface(ZTaobaoApplication.tf);
		collect = (TextView) currentPage.findViewById(R.id.active);
		collect.setTypeface(ZTaobaoApplication.tf);
		center = (TextView) currentPage.findViewById(R.id.nearby);
		center.setTypeface(ZTaobaoApplication.tf);
		search = (TextView) currentPage.findViewById(R.id.memeber);
		search.setTypeface(ZTaobaoApplication.tf);
		
		more = (TextView) currentPage.findViewById(R.id.more);
		more.setTypeface(ZTaobaoApplication.tf);
		topbar_title.setTypeface(ZTaobaoApplication.tf);

		// The first page is ZMainGridView22, which matches the defaults gridShown = true and
		// homeTab = true. Any failure is printed and ignored, so onCreate still wires up the
		// buttons.
		try {
			setCurrentActivity("ZMainGridView22");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Started with this activity as its only argument, after the first page is already shown.
		PageTask pageTask = new PageTask();
		pageTask.execute(HomeActivityGroup.this);

		menuRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With homeTab false, the personal-center tab is active and the button shows the
				// collection page. Otherwise each press alternates between the two grid views and
				// swaps the button icon to match.
				if(homeTab){
					if (gridShown) {
						// The icon is swapped before the view changes. Going to ZMainGridView23
						// shows menu_unfole9_selector, and going back shows
						// menu_unfold_list_selector, the same icon the home tab sets.
						menuRight
								.setBackgroundResource(R.drawable.menu_unfole9_selector);
						try {
							setCurrentActivity("ZMainGridView23");
						} catch (Exception e) {
							e.printStackTrace();
						}
						gridShown = false;
					} else {
						menuRight
								.setBackgroundResource(R.drawable.menu_unfold_list_selector);
						try {
							setCurrentActivity("ZMainGridView22");
						} catch (Exception e) {
							e.printStackTrace();
						}
						gridShown = true;
					}
				}else{
					getCollect();
				}
		
			}
		});

		// Resets both flags and the right-button icon, so the next right-button press always moves
		// from ZMainGridView22 to ZMainGridView23.
		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				titleBar.setVisibility(View.VISIBLE);
				menuBtn.setVisibility(View.VISIBLE);
				menuRight.setVisibility(View.VISIBLE);
				topbar_title.setText("美衣间");
				homeTab=true;
				gridShown = true;
				menuRight
						.setBackgroundResource(R.drawable.menu_unfold_list_selector);
				home.setCompoundDrawablesWithIntrinsicBounds(null, home_press,
						null, null);
				home.setTextColor(Color.WHITE);

				collect.setCompoundDrawablesWithIntrinsicBounds(null,
						collect_null, null, null);
				collect.setTextColor(0xffffc1c1);
				center.setCompoundDrawablesWithIntrinsicBounds(null,
						mycenter_null, null, null);
				center.setTextColor(0xffffc1c1);
				search.setCompoundDrawablesWithIntrinsicBounds(null,
						search_null, null, null);
				search.setTextColor(0xffffc1c1);
				more.setCompoundDrawablesWithIntrinsicBounds(null, more_null,
						null, null);
				more.setTextColor(0xffffc1c1);

				try {
					setCurrentActivity("ZMainGridView22");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Does the same thing as the right title button when the personal-center tab is active.
		collect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				getCollect();
				
			}
		});

		// Hides the menu button and turns the right button into the collection shortcut; homeTab =
		// false sends its next press to getCollect.
		center.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				titleBar.setVisibility(View.VISIBLE);
				menuBtn.setVisibility(View.GONE);
				menuRight.setVisibility(View.VISIBLE);
				menuRight.setBackgroundResource(R.drawable.title_collect_selector);
				// gridShown is left as it was; only the home tab resets it to true.
				homeTab=false;
				
				topbar_title.setText("个人中心");

				home.setCompoundDrawablesWithIntrinsicBounds(null, home_null,
						null, null);
				home.setTextColor(0xffffc1c1);
				collect.setCompoundDrawablesWithIntrinsicBounds(null,
						collect_null, null, null);
				collect.setTextColor(0xffffc1c1);
				center.setCompoundDrawablesWithIntrinsicBounds(null,
						mycenter_press, null, null);
				center.setTextColor(Color.WHITE);
				search.setCompoundDrawablesWithIntrinsicBounds(null,
						search_null, null, null);
				search.setTextColor(0xffffc1c1);
				more.setCompoundDrawablesWithIntrinsicBounds(null, more_null,
						null, null);
				more.setTextColor(0xffffc1c1);

				try {
					setCurrentActivity("CenterActivity");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Hides both title buttons and leaves homeTab unchanged. Only the home and center tabs
		// make the right button visible again, and each sets homeTab first.
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				titleBar.setVisibility(View.VISIBLE);
				menuBtn.setVisibility(View.GONE);
				menuRight.setVisibility(View.GONE);
				topbar_title.setText("搜     索");

				home.setCompoundDrawablesWithIntrinsicBounds(null, home_null,
						null, null);
				home.setTextColor(0xffffc1c1);
				collect.setCompoundDrawablesWithIntrinsicBounds(null,
						collect_null, null, null);
				collect.setTextColor(0xffffc1c1);
				center.setCompoundDrawablesWithIntrinsicBounds(null,
						mycenter_null, null, null);
				center.setTextColor(0xffffc1c1);
				search.setCompoundDrawablesWithIntrinsicBounds(null,
						search_press, null, null);
				search.setTextColor(Color.WHITE);
				more.setCompoundDrawablesWithIntrinsicBounds(null, more_null,
						null, null);
				more.setTextColor(0xffffc1c1);

				try {
					setCurrentActivity("SearchActivity");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Hides the whole title bar and keeps the previous title text, since no setText call is
		// made here.
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				titleBar.setVisibility(View.GONE);
				menuBtn.setVisibility(View.GONE);
				menuRight.setVisibility(View.GONE);

				home.setCompoundDrawablesWithIntrinsicBounds(null, home_null,
						null, null);
				home.setTextColor(0xffffc1c1);
				collect.setCompoundDrawablesWithIntrinsicBounds(null,
						collect_null, null, null);
				collect.setTextColor(0xffffc1c1);
				center.setCompoundDrawablesWithIntrinsicBounds(null,
						mycenter_null, null, null);
				center.setTextColor(0xffffc1c1);
				search.setCompoundDrawablesWithIntrinsicBounds(null,
						search_null, null, null);
				search.setTextColor(0xffffc1c1);
				more.setCompoundDrawablesWithIntrinsicBounds(null, more_press,
						null, null);
				more.setTextColor(Color.WHITE);
				try {
					setCurrentActivity("MoreActivity");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Any stored value other than "N" counts as a first launch, including a missing key, which
	 * reads as "". "N" is committed before the help activity starts, so later launches skip it.
	 */
	private void isFirst() {
		firstShared = getSharedPreferences(preferencesName, MOD);
		if (!firstShared.getString("isFIRST", "").equals("N")) {
			firstShared.edit().putString("isFIRST", "N").commit();
			Intent intent = new Intent(HomeActivityGroup.this,
					HelpViewActivity.class);
			intent.putExtra("More", "help");
			startActivity(intent);
		}
	}

	/**
	 * Shared by the collect tab and the right title button. It hides the title bar and both
	 * buttons, then highlights only the collect tab.
	 */
	protected void getCollect() {
		titleBar.setVisibility(View.GONE);
		menuBtn.setVisibility(View.GONE);
		menuRight.setVisibility(View.GONE);

		home.setCompoundDrawablesWithIntrinsicBounds(null, home_null, null,
				null);
		home.setTextColor(0xffffc1c1);
		collect.setCompoundDrawablesWithIntrinsicBounds(null, collect_press,
				null, null);
		collect.setTextColor(Color.WHITE);
		center.setCompoundDrawablesWithIntrinsicBounds(null, mycenter_null,
				null, null);
		center.setTextColor(0xffffc1c1);
		search.setCompoundDrawablesWithIntrinsicBounds(null, search_null,
				null, null);
		search.setTextColor(0xffffc1c1);
		more.setCompoundDrawablesWithIntrinsicBounds(null, more_null, null,
				null);
		more.setTextColor(0xffffc1c1);

		try {
			setCurrentActivity("CollectActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}

	public MenuHorizontalScrollView getScrollView() {
		return scrollView;
	}

	/**
	 * Replaces only this field. DataStore.scrollView and the menu wiring made in onCreate keep the
	 * old view.
	 */
	public void setScrollView(MenuHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

	private void initTopbar() {
		home.setBackgroundColor(0xFFFFFF);
		collect.setBackgroundColor(0xFFFFFF);
		center.setBackgroundColor(0xFFFFFF);
		search.setBackgroundColor(0xFFFFFF);
		more.setBackgroundColor(0xFFFFFF);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A back press is consumed in both cases. If the static menuOut flag is set, the press closes
	 * the side menu; otherwise it shows UiUtil.dialog. The menu key returns false and is left
	 * unhandled, and all other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (MenuHorizontalScrollView.menuOut) {
				scrollView.clickMenuBtn();
			} else {
				UiUtil.dialog(this);
			}
			result = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 焦点在子Activity（如商品格子）里时返回键会交给子Activity，它直接关掉整个程序；返回键先在这里处理
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only ACTION_DOWN reaches onKeyDown, so one press runs the back handling once; the
			// matching ACTION_UP and any other action are consumed and do nothing.
			return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
		return super.dispatchKeyEvent(event);
	}

	// 从子ACTIVITY中跳转 实例化新的子ACTIVITY
	public void setCurrentActivity(String _activityName) throws Exception {

		// The name must be non-empty and registered in ActivityManageHelp, which also supplies the
		// class to start. Each check throws before the frame is cleared, so a failed switch leaves
		// the current page in place.
		if (content == null)
			throw new Exception("内容VIEW尚未创建");
		if (_activityName == null || "".equals(_activityName))
			throw new Exception("参数为空");
		if (!ActivityManageHelp.getInstance().contains(_activityName)) {
			throw new Exception("尚未注册此Activity");
		}
		// Clearing first keeps exactly one child page in the frame.
		content.removeAllViews();
		// 将新显示的Activity视图放入内容FrameLayout中
		content.addView(getLocalActivityManager()
				.startActivity(
						_activityName,
						new Intent(this, ActivityManageHelp.getInstance()
								.getActivityClass(_activityName))
								// 在Android的任务管理器中，活动的管理是按照“栈”方式，一个活动入栈，则会在它的上端显示
								// 清除栈中位于该活动之上的其他活动
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		for (int i = 0; i < menuListAdapter.getGroupCount(); i++) {
			if (groupPosition != i) {
				if (menuList.isGroupExpanded(groupPosition))
					menuList.collapseGroup(i);
			}
		}

	}




	@Override
	public void onComplete(String json) {
		// Stores the raw response unparsed; nothing is done with it here beyond keeping it in the
		// static field.
		keywordJson = json;
	}

	@Override
	public void onError(WcfError error) {

	}

	@Override
	public void onException(Exception e) {

	}

	
}
