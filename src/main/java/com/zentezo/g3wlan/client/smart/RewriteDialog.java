/*
 * Holds a title, message, button labels and a centering flag set through setters. alertDialog()
 * then inflates the layout and applies only the values that are non-null. A button is made visible
 * only when its text was set. Clicking it dismisses the dialog and calls onOKClicked or
 * onCancelClicked if a listener exists. alertDialog returns the dialog without showing it.
 * resume() clears the stored values so the same instance can build a different dialog.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;

/**
 * Builds a custom alert dialog with an optional title, message and two buttons.
 */
public class RewriteDialog {
    private OnButtonClickListener listener;
    private String button1_text;
    private String button2_text;
    private String message;
    private String title;
    /**
     * Replaced on every alertDialog call. The click handlers read this field, so they dismiss the
     * dialog built most recently.
     */
    private Dialog dialog = null;
    private boolean messageIsCenter;

    public Dialog alertDialog(Context context, OnButtonClickListener listener){
        // Stored as a field, so a later alertDialog call also changes which listener buttons of
        // earlier dialogs notify.
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog,null);


        TextView titleView = view.findViewById(R.id.alert_title) ;
        Button button_ok = view.findViewById(R.id.button1) ;
        Button button_cancel = view.findViewById(R.id.button2);
        TextView text = view.findViewById(R.id.tip_text);
		dialog = new Dialog(context,R.style.FullHeightDialog);
		dialog.setContentView(view);
		
        if (title != null){
            titleView.setText(title);
        }

        if(message != null){
            // The message is parsed as HTML, so markup formats the text instead of showing
            // literally.
            text.setText(Html.fromHtml(this.message));
            // Centering applies only when a message is set.
            if(messageIsCenter){
            	text.setGravity(Gravity.CENTER);
            }
        }
        
        if (button1_text != null){
            button_ok.setVisibility(View.VISIBLE);
            button_ok.setText(button1_text);
            button_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
	    			if(RewriteDialog.this.listener != null)
	    				RewriteDialog.this.listener.onOKClicked();
				}
			});
        }
        
        if (button2_text !=null){
            button_cancel.setVisibility(View.VISIBLE);
            button_cancel.setText(button2_text);
            button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
	    			if(RewriteDialog.this.listener != null)
	    				RewriteDialog.this.listener.onCancelClicked();
				}
			});
        }
        return dialog;
    }
    
    /**
     * Clears the content fields only. The listener and the last dialog are kept.
     */
    public void resume(){
    	message = null;
        button1_text = null;
        button2_text = null;
        messageIsCenter = false;
        title = null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

	public void setButton1_text(String button1_text) {
        this.button1_text = button1_text;
    }

    public void setButton2_text(String button2_text) {
        this.button2_text = button2_text;
    }
    public void setMessageIsCenter(boolean messageIsCenter) {
		this.messageIsCenter = messageIsCenter;
	}

    public void setTitle(String title){
        this.title = title;
    }
}
