/*
 * Shows a two-page swipeable introduction with a user-agreement dialog on top of it when the
 * activity starts. Accepting closes the dialog and stores is_first as false. Declining stores it
 * as true and closes the activity. The button on the second page starts WelcomeActivity and
 * finishes this one.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.Utils;

public class IntroduceActivity extends Activity {
	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		show();
		
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.user_agreement_dialog, null);
		
		TextView titleView = view.findViewById(R.id.alert_title);
		Button button_ok = view.findViewById(R.id.button1);
		Button button_cancel = view.findViewById(R.id.button2);
		TextView text = view.findViewById(R.id.tip_text);

		
		dialog = new Dialog(this,R.style.FullHeightDialog);
		dialog.setContentView(view);
		
		titleView.setText(R.string.user_agreement_title);
		text.setText(Html.fromHtml(getString(R.string.user_agreement_summary)));
		
		button_ok.setText(R.string.consent);
		button_ok.setVisibility(View.VISIBLE);
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.setPreference(IntroduceActivity.this, "is_first", false);
			}
		});
		
		button_cancel.setVisibility(View.VISIBLE);
		button_cancel.setText(R.string.exit);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.setPreference(IntroduceActivity.this, "is_first", true);
				finish();
				
			}
		});
		// The dialog is not cancelable, and the key listener also swallows the search key, so the
		// two buttons are the only way to close it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.show();
	} 
	
	/**
	 * ScrollLayout keeps the pages in the order they are added: first the background-only page,
	 * then the introduce layout holding the enter button.
	 */
	private void show(){
		LinearLayout firstPage = new LinearLayout(this);
		firstPage.setBackgroundResource(R.drawable.new01);
		LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View view = inflate.inflate(R.layout.introduce, null);
		    Button intoButton = view.findViewById(R.id.into);
		 
		    intoButton.setOnClickListener(new View.OnClickListener() {
		    	  @Override
		    	  public void onClick(View v) {
		    	  Intent intent = new Intent(IntroduceActivity.this, WelcomeActivity.class);
		    	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	  startActivity(intent);
		    	  finish();
		    	  }
		    	 });

		ScrollLayout layout = new ScrollLayout(this, null);
		layout.addView(firstPage);
		layout.addView(view);
		setContentView(layout);
	}
	
        
 
	
	
	
}
