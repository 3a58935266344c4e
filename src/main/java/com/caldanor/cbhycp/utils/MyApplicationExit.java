package com.caldanor.cbhycp.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * cbhycp activity 退出类
 */
public class MyApplicationExit extends Application {
	// 记录整个应用程序中 已经打开的activity
	private List<Activity> activityList = new LinkedList<Activity>();

	private static MyApplicationExit instance;

	private MyApplicationExit() {
	}

	public static MyApplicationExit getInstance() {
		if (instance == null) {
			instance = new MyApplicationExit();
		}
		return instance;
	}

	/**
	 * 往应用程序记录表中添加一个 Activity 对象
	 * 
	 * @param activity
	 *             Activity 对象
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 从应用程序记录表中移除一个已销毁的 Activity 对象
	 * 
	 * @param activity
	 *             Activity 对象
	 */
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 关闭整个应用程序
	 * <p>
	 *     循环列表 调用 finish 方法，并执行 System.exit(0);
	 * </p>
	 */
	public void exit() {
		// Notifications are cleared first because the service is looked up through one of the
		// recorded activities. System.exit then ends the process after each activity is asked to
		// finish.
		clearNotificatio();
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * 关闭应用程序记录表中的所有 Activity
	 */
	public void cancellation() {
		// Same as exit but keeps the process running.
		clearNotificatio();
		for (Activity activity : activityList) {
			activity.finish();
		}
	}
	
	/**
	 * 清空通知栏
	 * <p>
	 *     在列表中取出一个 Activity 对象 调用其 getSystemService 方法，
	 *     获取一个 NotificationManager对象，
	 *     调用其 cancel 方法，清空通知栏。
	 * </p>
	 */
	public void clearNotificatio() {
		// Only the first non-null activity is needed to reach the notification service. An empty
		// list clears nothing.
		for(Activity activity : activityList){
			if(activity!=null)
			{
				NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(Global.NOTIFICATIONS_ID);
				break;
			}				
		}

	}

	/**
	 * 获取Activity列表
	 * @return List<Activity>
	 */
	public List<Activity> getActivityList() {
		// Returns the live list, so changes made by callers affect what exit and cancellation
		// finish.
		return activityList;
	}

}
