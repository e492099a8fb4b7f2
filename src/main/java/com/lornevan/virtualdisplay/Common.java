package com.lornevan.virtualdisplay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.File;
import java.io.IOException;

public class Common {
	/**此处的Socket传输用于通知客户端画面旋转*/
	public static final String SOCKET_SEND_TREATY_SCREEN_V    = "screen_V_0";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_90 = "screen_H_90";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_180 = "screen_V_180";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_270 = "screen_H_270"; 
	
	/**
	 * Maps the default display's rotation to a code: 0° gives 1, 90° gives 2, 180° gives 3 and
	 * 270° gives 4. Any other value falls back to 1. Below API 8 only landscape (2) and portrait
	 * (1) can be told apart. S is filled in, but only the number is returned.
	 */
	static public  int getScreenOrientation(Context ctx){
		String S = "";
		int current_hv = 1;
		if (Build.VERSION.SDK_INT >= 8) {
			WindowManager windowManager = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay = windowManager.getDefaultDisplay();
			switch (mDisplay.getRotation()) {
			case 0:
				S = Common.SOCKET_SEND_TREATY_SCREEN_V;
				current_hv = 1;
				break;
			case 1:
				S = Common.SOCKET_SEND_TREATY_SCREEN_H_90;
				current_hv = 2;
				break;
			case 2:
				S = Common.SOCKET_SEND_TREATY_SCREEN_H_180;
				current_hv = 3;
				break;
			case 3:
				S = Common.SOCKET_SEND_TREATY_SCREEN_H_270;
				current_hv = 4;
				break;
			default:
				S = Common.SOCKET_SEND_TREATY_SCREEN_V;
				current_hv = 1;
				break;			
			}	
			
		} else {
			if (ctx
					.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横屏模式
				S = Common.SOCKET_SEND_TREATY_SCREEN_H_90;
				current_hv = 2;
			} else {
				S = Common.SOCKET_SEND_TREATY_SCREEN_V;
				current_hv = 1;
			}
		}
		
		return current_hv;
	}	
	
	/**
	 * 获取当前进程的名字
	 * @param context
	 * @return
	 */
	static public String  getCurProcessName(Context context) {
	 // Returns null when no running-process entry has this pid.
	 int pid = android.os.Process.myPid();
	
	 ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	 for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) { 
	
	      if (appProcess.pid == pid) { 
	          return appProcess.processName; 
	      } 
	 } 
	 return null;
	} 
	
	/**
	 * 获取当前API版本号
	 * @return
	 */
	static public int getSDKVersion(){  
	    // Build.VERSION.SDK is the string form of the API level, so it is parsed here. A
	    // non-numeric value throws NumberFormatException.
	    return Integer.valueOf(Build.VERSION.SDK); 
	}


	/**
	 * chmod 755 /data/data.../..
	 * @param file
	 */
	static public void chmodFile(File file){
		try {
    		// Resolving the canonical path can throw IOException. In that case the command never
    		// runs and the trace is only printed.
    		ShellUtils.execCommand("chmod 755 " + file.getCanonicalPath() , 3000);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
