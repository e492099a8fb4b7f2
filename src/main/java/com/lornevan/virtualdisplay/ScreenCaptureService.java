package com.lornevan.virtualdisplay;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class ScreenCaptureService extends Service{

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sends a fixed 1080×1920 for portrait and 1920×1080 for any other orientation. The actual
	 * screen size is never read.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		int sW = 0;
		int sH = 0;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			sW = 1080;
			sH = 1920;
			
		} else {
			// 横屏
			sW = 1920;
			sH = 1080;
		}	
		Intent intent = new Intent("msg.accept.change.wh");
		// Limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("W", sW);
		intent.putExtra("H", sH);
		sendBroadcast(intent);
	}
}
