/*
 * Plain mutable holder with public fields and no methods, grouping text, links, drawables and
 * integer type codes that callers read and write directly.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

import java.util.List;

public class PublicCustom {
    public String cid;
    public String appName;
    public String appDes;
    public String iconLink;
    public Drawable appIcon;
    public String adText;
    public int linkType;
    public String link;
    public int animationType;
    public String subText;
    public Drawable image;
    public String imageLink;
    /**
     * Starts null, like every object field here, until a caller assigns it.
     */
    public List<String> imageUrlList;
    public String downloadLink;
    public String clickLink;
    public int type;
    public int launchType;
    public int al;
    public String pn;
}
