/*
 * Shows the app version and runs an update check through UmengUpdateAgent, animating the Scanning
 * dial while the check runs. On the first resume it starts a check on its own after 800 ms. If the
 * fragment stopped while the dial was running, the next resume replays the saved progress and
 * stops the dial. When an update is reported, the content area is replaced with an UpdateFragment
 * that carries the response.
 */
package com.android.launcher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher.util.Util;
import com.android.launcher.view.Scanning;
import com.obvivio.launcher.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class CheckUpdateFragment extends BaseFragment {
	private Scanning scanDial;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.layout_fragment_checkupdate,
				container, false);
	}

	@Override
	public void initData() {
		mView.findViewById(R.id.tv_check_update).setOnClickListener(this);
		TextView tv_version = (TextView) mView.findViewById(R.id.tv_version);
		tv_version.setText(getResources().getString(R.string.app_version,
				Util.getAppVersion(getActivity())));
		scanDial = (Scanning) mView.findViewById(R.id.scan_dial);
	}

	@Override
	public void onResume() {
		super.onResume();
		// shouldAutoScan is static and is cleared here, so only the first resume after initState
		// triggers the automatic check.
		if (!scanDial.isRunning()&&shouldAutoScan) {
			shouldAutoScan=false;
			mHandler.sendEmptyMessageDelayed(1, 800);
		}else if(hasInteruput){
			hasInteruput=false;
			mHandler.sendEmptyMessageDelayed(2, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_check_update:
			if (!scanDial.isRunning()) {
				checkUpdate();
			} 
			break;
		default:
			break;
		}
	}

	public void checkUpdate() {
		// Starts the dial from the saved progress, which is 0 unless an earlier onStop recorded
		// one.
		scanDial.run(scanProcess);
		launcherApp.showToast(R.string.checking_update);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				scanDial.stop();
				Fragment updateFragment;
				switch (updateStatus) {
				case 0: // has update
					updateFragment = new UpdateFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("updateinfo", updateInfo);
					updateFragment.setArguments(bundle);
					mFragmentManager.beginTransaction()
							.replace(R.id.fl_content, updateFragment).commitAllowingStateLoss();
					break;
				case 1: // has no update
					launcherApp.showToast(R.string.check_on_update);
					break;
				default:
					break;
				}
			}
		});
		// With auto popup off, the listener above alone decides what to show; with wifi-only off,
		// the check also runs on mobile data.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.forceUpdate(launcherApp);
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				checkUpdate();
				break;
			case 2:
				// Redraws the dial at the progress saved in onStop, then resets the saved value
				// and stops the dial; the interrupted check is not resumed.
				scanDial.run(scanProcess);
				scanProcess=0;
				scanDial.stop();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onStop() {
		// Saves the dial's progress and flags an interrupted scan for the next onResume.
		scanProcess = scanDial.getProcess();
		if (scanDial.isRunning()) {
			hasInteruput=true;
		}
		super.onStop();
	}
}
