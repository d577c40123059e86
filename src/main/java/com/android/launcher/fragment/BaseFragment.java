/*
 * Base for the update screen fragments. onCreateView stores the layout from initView in mView.
 * onActivityCreated fills launcherApp and mFragmentManager before it calls initData, so subclasses
 * may use all three there. The static fields carry scan progress and flags across fragment
 * instances.
 */
package com.android.launcher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher.LauncherApplication;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected final String TAG=getClass().getSimpleName();
	protected View mView;
	/**
	 * Static, so scan state survives a fragment being recreated; initState restores the starting
	 * values (auto scan on, no interruption, progress 0).
	 */
	protected static int scanProcess;
	protected static boolean shouldAutoScan=true;
	protected static boolean hasInteruput=false;
	protected LauncherApplication launcherApp;
	protected FragmentManager mFragmentManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = initView(inflater, container);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		launcherApp=LauncherApplication.getInstance();
		mFragmentManager=getActivity().getSupportFragmentManager();
		initData();
		super.onActivityCreated(savedInstanceState);
	}
	
	public static void initState()
	{
		shouldAutoScan=true;
		hasInteruput=false;
		scanProcess=0;
	}

	/**
	 * 初始化布局参数
	 */
	public abstract View initView(LayoutInflater inflater, ViewGroup container);
	
	/**
	 * 初始化应用数据
	 */
	public abstract void initData();
}
