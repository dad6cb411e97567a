/*
 * Plain mutable holder for a custom entry's description, links, image drawable and type.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

public class Custom {
    public String description;
    public String link;
    public String imageLink;
    public Drawable image;
    public int type;
}
