/*
 * Plain holder for one comment record. It has five string fields, each with a getter and setter,
 * and each starts as an empty string. A new instance therefore returns "" rather than null from
 * every getter, until a setter is passed null.
 */
package com.torrinor.ztaobao.model.commentlist;

public class CommentListInfo {
	private String COMMENT_NO = "";
	private String COMMENT_ID = "";
	private String USER_ID = "";
	private String COMMENT_CONTENT = ""; //评论内容
	private String REMARK = "";
	public String getCOMMENT_NO() {
		return COMMENT_NO;
	}
	public void setCOMMENT_NO(String cOMMENT_NO) {
		COMMENT_NO = cOMMENT_NO;
	}
	public String getCOMMENT_ID() {
		return COMMENT_ID;
	}
	public void setCOMMENT_ID(String cOMMENT_ID) {
		COMMENT_ID = cOMMENT_ID;
	}
	public String getUSER_ID() {
		return USER_ID;
	}
	public void setUSER_ID(String uSER_ID) {
		USER_ID = uSER_ID;
	}
	public String getCOMMENT_CONTENT() {
		return COMMENT_CONTENT;
	}
	public void setCOMMENT_CONTENT(String cOMMENT_CONTENT) {
		COMMENT_CONTENT = cOMMENT_CONTENT;
	}
	public String getREMARK() {
		return REMARK;
	}
	public void setREMARK(String rEMARK) {
		REMARK = rEMARK;
	}
	
	


}
