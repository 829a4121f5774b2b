package com.torrinor.ztaobao.model;

import java.util.ArrayList;

public class taobaoke_items {
	private ArrayList<taobaoke_item> taobaoke_item;

	public ArrayList<taobaoke_item> getTaobaoke_item() {
		return taobaoke_item;
	}
}
