/*
 * Carries the configuration's extra settings as public mutable fields whose starting values apply
 * whenever the configuration leaves them out; colours default to an opaque white background and an
 * opaque black foreground.
 */
package com.alvelin.obj;

/**
 * 配置中的extra部分；默认值在配置缺项或解析失败时使用
 */
public class Extra {
	// 轮换间隔（秒），为0会使轮换空转
	public int cycleTime = 30;
	public int locationOn = 0;
	public int transition = 0;
	public int improveClick = 0;
	public int closeAdOn = 0;
	public int adFirst = 0;
	public String timestamp = "";
	public int version = -1;
	public int SDKversion = 0;
	public String packageName = "";

	public int bgRed = 255;
	public int bgGreen = 255;
	public int bgBlue = 255;
	public int bgAlpha = 255;
	public int fgRed = 0;
	public int fgGreen = 0;
	public int fgBlue = 0;
	public int fgAlpha = 255;
}
