/*
 * Immutable pair of a date string and a float price.
 */
package com.eldania.ishop.object;

public class DateAndPrice
{
	public final String date;
	public final float price;

	public DateAndPrice(String date, float price)
	{
		this.date = date;
		this.price = price;
	}
}
