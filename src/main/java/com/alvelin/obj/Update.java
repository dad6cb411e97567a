/*
 * Plain holder of an app update's fields, all public and null or zero until set.
 */
package com.alvelin.obj;

/**
 * 应用更新信息
 */
public class Update {
	public String packageName;
	public int versionCode;
	public String description;
	public String download_url;
	public String version;
	public String date;
	public String appName;
}
