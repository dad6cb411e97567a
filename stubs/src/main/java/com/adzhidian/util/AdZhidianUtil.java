package com.adzhidian.util;

import android.content.Context;

/** Stand-in for the Zhidian SDK (an ad service, not rebuilt): dip to pixels. */
public class AdZhidianUtil {

	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
