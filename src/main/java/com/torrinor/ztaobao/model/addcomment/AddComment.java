package com.torrinor.ztaobao.model.addcomment;

/**
 * 添加评论的返回
 */
public class AddComment {
	private String result;
	private String desc;

	public String getResult() {
		return result;
	}
	public String getDesc() {
		return desc;
	}
}
