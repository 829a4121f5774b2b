package com.torrinor.ztaobao.model.results;

/**
 * 热门关键字的返回，hotkeywords以逗号分隔
 */
public class GethotkeyInfos {
	private String result;
	private String desc;
	private String hotkeywords;

	public String getResult() {
		return result;
	}
	public String getDesc() {
		return desc;
	}
	public String getHotkeywords() {
		return hotkeywords;
	}
}
