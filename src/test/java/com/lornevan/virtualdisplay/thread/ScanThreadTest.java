package com.lornevan.virtualdisplay.thread;

import com.lornevan.virtualdisplay.Constants;
import com.lornevan.virtualdisplay.HostActivity;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandle;
import com.lornevan.virtualdisplay.util.CPUTool;
import com.lornevan.virtualdisplay.util.ShellUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Finding a phone on adb and deploying the agent, against the phone, adb and agent stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ScanThreadTest {

	private final ScanThread scan = ScanThread.getInstance();

	/** Attaches a phone and puts the agents the app ships where the scan pushes them from. */
	private void attach(String serial, int sdk, String state) throws Exception {
		new File("/data/data/com.lornevan.virtualdisplay").mkdirs();
		VirtualDisplayPicHandle.getInstatnce(Robolectric.buildActivity(HostActivity.class).setup().get());
		ShellUtils.execCommand("phone attach " + serial + " " + sdk + " " + state);
		Path agents = Files.createDirectories(Paths.get(Constants.APP_PROCESS_NAME, "5.0", CPUTool.checkIfCPUx86() ? "x86" : "arm"));
		for (String name : new String[] { "mobileagent", "mobileagent_pie" }) {
			Files.copy(Paths.get(System.getProperty("stubs.dir"), "mobileagent"), agents.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The ps line of the running agent of that name, waiting up to 15 s for it. */
	private static String agent(String serial, String name) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			for (String line : ShellUtils.execCommand("adb -s " + serial + " shell ps").successMsgStrs) {
				if (line.endsWith("/data/local/tmp/imi/" + name)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@After
	public void tearDown() throws Exception {
		scan.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ScanThread")) {
				thread.join();
			}
		}
		ShellUtils.execCommand("pkill -f /data/local/tmp/imi/");
	}

	@Test
	public void deploysAndStartsTheAgentOnceForAPhone() throws Exception {
		attach("SCAN0001", 28, "device");
		scan.start();
		String started = agent("SCAN0001", "mobileagent_pie");
		assertNotNull(started);
		Thread.sleep(2500);
		assertEquals(started, agent("SCAN0001", "mobileagent_pie"));
	}

	@Test
	public void sdk19GetsMobileagentAndAnOldAgentIsKilledByItsPid() throws Exception {
		attach("SCAN0002", 19, "device");
		Process old = new ProcessBuilder("perl", "-e", "$0 = '/data/local/tmp/imi/mobileagent_pie'; sleep 60").start();
		scan.start();
		assertNotNull(agent("SCAN0002", "mobileagent"));
		assertFalse(old.isAlive());
	}

	@Test
	public void unauthorizedPhoneGetsNothing() throws Exception {
		attach("SCAN0003", 28, "unauthorized");
		scan.start();
		Thread.sleep(3000);
		assertFalse(new File(System.getenv("ADB_PHONE"), "data/local/tmp/imi").exists());
	}
}
