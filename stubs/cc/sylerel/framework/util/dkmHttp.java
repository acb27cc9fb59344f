/*
 * Stand-in for the SDK's web addresses, not the SDK itself: only the call the plug-in makes.
 * The base address is a setting, -Dsdk.baseUrl, on this machine by default.
 */
package cc.sylerel.framework.util;

public class dkmHttp {

	static final String BASE_URL = System.getProperty("sdk.baseUrl", "http://127.0.0.1/");

	/**
	 * @return the address of the SDK web page named by page; this stand-in does not use the first two
	 */
	public static String SdkOpenUrl(String a, String b, String page) {
		return BASE_URL + page;
	}
}
