/*
 * Holds one ad's identifiers and links, set once in the constructor, and a logo image that stays
 * null until setuLogoDrawable stores it, so getuLogoDrawable can return null before the image
 * arrives.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

/**
 * Casee返回的一条广告：广告id、广告地址、名称、点击链接、图片地址及下载好的图片
 */
public class CaseeAD {
	private String adid;
	private String adurl;
	private String adname;
	private String url;
	private String uLogo;
	private Drawable uLogoDrawable;

	public CaseeAD(String adid, String adurl, String adname, String url, String uLogo) {
		this.adid = adid;
		this.adurl = adurl;
		this.adname = adname;
		this.url = url;
		this.uLogo = uLogo;
	}

	public String getUrl() {
		return url;
	}

	public String getuLogo() {
		return uLogo;
	}

	public Drawable getuLogoDrawable() {
		return uLogoDrawable;
	}

	public void setuLogoDrawable(Drawable uLogoDrawable) {
		this.uLogoDrawable = uLogoDrawable;
	}
}
