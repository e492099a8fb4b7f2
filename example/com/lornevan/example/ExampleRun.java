package com.lornevan.example;

import com.lornevan.virtualdisplay.util.CPUTool;
import com.lornevan.virtualdisplay.util.ShellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the example under Robolectric, the Android host here. Not a test: it asserts nothing.
 * Its input comes as system properties: job, sink, folder, seconds, grant, and for the scan
 * phone.sdk and phone.state (device, unauthorized, or absent for no phone).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String job = System.getProperty("job", "sfc");
		if (job.equals("scan")) {
			attachPhone(System.getProperty("phone.sdk", "28"), System.getProperty("phone.state", "device"));
		}
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		activity.run(job, System.getProperty("sink", "127.0.0.1"), System.getProperty("folder", "."),
				Integer.parseInt(System.getProperty("seconds", "5")), !System.getProperty("grant", "yes").equals("no"));
	}

	/**
	 * Plugs the phone stand-in in (or leaves it out, for state "absent") and puts the agent
	 * binaries the app ships where ScanThread pushes them from: process/5.0/x86|arm/.
	 */
	static void attachPhone(String sdk, String state) throws Exception {
		ShellUtils.execCommand(state.equals("absent") ? "phone detach" : "phone attach EXAMPLE0001 " + sdk + " " + state);
		Path agents = Files.createDirectories(Paths.get("com.lornevan.virtualdisplay/5.0", CPUTool.checkIfCPUx86() ? "x86" : "arm"));
		for (String name : new String[] { "mobileagent", "mobileagent_pie" }) {
			Files.copy(Paths.get(System.getProperty("stubs.dir"), "mobileagent"), agents.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
