/*
 * A themed confirmation dialog with a title, a message, and OK and Cancel buttons whose clicks go
 * to an IPopupButtonListener. Dialog runs onCreate on the first show, and onCreate reads the
 * hideCancel, cancelText and okText fields. hideCancelButton, setOKText and setCancelText
 * therefore only take effect when called before the first show. show(title, msg, listener) opens
 * the dialog first, so the views already exist. It then fills the title and message and sends OK,
 * Cancel and the back key to the listener.
 */
package com.aldenor.orpheodroidui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidutils.Color;

public class Popup extends Dialog {

	protected DataFilesPersistence dataPersistence;

	protected ImageView image;
	protected TextView title;
	protected TextView message;
	protected TextView cancel;
	protected TextView ok; 
	protected LinearLayout layoutContent;
	private boolean hideCancel = false;
	private String cancelText = null;
	private String okText = null;
	
	public Popup(Context context) {
		super(context);
	}
	
	public void hideCancelButton() {
		this.hideCancel = true;
	}
	
	public void setOKText (String okText) {
		this.okText = okText;
	}

	public void setCancelText (String cancelText) {
		this.cancelText = cancelText;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataPersistence = new DataFilesPersistence(getContext());
		
		// The window is stretched to the full screen height; the cast works because
		// Window.getAttributes returns WindowManager.LayoutParams.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
		// A transparent window background leaves only the popup layout visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Android requires window features to be requested before setContentView, so this must
		// stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// Touching outside the popup does not close it, but the back key still cancels it.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.popup);
		
		layoutContent = (LinearLayout)findViewById(R.id.popup_layout_content);
		title = (TextView)findViewById(R.id.popup_title);
		message = (TextView)findViewById(R.id.popup_message);
		cancel = (TextView)findViewById(R.id.popup_cancel);
		ok = (TextView)findViewById(R.id.popup_ok);
		image = (ImageView)findViewById(R.id.popup_image);
				
		if (ThemeManager.getInstance().getProperty("theme_popup_bg_color") != null)
			layoutContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_popup_bg_color"));
		
		// This resource color is the button default, and the theme's buttons color replaces it
		// when that color is set.
		int bgColor = getContext().getResources().getColor(R.color.tab_bg);
		
		if (ThemeManager.getInstance().getProperty("theme_popup_buttons_color") != null)
			bgColor = ThemeManager.getInstance().getProperty("theme_popup_buttons_color");
		
		// The pressed, focused and selected color comes from Color.alterColor with factor 0.8.
		int bgColorPressed = Color.alterColor(bgColor, 0.8F);
		

		/**
         * Button
         */
		StateListDrawable bgButton = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, so the empty fallback set
		// must be added last or it would hide every other state.
		bgButton.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bgColorPressed));
		bgButton.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(bgColorPressed));
        bgButton.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(bgColorPressed));
		bgButton.addState(new int[0], new ColorDrawable(bgColor));
		ok.setBackgroundDrawable(bgButton);
		
		
		// Each button gets its own drawable, because a drawable's current state follows the view
		// it is attached to.
		StateListDrawable bgButton2 = new StateListDrawable();
		bgButton2.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bgColorPressed));
		bgButton2.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(bgColorPressed));
        bgButton2.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(bgColorPressed));
		bgButton2.addState(new int[0], new ColorDrawable(bgColor));
		cancel.setBackgroundDrawable(bgButton2);
		
		//Hide cancel button
		if (hideCancel)
			cancel.setVisibility(View.GONE);
		
		if (cancelText != null)
			cancel.setText(cancelText);
		if (okText != null)
			ok.setText(okText);
		//Hide image
		image.setVisibility(View.GONE);
	}
	
	public void show (String title, String msg, final IPopupButtonListener listener) {
		// show must run before the views are touched below, because it triggers onCreate on the
		// first call.
		super.show();
		
		// A null title hides the view; a later title shows it again.
		if (title != null)
			this.title.setText(title);
		this.title.setVisibility(title != null ? View.VISIBLE : View.GONE);
		
		this.message.setText(msg);
		
		// Each call to show replaces the click handlers, so only the latest listener receives
		// events.
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("DEBUG", "ok.setOnClickListener");
				// OK dismisses before notifying. dismiss does not fire the cancel listener, so
				// onOk is the only callback.
				dismiss();
				listener.onOk();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("DEBUG", "cancel.setOnClickListener");
				// Cancel notifies before dismissing, and onCancel is reported once because dismiss
				// does not fire OnCancelListener.
				listener.onCancel();
				dismiss();
			}
		});

		// The back key cancels the dialog (setCancelable): the listener hears it as Cancel.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
	
	public interface IPopupButtonListener {
		public void onOk ();
		public void onCancel ();
	}
	
}
