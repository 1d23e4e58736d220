/*
 * Shows installed apps as rows with an icon, a name, a checkbox and a state label. A row is
 * checked when its package is not in blackApps. Clicking a checkbox updates the database and
 * blackApps together. Unchecking adds the package to the database white list and to blackApps.
 * Checking removes it from both. The icon size is computed once from the screen in the
 * constructor, which requires an Activity context.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.pojo.InstallPackageInfo;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<InstallPackageInfo> {

	private int resource;
	private LayoutInflater mInflater;
	private Context mContext;
	private int iconSize;
	
	/**
	 * setBlackList stores the caller's list itself, not a copy, so the click handler's add and
	 * remove calls change the caller's list too.
	 */
	private List<ShortcutInfo> blackApps = new ArrayList<ShortcutInfo>();
	private DBOperation db;
	
	public AppListAdapter(Context context, int resource, List<InstallPackageInfo> objs) {
		super(context, resource, objs);
		this.resource = resource;
		this.mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		db = new DBOperation(new DbKit(context));
		
		// The cast throws ClassCastException if the adapter is built with a non-Activity context.
		iconSize = computeIconSize((Activity)context);
	}
	
	public void setBlackList(List<ShortcutInfo> s) {
		blackApps = s;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public InstallPackageInfo getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, not anything taken from the package.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused, so every field below is reset for the current item.
		if(convertView == null){
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}
		
		final InstallPackageInfo packageInfo = getItem(position);
		TextView text = view.findViewById(R.id.app_name);
		final TextView appState = view.findViewById(R.id.app_state);
		ImageView image = view.findViewById(R.id.app_icon);
		CheckBox cb = view.findViewById(R.id.cb);
		
		text.setText(packageInfo.getAppName());
		

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		image.setLayoutParams(params);
		
		image.setImageDrawable(packageInfo.getIcon());
		
		// A new listener is set on each bind so a recycled row acts on this row's packageInfo, not
		// an earlier one.
		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					
					ShortcutInfo shortcutInfo = new ShortcutInfo(packageInfo.getPackageName(), "");
					db.removeWhiteListByPackageName(shortcutInfo);	
					
					// The loop stops right after remove, because going on iterating a modified
					// ArrayList would throw ConcurrentModificationException.
					for(ShortcutInfo i: blackApps) {
						if(packageInfo.getPackageName().equals(i.getPackageName())) {
							blackApps.remove(i);
							break;
						}					
					}
					appState.setText(R.string.app_relevance);	
					
				} else {
					
					ShortcutInfo shortcutInfo = new ShortcutInfo(packageInfo.getPackageName(), "");
					db.addWhiteList(shortcutInfo);
					blackApps.add(shortcutInfo);
					appState.setText("");
				}
			}
			
		});
		
		// setChecked does not fire the OnClickListener, so binding a row never writes to the
		// database; only user clicks do.
		if(isBlack(packageInfo.getPackageName())) {
			cb.setChecked(false);
			
			appState.setText("");
		} else {
			cb.setChecked(true);
			
			appState.setText(R.string.app_relevance);
		}
		
		return view;
	}
	
	// Picks the icon size from the longer side of the screen
	private int computeIconSize(Activity context) {
		// 48 is kept for screens whose longer side is between 321 and 799 pixels.
		int iconSize = 48;
		DisplayMetrics dm = new DisplayMetrics();    
		context.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		 
		int h = dm.heightPixels; 
		int w = dm.widthPixels;
		int f;
		if(w > h) {
			f = w;
		} else {
			f = h;
		}
		// For a 720x1280 screen f is 1280, so the size is 72. For 320x480 f is 480, so it stays
		// 48. For 240x320 f is 320, so it is 32.
		if (f >= 800) {
			iconSize = 72;
		} else if(f <= 320) {
			iconSize = 32;
		}
		
		return iconSize;
	}
	
	private boolean isBlack(String packageName) {
		boolean isBlack = false;
		// A null or empty list treats every package as not black, so every row shows checked.
		if (blackApps != null && blackApps.size() > 0) {
			for(ShortcutInfo i: blackApps) {
				if(packageName.equals(i.getPackageName())) {
					isBlack = true;
					break;
				}
			}
		}
		
		return isBlack;
	}
	
	private void updateBlackApps(String packageName) {
		if (blackApps != null && blackApps.size() > 0) {
			for(ShortcutInfo i: blackApps) {
				packageName.equals(i.getPackageName());
			}
		}
	}

}
