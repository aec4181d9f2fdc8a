/*
 * Bottom popup for picking a body weight with three wheels: a whole number, a decimal digit and a
 * unit. Unit index 0 shows the lbs list and any other index shows the kg list. The popup keeps
 * positions for both units at once, as metric offsets (intOffset, decOffset) and imperial offsets
 * (unitIntOffset, unitDecOffset), converting through UnitConverter so that switching the unit
 * wheel lands on the equivalent weight. An integer wheel position is the weight minus 30 for kg
 * and minus 70 for lbs. current* track the wheels, saved* are what cancel restores, and the save
 * runnable reports current* to the callback.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.UnitConverter;
import cn.torromex.appscomm.pedometer.widget.adapter.ArrayWheelAdapter;

public class WeightWheelPopup extends PopupWindow{
	private Context context = null;
	private View contentView = null;
	WheelView intWheel,decWheel,unitWheel; //整数,小数位数,单位
	private Button saveButton = null;
	private Button cancelButton = null;
	private OnWheelScrollListener scrollListener;
	/**
	 * Metric positions: the integer wheel index (kg value minus 30) and the decimal wheel index.
	 */
	private int intOffset = 0;
	private int decOffset = 0;
	/**
	 * Imperial positions: the integer wheel index (lbs value minus 70) and the decimal wheel
	 * index; updateUnit applies one pair or the other.
	 */
	private int unitIntOffset = 0;
	private int unitDecOffset = 0;
	/**
	 * Created on the constructing thread's looper; the save listener posts its delayed runnable
	 * here.
	 */
	Handler handler = new Handler();
	/**
	 * The positions that cancel restores; both WeightScrollListener and the save runnable
	 * overwrite them.
	 */
	int savedInt = 0;
	int savedDec = 0;
	int savedUnit = 0;

	int currentInt, currentDec, currentUnit; //用户当前滑动到哪里了

	/**
	 * @Description: 选择体重后的回调
	 */
	public interface OnWeightSelectedListener {
		void callBack(int currentInt,int currentDec, int currentUnit);
	}
	/**
	 * Inside the try block, savedInt and savedDec are read as a weight value (the whole part and
	 * one decimal digit) in the unit given by savedUnit, where 0 means imperial.
	 */
	public WeightWheelPopup(Context ct, int savedInt, int savedDec, int savedUnit, int visibleItem, OnWeightSelectedListener callback) {
		super(ct);
		this.context = ct;
		this.savedInt = savedInt;
		this.savedDec = savedDec;
		this.savedUnit = savedUnit;
		LogUtil.info("custom_photo_text-weight", "----hahahhaha");
		try {
			// For imperial input, the imperial offsets come straight from the value and the metric
			// ones from converting it: 150 and 5 give unitIntOffset 80 and unitDecOffset 5, and a
			// converter result of "68.3" gives intOffset 38 and decOffset 3.
			if(savedUnit == 0){
				//英制
				//存储颁布默认英制偏移量
				unitIntOffset = savedInt-70;
				unitDecOffset = savedDec;

				//数组值英转公
				String realWeight = savedInt+"."+savedDec;
				String realImpWeight = UnitConverter.getInstance().imperialToMetric(realWeight);
				if(TextUtils.isEmpty(realImpWeight)){
					// This fallback runs when the string conversion returns empty; for 150 and 5
					// it converts (150*10+5)/10f, which is 150.5.
					realImpWeight = ""+ UnitConverter.getInstance().imperialToMetric((savedInt*10+savedDec)/10f, true);
				}
				// split takes a regex, hence the escaped dot; a result without a '.' makes index
				// [1] throw, and the catch handles that.
				intOffset = Integer.parseInt(realImpWeight.split("\\.")[0])-30;
				decOffset = Integer.parseInt(realImpWeight.split("\\.")[1]);
			}else{
				//公制
				//设置数组偏移量
				intOffset = savedInt-30;
				decOffset = savedDec;

				//数组值公转英
				String realWeight = savedInt+"."+savedDec;
				// This mirrors the imperial branch: 68 and 3 give intOffset 38 and decOffset 3,
				// and a converter result of "150.5" gives unitIntOffset 80 and unitDecOffset 5.
				String realOriWeight = UnitConverter.getInstance().metricToImperial(realWeight);
				if(TextUtils.isEmpty(realOriWeight)){
					realOriWeight = ""+UnitConverter.getInstance().metricToImperial((savedInt*10+savedDec)/10f, true);
				}

				unitIntOffset = Integer.parseInt(realOriWeight.split("\\.")[0])-70;
				unitDecOffset = Integer.parseInt(realOriWeight.split("\\.")[1]);
			}
		}catch (Exception e){
			// Any parse or index failure resets both pairs to position 0, so updateUnit still
			// receives numbers it can apply.
			intOffset = 0;
			decOffset = 0;
			unitIntOffset = 0;
			unitDecOffset = 0;
		}
		LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.custom_wheel_weight_view, null);
		//滑动监听器
		scrollListener = new WeightScrollListener(this);
		intWheel = (WheelView) contentView.findViewById(R.id.wv_weight_int);
		decWheel = (WheelView) contentView.findViewById(R.id.wv_weight_dec);
		unitWheel = (WheelView) contentView.findViewById(R.id.wv_weight_unit);
		saveButton = (Button) contentView.findViewById(R.id.WeightWheelSave);
		cancelButton = (Button) contentView.findViewById(R.id.WeightWheelCancel);
		saveButton.setOnClickListener(new WeightSaveClickListener(this, callback));
		cancelButton.setOnClickListener(new WeightCancelClickListener(this));
		//-------------------------------------------------------
		//----------------具体初始化整数偏转项--------------------
		intWheel.setVisibleItems(visibleItem);
		//滑动监听器
		intWheel.addScrollingListener(scrollListener);
		intWheel.setId(1);
		
		//-------------------------------------------------------
		//----------------具体初始化小数偏转项--------------------
		decWheel.setVisibleItems(visibleItem);
		//滑动监听器
		decWheel.addScrollingListener(scrollListener);
		decWheel.setId(2);
		
		//-------------------------------------------------------
		//----------------具体初始化单位偏转项--------------------
		ArrayWheelAdapter<String> wheelAdapter = new ArrayWheelAdapter<String>(ct,DeviceHelper.weightUnitOptions);
		wheelAdapter.setItemResource(R.layout.custom_wheel_text_item);
		wheelAdapter.setItemTextResource(R.id.tv_wheel_text);
		unitWheel.setViewAdapter(wheelAdapter);
		unitWheel.setVisibleItems(visibleItem);
		unitWheel.setCurrentItem(savedUnit);

		// 单位切换后换算并刷新整数/小数滚轮
		unitWheel.addScrollingListener(new WeightWheelScrollListener(this));
		unitWheel.setId(3);
		//-------------------------------------------------------
		//----------------根据单位设置整数/小数滚轮-----------
		updateUnit(savedUnit);
		
		//-------------------------------------------------------------------------------------------------
		//------------------------------------设置滚轮默认值-------------------------------------
		intWheel.setCurrentItem(savedInt);
		decWheel.setCurrentItem(savedDec);
		//-------------------------------------------------------------------------------------------------
		
		/* 更新当前滑动的索引值*/
		currentInt = intWheel.getCurrentItem();
		currentDec = decWheel.getCurrentItem();
		currentUnit = unitWheel.getCurrentItem();
		
		setContentView(contentView);
		setWidth(ActionBar.LayoutParams.MATCH_PARENT);
		setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);
		contentView.setOnTouchListener(new WeightTouchConsumer(this));
	}
	
	/**
	 * updateUnit calls this last, and WeightWheelScrollListener calls it before converting.
	 */
	final void saveCurrentIndexes(){
		LogUtil.info("custom_photo_text-weight", "更新索引值...");
		currentInt = intWheel.getCurrentItem();
		currentDec = decWheel.getCurrentItem();
		currentUnit = unitWheel.getCurrentItem();
	}
	
	/**
	 * Gives the integer wheel the lbs list for unit 0 and the kg list otherwise, with
	 * fractionOptions on the decimal wheel either way. It then positions both wheels from that
	 * unit's stored offsets and refreshes current*.
	 */
	final void updateUnit(int unit){
		ArrayWheelAdapter<String> intAdapter;
		ArrayWheelAdapter<String> decAdapter;
		if(unit==0){
			intAdapter = new ArrayWheelAdapter<String>(context,DeviceHelper.weightLbsOptions);
			decAdapter = new ArrayWheelAdapter<String>(context,DeviceHelper.fractionOptions);
		}else{
			intAdapter = new ArrayWheelAdapter<String>(context,DeviceHelper.weightKgOptions);
			decAdapter = new ArrayWheelAdapter<String>(context,DeviceHelper.fractionOptions);
		}
		intAdapter.setItemResource(R.layout.custom_wheel_text_item);
		intAdapter.setItemTextResource(R.id.tv_wheel_text);
		intWheel.setViewAdapter(intAdapter);
		intWheel.invalidate();
		//-------------------------------------------------------
		//----------------具体初始化小数偏转项--------------------
		decAdapter.setItemResource(R.layout.custom_wheel_text_item);
		decAdapter.setItemTextResource(R.id.tv_wheel_text);
		decWheel.setViewAdapter(decAdapter);
		decWheel.invalidate();
		
		if(unit==0){
			intWheel.setCurrentItem(unitIntOffset);
			decWheel.setCurrentItem(unitDecOffset);
		}else{
			intWheel.setCurrentItem(intOffset);
			decWheel.setCurrentItem(decOffset);
		}
		//------------------------------------------------
		//----------------更新当前的滑动值---------------------
		saveCurrentIndexes();
		LogUtil.info("custom_photo_text", "111unit : "+unit);
	}
	
	/**
	 * Reads the indexes as belonging to the unit opposite to `unit`: for unit 1 they index the lbs
	 * lists, and for any other unit the kg lists. This matches WeightWheelScrollListener, which
	 * passes the newly chosen unit while the integer and decimal wheels still show the previous
	 * one.
	 */
	final void convertAndSet(int unit,int currentInt,int currentDec){
		try {
			if(unit==1){
				//存储颁布默认英制偏移量
				unitIntOffset = currentInt;
				unitDecOffset = currentDec;
				//数组值英转公
				String realImpWeight = DeviceHelper.weightLbsOptions[currentInt]+DeviceHelper.fractionOptions[currentDec];
				String realOriWeight = UnitConverter.getInstance().imperialToMetric(realImpWeight);
				if(TextUtils.isEmpty(realOriWeight)){
					realOriWeight = ""+UnitConverter.getInstance().imperialToMetric(Float.parseFloat(realImpWeight), true);
				}
				LogUtil.info("custom_photo_text-weight", "英转公 "+"英制 : "+realImpWeight+" 公制 : "+realOriWeight);
				intOffset = Integer.parseInt(realOriWeight.split("\\.")[0])-30;
				decOffset = Integer.parseInt(realOriWeight.split("\\.")[1]);
			}else{
				//设置数组偏移量
				intOffset = currentInt;
				decOffset = currentDec;
				
				//数组值公转英
				String realOriWeight = DeviceHelper.weightKgOptions[currentInt]+DeviceHelper.fractionOptions[currentDec];;
				String realImpWeight = UnitConverter.getInstance().metricToImperial(realOriWeight);
				if(TextUtils.isEmpty(realImpWeight)){
					realImpWeight = ""+UnitConverter.getInstance().metricToImperial(Float.parseFloat(realOriWeight), true);
				}
				LogUtil.info("custom_photo_text-weight", "公转英 "+"英制 : "+realImpWeight+" 公制 : "+realOriWeight);
				unitIntOffset = Integer.parseInt(realImpWeight.split("\\.")[0])-70;
				unitDecOffset = Integer.parseInt(realImpWeight.split("\\.")[1]);
			}
		} catch (Exception e) {
			// A bad index or an unparsable result resets both pairs to position 0.
			intOffset = 0;
			decOffset = 0;
			unitIntOffset = 0;
			unitDecOffset = 0;
		}
	}
	
}
