/*
 * Watch-face choice tile that inflates a layout with a face image and a selection badge, sets the
 * face from the watchFacesImgSrc attribute, and switches the badge between the selected and
 * unselected images. Only the constructor with attributes inflates the layout.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.torromex.appscomm.pedometer.R;

public class WatchFacesImage extends LinearLayout{
	
	private ImageView iv_watch_faces_icon;
	private ImageView iv_watch_faces_enabled;
	private static final Class TAG = WatchFacesImage.class;
	
	public WatchFacesImage(Context context) {
		super(context);
	}
	
	public WatchFacesImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttrs(attrs);
	}
	
	private void initView(Context context){
		View.inflate(context, R.layout.custom_watch_faces_img, this);
		iv_watch_faces_icon = (ImageView) findViewById(R.id.iv_watch_faces_icon);
		iv_watch_faces_enabled = (ImageView) findViewById(R.id.iv_watch_faces_enabled);
	}
	
	private void initAttrs(AttributeSet attrs){
		int src = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "watchFacesImgSrc", -1);
		// If the attribute is absent, the face keeps the layout's default.
		if(src != -1){
			iv_watch_faces_icon.setBackgroundResource(src);
		}
	}
	
	public void setChecked(boolean checked){
		// The badge stays visible in both states; only its background image changes.
		iv_watch_faces_enabled.setBackgroundResource(checked?R.mipmap.setting_watch_faces_select:R.mipmap.setting_watch_faces_no_select);
	}
}
