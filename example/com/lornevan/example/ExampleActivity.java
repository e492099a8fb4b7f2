package com.lornevan.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.lornevan.virtualdisplay.MediaProjectionHandle;
import com.lornevan.virtualdisplay.ScreenCaptureService;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandle;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleH264;
import com.lornevan.virtualdisplay.thread.ScanThread;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

import devicestub.ShadowMediaProjectionManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: creates the library's classes, drives one job, forwards the screen-capture
 * result to the handle that asked for it and prints what every call returns.
 */
public class ExampleActivity extends Activity {

	private String job = "";
	private VirtualDisplayPicHandle sfc;
	private VirtualDisplayPicHandleH264 h264;
	private MediaProjectionHandle recorder;

	private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			print("broadcast " + intent.getAction() + ", exception", intent.getStringExtra("exception"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(exceptionReceiver,
				new IntentFilter(VirtualDisplayPicHandle.VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION), RECEIVER_EXPORTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (job.equals("sfc")) {
			print("doActivityResult(" + requestCode + ", " + resultCode + ")", sfc.doActivityResult(requestCode, resultCode, data));
		} else if (job.equals("h264")) {
			print("doActivityResult(" + requestCode + ", " + resultCode + ")", h264.doActivityResult(requestCode, resultCode, data));
		} else if (job.equals("record")) {
			recorder.onActivityResult(requestCode, resultCode, data);
			print("onActivityResult(" + requestCode + ", " + resultCode + ")", "done");
		}
	}

	/** Runs one job: sfc, h264, record, serve or scan. */
	public void run(String job, String sink, String folder, int seconds, boolean grant) throws Exception {
		this.job = job;
		// the device path where the SFC handle puts busybox
		new File("/data/data/" + getApplicationInfo().processName).mkdirs();
		if (job.equals("sfc")) {
			sfc = VirtualDisplayPicHandle.getInstatnce(this);
			print("start(" + sink + ")", sfc.start(sink));
			answerCaptureRequest(grant);
			pump(seconds);
			print("stop(1)", sfc.stop(1));
		} else if (job.equals("h264")) {
			h264 = VirtualDisplayPicHandleH264.getInstance(this);
			h264.startScreenCapture(sink);
			print("startScreenCapture(" + sink + ")", "called");
			answerCaptureRequest(grant);
			pump(seconds);
			h264.stopScreenCapture(1);
			print("stopScreenCapture(1)", "called");
		} else if (job.equals("record")) {
			record(seconds, grant);
		} else if (job.equals("serve")) {
			sfc = VirtualDisplayPicHandle.getInstatnce(this);
			try {
				print("startPlayVideo(" + folder + ")", sfc.startPlayVideo(folder));
			} catch (FileNotFoundException e) {
				print("startPlayVideo(" + folder + ")", e);
			}
		} else if (job.equals("scan")) {
			// the SFC handle sets Constants.APP_PROCESS_NAME, the folder the agents are pushed from
			VirtualDisplayPicHandle.getInstatnce(this);
			ScanThread scan = ScanThread.getInstance();
			scan.start();
			print("ScanThread.start()", "called");
			pump(seconds);
			scan.stop();
			print("ScanThread.stop()", "called");
		} else {
			print("unknown job", job);
		}
	}

	private void record(int seconds, boolean grant) {
		new File("/sdcard").mkdirs();
		recorder = MediaProjectionHandle.getInstance(this);
		recorder.startScreenCapture();
		print("startScreenCapture()", "called");
		answerCaptureRequest(grant);
		File file = new File(Environment.getExternalStorageDirectory(), "video_encoded.H264");
		pump(seconds / 2);
		print(file + " bytes", file.length());
		Configuration landscape = new Configuration(getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		Robolectric.buildService(ScreenCaptureService.class).create().get().onConfigurationChanged(landscape);
		pump(seconds - seconds / 2);
		print("size after the configuration change", MediaProjectionHandle.sW + "x" + MediaProjectionHandle.sH);
		print(file + " bytes", file.length());
		recorder.stopScreenCapture();
		print("stopScreenCapture()", "called");
		recorder.saveMyBitmap("example", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		print("saveMyBitmap(example) bytes", new File("/sdcard/screenCapture/example.png").length());
	}

	private void answerCaptureRequest(boolean grant) {
		print("screen-capture request answered " + (grant ? "granted" : "refused"),
				ShadowMediaProjectionManager.answer(this, grant));
	}

	/** Lets the main thread deliver broadcasts for the given time. */
	private void pump(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private static void print(String call, Object result) {
		System.out.println("[example] " + call + " -> " + result);
	}
}
