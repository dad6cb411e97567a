/*
 * Plain mutable holder with public fields and no methods, pairing an image link and drawable with
 * size, timing and type values.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

import java.util.List;

public class WinsAD {
    public int showType;
    public int clickType;
    public String imageLink;
    public int height;
    public int refreshTime;
    public String url;
    public List<String> typeValue;
    public Drawable image;
    public String pushString;
    public String adid;
    public String appkey;
    public int width;

}
