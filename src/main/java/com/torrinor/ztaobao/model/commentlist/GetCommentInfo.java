package com.torrinor.ztaobao.model.commentlist;

import java.util.ArrayList;

/**
 * 评论列表的返回
 */
public class GetCommentInfo {
	private String result;
	private String desc;
	private ArrayList<CommentListInfo> commentList;

	public String getResult() {
		return result;
	}
	public String getDesc() {
		return desc;
	}
	public ArrayList<CommentListInfo> getCommentList() {
		return commentList;
	}
}
