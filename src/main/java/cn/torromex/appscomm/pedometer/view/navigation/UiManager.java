/*
 * Switches pages in the activity's middle area, showing one BaseUI at a time. showUI reuses a UI
 * cached under its class's simple name, or builds one through its public Context constructor. It
 * pauses the UI held in DeviceHelper.currentUI, swaps the new view in, makes the new UI current,
 * notifies observers with its ID and then resumes it. bindViews must run first, because getContext
 * and showUI dereference the middle layout.
 */
package cn.torromex.appscomm.pedometer.view.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;

/**
 * 页面控制器
 * <p>
 * 管理页面的跳转以及页面的创建
 */
public class UiManager extends Observable {

	private static UiManager instance = new UiManager();

	private UiManager() {
	}

	public static UiManager getInstance() {
		return instance;
	}



	// 中间布局
	private RelativeLayout middleLayout;

	// UI 的缓存
	private Map<String, BaseUI> uiCache = new HashMap<>();

	/**
	 * 绑定控件
	 *
	 * @param activity
	 */
	public void bindViews(Activity activity) {

		middleLayout = (RelativeLayout) activity.findViewById(R.id.rl_middle);

	}

	/**
	 * 各子UI的容器的Context
	 */
	public Context getContext() {

		return middleLayout.getContext();
	}

	public RelativeLayout getLayout() {

		return middleLayout;
	}


	/**
	 * 释放页面缓存
	 */
	public void releaseCache() {
		// Each cached UI is destroyed before the map is cleared, so the next showUI builds fresh
		// instances; destroyAll, by contrast, keeps the destroyed ones cached.
		try {
			Iterator<Entry<String, BaseUI>> iterator = uiCache.entrySet().iterator();
			while (iterator.hasNext()) {
				BaseUI ui = iterator.next().getValue();
				ui.onDestroy();
			}
			uiCache.clear();
			System.gc();
		} catch (Exception e) {

		}
	}

	/**
	 * 删除UI缓存中指定的BaseUI
	 *
	 * @param clazz
	 */
	public void removeFromCache(Class clazz) {
		// A null class yields an empty name and removes nothing; no onDestroy call is made on a
		// removed UI here.
		try {
			String clsName = "";
			if (clazz != null) {
				clsName = clazz.getSimpleName();
			}
			if (uiCache != null && !TextUtils.isEmpty(clsName) && uiCache.containsKey(clsName)) {
				uiCache.remove(clsName);
				LogUtil.info(UiManager.class, "删除" + clsName);
			}
		} catch (Exception e) {
			LogUtil.info(UiManager.class, "删除UI异常...");
		}

	}

	/**
	 * 开始全部
	 */
	public void startAll() {

		Iterator<Entry<String, BaseUI>> iterator = uiCache.entrySet().iterator();
		while (iterator.hasNext()) {

			BaseUI ui = iterator.next().getValue();
			ui.onStart();
		}

	}

	/**
	 * 停止所有
	 */
	public void stopAll() {

		Iterator<Entry<String, BaseUI>> iterator = uiCache.entrySet().iterator();
		while (iterator.hasNext()) {

			BaseUI ui = iterator.next().getValue();
			ui.onStop();
		}

	}

	/**
	 * 销毁所有
	 */
	public void destroyAll() {

		Iterator<Entry<String, BaseUI>> iterator = uiCache.entrySet().iterator();
		while (iterator.hasNext()) {

			BaseUI ui = iterator.next().getValue();
			ui.onDestroy();
		}

	}

	/**
	 * 页面跳转
	 * <p>
	 * 从一个页面跳转到另外页面
	 *
	 * @param uiClass
	 */
	public void showUI(Class<? extends BaseUI> uiClass, Bundle bundle) {

		// A null class, or the class already shown, returns at once, so reselecting the current
		// tab neither reloads it nor notifies observers.
		if (uiClass == null || ((DeviceHelper.currentUI != null) && (DeviceHelper.currentUI.getClass() == uiClass))) {
			LogUtil.print(UiManager.class, "当前UI和要切换的UI一致,不需要切换...!!!", 0);
			return;
		}

		String clsName = uiClass.getSimpleName();
		BaseUI ui = null;
		if (uiCache.containsKey(clsName)) {

			LogUtil.print(UiManager.class, "缓存中存在(" + clsName + ")UI...!!!", 0);
			ui = uiCache.get(clsName);

		} else {

			// 如果没有就通过对应的构造器创建页面，并且保存到缓存池中
			try {

				LogUtil.print(UiManager.class, "缓存中没有(" + clsName + ")UI...!!!", 0);
				// Each page class needs a public constructor taking one Context. If creation
				// fails, it is logged and neither the cache nor the current page changes.
				Constructor<? extends BaseUI> constructor = uiClass.getConstructor(Context.class);
				ui = constructor.newInstance(getContext());
				uiCache.put(clsName, ui);

			} catch (Exception e) {

				LogUtil.error((Object) UiManager.class, "创建构造器(" + clsName + ")失败...!!!");
				return;
			}

		}

		try {

			// 获取到页面并且显示
			if (ui != null) {
				ui.setBundle(bundle);
			}

			// 暂停上一个UI，并记录其类名
			if (DeviceHelper.currentUI != null) {
				DeviceHelper.currentUI.onPause();

				// Stores the outgoing page's simple class name before currentUI is replaced.
				DeviceHelper.currentDeviceName = DeviceHelper.currentUI.getClass().getSimpleName();
			}
			middleLayout.removeAllViews();

			View uiView = ui.getView();
			// A cached view may still have a parent, and addView rejects such a view;
			// removeAllViews clears every child of that parent.
			if (uiView.getParent() != null) {
				( (ViewGroup) uiView.getParent() ).removeAllViews();
			}

			middleLayout.addView(uiView);

			// 切换当前
			DeviceHelper.currentUI = ui;

			// setChanged must precede notifyObservers, or Observable sends nothing. The
			// notification follows setting currentUI, because it reads that UI's ID, and comes
			// before onResume.
			notifyPageChanged();

			ui.onResume();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	/**
	 * 页面跳转
	 * @param uiClass
	 */
	public void navigateTo(Class<? extends BaseUI> uiClass) {

		// The target page receives a null bundle through setBundle.
		this.showUI(uiClass, null);

	}

	/**
	 * 通知所有观察者UI切换了
	 */
	private void notifyPageChanged() {

		// 修改标志位
		setChanged();
		// 通知所有观察者数据改变
		// 数据为当前UI的ID
		notifyObservers(DeviceHelper.currentUI.getID());
	}

}
