package com.lornevan.virtualdisplay.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs command lines in one shell (bash where there is one, else sh; su for root): each line is
 * fed to the shell in order, then "exit", so later lines reach the programs that earlier ones
 * started. Error output goes to this process's own.
 */
public class ShellUtils {

	/** bash reads no further than the line it runs, as POSIX asks; dash reads ahead and keeps the rest. */
	private static final String SHELL = new File("/bin/bash").canExecute() ? "/bin/bash" : "sh";

	/** How long output is still read after the shell ends, for a daemon that kept the pipe open. */
	private static final long DRAIN_MS = 500;

	public static class CommandResult {
		/** The lines the commands printed; empty, never null, when the shell could not start. */
		public String[] successMsgStrs;

		public CommandResult(String[] successMsgStrs) {
			this.successMsgStrs = successMsgStrs;
		}
	}

	public static CommandResult execCommand(String command) {
		return execCommand(new String[] { command }, false);
	}

	public static CommandResult execCommand(String command, int timeout) throws IOException {
		return execCommand(new String[] { command }, timeout);
	}

	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		try {
			return run(commands, isRoot, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return new CommandResult(new String[0]);
		}
	}

	/**
	 * A shell still running after timeout milliseconds is stopped, with what it started, and what
	 * it printed so far is returned.
	 */
	public static CommandResult execCommand(String[] commands, int timeout) throws IOException {
		return run(commands, false, timeout);
	}

	private static CommandResult run(String[] commands, boolean isRoot, long timeout) throws IOException {
		Process process = new ProcessBuilder(isRoot ? "su" : SHELL)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final List<String> lines = new ArrayList<String>();
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (IOException e) {
					// the shell was stopped
				}
			}
		});
		readThread.setDaemon(true);
		readThread.start();
		try {
			OutputStream in = process.getOutputStream();
			for (String command : commands) {
				in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			}
			in.write("exit\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
			in.close();
		} catch (IOException e) {
			// the shell ended before reading every line
		}
		try {
			boolean ended = true;
			if (timeout > 0) {
				ended = process.waitFor(timeout, TimeUnit.MILLISECONDS);
			} else {
				process.waitFor();
			}
			if (!ended) {
				stop(process);
			}
			readThread.join(DRAIN_MS);
		} catch (InterruptedException e) {
			stop(process);
			Thread.currentThread().interrupt();
		}
		synchronized (lines) {
			return new CommandResult(lines.toArray(new String[0]));
		}
	}

	/** The shell goes first, so that it runs no further line once its running command ends. */
	private static void stop(Process process) {
		List<ProcessHandle> started = process.descendants().collect(Collectors.toList());
		process.destroy();
		started.forEach(ProcessHandle::destroy);
	}
}
