/*
 * Loads two package-name lists: one from black_packages.txt into systemPackageList and one from
 * packages.txt into sensitivePackages. Each list comes first from the app's data directory and
 * falls back to the bundled asset of the same name when the local file is missing, unreadable or
 * yields an empty list. A lazily created shared instance holds these lists, and updateInstance
 * rebuilds it so both files are read again. writeFile can produce files in the format these paths
 * expect. Static helpers ask PackageManager and ActivityManager about launchers, the top activity
 * and requested permissions.
 */
package com.zentezo.g3wlan.client.smart.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

public class PackageUtils {

	/**
	 * Created by the first getInstance call and replaced wholesale by updateInstance.
	 */
	private static PackageUtils instance = null;
	public static final String INTERNET_PERMISSION = "android.permission.INTERNET";
	/*******************敏感包名列表（packages.txt）*******************/
	private List<String> sensitivePackages;
	/*******************系统包名列表（black_packages.txt）*******************/
	private List<String> systemPackageList;
	private static final String[] exceptSystemPackages = new String[] {
			"com.android.browser", "com.android.borqsstk" };

	public String getAppWhiteUrl()
	{
		// With the no-argument constructor dataDir is null, and the concatenation gives the
		// relative path "null/packages.txt".
		return dataDir+"/packages.txt";
	}

	public String getAppBlackUrl()
	{
		return dataDir+"/black_packages.txt";
	}

	private String packageName;
	// 应用数据目录（设备上即 /data/data/包名）
	private String dataDir;

	/**
	 * Leaves both lists null, so isSensitivePackage and isSystemPackage always return false.
	 */
	public PackageUtils()
	{

	}
	public PackageUtils(Context mContext)
	{
		// The empty class name does not matter here; the component is built only to read the
		// context's package name.
		ComponentName comp = new ComponentName(mContext, "");
		this.packageName = comp.getPackageName();
		this.dataDir = mContext.getApplicationInfo().dataDir;
		AssetManager asset = mContext.getAssets();
		InputStream is = null;	
		InputStream is2 = null;
		// 优先读取本地文件，为空时读取assets中的默认列表
		File blackPackFile = new File(getAppBlackUrl());
		// A local copy takes priority over the bundled asset.
		if(blackPackFile.exists())
		{		
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(blackPackFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(fis != null)
			{
				systemPackageList = Utils.initSensitivePackages(fis);
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when there is no local file, it could not be opened, or it produced an empty
		// list.
		if(systemPackageList == null || systemPackageList.size() == 0)
		{

			try {
				is = asset.open("black_packages.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(is != null)
			{
				systemPackageList = Utils.initSensitivePackages(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// packages.txt fills sensitivePackages, by the same local-first, asset-fallback order.
		File packFile = new File(getAppWhiteUrl());
		if(packFile.exists())
		{		
			FileInputStream fis2 = null;
			try {
				fis2 = new FileInputStream(packFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(fis2 != null)
			{
				sensitivePackages = Utils.initSensitivePackages(fis2);
				try {
					fis2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(sensitivePackages == null || sensitivePackages.size() == 0)
		{

			try {
				is2 = asset.open("packages.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(is2 != null)
			{
				sensitivePackages = Utils.initSensitivePackages(is2);
				try {
					is2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Once the instance exists, the context passed to later calls is ignored.
	 */
	public static PackageUtils getInstance(Context mContext){
		if(instance == null){
			instance = new PackageUtils(mContext);
		}
		return instance;
	}

	/**
	 * Always constructs anew, so both lists are reloaded from disk or assets.
	 */
	public static PackageUtils updateInstance(Context mContext)
	{
		instance = new PackageUtils(mContext);
		return instance;
	}

	public boolean isSensitivePackage(String packageName) {
		// Returns false when the list has not loaded or the name is null. Otherwise it matches
		// exactly with equals.
		return sensitivePackages != null && packageName != null ? sensitivePackages.contains(packageName) : false;
	}

	public boolean isSystemPackage(String packageName){
		if(systemPackageList != null && (systemPackageList.size() > 0))
		{
			for(int i = 0; i < systemPackageList.size(); i++){

				// A null packageName throws NullPointerException here when the list is non-empty.
				if(packageName.equals(systemPackageList.get(i))){ 
					return true; 
				}

			}
		}
		return false;
	}

	public static boolean isExcept(String packageName) {
		// Exact match against the two fixed names. A null name throws NullPointerException.
		for (int i = 0; i < exceptSystemPackages.length; i++) {
			if (packageName.equals(exceptSystemPackages[i]))
				return true;
		}
		return false;
	}
	/**
	 * 返回当前运行任务的顶部activity
	 * @param am
	 * @return
	 */
	public static ComponentName getCurrentComponent(ActivityManager am){
		ComponentName cn=null;
		// At most 20 tasks are fetched, with the most recent first, so index 0 is the task in
		// front.
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(20);
		if(runningTasks!=null&&runningTasks.size()>0){
			ActivityManager.RunningTaskInfo runTask = runningTasks.get(0);
			cn=runTask.topActivity;
			String ss = "";
			ComponentName baseActivity = runTask.baseActivity;
			if(baseActivity!=null){
				ss=ss+"baseActivity: "+baseActivity.toString();
			}
			if(runTask.description!=null){
				ss=ss+"\ndescription: "+runTask.description;
			}
			ss=ss+"\nnumActivities="+runTask.numActivities;
			ss=ss+"\nnumRunning="+runTask.numRunning;
			if(cn!=null){
				ss=ss+"\ntopActivity: "+cn.toString();
			}
		}
		return cn;
	}
	
	/**
	 * 判断是否为Luancher
	 * @param pm
	 * @param pack
	 * @return
	 */
	public static boolean isLauncher(PackageManager pm,String pack){
		Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		// Lists every activity that can act as a home screen. Any of them counts as a match when
		// its package equals pack.
		List<ResolveInfo> launcher=pm.queryIntentActivities(homeIntent, 0);
		if(launcher!=null){
			Iterator<ResolveInfo> iterator = launcher.iterator();
			while(iterator.hasNext()){
				ResolveInfo ri = iterator.next();
				String packageName = ri.activityInfo.packageName;
				if(packageName!=null&&packageName.equals(pack)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否为Luancher
	 * @param pm
	 * @param cn
	 * @return
	 */
	public static boolean isLauncher(PackageManager pm,ComponentName cn){
		Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> launcher=pm.queryIntentActivities(homeIntent, 0);
		if(launcher!=null){
			for(ResolveInfo ri:launcher){
				String packageName = ri.activityInfo.packageName;
				String name = ri.activityInfo.name;
				// Unlike the String overload, this one needs both the package and the class to
				// match. A null cn throws NullPointerException.
				if(packageName!=null&&name!=null&&
						packageName.equals(cn.getPackageName())&&
						name.equals(cn.getClassName())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否有某个权限
	 * 
	 * @param packName
	 * @return
	 */
	public static boolean checkPermission(PackageManager pm, String packName,String permission) {

		PackageInfo pkgInfo;
		try {
			// GET_PERMISSIONS is needed to fill requestedPermissions, which stays null for an app
			// that requests none. An unknown package returns false.
			pkgInfo = pm.getPackageInfo(packName,
					PackageManager.GET_PERMISSIONS);
			String[] reqper = pkgInfo.requestedPermissions;
			if (reqper != null)
				for (String p : reqper) {

					if (permission.equals(p)) {
						return true;
					}
				}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 将字符串写入文件，分号替换为换行
	 * @param strPathFile
	 * @param strContent
	 */
	public static boolean writeFile(String strPathFile,String strContent)
	{
		RandomAccessFile randomFile = null;
		File file = new File(strPathFile);
		// The old file is deleted first, because "rw" mode does not truncate and would keep old
		// bytes past the new length.
		if (file.exists())
		{
			file.delete();
		}
		try 
		{
			randomFile = new RandomAccessFile(file, "rw");
			// For example, "a;b" becomes "a\r\nb", giving one name per line.
			strContent = strContent.replace(";", "\r\n");
			// writeBytes writes only the low byte of each char, so only single-byte characters
			// survive intact.
			randomFile.writeBytes(strContent);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if(randomFile != null)
			{
				try {
					randomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
