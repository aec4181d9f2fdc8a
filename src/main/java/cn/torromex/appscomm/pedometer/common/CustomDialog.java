/*
 * Builds a centered dialog from one fixed layout. The Builder collects a title, button texts and
 * listeners, an optional content view, a style and a back-key flag. create() inflates the layout,
 * hides the parts that were not supplied, recolors the buttons by style and wires the click and
 * key handlers. Those handlers keep a reference to the Builder and read its listeners and
 * cancelable flag when the event happens, not when create() runs. Builder changes made after
 * create() therefore still change how the dialog behaves.
 */
package cn.torromex.appscomm.pedometer.common;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

public class CustomDialog extends Dialog {

	private Context context;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setupWindow(context);
	}
	
	public static int STYLE_DEFAULT = 0;
	
	public static int STYLE_ALTERNATE = 1;
	

	/**
	 * Reads the window attributes and writes them back unchanged, so the only change is center
	 * gravity; it also stores the context on the instance.
	 */
	private void setupWindow(Context context) {
		this.context = context;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		window.setAttributes(params);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private View contentView;
		/**
		 * Package-visible so that PositiveClickListener and NegativeClickListener can read these
		 * listeners at click time.
		 */
		OnClickListener positiveListener;
		OnClickListener negativeListener;
		private int style;
		/**
		 * DialogKeyListener reads this on every key event; it is false unless set, so by default
		 * the back key is swallowed and the dialog stays open.
		 */
		boolean cancelable;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}

		public Builder setStyle(int style) {
			this.style = style;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_normal_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// A null or empty title hides the title view entirely.
			if (!TextUtils.isEmpty(title)) {
				((TextView) layout.findViewById(R.id.tv_dialog_title)).setText(title);
			} else {
				((TextView) layout.findViewById(R.id.tv_dialog_title)).setVisibility(View.GONE);
			}

			// Only a null text hides the button, so an empty string still shows an empty button;
			// with text but no listener the button is shown but gets no click handler here.
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.bt_dialog_positive_button)).setText(positiveText);
				if (positiveListener != null) {
					((Button) layout.findViewById(R.id.bt_dialog_positive_button)).setOnClickListener(new PositiveClickListener(this, dialog));
				}
			} else {
	            layout.findViewById(R.id.bt_dialog_positive_button).setVisibility(View.GONE);
			}

			// A null negative text hides that button and also the divider between the two buttons,
			// which leaves a single-button row.
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.bt_dialog_negative_button)).setText(negativeText);
				if (negativeListener != null) {
					((Button) layout.findViewById(R.id.bt_dialog_negative_button)).setOnClickListener(new NegativeClickListener(this, dialog));
				}
			} else {
	            layout.findViewById(R.id.bt_dialog_negative_button).setVisibility(View.GONE);
	            layout.findViewById(R.id.v_dialog_button_divide).setVisibility(View.GONE);
			}

			
			// Any views already in the content area are removed before the supplied view is added
			// at full width.
			if (contentView != null) {
				((RelativeLayout) layout.findViewById(R.id.rl_dialog_content)).removeAllViews();
				((RelativeLayout) layout.findViewById(R.id.rl_dialog_content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// Style 1 colors the buttons red and green; style 2 enlarges the title and makes both
			// buttons blue; style 3 colors only the positive button; 0 and any other value keep
			// the layout's own look.
			if (style == 1) {
				((Button) layout.findViewById(R.id.bt_dialog_negative_button)).setTextColor(ContextCompat.getColor(context, R.color.dialog_red));
				((Button) layout.findViewById(R.id.bt_dialog_positive_button)).setTextColor(ContextCompat.getColor(context, R.color.dialog_green));
				layout.findViewById(R.id.ll_tv_dialog_bg).setBackground(context.getResources().getDrawable(R.drawable.custom_dialog_bg));
			} else if (style == 2) {
				 ((TextView) layout.findViewById(R.id.tv_dialog_title)).setTextSize(20);
				((Button) layout.findViewById(R.id.bt_dialog_negative_button)).setTextColor(ContextCompat.getColor(context, R.color.dialog_blue));
				((Button) layout.findViewById(R.id.bt_dialog_positive_button)).setTextColor(ContextCompat.getColor(context, R.color.dialog_blue));
				layout.findViewById(R.id.ll_tv_dialog_bg).setBackground(context.getResources().getDrawable(R.drawable.custom_dialog_bg));
			} else if (style == 3) {
				
				((Button) layout.findViewById(R.id.bt_dialog_positive_button)).setTextColor(ContextCompat.getColor(context, R.color.dialog_blue));
				layout.findViewById(R.id.ll_tv_dialog_bg).setBackground(context.getResources().getDrawable(R.drawable.custom_dialog_bg));
			}

			// Back-key behavior comes from the Builder's cancelable flag through this listener,
			// not from Dialog.setCancelable.
			dialog.setOnKeyListener(new DialogKeyListener(this, dialog));

			dialog.setContentView(layout);
			return dialog;
		}
	}

}
