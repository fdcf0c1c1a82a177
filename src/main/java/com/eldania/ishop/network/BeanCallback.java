package com.eldania.ishop.network;

import android.support.annotation.Nullable;

/**
 * Result of HttpRequest.getbean, delivered on the main thread. create() gives the object the answer
 * is parsed into; onFailure gets it too, with code and text set.
 */
public abstract class BeanCallback<T extends ParseObject>
{
	public abstract T create();

	public abstract void onSuccess(T data);

	public abstract void onFailure(@Nullable T data);
}
