/*
 * Shows the version and change log from the UpdateResponse that CheckUpdateFragment passes under
 * the key updateinfo, and starts the update when the button is tapped. Builds from the google
 * channel open the market page instead. Other builds download through UmengUpdateAgent and install
 * the file once the download ends with state 1.
 */
package com.android.launcher.fragment;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.UpdateActivity;
import com.android.launcher.log.Log;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class UpdateFragment extends BaseFragment {
	private UpdateResponse updateInfo;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.layout_fragment_update, container,
				false);
	}

	@Override
	public void initData() {
		// The key must match the one CheckUpdateFragment writes into the arguments bundle.
		updateInfo = (UpdateResponse) getArguments().get("updateinfo");
		String updateLog = updateInfo.updateLog;
		TextView tvVersion = (TextView) mView.findViewById(R.id.tv_version);
		TextView lvLogContent = (TextView) mView
				.findViewById(R.id.tv_logcontent);

		tvVersion.setText(getText(R.string.application_name)
				+ updateInfo.version);
		lvLogContent.setText(updateLog);
		// Lets a long change log scroll inside the TextView.
		lvLogContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		TextView btn_update = (TextView) mView.findViewById(R.id.btn_update);
		btn_update.setOnClickListener(this);
		((UpdateActivity) getActivity()).setNotNotificationLabelVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_update:
			if (updateInfo != null) {
				if ("google".equals(Util.getChannel(getActivity()))){
					Util.openMarketPage(getActivity());
				}else{
					// The install call uses the application context, so it does not depend on the
					// fragment still being attached; getActivity can return null after detach.
					final Context appContext = getActivity().getApplicationContext();
					UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
						@Override
						public void OnDownloadUpdate(int state) {
							Log.d(TAG, "OnDownloadUpdate......state="+state);
						}

						@Override
						public void OnDownloadStart() {
							Log.d(TAG, "OnDownloadStart......");
						}
						
						@Override
						public void OnDownloadEnd(int state, String path) {
							if(state==1){
								UmengUpdateAgent.startInstall(appContext, new File(path));
							}
						}
					});
					UmengUpdateAgent.startDownload(getActivity(), updateInfo);
					Toast.makeText(getActivity(), getString(R.string.prompt_add_down), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

}
