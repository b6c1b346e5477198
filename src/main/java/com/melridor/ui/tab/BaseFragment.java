package com.melridor.ui.tab;

import android.support.v4.app.Fragment;

/**
 * A page of a TabPagerAdapter: what its tab in a SlidingTabLayout shows (title, icon, indicator
 * and divider colours) and the ranking it lists (rating type, status).
 */
public class BaseFragment extends Fragment {

    private String title;
    private int indicatorColor = 0xFFFF6900;
    private int dividerColor;
    private int iconResId;
    private int ratingType;
    private int status;

    public void setTitle(String title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setRatingType(int ratingType) {
        this.ratingType = ratingType;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
