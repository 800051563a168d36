/*
 * Binds static methods to the distortion3000 native library, loaded at class initialization; no
 * Java state is kept, so liveness setup, release and image checks run natively.
 */
package com.velmemex;

import android.graphics.Bitmap;

/**
 *
 * 活体检测
 *
 */
public class Distortion3000
{

	//加载Distortion3000库
	static
	{
		System.loadLibrary("distortion3000");
	}

	//加密
	public static native boolean encrypt(int PID, boolean LED);
	//初始化活体检测
	public static native boolean InitAB(int callback);
	//释放活体检测
	public static native void UninitAB();
	//活体检测
	public static native void ReviseImgDat(byte[] Image8, byte Distortion[], int Score, int ImageNo);
	//将photo转换为Bitmap
	public static native void pixeltobmp(byte[] lppixel, Bitmap bmp);

}
