package com.lornevan.virtualdisplay.util;

import java.util.Locale;

public class CPUTool {

	/**
	 * True when the CPU this runs on is x86 (32 or 64 bit), as the running VM reports it:
	 * "x86", "i686", "x86_64" or "amd64". Arm gives "aarch64" or "armv7l".
	 */
	public static boolean checkIfCPUx86() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		return arch.contains("86") || arch.equals("amd64");
	}
}
