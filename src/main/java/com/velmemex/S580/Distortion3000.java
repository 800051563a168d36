package com.velmemex.S580;

import android.graphics.Bitmap;

/**
 *
 * 活体检测
 *
 */
public class Distortion3000
{
	//加载distortion3000库
	static
	{
		// This loads the same library name as com.velmemex.Distortion3000, so both classes bind to
		// one native library.
		System.loadLibrary("distortion3000");
	}

	//加密
	public static native boolean encrypt(int PID, boolean LED);
	//初始化活体检测
	public static native boolean InitAB(int callback);
	//释放活体检测
	public static native void UninitAB();
	//活体检测
	public static native void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo);
	//将图像转换为Bitmap
	public static native void pixeltobmp(byte[] lppixel, Bitmap bmp);
}
