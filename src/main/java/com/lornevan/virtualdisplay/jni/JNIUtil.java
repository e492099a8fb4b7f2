package com.lornevan.virtualdisplay.jni;

import android.util.Log;

import com.lornevan.virtualdisplay.VirtualDisplayPicHandle;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleH264;

public class JNIUtil {

	private static final String TAG = "=== JNIUtil ===";
    /**
     * Lazy singleton without locking. handle -1 means no open connection.
     */
    private static JNIUtil INSTANCE = null;
    private long handle = -1;
    private VirtualDisplayPicHandle virtualDisplayPicHandle;
    private VirtualDisplayPicHandleH264 virtualDisplayPicHandleh264;

    public static JNIUtil getInstance(){
        if (INSTANCE == null){
            INSTANCE = new JNIUtil();
        }
        return INSTANCE;
    }

	static {
		try {
			// A load failure is only logged. The native methods then throw UnsatisfiedLinkError
			// when called.
			System.loadLibrary("imi_jni");
			Log.i(TAG, "Load imi_jni native library success.");
		} catch (Throwable t) {
			Log.e(TAG, "Load imi_jni native library failed.", t);
		}
	}
	/**
	 * @param ip 对方IP
	 * @param port 端口
	 * @param surfaceWidth 屏幕宽
	 * @param surfaceHeight 屏幕高
	 * @param videoWidth 图片 宽
	 * @param videoHeight 图片 高
	 * @param videoProtocol 协议
	 * @param videoFps 视频帧率
	 * @return 返回句柄
	 */
	public native  long init(String ip, int port,
							 int surfaceWidth, int surfaceHeight,
							 int videoWidth, int videoHeight, int videoProtocol, int videoFps);

	/**
	 * @param mHandle 句柄
	 * @param data h264数据
	 * @param size H264数据大小
	 * @param media_type 媒体类型
	 * @param transport_type 传输类型
	 * @param codec_type 编码方式
	 * @param width 图片宽
	 * @param height 图片高
	 * @return 0成功 其他失败
	 */
	public native int sendMsg(long mHandle, Object data, int size, int media_type, int transport_type, int codec_type, int width, int height);

	/**
	 * 关闭JNI
	 * @param mHandle handle
	 * @param type 关闭类型
	 * @return 0成功
	 */
	public native int close(long mHandle, int type);

	/**
	 * 心跳
	 * @param mHandle 句柄
	 * @return 0成功
	 */
	public native int heartbeat(long mHandle);

	public void jniCallBack(final int type){
		Log.i("JNIUtil",
				"===virtualdisplay=jniCallBack:" + type + "--virtualDisplayPicHandleh264:-" + virtualDisplayPicHandleh264 + "-VirtualDisplayPicHandle:-" + virtualDisplayPicHandle);
		// Runs on a new thread, because sendExceptionMsg tears down capture and calls close
		// itself.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (virtualDisplayPicHandleh264 != null) {
					virtualDisplayPicHandleh264.sendExceptionMsg(type);
				}
				if (virtualDisplayPicHandle != null) {
					virtualDisplayPicHandle.sendExceptionMsg(type);
				}
			}
		}).start();
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle, VirtualDisplayPicHandle virtualDisplay) {
		this.handle = handle;
		this.virtualDisplayPicHandle = virtualDisplay;
		this.virtualDisplayPicHandleh264  =null;
	}

	/**
	 * Only one receiver is bound at a time. Setting one clears the other, so a callback reaches
	 * exactly one handler.
	 */
	public void setH264Handle(long handle, VirtualDisplayPicHandleH264 virtualDisplay) {
		this.handle = handle;
		this.virtualDisplayPicHandleh264 = virtualDisplay;
		this.virtualDisplayPicHandle = null;
	}
}
