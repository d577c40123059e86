/*
 * Serializable record of a wallpaper's path and name, loading and system flags, save time, and a
 * low-resolution image with its path.
 */
package com.android.launcher.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LocalWallpaper implements Serializable {
    private static final long serialVersionUID = -5047274864228036750L;
    public String wallpaperPath;
    public String wallpaperName;
    public boolean loading = false;
    public boolean systemWallpaper;
    public long saveTime;
    public Bitmap wallpaperImageLow;
    public String wallpaperImageLowPath;
}
