package com.obdanex.mp3cutter.model;

/**
 * A tile of the home screen grid: its title and icon.
 */
public class GridItemModel {
    private String mTitle;
    private int mIcon;

    public GridItemModel(String title, int icon) {
        mTitle = title;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
