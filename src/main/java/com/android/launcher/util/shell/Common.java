/*
 * String constants that LauncherHepler joins into the shell command it runs to set the default
 * launcher.
 */
package com.android.launcher.util.shell;

public class Common
{
    public static String nativeToolJar = "nativeSh";
    public static String setDefaultBrowser = "setDefaultBrowser";
    public static String setDefaultLaunhcer = "setDefaultLauncher";
    public static String clearDefault = "clearDefault";
}
