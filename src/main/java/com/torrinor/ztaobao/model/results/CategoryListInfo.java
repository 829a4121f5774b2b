/*
 * Holds one category row as strings: totalrows, a TOP_ID and TOP_NAME pair, and a CHILD_ID and
 * CHILD_NAME pair, each with a getter and setter. No field has a default, so every getter returns
 * null until its setter has been called.
 */
package com.torrinor.ztaobao.model.results;

public class CategoryListInfo {
	private String totalrows;
	private String TOP_ID;
	private String TOP_NAME;
	private String CHILD_ID;
	private String CHILD_NAME;
	public String getTotalrows() {
		return totalrows;
	}
	public void setTotalrows(String totalrows) {
		this.totalrows = totalrows;
	}
	public String getTOP_ID() {
		return TOP_ID;
	}
	public void setTOP_ID(String tOP_ID) {
		TOP_ID = tOP_ID;
	}
	public String getTOP_NAME() {
		return TOP_NAME;
	}
	public void setTOP_NAME(String tOP_NAME) {
		TOP_NAME = tOP_NAME;
	}
	public String getCHILD_ID() {
		return CHILD_ID;
	}
	public void setCHILD_ID(String cHILD_ID) {
		CHILD_ID = cHILD_ID;
	}
	public String getCHILD_NAME() {
		return CHILD_NAME;
	}
	public void setCHILD_NAME(String cHILD_NAME) {
		CHILD_NAME = cHILD_NAME;
	}

	

	
}
