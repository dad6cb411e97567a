/*
 * setAid must come before BannerAdView.setAdListener, which reads aid then.
 */
package cn.appmedia.ad;

/** Stand-in for the AppMedia SDK (an ad service, not rebuilt): holds the app id. */
public class AdManager {

	static String aid = "";

	public static void setAid(String id) {
		aid = id;
	}
}
