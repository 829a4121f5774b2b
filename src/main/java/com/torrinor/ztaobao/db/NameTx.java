/*
 * Plain holder for one favourite item's fields, all kept as strings, matching the columns of the
 * collect table in ZSQLiteNtDatabase.
 */
package com.torrinor.ztaobao.db;

/**
 * 收藏的宝贝
 */
public class NameTx {
	/**
	 * Item id that ZSQLiteNtDatabase.deleteSecret matches on; nothing here makes it unique.
	 */
	private String num_iid;
	private String title;
	private String click_url;
	private String pic_url;
	private String price;
	private String volume;

	public String getNum_iid() {
		return num_iid;
	}
	public void setNum_iid(String num_iid) {
		this.num_iid = num_iid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getClick_url() {
		return click_url;
	}
	public void setClick_url(String click_url) {
		this.click_url = click_url;
	}
	public String getPic_url() {
		return pic_url;
	}
	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getVolume() {
		return volume;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
}
