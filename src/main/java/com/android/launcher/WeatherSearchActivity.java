/*
 * Searches cities as the user types: each text change rebuilds the list of matching cities, and
 * tapping one saves it as the current location, broadcasts the change and closes the screen; the
 * back button also closes it.
 */
package com.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.launcher.bean.WeatherCity;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.WeatherUtil;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * City search, opened from WeatherCityActivity's edit box: lists the cities of ChinaCity.db whose
 * name contains what is typed; a pick is saved as WeatherCityActivity saves its hot cities.
 */
public class WeatherSearchActivity extends Activity implements TextWatcher, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * mResult and mAdapter are filled together in the same order, so a list position indexes both.
	 */
	private List<WeatherCity> mResult = new ArrayList<WeatherCity>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_search_city);
		findViewById(R.id.weather_city_back).setOnClickListener(this);
		((EditText) findViewById(R.id.weather_city_edit)).addTextChangedListener(this);
		ListView cityList = (ListView) findViewById(R.id.city_list);
		mAdapter = new ArrayAdapter<String>(this, R.layout.weather_search_city_item, R.id.city_name);
		cityList.setAdapter(mAdapter);
		cityList.setOnItemClickListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String name = s.toString().trim();
		// Both lists are cleared on every change, so an empty entry, or one that is blank once
		// trimmed, leaves no results.
		mResult.clear();
		mAdapter.clear();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		// The whole city data is walked on each change; contains is a case-sensitive substring
		// test, so typing part of a name matches too.
		for (WeatherCity city : WeatherUtil.initCityData()) {
			if (city.city.contains(name)) {
				mResult.add(city);
				mAdapter.add(city.city);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String city = mResult.get(position).city;
		// The one city name is stored as city, district and province alike before the broadcast
		// tells listeners the current city changed.
		SPUtil.getInstant(this).save("location_city", city);
		SPUtil.getInstant(this).save("location_district", city);
		SPUtil.getInstant(this).save("location_province", city);
		sendBroadcast(new Intent(WeatherUtil.CHANGE_CURRENT_CITY));
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the back view is given this listener, so any click that reaches here closes the
		// screen.
		finish();
	}
}
