/*
 * Holds the texts for a custom alert dialog and builds it on demand. The setters only store
 * strings. alertDialog inflates the layout and fills in or shows only the parts whose text is
 * non-null, wiring both buttons to OnButtonClickListener and the checkbox to OnCheckBoxListener.
 * Texts must be set before alertDialog is called; later changes do not affect a dialog already
 * built. resume clears every text so the same instance can be set up again, while the listeners
 * stay until the next alertDialog call.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;

public class BusinessDialog {
	
	private String title;
	/**
	 * Replaced by each alertDialog call; the button handlers dismiss whatever this field holds
	 * when they are clicked.
	 */
	private Dialog dialog = null;
	
	private OnButtonClickListener listener;
	private OnCheckBoxListener checkBoxListener;
	private String button1_text;
	private String button2_text;
	private String tip_text_top;
	private String no_tip;
	private String business_transaction;
	private String tip_text_center;
	
	public BusinessDialog() {
		
	}
	
	public Dialog alertDialog(Context context, OnButtonClickListener listener, OnCheckBoxListener checkBoxListener) {
		this.listener = listener;
		this.checkBoxListener = checkBoxListener;
		
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.business_alert_dialog, null);
		
		TextView titleView = view.findViewById(R.id.alert_title);
		Button button_ok = view.findViewById(R.id.button1);
		Button button_cancel = view.findViewById(R.id.button2);
		TextView tipTextTop = view.findViewById(R.id.tip_text_top);
		TextView tipTextCenter = view.findViewById(R.id.tip_text_center);
		final CheckBox noTipCheckBox = view.findViewById(R.id.no_tip);
		TextView businessTransaction = view.findViewById(R.id.business_transaction);
		TextView tip_text_center_title = view.findViewById(R.id.tip_text_center_title);
		// The center title is made bold through its paint rather than through a typeface.
		tip_text_center_title.getPaint().setFakeBoldText(true);
		
		dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(view);

		// A null text leaves that view with the layout's own text and visibility.
		if(title != null) {
			titleView.setText(title);
		}
		
		if(tip_text_top != null) {
			// The top, center and transaction texts are parsed as HTML, so any markup in them is
			// rendered and not shown literally.
			tipTextTop.setText(Html.fromHtml(tip_text_top));
		}
		// The checkbox is shown only when its label is set.
		if (no_tip != null) {
			noTipCheckBox.setVisibility(View.VISIBLE);
			noTipCheckBox.setText(no_tip);
			noTipCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The callback fires only when a click leaves the box checked; unchecking
					// reports nothing.
					if(BusinessDialog.this.checkBoxListener != null && noTipCheckBox.isChecked()) {
						BusinessDialog.this.checkBoxListener.onCheckBoxClicked();
					}
				}
			});
		}
		if(business_transaction != null) {
			
			businessTransaction.setVisibility(View.VISIBLE);
			businessTransaction.setText(Html.fromHtml(business_transaction));
			businessTransaction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		if(tip_text_center != null) {
			tipTextCenter.setText(Html.fromHtml(tip_text_center));
		}
		
		// Each button becomes visible only when its text is set; a dialog with neither text has no
		// wired button.
		if (button1_text != null) {
			button_ok.setVisibility(View.VISIBLE);
			button_ok.setText(button1_text);
			button_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the callback, so the listener runs with the
					// dialog already closed.
					dialog.dismiss();
					if(BusinessDialog.this.listener != null) {
						BusinessDialog.this.listener.onOKClicked();
					}
				}
			});
		}
		if (button2_text != null) {
			button_cancel.setVisibility(View.VISIBLE);
			button_cancel.setText(button2_text);
			button_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(BusinessDialog.this.listener != null) {
						BusinessDialog.this.listener.onCancelClicked();
					}
				}
			});
		}			
		
		return dialog;
	}
	
	/**
	 * Only the texts are cleared; the listeners and the last dialog stay until the next
	 * alertDialog call.
	 */
	public void resume() {
		tip_text_top = null;
		button1_text = null;
		button2_text = null;
		title = null;
		tip_text_center = null;
		no_tip = null;
		business_transaction = null;
	}
	
	public void setButton1_text(String button1_text) {
		this.button1_text = button1_text;
	}

	public void setButton2_text(String button2_text) {
		this.button2_text = button2_text;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTip_text_top(String tip_text_top) {
		this.tip_text_top = tip_text_top;
	}

	public void setTip_text_center(String tip_text_center) {
		this.tip_text_center = tip_text_center;
	}

	public void setNo_tip(String no_tip) {
		this.no_tip = no_tip;
	}

	public void setBusiness_transaction(String business_transaction) {
		this.business_transaction = business_transaction;
	}

}
