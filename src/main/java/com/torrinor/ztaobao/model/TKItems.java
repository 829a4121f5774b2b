package com.torrinor.ztaobao.model;

/**
 * taobao.taobaoke.items.get的返回：
 * {"taobaoke_items_get_response":{"taobaoke_items":{"taobaoke_item":[...]},"total_results":n}}
 */
public class TKItems {
	private TaobaokeItemsGetResponse taobaoke_items_get_response;

	public TaobaokeItemsGetResponse getTaobaoke_items_get_response() {
		return taobaoke_items_get_response;
	}

	public static class TaobaokeItemsGetResponse {
		// 没有匹配的商品时为null
		private taobaoke_items taobaoke_items;
		private long total_results;

		public taobaoke_items getTaobaoke_items() {
			return taobaoke_items;
		}
		public long getTotal_results() {
			return total_results;
		}
	}
}
