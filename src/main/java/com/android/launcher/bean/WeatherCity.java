/*
 * A parcelable pair of a city name and its city code, written to and read from a Parcel field by
 * field.
 */
package com.android.launcher.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @describe 天气城市
 */
public class WeatherCity  implements Parcelable {
    public String city = "";	//城市名称
    public String code = "";  //城市码

    public static final Parcelable.Creator<WeatherCity> CREATOR = new Parcelable.Creator<WeatherCity>() {
        @Override
        public WeatherCity[] newArray(int size) {
            return new WeatherCity[size];
        }

        @Override
        public WeatherCity createFromParcel(Parcel in) {
            return new WeatherCity(in);
        }
    };

    public WeatherCity() {
    }

    /**
     * Reads city then code, the same order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    public WeatherCity(Parcel in) {
        city = in.readString();
        code = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(code);
    }
}
