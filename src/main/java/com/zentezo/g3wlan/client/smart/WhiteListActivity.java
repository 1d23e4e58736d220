/*
 * Lists installed apps that declare the INTERNET permission and gives the adapter the white-list
 * entries stored in the database. onCreate starts a background thread that builds the package list
 * and posts it to mHandler. On the main thread, the handler builds the adapter, passes it those
 * entries through setBlackList, and swaps the loading indicator for the list.
 */
package com.zentezo.g3wlan.client.smart;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.pojo.InstallPackageInfo;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;
import com.zentezo.g3wlan.client.smart.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class WhiteListActivity extends ListActivity {
	private ListView list;
	private AppListAdapter adapter;
	private View progress;
	private List<InstallPackageInfo> allApps;
	private List<ShortcutInfo> apps;
	private PackageUtils packageUtils;
	private DBOperation db;
	
	/**
	 * What the loader thread posts, with the package list as obj.
	 */
	private final int MSG_LOAD_END = 101;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_END:
				// A null obj leaves the loading indicator showing and the list hidden.
				if (msg.obj != null) {
					allApps = (ArrayList<InstallPackageInfo>) msg.obj;
					adapter = new AppListAdapter(WhiteListActivity.this, R.layout.app_item,
							allApps);
					// 获取已经在加入到白名单的应用
					apps = getWhiteList();
					adapter.setBlackList(apps);
					list.setAdapter(adapter);
					list.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.asset_list);
		db = new DBOperation(new DbKit(this));
		list = getListView();
		progress = findViewById(R.id.fullscreen_loading_indicator);
		// Package scanning runs off the main thread; packageUtils is assigned first because
		// getInstalledPackages calls it.
		Thread load = new Thread() {

			@Override
			public void run() {
				packageUtils = PackageUtils.getInstance(WhiteListActivity.this);
				List<InstallPackageInfo> apps = getInstalledPackages(getPackageManager(),
					   true);
				if (apps != null) {
					Message msg = mHandler.obtainMessage(MSG_LOAD_END, apps);
					mHandler.sendMessage(msg);
				}
			}
		};
		load.start();

	}

	/**
	 * Skips FLAG_SYSTEM apps only when getSysPackages is false (the loader passes true), then
	 * drops null names, packages flagged by isSystemPackage or isLauncher, and packages lacking
	 * INTERNET; each remaining one is copied with label, icon and version. It needs packageUtils
	 * set first and returns an empty list, not null, when nothing matches.
	 */
	public ArrayList<InstallPackageInfo> getInstalledPackages(
			PackageManager pm, boolean getSysPackages) {
		ArrayList<InstallPackageInfo> res = new ArrayList<InstallPackageInfo>();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages)
					&& ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
				continue;// 获取系统应用，false：不获取
			}
			String packageName = p.packageName;
			if (packageName == null
					|| packageUtils.isSystemPackage(packageName)
					|| PackageUtils.isLauncher(pm, packageName)
					|| !PackageUtils.checkPermission(pm, packageName,
							Manifest.permission.INTERNET)) {
				continue;
			}
			InstallPackageInfo newInfo = new InstallPackageInfo();
			newInfo.setPackageName(packageName);
			newInfo.setAppName(p.applicationInfo.loadLabel(pm));
			newInfo.setIcon(p.applicationInfo.loadIcon(pm));
			newInfo.setVersionName(p.versionName);
			newInfo.setVersionCode(p.versionCode);
			res.add(newInfo);
		}
		return res;
	}
	
	/**
	 * Runs on the main thread, called from the handler once the package list arrives.
	 */
	private List<ShortcutInfo> getWhiteList() {
		// 读取数据库进行保存过滤
		return db.queryAllWhiteLists();
	}
}
