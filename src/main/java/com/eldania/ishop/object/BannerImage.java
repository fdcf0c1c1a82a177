/*
 * Plain holder for a banner's image URL, link target and pixel size.
 */
package com.eldania.ishop.object;

public class BannerImage
{
	public String url;
	public String link;

	public int width;
	public int height;
}
