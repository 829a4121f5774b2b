package com.torrinor.ztaobao.model.results;

/**
 * 注册、登录的返回
 */
public class resultJson {
	private String serviceid;
	private String result;
	private String desc;

	public String getServiceid() {
		return serviceid;
	}
	public String getResult() {
		return result;
	}
	public String getDesc() {
		return desc;
	}
}
