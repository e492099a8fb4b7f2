package com.lornevan.virtualdisplay;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import devicestub.ShadowMediaProjectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	private HostActivity host;
	private final File file = new File(Environment.getExternalStorageDirectory(), "video_encoded.H264");

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(MediaProjectionHandle.class, "INSTANCE", null);
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	private MediaProjectionHandle recorder() {
		MediaProjectionHandle recorder = MediaProjectionHandle.getInstance(host);
		host.forward = recorder::onActivityResult;
		return recorder;
	}

	@Test
	public void recordsAndRebuildsAtTheBroadcastSize() throws Exception {
		MediaProjectionHandle recorder = recorder();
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
		assertEquals(1, drainThreads());
		long before = file.length();
		host.until(() -> file.length() > before);
		recorder.stopScreenCapture();

		new File("/sdcard").mkdirs();
		recorder.saveMyBitmap("record-test", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(new File("/sdcard/screenCapture/record-test.png").length() > 0);
	}

	@Test
	public void refusedGrantStartsNothingAndStopKeepsEveryByte() throws Exception {
		MediaProjectionHandle recorder = recorder();
		recorder.startScreenCapture();
		assertTrue(ShadowMediaProjectionManager.answer(host, false));
		recorder.stopScreenCapture();
		assertEquals(0, file.length());
		recorder.startScreenCapture();
		assertTrue(ShadowMediaProjectionManager.answer(host, true));
		host.until(() -> file.length() > 0);
		recorder.stopScreenCapture();
		// every byte the encoder gave is in the file
		assertEquals(ShadowLog.getLogsForTag("AvcEncoder").stream().filter(log -> log.msg.endsWith(" bytes written"))
				.mapToLong(log -> Long.parseLong(log.msg.split(" ")[0])).sum(), file.length());
	}

	@Test
	public void nothingStartsWithoutAFile() {
		file.delete();
		assertTrue(file.mkdirs());
		try {
			recorder().startScreenCapture();
			assertFalse(ShadowMediaProjectionManager.answer(host, true));
		} finally {
			file.delete();
		}
	}

	private static long drainThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
				frame.getClassName().startsWith(MediaProjectionHandle.class.getName() + "$") && frame.getMethodName().equals("run")))
				.count();
	}
}
