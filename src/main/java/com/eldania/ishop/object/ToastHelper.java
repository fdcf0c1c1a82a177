/*
 * Shows short toasts centred on screen through a static context. init must run before either show
 * overload; the two overloads differ only in taking literal text or a string resource id.
 */
package com.eldania.ishop.object;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper
{
	private static Context context;

	public static void init(Context context)
	{
		ToastHelper.context = context;
	}

	public static void show(String text)
	{
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void show(int resId)
	{
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
