package com.lornevan.virtualdisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VirtualDisplayPicHandle handle;

	@Before
	public void setUp() {
		new File("/data/data/com.lornevan.virtualdisplay").mkdirs();
		handle = VirtualDisplayPicHandle.getInstatnce(Robolectric.buildActivity(HostActivity.class).setup().get());
	}

	@After
	public void stopHttpd() throws Exception {
		new ProcessBuilder("pkill", "-f", "httpd -p 1234").start().waitFor();
	}

	@Test
	public void servesTheFolderOnPort1234() throws Exception {
		byte[] video = { 0, 0, 0, 1, 103, 66 };
		Files.write(folder.newFile("clip.h264").toPath(), video);
		assertTrue(handle.startPlayVideo(folder.getRoot().getPath()));
		try (InputStream in = new URL("http://127.0.0.1:1234/clip.h264").openStream()) {
			assertArrayEquals(video, in.readAllBytes());
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFolderThrows() throws Exception {
		handle.startPlayVideo(new File(folder.getRoot(), "missing").getPath());
	}
}
