package com.eldania.ishop.network;

/**
 * The one backend endpoint; every action is a POST to it. Set with the Java system property
 * "ishop.api", which defaults to a server on this machine.
 */
public class HttpsConfig
{
	public static final String API_DOMAIN=System.getProperty("ishop.api","http://127.0.0.1:8380/api");
}
