package com.torrinor.ztaobao.model;

import java.io.Serializable;

/**
 * 淘宝客商品
 */
public class taobaoke_item implements Serializable {

	private static final long serialVersionUID = 1L;

	private long num_iid;
	private String title;
	private String pic_url;
	private String price;
	private String click_url;
	private long volume;

	public long getNum_iid() {
		return num_iid;
	}
	public String getTitle() {
		return title;
	}
	public String getPic_url() {
		return pic_url;
	}
	public String getPrice() {
		return price;
	}
	public String getClick_url() {
		return click_url;
	}
	public long getVolume() {
		return volume;
	}
}
