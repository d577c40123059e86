/*
 * Plain data holder pairing a package name with a whitelist flag and a column key.
 */
package com.android.launcher.bean;

public class SettingWhiteInfo {
    /**
     * 应用包名
     */
    public String packageName;

    /**
     *        白名单开关
     */
    public boolean isWhite;
    
    /**
     * 字段(bar为第一行，tab为第二行)
     */
    public String column;
    
    public static void parseJson(){
    }
}
