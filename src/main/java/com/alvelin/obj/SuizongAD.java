/*
 * Plain holder of one ad's response fields, all public and null until filled, except data, which
 * collects the body.
 */
package com.alvelin.obj;

/**
 * 随踪返回的一条广告：请求结果在响应头中，广告内容(data)由正文逐行追加
 */
public class SuizongAD {
	public String status;
	public String adid;
	public String updateTime;
	public String awidth;
	public String aheight;
	public String refreshTime;
	public String impURL;
	public String clickURL;
	public String priceType;
	public String price;
	public String msg;
	// 正文逐行追加到data后，须从空串开始
	public String data = "";
}
