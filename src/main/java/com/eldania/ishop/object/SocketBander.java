/*
 * Immutable holder for a single string value named fd.
 */
package com.eldania.ishop.object;

public class SocketBander
{
	public final String fd;

	public SocketBander(String fd)
	{
		this.fd = fd;
	}
}
