package com.lornevan.virtualdisplay;

import android.app.Activity;

import com.lornevan.virtualdisplay.jni.JNIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import devicestub.ShadowMediaProjectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SfcShareTest {

	private HostActivity host;
	private VirtualDisplayPicHandle handle;
	private final List<Integer> results = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		new File("/data/data/com.lornevan.virtualdisplay").mkdirs();
		ReflectionHelpers.setStaticField(VirtualDisplayPicHandle.class, "instance", null);
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		handle = VirtualDisplayPicHandle.getInstatnce(host);
		host.forward = (requestCode, resultCode, data) -> results.add(handle.doActivityResult(requestCode, resultCode, data));
	}

	private void startGranted() {
		assertTrue(handle.start("127.0.0.1"));
		assertTrue(ShadowMediaProjectionManager.answer(host, true));
		assertEquals(Arrays.asList(0), results);
	}

	@Test
	public void sharesFramesAndHeartbeatsUntilStopped() throws Exception {
		try (Sink sink = new Sink(20057)) {
			startGranted();
			int[] init = sink.next();
			assertEquals(0, init[0]);
			assertEquals(1, init[5]);
			int[] frame = sink.next();
			assertEquals(1, frame[0]);
			assertEquals(720, frame[5]);
			assertEquals(frame[4] * frame[5] * 4, frame[7]);
			sink.next(2);
			assertTrue(handle.stop(1));
			assertEquals(1, sink.next(3)[1]);
		}
	}

	@Test
	public void sinkEvent4StopsWithCloseType0AndIsBroadcast() throws Exception {
		try (Sink sink = new Sink(20057)) {
			startGranted();
			sink.next(1);
			JNIUtil.getInstance().jniCallBack(4);
			assertEquals(0, sink.next(3)[1]);
			host.until(() -> host.exceptions.contains("4"));
			assertFalse(handle.getRunningStatus());
		}
	}

	@Test
	public void unreachableSinkIsBroadcastAndStopsSharing() throws Exception {
		startGranted();
		host.until(() -> host.exceptions.contains("-1"));
		assertFalse(handle.getRunningStatus());
	}

	@Test
	public void refusedGrantAndOtherRequestCodes() {
		assertEquals(-1, handle.doActivityResult(2, Activity.RESULT_OK, null));
		assertTrue(handle.start("127.0.0.1"));
		assertTrue(ShadowMediaProjectionManager.answer(host, false));
		assertEquals(Arrays.asList(-2), results);
		assertFalse(handle.getRunningStatus());
	}
}
