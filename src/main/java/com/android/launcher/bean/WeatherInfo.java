package com.android.launcher.bean;

/**
 * Plain holder with no defaults: strings start null and the ints start at 0.
 */
public class WeatherInfo {
    public String weather;  //天气状况
    public String date;  // 日期
    public String weekDay;  // 星期
    public int dayTemp;  // 白天温度
    public int nightTemp; // 夜间温度
    public int dayImage; //白天的天气状态图片
    public int nightImage; //夜间的天气状态图片
    public int image; //天气状态图片
    public String wind; //风向
    public String windLev; // 风力等级
}
