/*
 * Immutable notice with a notice id, remark text and photo string.
 */
package com.eldania.ishop.object;

public class SocketNotice
{
	public final String noticeid;
	public final String remark;
	public final String photo;

	public SocketNotice(String noticeid, String remark, String photo)
	{
		this.noticeid = noticeid;
		this.remark = remark;
		this.photo = photo;
	}
}
