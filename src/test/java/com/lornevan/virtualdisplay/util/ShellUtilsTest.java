package com.lornevan.virtualdisplay.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShellUtilsTest {

	@Test
	public void pipesAndLinesRunInOneShell() throws Exception {
		assertArrayEquals(new String[] { "root adb" },
				ShellUtils.execCommand("printf 'root adb\\nroot adbd x\\nsystem sh\\n' |  grep adb | grep -v adbd").successMsgStrs);
		// a later line reaches the program an earlier line started
		String[] lines = ShellUtils.execCommand(new String[] { "cat", "line for cat" }, 3000).successMsgStrs;
		assertEquals("line for cat", lines[0]);
		assertArrayEquals(new String[] { "/" },
				ShellUtils.execCommand(new String[] { "cd /", "pwd" }, false).successMsgStrs);
	}

	@Test
	public void timeoutStopsAHangingCommandAndKeepsItsOutput() throws Exception {
		long start = System.currentTimeMillis();
		String[] lines = ShellUtils.execCommand(new String[] { "echo started", "sleep 30", "echo never" }, 1000).successMsgStrs;
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals(Arrays.asList("started"), Arrays.asList(lines));
	}

	@Test
	public void cpuFollowsTheMachine() throws Exception {
		String machine = ShellUtils.execCommand("uname -m").successMsgStrs[0];
		assertEquals(machine.matches("i.86|x86_64"), CPUTool.checkIfCPUx86());
	}
}
