/*
 * Builds a new Animation on each call that slides a fresh ad in from one edge over 500 ms, or
 * makes no visible change for any other transition type.
 */
package com.alvelin.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 广告切换效果：3上方滑入，4下方滑入，5左侧滑入，6右侧滑入，其余无效果
 */
public class AdAnimation {

	public Animation setAnimation(int type, double density) {
		// Offsets are in pixels: at density 2.0, banner is 100 and width is 640, so type 5 starts
		// 640 px to the left of the view's final place.
		float banner = (float) (50 * density);
		float width = (float) (320 * density);
		Animation animation;
		switch (type) {
		case 3:
			animation = new TranslateAnimation(0, 0, -banner, 0);
			break;
		case 4:
			animation = new TranslateAnimation(0, 0, banner, 0);
			break;
		case 5:
			animation = new TranslateAnimation(-width, 0, 0, 0);
			break;
		case 6:
			animation = new TranslateAnimation(width, 0, 0, 0);
			break;
		// AlphaAnimation(1, 1) with zero duration keeps the view fully opaque, and the early
		// return skips the 500 ms duration set below.
		default:
			animation = new AlphaAnimation(1, 1);
			animation.setDuration(0);
			return animation;
		}
		animation.setDuration(500);
		return animation;
	}
}
