/*
 * Checked exception carrying a message for parse failures raised by HttpJsonAdapter.
 */
package com.torrinor.ztaobao.jsonParse;

public class BizException extends Exception {

	private static final long serialVersionUID = 1L;

	public BizException(String message) {
		super(message);
	}
}
