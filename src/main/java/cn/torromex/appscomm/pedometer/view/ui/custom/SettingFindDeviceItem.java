/*
 * Row for a found device that inflates a layout with a name label and a selection mark; setChecked
 * shows or hides the mark. Only the constructor with attributes inflates the layout and finds the
 * two views.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

public class SettingFindDeviceItem extends LinearLayout{
	private TextView tv_setting_conn_find_device_device;
	private ImageView iv_setting_conn_find_device_select;

	public SettingFindDeviceItem(Context context) {
		super(context);
	}

	public SettingFindDeviceItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		View.inflate(context, R.layout.custom_setting_find_device_item, this);
		tv_setting_conn_find_device_device = (TextView) findViewById(R.id.tv_setting_conn_find_device_device);
		iv_setting_conn_find_device_select = (ImageView) findViewById(R.id.iv_setting_conn_find_device_select);
	}
	
	public void setText(String deviceName){
		tv_setting_conn_find_device_device.setText(deviceName);
	}
	
	public void setChecked(boolean checked){
		// INVISIBLE rather than GONE keeps the mark's space, so the name does not shift when the
		// selection changes.
		iv_setting_conn_find_device_select.setVisibility(checked?View.VISIBLE:View.INVISIBLE);
	}
	
}
