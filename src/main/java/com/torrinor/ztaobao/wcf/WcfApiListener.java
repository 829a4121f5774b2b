/*
 * Receives the outcome of a remote call: the response string, a WcfError, or a thrown exception.
 */
package com.torrinor.ztaobao.wcf;

public interface WcfApiListener {

	public void onComplete(String reponse);

	public void onError(WcfError e);

	public void onException(Exception e);
}
