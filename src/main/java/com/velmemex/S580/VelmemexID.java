/*
 * Binds one static ID-card reading method to the hongdaid native library.
 */
package com.velmemex.S580;

public class VelmemexID
{
	//加载hongdaid库
	static
	{
		System.loadLibrary("hongdaid");
	}

	//身份证读卡
	public static native int readID(byte[] buffer, int len);
}
