package com.lornevan.virtualdisplay.jni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilTest {

	private final JNIUtil jni = JNIUtil.getInstance();

	@Test
	public void framesHeartbeatAndCloseReachTheSink() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			long handle = jni.init("127.0.0.1", server.getLocalPort(), 320, 470, 1280, 720, 2, 20);
			Socket socket = server.accept();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			ByteBuffer heap = ByteBuffer.wrap(new byte[] { 9, 1, 2, 3 });
			heap.get();
			ByteBuffer direct = ByteBuffer.allocateDirect(2).put(new byte[] { 4, 5 });
			direct.flip();
			assertEquals(0, jni.sendMsg(handle, heap, heap.remaining(), 0, 2, 4, 1280, 720));
			assertEquals(20, jni.sendMsg(handle, direct, 2, 1, 1, 4, 16, 8)); // a raw frame: the free slots
			assertEquals(0, jni.heartbeat(handle));
			assertEquals(0, jni.close(handle, 1));

			assertArrayEquals(new int[] { 0, 320, 470, 1280, 720, 2, 20, 0 }, header(in));
			assertArrayEquals(new int[] { 1, 0, 2, 4, 1280, 720, 0, 3 }, header(in));
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readNBytes(3));
			assertArrayEquals(new int[] { 1, 1, 1, 4, 16, 8, 0, 2 }, header(in));
			assertArrayEquals(new byte[] { 4, 5 }, in.readNBytes(2));
			assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 0, 0 }, header(in));
			assertArrayEquals(new int[] { 3, 1, 0, 0, 0, 0, 0, 0 }, header(in));
			assertEquals(-1, in.read());
			assertEquals(1, heap.position()); // the caller's buffer is left as it was
		}
	}

	@Test
	public void unreachableSinkGivesTheFailureHandle() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		assertEquals(-1, jni.init("127.0.0.1", port, 320, 470, 1280, 720, 1, 20));
	}

	private static int[] header(DataInputStream in) throws Exception {
		int[] header = new int[8];
		for (int i = 0; i < header.length; i++) {
			header[i] = in.readInt();
		}
		return header;
	}
}
