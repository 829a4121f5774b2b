/*
 * Plain holder for one recommended app, filled through setters and read by RecommendAdapter for
 * the group row and its detail child.
 */
package com.torrinor.ztaobao.model;

import android.graphics.Bitmap;

/**
 * 精品推荐的软件
 */
public class Softs {
	private int softsId;
	private String softsName;
	private String softsDesc;
	/**
	 * Size and version are free text that RecommendAdapter shows after a label.
	 */
	private String softsSize;
	/**
	 * The icon is kept as a decoded Bitmap, so each entry holds its image in memory.
	 */
	private Bitmap softsIcon;
	private String softsUrl;
	private String softsVers;

	public void setSoftsId(int softsId) {
		this.softsId = softsId;
	}
	public String getSoftsName() {
		return softsName;
	}
	public void setSoftsName(String softsName) {
		this.softsName = softsName;
	}
	public String getSoftsDesc() {
		return softsDesc;
	}
	public void setSoftsDesc(String softsDesc) {
		this.softsDesc = softsDesc;
	}
	public String getSoftsSize() {
		return softsSize;
	}
	public void setSoftsSize(String softsSize) {
		this.softsSize = softsSize;
	}
	public Bitmap getSoftsIcon() {
		return softsIcon;
	}
	public void setSoftsIcon(Bitmap softsIcon) {
		this.softsIcon = softsIcon;
	}
	public String getSoftsUrl() {
		return softsUrl;
	}
	public void setSoftsUrl(String softsUrl) {
		this.softsUrl = softsUrl;
	}
	public String getSoftsVers() {
		return softsVers;
	}
	public void setSoftsVers(String softsVers) {
		this.softsVers = softsVers;
	}
}
