package com.lornevan.virtualdisplay;

public class Constants {
	/**版本*/
	public static final String VERSION  = "1.0.0.409";
	public static final String PREFERENCES_NAME    = "td_preferences";
	/**编码类型*/
	public static final int ENCODE_TYPE_SFC        = 1;
	public static final int ENCODE_TYPE_H264       = 2;
	
	/**
	 * These fields can change at runtime. rotate starts at -1 and APP_PROCESS_NAME starts empty.
	 */
	public static int  rotate = -1;
	public static String APP_PROCESS_NAME = ""; 
	
	
}
