package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Stands in for SwipeMenuItem of the SwipeMenuListView library (com.baoyz.swipemenulistview): one
 * button of a row's swipe menu (title, its colour, background and width in pixels).
 */
public class SwipeMenuItem {

    private final Context context;
    private String title;
    private int titleColor = Color.WHITE;
    private Drawable background;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        this.title = context.getString(resId);
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
