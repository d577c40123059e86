/*
 * Feeds a list of WeatherCity entries to an adapter view, inflating weather_city_item cells and
 * writing each entry's city field into the cell's city_name text.
 */
package com.android.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.launcher.bean.WeatherCity;
import com.obvivio.launcher.R;

import java.util.List;

/**
 * The hot-city grid of WeatherCityActivity: one cell (weather_city_item) per city name.
 */
public class WeatherCityAdapter extends BaseAdapter {

	private Context mContext;
	private List<WeatherCity> mCities;

	public WeatherCityAdapter(Context context, List<WeatherCity> cities) {
		mContext = context;
		mCities = cities;
	}

	public int getCount() {
		return mCities.size();
	}

	public Object getItem(int position) {
		return mCities.get(position);
	}

	public long getItemId(int position) {
		// Ids are the positions themselves, so they shift whenever the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when there is no view to recycle; the text is set either way, so a reused
		// cell never keeps the previous city.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.weather_city_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.city_name)).setText(mCities.get(position).city);
		return convertView;
	}
}
