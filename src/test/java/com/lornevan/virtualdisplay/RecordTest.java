package com.lornevan.virtualdisplay;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import devicestub.ShadowMediaProjectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void recordsAndRebuildsAtTheBroadcastSize() throws Exception {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		MediaProjectionHandle recorder = MediaProjectionHandle.getInstance(host);
		host.forward = recorder::onActivityResult;
		File file = new File(Environment.getExternalStorageDirectory(), "video_encoded.H264");
		recorder.startScreenCapture();
		assertTrue(ShadowMediaProjectionManager.answer(host, true));
		host.until(() -> file.length() > 0);

		// sizes that are not positive are ignored
		host.sendBroadcast(new Intent("msg.accept.change.wh").setPackage(host.getPackageName()).putExtra("W", 0));
		Configuration landscape = new Configuration(host.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		Robolectric.buildService(ScreenCaptureService.class).create().get().onConfigurationChanged(landscape);
		host.until(() -> MediaProjectionHandle.sW == 1920);
		assertEquals(1080, MediaProjectionHandle.sH);
		long before = file.length();
		host.until(() -> file.length() > before);
		recorder.stopScreenCapture();

		new File("/sdcard").mkdirs();
		recorder.saveMyBitmap("record-test", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(new File("/sdcard/screenCapture/record-test.png").length() > 0);
	}
}
