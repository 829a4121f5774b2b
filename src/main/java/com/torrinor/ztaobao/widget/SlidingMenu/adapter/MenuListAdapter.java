package com.torrinor.ztaobao.widget.SlidingMenu.adapter;

/**
 * 菜单回调：在分类菜单里点了一个关键词，当前页面就地换成这个关键词的商品。
 */
public class MenuListAdapter {

	public interface FlashData {
		public void UiDataChange(String key);
	}
}
