/*
 * Mirrors the device screen through MediaProjection into an ImageReader surface and streams each
 * RGBA frame to a remote sink through a native JNIUtil handle. start() leads to
 * startScreenSharing, which binds the reader and, when no projection exists yet, launches the
 * capture-permission activity; doActivityResult must then receive that result to create the
 * virtual display. Frames arrive on a background handler thread, where the listener opens the
 * native session on the first frame, sends heartbeats and frames, and throttles by native buffer
 * use. Failures broadcast an exception code and stop sharing; all state lives in one shared
 * singleton.
 */
package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lornevan.virtualdisplay.jni.JNIUtil;
import com.lornevan.virtualdisplay.util.CNative;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VirtualDisplayPicHandle implements DisplayPicHandle {

	private static final String TAG = "VirtualDisplayPicHandle";
	private static final int PERMISSION_CODE = 1;
	/**
	 * Action of the broadcast sent by sendExceptionMsg; its "exception" extra holds the numeric
	 * code as a string.
	 */
	public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";

	/**
	 * Default sink address, replaced by startScreenSharing before the native session is opened on
	 * the first frame.
	 */
	private String SinkIP = "192.168.43.1";
	private static final int SinkPort = 20057;// 显示器的接收端口
	private int mScreenDensity;

	private double displayRate = 1;
	private int fixedWidth = 1280;

	private int SFCQuality = 4;// 编码质量参数

	private MediaProjectionManager mProjectionManager;
	private SharedPreferences sharedPreferences;
	private int mDisplayWidth, mDisplayHeight;
	private int sourceWidth, sourceHeight;
	private int jNIWidth = 0, jNIHeight = 0;
	/**
	 * Passed to native init as the buffer size; sendMsg returns the free slots into
	 * jniBufferCapacityRemain, and the difference drives the per-frame delay.
	 */
	private int jniBufferCapacity = 20;
	private int jniBufferCapacityRemain = jniBufferCapacity;

	// 重连次数
	private int jniReconnectTimes = 10;
	private Activity mActivity;
	private boolean isDebug = false;
	private MediaProjection mMediaProjection;
	private VirtualDisplay mVirtualDisplay;
	private Surface mSurface;

	private Handler backgroundHandler = null;

	private static VirtualDisplayPicHandle instance;

	private int count = 0;
	private long nanoTime = 0;
	/**
	 * Time of the last heartbeat, compared against a 3000 ms interval in the frame listener.
	 */
	private long currentTime = System.currentTimeMillis();

	/**
	 * Lazy singleton without synchronization; the activity given on later calls is ignored once
	 * the instance exists.
	 */
	public static VirtualDisplayPicHandle getInstatnce(Activity activity) {
		if (instance == null) {
			instance = new VirtualDisplayPicHandle(activity);
		}
		return instance;
	}

	/**
	 * Copies busybox into the app data directory and makes it executable for startPlayVideo; an
	 * IOException is only logged and construction continues.
	 */
	private VirtualDisplayPicHandle(Activity activity) {
		mActivity = activity;
		Constants.APP_PROCESS_NAME = Common.getCurProcessName(activity);

		Log.i("Sigma-virtualdisplay",
				"Curren version : " + Constants.VERSION + ", process name : " + Constants.APP_PROCESS_NAME);
		try {
			CNative.copyFile("/data/data/" + Constants.APP_PROCESS_NAME, "busybox");
			File busyFile = new File("/data/data/" + Constants.APP_PROCESS_NAME + "/busybox");
			Common.chmodFile(busyFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		init();
	}

	// 设置宽高
	public void initWidthHeight() {
		// Preference defaults to 1; values other than 0, 1 or 2 keep the previous fixedWidth and
		// SFCQuality.
		int quality = sharedPreferences.getInt("quality", 1);
		// 设定显示 的 宽高
		if (quality == 0) {
			fixedWidth = 1920;
			SFCQuality = 2;
		} else if (quality == 1) {
			fixedWidth = 1080;
			SFCQuality = 4;
		} else if (quality == 2) {
			fixedWidth = 800;
			SFCQuality = 4;
		}

		DisplayMetrics metrics;
		Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);// 获取整个屏幕的信息
		mScreenDensity = metrics.densityDpi;// 屏幕密度

		Point point = new Point();
		defaultDisplay.getSize(point);// 得到当前屏幕分辨率
		sourceWidth = point.x;
		sourceHeight = point.y;

		if (fixedWidth > 0) {
			mDisplayWidth = fixedWidth;
			// The longer screen side is scaled to fixedWidth, e.g. 1080x2340 with fixedWidth 1080
			// gives rate 0.4615, height 498 aligned to 496 and width aligned to 1072.
			displayRate = point.x > point.y ? fixedWidth * 1.0 / point.x : fixedWidth * 1.0 / point.y;
			mDisplayHeight = point.x > point.y ? (int) (point.y * displayRate) : (int) (point.x * displayRate);
			// 宽高向下对齐到16的倍数
			mDisplayHeight = (mDisplayHeight >> 4) << 4;
			mDisplayWidth = (mDisplayWidth >> 4) << 4;
		} else {
			if (point.x > point.y) {
				mDisplayWidth = (int) (point.x * displayRate);
				mDisplayHeight = (int) (point.y * displayRate);
			} else {
				mDisplayWidth = (int) (point.y * displayRate);
				mDisplayHeight = (int) (point.x * displayRate);
			}
		}
		// These fixed values are the size the reader and virtual display actually use; only
		// mScreenDensity, displayRate and the source size survive from the code above.
		mDisplayWidth = 1280;
		mDisplayHeight = 720;
	}

	private void init() {
		sharedPreferences = mActivity.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (mProjectionManager != null) {
			return;
		}
		initWidthHeight();

		// The frame callbacks and virtual display callbacks both run on this thread's looper, so
		// the per-frame sleep never blocks the UI thread.
		HandlerThread handlerThread = new HandlerThread("LornevanSreenHandler");
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());
		mProjectionManager = (MediaProjectionManager) mActivity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

	}

	private JNIUtil jniUtil = JNIUtil.getInstance();

	/**
	 * Reuses any existing handle other than -1, rebinding it to this object; otherwise opens a
	 * session with the sink address, source and frame sizes. An exception yields -1, and callers
	 * also treat 0 as failure.
	 */
	private long initJni(int width, int height) {
		showLog("1 initJni  handle : ");
		if (jniUtil.getHandle() != -1) {
			jniUtil.setHandle(jniUtil.getHandle(), this);
			return jniUtil.getHandle();
		}
		long handle = 0;

		try {
			handle = jniUtil.init(SinkIP, SinkPort, sourceWidth, sourceHeight, width, height, Constants.ENCODE_TYPE_SFC, jniBufferCapacity);
			jniUtil.setHandle(handle, this);
			showLog("initJni  handle : " + handle);
		} catch (Exception e) {
			e.printStackTrace();
			handle = -1;
		}
		return handle;
	}

	ImageReader mImageReaderM = null;

	/**
	 * Closes any previous reader first and replaces mSurface, which createVirtualDisplay reads, so
	 * this must run before the display is created.
	 */
	public void bindImageReader() {
		if (mImageReaderM != null) {
			mImageReaderM.close();
			mImageReaderM = null;
		}
		mImageReaderM = ImageReader.newInstance(mDisplayWidth, mDisplayHeight, PixelFormat.RGBA_8888, 5);
		mSurface = mImageReaderM.getSurface();
		ImageAvailableListener listener = new ImageAvailableListener();
		mImageReaderM.setOnImageAvailableListener(listener, backgroundHandler);
	}

	private boolean runningStatus = false;

	public boolean getRunningStatus() {
		return this.runningStatus;
	}

	public void onDestroy() {
	}

	/**
	 * Returns -1 for another request code, -2 when capture is denied and 0 once the virtual
	 * display exists.
	 */
	public int doActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != PERMISSION_CODE) {
			runningStatus = false;
			return -1;
		}
		if (resultCode != Activity.RESULT_OK) {
			runningStatus = false;
			return -2;
		}
		mMediaProjection = mProjectionManager.getMediaProjection(resultCode, intent);
		mVirtualDisplay = createVirtualDisplay();
		runningStatus = true;
		return 0;
	}

	public void showLog(String msg) {
	}

	/**
	 * Zeroing the native frame size makes the next frame reopen the native session with the new
	 * sink address. It reports success while the permission dialog is still pending.
	 */
	private boolean startScreenSharing(String connectIp) {
		screenOrientationThread();
		showLog("start connect ip : " + connectIp);
		jNIHeight = 0;
		jNIWidth = 0;
		SinkIP = connectIp;
		if (mVirtualDisplay == null) {
			bindImageReader();
			if (mSurface == null)
				return false;

			if (mMediaProjection == null) {
				mActivity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
				runningStatus = true;
				return true;
			}
		}
		runningStatus = true;
		return true;
	}

	private void stopScreenSharing(int type) {
		stopScreen();
		closeJniUtil(type);
	}

	public void stopScreen() {
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}

		runningStatus = false;
	}

	/**
	 * Only stops capture; the native handle stays open.
	 */
	public void ReconnectJni(int type) {
		runningStatus = false;
		stopScreen();
	}

	/**
	 * Native close runs only for a valid handle, but the handle is reset to -1 in every case.
	 */
	private void closeJniUtil(int type) {
		if (jniUtil != null && jniUtil.getHandle() != -1) {
			jniUtil.close(jniUtil.getHandle(), type);
		}
		jniUtil.setHandle(-1, this);
	}

	private VirtualDisplay createVirtualDisplay() {
		// AUTO_MIRROR copies the default display into mSurface at the fixed size and current
		// density.
		return mMediaProjection.createVirtualDisplay("ScreenSharingDemo", mDisplayWidth, mDisplayHeight, mScreenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, backgroundHandler);
	}

	private Thread screenOrientationThread = null;

	/**
	 * Started once; the daemon polls orientation every second into Constants.rotate, which each
	 * sendMsg call reads, and swallows interrupts.
	 */
	private void screenOrientationThread() {
		if (screenOrientationThread != null)
			return;
		screenOrientationThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					Constants.rotate = Common.getScreenOrientation(mActivity);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		screenOrientationThread.setDaemon(true);
		screenOrientationThread.start();
	}

	int index = 0;

	private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

		/**
		 * A new listener, and so a new lock, is created on each bindImageReader call.
		 */
		final private Object mImageSyncObject = new Object();

		@Override
		public void onImageAvailable(ImageReader mImageReader) {
			synchronized (mImageSyncObject) {
				showLog("onImageAvailable...");
				// Takes the newest frame and drops older queued ones; null when none is ready.
				Image image = mImageReader.acquireLatestImage();
				if (image == null) {
					return;
				}
				Image.Plane plane = image.getPlanes()[0];

				ByteBuffer buffer = plane.getBuffer();
				if (jNIWidth == 0 || jNIHeight == 0) {
					int pixelStride = plane.getPixelStride();
					int rowStride = plane.getRowStride();
					// Native width includes the row padding, e.g. rowStride 5184, pixelStride 4
					// and width 1280 give 64 bytes, so 16 extra pixels and a width of 1296.
					int rowPadding = rowStride - pixelStride * mDisplayWidth;

					jNIWidth = mDisplayWidth + rowPadding / pixelStride;
					jNIHeight = mDisplayHeight;

					long result = initJni(jNIWidth, jNIHeight);
					if (result == 0 || result == -1) {
						image.close();
						runningStatus = false;
						sendExceptionMsg(result);
						return;
					}
					jniUtil.setHandle(result, VirtualDisplayPicHandle.this);
				}
				// Heartbeats go out at least 3 seconds apart whenever the handle is valid, even if
				// sending is paused.
				if ((System.currentTimeMillis() - currentTime) >= 3000) {
					currentTime = System.currentTimeMillis();
					if (jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1)
						jniUtil.heartbeat(jniUtil.getHandle());
				}
				// When nothing is sent, jniBufferCapacityRemain keeps its previous value, so the
				// checks below act on the last result.
				if (runningStatus)
					if (jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1)
						jniBufferCapacityRemain = jniUtil.sendMsg(jniUtil.getHandle(),
								buffer, buffer.remaining(), Constants.rotate, Constants.ENCODE_TYPE_SFC, SFCQuality, jNIWidth, jNIHeight);

				// A successful send returns the free buffer slots. A negative result is broadcast,
				// and sendExceptionMsg also stops sharing; -1 is reported as -10.
				if (jniBufferCapacityRemain < 0) {
					if (jniBufferCapacityRemain == -1) {
						jniBufferCapacityRemain = -10;
					}
					sendExceptionMsg(jniBufferCapacityRemain);
				}
				showLog("send msg...result:" + jniBufferCapacityRemain);
				// 发送失败时重新连接
				if (jniBufferCapacityRemain < 0) {
					closeJniUtil(1);
					initJni(jNIWidth, jNIHeight);
				}

				int delay = 0;
				try {
					// Delay grows with the square of used slots, e.g. 20 capacity and 17 free give
					// 9 ms; a remain of -10 gives 30 used and 900 ms.
					int used = (jniBufferCapacity - jniBufferCapacityRemain);
					if (isDebug)
						Log.i(TAG, "use:" + used + ",remain:" + jniBufferCapacityRemain);
					delay = used * used;
					Thread.sleep(delay);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (isDebug)
					saveBufferToFile(plane, buffer);

				// Closing returns the image to the reader, which holds at most five at once.
				image.close();
			}
		}

		@SuppressLint("SdCardPath")
		private void saveBufferToFile(Image.Plane plane, ByteBuffer buffer) {
			int pixelStride = plane.getPixelStride();
			int rowStride = plane.getRowStride();
			int rowPadding = rowStride - pixelStride * mDisplayWidth;

			Bitmap bitmap = Bitmap.createBitmap(mDisplayWidth + rowPadding / pixelStride,
					mDisplayHeight, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);

			String file = "/sdcard/navy/myscreen";
			file += count++;
			file += ".jpg";

			if (bitmap != null) {
				try {
					File fileImage = new File(file);
					if (!fileImage.exists()) {
						fileImage.createNewFile();
					}
					FileOutputStream out = new FileOutputStream(fileImage);
					if (out != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Debug timing start, kept in the shared nanoTime field for markEndNanoTime.
		 */
		private void markStartNanoTime() {
			if (isDebug)
				nanoTime = System.nanoTime();
		}

		/**
		 * Logs the milliseconds since the last markStartNanoTime when debugging.
		 */
		private void markEndNanoTime(String info) {
			if (isDebug) {
				long costTime = (System.nanoTime() - nanoTime) / (1000 * 1000);
				Log.i(TAG, info + " cost: " + costTime + " ms");
			}
		}
	}

	@Override
	public boolean start(String connectIP) throws RuntimeException {
		int version = Common.getSDKVersion();
		if (version < 21) {// Android 5.0.0 21
			sendExceptionMsg(-12);
			throw new RuntimeException("Not supported version " + version);
		}
		return startScreenSharing(connectIP);
	}

	@Override
	public boolean stop(int type) {
		stopScreenSharing(type);
		return true;
	}

	@Override
	public boolean startPlayVideo(String filePath) throws FileNotFoundException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException("File [" + filePath + "] is not found!");
		}
		ShellUtils.execCommand("/data/data/" + Constants.APP_PROCESS_NAME
				+ "/busybox httpd -p 1234 -h " + shellQuote(filePath));
		return true;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'', e.g. a'b becomes
	 * 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Code 4 stops with native close type 0 and every other code with type 1; sharing stops before
	 * the broadcast is sent.
	 */
	public void sendExceptionMsg(long type) {
		if (type == 4)
			stop(0);
		else
			stop(1);
		Intent serviceIntent = new Intent(VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION);
		serviceIntent.putExtra("exception", "" + type);
		mActivity.sendBroadcast(serviceIntent);
	}

}
