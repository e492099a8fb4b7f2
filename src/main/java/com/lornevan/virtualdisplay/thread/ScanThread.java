/*
 * Runs a background loop that, after each `interval` wait, uses shell and adb commands to check
 * for a root-owned host adb process, find the first attached non-emulator device, and deploy and
 * start an agent binary on it. `start`, `stop` and `suspend` control the single worker thread
 * through `myThread` and `threadSuspended`. `deal` sets the shared `serialNumber` that every adb
 * command string is built from. It remembers a successfully started device in `current_device` so
 * later scans skip it. Starting an agent first asks any running one to exit over a forwarded
 * socket, then escalates kill signals, picks a binary by SDK level, and confirms the launch
 * through `ps`.
 */
package com.lornevan.virtualdisplay.thread;

import android.util.Log;

import com.lornevan.virtualdisplay.Constants;
import com.lornevan.virtualdisplay.util.CPUTool;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class ScanThread implements Runnable {
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static ScanThread INSTANCE = null;
	final String TAG = "=ScanThread=";
	// 扫描间隔，毫秒（millisecond）
	private long interval = 1000;
	/**
	* 线程类
	*/
	private Thread myThread;
	/**
	* 线程暂停标志
	*/
	private volatile boolean threadSuspended;
	/**
	 * 控制设备序列号
	 */
	private String serialNumber = "";
	/**
	 * 扫描获取到的设备序列号
	 */
	private String scanSerialNumber = "";
	/**
	 * 命令执行超时时间
	 */
	private static int timeOut = 3000;

	/**
	 * Lazily builds the shared instance with no locking.
	 */
	public static ScanThread getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ScanThread();
		}
		return INSTANCE;
	}

	/**
	* 按指定间隔周期一次的扫描设备与部署
	*/
	public void start() {
		// current_device is not reset here, so a device deployed before a restart is still skipped
		// by deal.
		threadSuspended = false;
		myThread = new Thread(this, "ScanThread");
		myThread.start();
		scanSerialNumber = "";
		serialNumber = "";
	}

	/**
	* 扫描设备与部署线程执行体
	*/
	public void run() {
		Thread thisThread = Thread.currentThread();
		// The loop ends once stop sets myThread to null or a later start replaces it with a new
		// thread.
		while (myThread == thisThread) {
			try {
				// 每隔interval毫秒扫描一次
				Thread.sleep(interval);

				deal();

				// The pause is checked after each deal; wait() returns when suspend clears the
				// flag and calls notify. Each check re-tests myThread so a stopped thread never
				// parks.
				if (threadSuspended && myThread == thisThread) {
					synchronized (this) {
						while (threadSuspended && myThread == thisThread) {
							wait();
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruption during sleep or wait is only logged; the loop condition then
				// decides whether the thread exits.
				Log.e(TAG, thisThread.getName() + " is interrupted by InterruptedException.", e);
			}
		}
	}

	/**
	* 停止扫描设备与部署
	*/
	@SuppressWarnings("deprecation")
	public void stop() {
		// Nothing was started, so there is nothing to stop.
		if (myThread == null) {
			return;
        }
		// 切换挂起状态，随后中断线程
		this.suspend();
		
		// suspend toggles the flag, so stopping an already paused scanner unpauses and notifies
		// it. myThread is cleared before the interrupt so the woken thread fails the loop test.
		Thread moribund = myThread;
		myThread = null;
		moribund.interrupt();
	}

	/**
	* 挂起/唤醒执行扫描设备与部署的线程
	*/
	public synchronized void suspend() {
		// Each call flips the state; only the resume direction wakes the waiting worker.
		threadSuspended = !threadSuspended;
		if (!threadSuspended) {
			notify();
		}
	}
	
	/**
	 * 当前已经处理完成的设备
	 */
	private String current_device = "";
	/**
	 * 开始进行设备处理
	 */
	@SuppressWarnings("deprecation")
	private void deal() {
		// 第一步 : 检测adb是否是root权限
		boolean flag = checkADBRoot();
		if (!flag) {
			Log.i(TAG, "adb is not root");
			return;
		}
		// 第二步 : 扫描设备
		scanSerialNumber = scanDevice();
		// Both serial fields hold the same value from here on; pushFile reads scanSerialNumber
		// while the other adb commands read serialNumber.
		serialNumber = scanSerialNumber;
		if (serialNumber.equals("")) {
			current_device = "";
			Log.i(TAG, "Scan devices result is null");
			return;
		} else {
			// The same serial as the last successful start means nothing is redeployed until the
			// device disappears or another one appears first.
			if (serialNumber.equals(current_device)) {
				Log.i(TAG, "device is deal");
				return;
			} else {
				current_device = "";
			}
		}
		// 第三步 : 部署并启动进程
		// -- 第一步 : 推送文件
		boolean checkIfCPUx86 = CPUTool.checkIfCPUx86();
		pushFile(checkIfCPUx86);
		// -- 第二步 : 启动C进程
		flag = startCprocess();
		// current_device is set only on success, so a failed start is retried on the next scan.
		if (flag) {
			current_device = scanSerialNumber;
		}
	}

	/**
	 * 启动C进程
	 */
	private boolean startCprocess() {
		// Stops a previously running agent without su; an IOException from it is ignored.
		try {
			// 杀死C进程
			cleanCProcess(false);
		} catch (IOException e) {
		}
		boolean flag = false;
		String remoteSDKV = "";
		try {
			if (remoteSDKV.equals("")) {
				remoteSDKV = getSystemParam("ro.build.version.sdk");
			}
			int count = 0;
			// If build.prop gave no value, retries up to three more times with 200 ms between
			// reads.
			while (count++ < 3 && remoteSDKV.equals("")) {
				remoteSDKV = getSystemParam("ro.build.version.sdk");
				Thread.sleep(200);
			}
			Log.i(TAG, "scan device [" + serialNumber + "] remote sdk version : " + remoteSDKV);
			try {
				// A non-numeric SDK value aborts with false, leaving current_device unchanged.
				Integer.parseInt(remoteSDKV);
			} catch (Exception e) {
				Log.i(TAG, "get sdk version error ,", e);
				return false;
			}
			// SDK 19 及以下
			String agentName = "mobileagent";
			// For example, an SDK value of "28" selects mobileagent_pie and "19" selects
			// mobileagent.
			if (Integer.parseInt(remoteSDKV) > 19) {
				// SDK 19 以上
				agentName = "mobileagent_pie";
			}
			// -- 第一步 : 启动C进程
			runCProcessThread("/data/local/tmp/imi/" + agentName + "&");
			// -- 第二步 : 判断C进程是成功运行
			flag = getRunStatus("/data/local/tmp/imi/" + agentName);
		} catch (Exception e) {
			Log.i(TAG, "start c process error ", e);
			e.printStackTrace();
		}
		Log.i(TAG, "scan device [" + serialNumber + "] ,start c process result : " + flag);
		return flag;
	}

	/**
	 * 判断c进程是否运行(true : 在进程列表中，false ： 不在进程列表中)
	 */
	public boolean getRunStatus(String processName) {
		String[] command = new String[1];
		command[0] = "adb -s " + serialNumber + " shell ps ";
		String[] successMsgStrs = ShellUtils.execCommand(command, false).successMsgStrs;
		boolean flag = false;
		// Substring match on each ps line; true at the first line containing the path.
		for (String line : successMsgStrs) {
			if (line.contains(processName)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private Thread runCThread = null;
	/**
	 * 启动C进程线程
	 */
	public void runCProcessThread(final String agentPath) {
		// Any earlier launcher thread is interrupted and dropped before a new one is created.
		if (runCThread != null) {
			try {
				runCThread.interrupt();
			} catch (Exception e) {

			}
			runCThread = null;
		}
		// The agent command runs on its own daemon thread under the timeOut limit. The scan thread
		// only waits a fixed 1000 ms before getRunStatus checks ps.
		runCThread = new Thread() {
			public void run() {
				String[] successMsgStrs2 = new String[0];
				try {
					String[] command = new String[1];
					command[0] = "adb -s " + serialNumber + " shell " + agentPath + "&";
					successMsgStrs2 = ShellUtils.execCommand(command, timeOut).successMsgStrs;
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "scan device [" + serialNumber + "] ,start c process result : " + Arrays.toString(successMsgStrs2));
				// Clears the field once the command returns.
				runCThread = null;
			}
		};
		runCThread.setDaemon(true);
		runCThread.start();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 获取系统参数
	 */
	public synchronized String getSystemParam(String param) {
		String resultParam = "";
		String[] command = new String[1];
		command[0] = "adb -s " + serialNumber + "  shell cat /system/build.prop ";
		String[] successMsgStrs = ShellUtils.execCommand(command, false).successMsgStrs;
		if (successMsgStrs != null && successMsgStrs.length > 0) {
			for (String line : successMsgStrs) {
				// Every matching line overwrites the result, so the last line containing the text
				// wins. The value is the text after the first '=': "ro.build.version.sdk=28" gives
				// "28".
				if (line.indexOf(param) != -1) {
					resultParam = line.split("=")[1].trim();
				}
			}
		}
		Log.i(TAG, "getSystemParam result:" + resultParam);
		return resultParam;
	}

	/**
	 * 推送文件到设备
	 */
	private boolean pushFile(boolean checkIfCPUx86) {
		// Creates the target folder, pushes the x86 or arm folder into it, and marks the files
		// executable. The command results are not checked, and the method returns true.
		ShellUtils.execCommand("adb -s " + scanSerialNumber + " shell mkdir /data/local/tmp/imi");
		ShellUtils.execCommand("adb -s " + scanSerialNumber + " push " + Constants.APP_PROCESS_NAME + "/5.0/" + (checkIfCPUx86 ? "x86" : "arm") + "/ /data/local/tmp/imi/");
		ShellUtils.execCommand("adb -s " + scanSerialNumber + " shell chmod 755 /data/local/tmp/imi/*");
		return true;
	}

	/**
	 * 检测adb是否是root权限
	 */
	private boolean checkADBRoot() {
		int cpuN = 0;
		boolean flag = false;
		String[] successMsgStrs = ShellUtils.execCommand("ps |  grep adb").successMsgStrs;
		for (String line : successMsgStrs) {
			// A match needs "adb" and "root" on the same line but not "adbd", and returns true at
			// the first such line.
			if (line.contains("adb") && line.contains("root") && !line.contains("adbd")) {
				flag = true;
				return flag;
			}
		}
		if (cpuN == 1 && flag) {
			return true;
		}
		return flag;
	}

	/**
	 * 扫描设备
	 */
	private String scanDevice() {
		String serialNumber = "";
		String[] resultStr = ShellUtils.execCommand("adb devices").successMsgStrs;
		for (String line : resultStr) {
			// The "List of devices attached" header contains "devices" and is skipped.
			// "ABC123\tdevice" yields "ABC123". Emulator lines are ignored, and only the first
			// matching device is used.
			if (line.indexOf("devices") == -1 && line.indexOf("device") != -1 && !line.contains("emulator")) {
				serialNumber = line.replace("device", "").trim();
				break;
			} else if (line.trim().indexOf("unauthorized") != -1) {
				Log.d(TAG, "scan device [" + line + "] status unauthorized ");
			} else if (line.trim().indexOf("offline") != -1) {
				Log.d(TAG, "scan device [" + line + "] status offline ");
			}
		}
		return serialNumber;
	}

	/**
	 * 清理C进程
	 * 
	 * @param checkRemoteSDKVersion
	 *            : true 时通过 su 执行 kill 命令
	 * @return C进程是否仍在运行
	 */
	private boolean cleanCProcess(boolean checkRemoteSDKVersion) throws IOException {
		// C进程定义的端口
		String cport = "16002";
		String[] command = new String[1];
		// Forwards local port 16002 to device port 6665, then connects locally and sends
		// "exit_ma". A failure there is only logged.
		command[0] = "adb -s " + serialNumber + "  forward tcp:" + cport + "  tcp:6665";
		String[] successMsgStrs = ShellUtils.execCommand(command, false).successMsgStrs;
		Socket s = null;
		try {
			s = new Socket("127.0.0.1", 16002);
			OutputStream outputStream = s.getOutputStream();
			outputStream.write("exit_ma".getBytes());
			outputStream.flush();
			Log.i(TAG, "scan device [" + serialNumber + "] ,socket clean C process success");
		} catch (Exception e) {
			// 发指令失败
			e.printStackTrace();
			Log.i(TAG, "scan device [" + serialNumber + "] ,socket clean C process failure", e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			s = null;
		}
		try {
			// Gives the agent 500 ms to exit before ps is checked.
			Thread.sleep(500);
		} catch (InterruptedException e) {

		}
		// 判断c进程是否还存活，如果仍存活，杀死进程
		String[] successMsgStrs2 = ShellUtils.execCommand(new String[] { "adb -s " + serialNumber + " shell ps | grep mobileagent" }, false).successMsgStrs;
		Log.i(TAG, "scan device [" + serialNumber + "] ,find C process results :" + Arrays.toString(successMsgStrs2));
		for (String line : successMsgStrs2) {
			// The count starts at 1 and rises with each non-empty field, so it reaches 3 on the
			// second field. The pid is taken from it only if it parses as an integer. For "shell
			// 1234  1 ...", "shell" makes 2 and "1234" makes 3.
			String[] fields = line.split(" ");
			Log.i(TAG, "scan device [" + serialNumber + "] ,command clean C process ,ps result :" + Arrays.toString(fields));
			int count = 1;
			for (String field : fields) {
				if (!field.trim().equals("")) {
					count++;
				} else {
					continue;
				}
				try {
					Integer.parseInt(field);
				} catch (Exception e) {
					// 不是pid
					continue;
				}
				if (count == 3) {
					// ps 输出中第二个非空字段为pid
					String[] command2;
					String pid = field;
					// Sends signal 12, then 15, then 9. Each later signal is sent only if
					// checkCProcess still finds the agent, and true adds a su step to the command.
					if (checkRemoteSDKVersion) {
						command2 = new String[3];
						command2[0] = "adb -s " + serialNumber + " shell";
						command2[1] = "su";
						command2[2] = "kill -12 " + pid;
						successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
					} else {
						command2 = new String[1];
						command2[0] = "adb -s " + serialNumber + " shell kill -12 " + pid;
						successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
					}
					Log.i(TAG, "scan device [" + serialNumber + "] ,command clean C process pid:[" + pid + "] result[12] : " + Arrays.toString(successMsgStrs));
					// C进程检测
					boolean checkCProcess = checkCProcess();
					if (checkCProcess) {
						if (checkRemoteSDKVersion) {
							command2 = new String[3];
							command2[0] = "adb  -s " + serialNumber + " shell";
							command2[1] = "su";
							command2[2] = "kill -15 " + pid;
							successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
						} else {
							command2 = new String[1];
							command2[0] = "adb -s " + serialNumber + " shell kill -15 " + pid;
							successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
						}
						Log.i(TAG, "scan device [" + serialNumber + "] ,command clean C process pid:[" + pid + "] result[15] : " + Arrays.toString(successMsgStrs));
						// C进程检测
						checkCProcess = checkCProcess();
						if (checkCProcess) {
							if (checkRemoteSDKVersion) {
								command2 = new String[3];
								command2[0] = "adb  -s " + serialNumber + " shell";
								command2[1] = "su";
								command2[2] = "kill -9 " + pid;
								successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
							} else {
								command2 = new String[1];
								command2[0] = "adb -s " + serialNumber + " shell kill -9 " + pid;
								successMsgStrs = ShellUtils.execCommand(command2, timeOut).successMsgStrs;
							}
							Log.i(TAG, "scan device [" + serialNumber + "] ,command clean C process pid:[" + pid + "] result[9] : " + Arrays.toString(successMsgStrs));
						}
					}
				}
			}
		}
		// C进程检测
		return checkCProcess();
	}

	/**
	 * 检测c进程是否运行
	 */
	public boolean checkCProcess() {
		// Because getRunStatus uses contains, this path also matches lines for mobileagent_pie.
		return getRunStatus("/data/local/tmp/imi/mobileagent");
	}

}
