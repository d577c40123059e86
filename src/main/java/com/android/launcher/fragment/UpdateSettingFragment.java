/*
 * Shows three switches for auto download, auto update and update reminders, each set from saved
 * settings, and writes every change back while logging it to statistics. When no value is saved,
 * auto download defaults to off and auto update to on.
 */
package com.android.launcher.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher.UpdateActivity;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.view.SwitchButton;
import com.obvivio.launcher.R;

public class UpdateSettingFragment extends BaseFragment implements SwitchButton.OnChangeListener{

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.layout_fragment_update_setting, container, false);
	}

	@Override
	public void initData() {
		((UpdateActivity)getActivity()).setNotNotificationLabelVisibility(View.INVISIBLE);
		SwitchButton ivAutodownloadSwitch=(SwitchButton)mView.findViewById(R.id.iv_autodownload_switch);
		SwitchButton ivAutoupdateSwitch=(SwitchButton)mView.findViewById(R.id.iv_autoupdate_switch);
		SwitchButton ivUpdateRemindSwitch=(SwitchButton)mView.findViewById(R.id.iv_updateremind_switch);
		ivAutodownloadSwitch.setOnChangeListener(this);
		ivAutoupdateSwitch.setOnChangeListener(this);
		ivUpdateRemindSwitch.setOnChangeListener(this);
		
		// onChange saves these keys as booleans, so the cast matches what is stored; the second
		// argument is the default.
		boolean autoDownload=(Boolean)SPUtil.getInstant(getActivity()).get("autodownload",false);
		boolean autoUpdate=(Boolean)SPUtil.getInstant(getActivity()).get("autoupdate",true);
		boolean updateRemind=SettingInfo.getInstance(getActivity()).isUpdateRemind();
		ivAutodownloadSwitch.setSwitchState(autoDownload);
		ivAutoupdateSwitch.setSwitchState(autoUpdate);
		ivUpdateRemindSwitch.setSwitchState(updateRemind);
	}

	/**
	 * Left empty because the switches report through onChange instead.
	 */
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onChange(SwitchButton switchButton, boolean state) {
		// Each switch logs its item code (6 auto download, 7 auto update, 11 reminders) with 1 for
		// on and 0 for off, then saves the new state.
		switch(switchButton.getId()){
		case R.id.iv_autodownload_switch:
			if(state){
				StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(6,1);
			}else{
				StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(6,0);
			}
			// These keys must match the ones initData reads.
			SPUtil.getInstant(getActivity()).save("autodownload",state);
			break;
		case R.id.iv_autoupdate_switch:
			if(state){
				StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(7,1);
			}else{
				StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(7,0);
			}
			SPUtil.getInstant(getActivity()).save("autoupdate",state);
			break;
		case R.id.iv_updateremind_switch:
			if(state){
			StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(11,1);
		}else{
			StatisticsUtil.getInstance(getActivity()).addSettingsItemClickLog(11,0);
		}
		SettingInfo.getInstance(getActivity()).setUpdateRemind(state);
		break;
		}
	}

}
