package com.torrinor.ztaobao.model.menuCate;

import java.util.ArrayList;

/**
 * 菜单目录的返回
 */
public class CateList {
	private String result;
	private String desc;
	private ArrayList<MenuCate> commentList;

	public String getResult() {
		return result;
	}
	public String getDesc() {
		return desc;
	}
	public ArrayList<MenuCate> getCommentList() {
		return commentList;
	}
}
