/*
 * Receives the uploaded logo URL on success, or a failure with no detail.
 */
package com.eldania.ishop.network;

public interface LogoCallBack
{

	public void onSuccess(String logourl);
	
	public void onFailure();
}
