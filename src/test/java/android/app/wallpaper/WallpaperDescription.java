package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18's ShadowWallpaperManager names this API 36 class, which the
 * SDK 35 android-all jar lacks, so WallpaperManager cannot even load under Robolectric without it.
 */
public final class WallpaperDescription {
}
