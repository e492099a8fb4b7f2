package com.lornevan.virtualdisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import devicestub.ShadowMediaProjectionManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class H264ShareTest {

	@Test
	public void sendsEncoderOutputUntilStopped() throws Exception {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		VirtualDisplayPicHandleH264 handle = VirtualDisplayPicHandleH264.getInstance(host);
		List<Integer> results = new CopyOnWriteArrayList<>();
		host.forward = (requestCode, resultCode, data) -> results.add(handle.doActivityResult(requestCode, resultCode, data));
		try (Sink sink = new Sink(20057)) {
			handle.startScreenCapture("127.0.0.1");
			assertTrue(ShadowMediaProjectionManager.answer(host, true));
			assertEquals(Arrays.asList(0), results);
			int[] init = sink.next();
			assertArrayEquals(new int[] { 1280, 720, 2, 20 }, Arrays.copyOfRange(init, 3, 7));
			int[] frame = sink.next(1);
			assertArrayEquals(new int[] { 0, 2, 4, 1280, 720 }, Arrays.copyOfRange(frame, 1, 6));
			assertTrue(frame[7] > 0);
			handle.stopScreenCapture(1);
			assertEquals(1, sink.next(3)[1]);
		}
	}
}
