package com.lornevan.virtualdisplay;

import java.io.FileNotFoundException;

/**
 * Capture backend: start with connectIP, stop with a type code, play a video file. Each call
 * reports success as a boolean.
 */
public interface DisplayPicHandle {

	/**
	 * 	当前机型开始获取屏幕数据
	 * @param connectIP
	 * @return 返回false则启动出错.
	 * @throws RuntimeException
	 */
	boolean start(String connectIP)throws RuntimeException;

	/**
	 * 停止获取
	 * @param type 停止类型
	 * @return
	 */
	boolean stop(int type);

	/**
	 * 播放视频
	 * @param videoFilePath
	 * @return
	 * @throws FileNotFoundException
	 */
	boolean startPlayVideo(String videoFilePath)throws FileNotFoundException;
}
