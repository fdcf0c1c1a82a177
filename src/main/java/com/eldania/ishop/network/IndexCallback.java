package com.eldania.ishop.network;

/**
 * Result of an IndexUploader run, delivered on the main thread.
 */
public interface IndexCallback
{
	public void onSuccess();

	public void onFailure();
}
