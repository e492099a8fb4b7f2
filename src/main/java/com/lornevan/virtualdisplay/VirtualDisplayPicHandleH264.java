/*
 * Captures the screen into a hardware H.264 encoder and hands each encoded buffer to a native
 * transport through JNIUtil. startScreenCapture builds the 1280x720 encoder and opens or reuses a
 * native handle. It then reuses a MediaProjection, builds one from a stored result code and
 * Intent, or asks the user, whose answer arrives through doActivityResult. setUpVirtualDisplay
 * mirrors the screen onto the encoder's input surface and starts a daemon thread that calls
 * offerEncoder while the volatile stop flag is false. Send failures and native callbacks go to
 * sendExceptionMsg, which tears capture down and broadcasts the code.
 */
package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.lornevan.virtualdisplay.jni.JNIUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 基于MediaCodec H264编码的屏幕采集类
 */
public class VirtualDisplayPicHandleH264 {
	private static final String TAG = "==VirtualDisplayPicHandleH264==";
	/**
	 * Created on the first getInstance call; later calls ignore their Activity argument.
	 */
	private static VirtualDisplayPicHandleH264 singleProjection;
	private MediaProjection projection;
	private MediaProjectionManager manager;
	private int screenDensity;
	private int mresultCode;// 投屏回传参数
	private Intent mIntent;
	private Activity mactivity;
	private String ip = "192.168.43.1";
	private Thread threadSendData;

	public static VirtualDisplayPicHandleH264 getInstance(Activity activity) {
		if (singleProjection == null) {
			singleProjection = new VirtualDisplayPicHandleH264(activity);
		}
		return singleProjection;
	}

	/**
	 * Starts true so the capture thread exits at once until startScreenCapture or doActivityResult
	 * clears it; volatile because the capture thread reads it while other threads set it.
	 */
	private volatile boolean stop = true;
	public int sW, sH;// 屏幕宽高
	/**
	 * The encoded size is passed to the encoder, the virtual display and every sendMsg call, which
	 * keeps all three in step.
	 */
	private int eW = 1280;
	private int eH = 720;
	private Surface mSurface;
	private MediaCodec mediaCodec;
	private Thread scaptureThread;
	private VirtualDisplay display;
	private ByteBuffer[] outputBuffers;
	private ByteBuffer outputBuffer;
	private MediaCodec.BufferInfo bufferInfo;
	private int outputBufferIndex;
	/**
	 * Time of the last heartbeat; offerEncoder sends the next one once 3000 ms have passed.
	 */
	private long currentTime = System.currentTimeMillis();
	/**
	 * Keeps the last native result, so a pass with no usable handle re-checks the previous value.
	 */
	private int sendMsgReturn;
	private JNIUtil jniUtil = JNIUtil.getInstance();
	public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";
	private long start = 0;
	private long end = 0;

	// 构造方法
	private VirtualDisplayPicHandleH264(Activity activity) {
		// 获得屏幕宽高及像素密度
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		screenDensity = dm.densityDpi;
		mactivity = activity;
		// 创建mediaProjectionManager对象
		manager = (MediaProjectionManager) activity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	}

	// 启动MediaCodec硬件编码
	public void AvcEncoder(int w, int h) {
		try {
			// 1、创建mediaCodec硬编码对象
			mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
			// 1024*1024*4 = 4194304 bits per second, with a key frame requested every 1 second.
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1024 * 1024 * 4);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
			// COLOR_FormatSurface makes the encoder read frames from a Surface, so
			// createInputSurface must run after configure and before start.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mSurface = mediaCodec.createInputSurface();
			mediaCodec.start();// 启动mediaCodec编码器，使它进入等待输入流状态

			// Fetched once after start; offerEncoder indexes this array with each dequeued buffer
			// index.
			outputBuffers = mediaCodec.getOutputBuffers();//编码器缓冲区中的数据
			bufferInfo = new MediaCodec.BufferInfo();
		} catch (IOException e) {
			// 如果创建失败，打印异常信息
			e.printStackTrace();
		}
	}

	public Intent getmIntent() {
		return mIntent;
	}

	public int getMresultCode() {
		return mresultCode;
	}

	// 从编码器取出数据并发送，定时发送心跳
	public void offerEncoder() {
		try {
			// Checked on every pass before dequeuing, so heartbeats still go out when no frames
			// arrive, but only for a handle that is neither 0 nor -1.
			if (System.currentTimeMillis() - currentTime >= 3000) {
				currentTime = System.currentTimeMillis();
				if (jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1){
					jniUtil.heartbeat(jniUtil.getHandle());
				}
			}
			// Waits up to 16000 microseconds for the first buffer; a negative index skips the loop
			// and the capture thread simply calls again.
			outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 16000);

			while (outputBufferIndex >= 0) {
				outputBuffer = outputBuffers[outputBufferIndex];
				if (jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1){
					sendMsgReturn = jniUtil.sendMsg(jniUtil.getHandle(), outputBuffer, bufferInfo.size, 0, Constants.ENCODE_TYPE_H264, 4, eW, eH);
				}
				// Any non-zero result stops capture and is broadcast; a native -1 is reported as
				// -10.
				if (sendMsgReturn != 0) {
					if (sendMsgReturn == -1){
						sendMsgReturn = -10;
					}
					sendExceptionMsg(sendMsgReturn);
				}

				// The buffer goes back to the encoder whatever the send result; the rest are
				// drained with a zero timeout so the loop ends as soon as none are ready.
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setmIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}

	// 设置屏幕录像回传参数
	public void setMresultCode(int mresultCode) {
		this.mresultCode = mresultCode;
	}

	// 设置虚拟显示器
	public void setUpVirtualDisplay(MediaProjection mprojection) {
		projection = mprojection;
		System.out.println("-------" + projection);
		// With AUTO_MIRROR the screen is mirrored at eW x eH into mSurface, which AvcEncoder must
		// already have created.
		display = projection.createVirtualDisplay("screen-mirror", eW, eH, screenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface,
				new VirtualDisplay.Callback() {
					@Override
					public void onResumed() {
						super.onResumed();
					}
				}, null);
		// 启动编码线程
		scaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each offerEncoder call blocks up to 16 ms; the loop ends only when stop is true,
				// since the interrupt from the stop methods is not checked here.
				while (true) {
					if (!stop) {
						offerEncoder();
					} else {
						break;
					}
				}
			}
		});
		scaptureThread.setDaemon(true);
		scaptureThread.start();
	}

	// 开始编码
	public void startScreenCapture(String ip) {
		int sdkVersion = Common.getSDKVersion();
		// Below API level 21 screen projection is unavailable, so -12 is reported before anything
		// is created.
		if (sdkVersion < 21) {
			sendExceptionMsg(-12);
			return;
		}
		// 提前初始化编码器
		AvcEncoder(eW, eH);
		// 提前初始化jni
		long handle = initJni(eW, eH, ip);
		// -1, -2 and -22 count as failed init and are broadcast; any other value, including 0,
		// goes ahead.
		if (handle != -1 && handle != -2 && handle != -22){
			// 重设状态
			stop = false;
			if (projection != null) {
				setUpVirtualDisplay(projection);

			} else {
				// 判断是否已经获得录屏权限
				if (mresultCode != 0 && mIntent != null) {
					// A stored permission result avoids showing the consent dialog again.
					projection = manager.getMediaProjection(mresultCode, mIntent);
					setUpVirtualDisplay(projection);
				} else {
					// 获取录屏权限
					Intent captureIntent = manager.createScreenCaptureIntent();
					// 开始投屏申请
					mactivity.startActivityForResult(captureIntent, PERMISSION_CODE);
				}
			}
		}else {
			sendExceptionMsg(handle);
		}

	}

	private static final int PERMISSION_CODE = 1;

	/**
	 * Returns 0 once the projection starts, -1 for another request code and -2 when the user
	 * declines; both failures close the transport with type 1.
	 */
	public int doActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PERMISSION_CODE) {
			stop = true;
			stopScreenCapture(1);
			return -1;
		}
		if (resultCode != Activity.RESULT_OK) {
			stop = true;
			stopScreenCapture(1);
			return -2;
		}

		projection = manager.getMediaProjection(resultCode, data);
		// 建立虚拟屏幕
		setUpVirtualDisplay(projection);
		stop = false;
		return 0;
	}

	// 停止采集并关闭传输，type传给底层close
	public void stopScreenCapture(int type) {
		// The display is released first so it stops feeding the encoder surface before the codec
		// is stopped.
		if (display != null) {
			display.release();
		}
		stop = true;
		if (projection != null) {
			projection.stop();
			projection = null;
		}
		if (scaptureThread != null) {
			scaptureThread.interrupt();
		}
		// Exceptions from stopping or releasing the codec are caught so the native close below
		// still runs.
		try {
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A handle of -1 means no open transport; resetting it to -1 afterwards keeps a second
		// call from closing again.
		if (jniUtil != null && jniUtil.getHandle() != -1){
			// 通知底层，关闭传输
			jniUtil.close(jniUtil.getHandle(), type);
		}
		jniUtil.setH264Handle(-1, this);

	}

	/**
	 * Same teardown as stopScreenCapture, but the native transport stays open until closeJni.
	 */
	public void stopScreen() {
		if (display != null) {
			display.release();
		}
		stop = true;
		if (projection != null) {
			projection.stop();
			projection = null;
		}
		if (scaptureThread != null) {
			scaptureThread.interrupt();
		}
		try {
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
			}
		} catch (Exception e){
			e.printStackTrace();
		}

	}


	public void closeJni() {
		if (jniUtil != null && jniUtil.getHandle() != -1){
			//通知底层，关闭传输
			jniUtil.close(jniUtil.getHandle(), 1);
		}
		jniUtil.setH264Handle(-1, this);
	}

	// 初始化jni libc层
	private long initJni(int w, int h, String ip) {
		// An open handle is reused and this instance registered for its callbacks, so a restart
		// opens no second connection.
		if (jniUtil.getHandle() != -1){
			jniUtil.setH264Handle(jniUtil.getHandle(), this);
			return jniUtil.getHandle();
		}
		long handle = 0;
		try {
			Log.i(TAG, "=====jniUtil.init==========");
			// Port 20057, the H.264 protocol and 20 fps go to the native side. sW/sH is the real screen
			// size, and w/h is the encoded size.
			handle = jniUtil.init(ip, 20057, sW, sH, w, h, Constants.ENCODE_TYPE_H264, 20);
			jniUtil.setH264Handle(handle, this);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "连接错误");
			handle = -1;
		}
		return handle;
	}

	private Thread screenOrientationThread = null;

	/**
	 * Polls the orientation into Constants.rotate every second; the null check keeps it to one
	 * thread.
	 */
	private void screenOrientationThread() {
		if (screenOrientationThread != null) {
			return;
		}
		screenOrientationThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					Constants.rotate = Common.getScreenOrientation(mactivity);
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

	public void sendExceptionMsg(long exception) {
		// Every code leads to stopScreenCapture(1); the code then goes out as the string extra
		// "exception" on VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION.
		if (exception == 4){
			stopScreenCapture(1);
		}else {
			stopScreenCapture(1);
		}
		Intent intent = new Intent(VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION);
		intent.putExtra("exception", exception+"");
		mactivity.sendBroadcast(intent);
	}
}
