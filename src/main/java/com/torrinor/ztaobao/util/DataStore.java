/*
 * Static fields shared across the whole process: the item list, the next page number to request,
 * the menu category list and one MenuHorizontalScrollView reference. Nothing here guards
 * concurrent access or starts the lists.
 */
package com.torrinor.ztaobao.util;

import com.torrinor.ztaobao.model.menuCate.MenuCate;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.widget.SlidingMenu.MenuHorizontalScrollView;

import java.util.ArrayList;

public class DataStore {
	public static ArrayList<taobaoke_item> mDatas;
    public static int nextPage=1; //商品请求页面 下页
	public static ArrayList<MenuCate> mCateList; //菜单目录
	public static MenuHorizontalScrollView scrollView;
}
