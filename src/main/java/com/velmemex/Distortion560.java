/*
 * Binds static liveness-detection methods to the distortion560 native library, loaded at class
 * initialization; unlike Distortion3000 it has no pixel-to-Bitmap conversion.
 */
package com.velmemex;

public class Distortion560
{

	//加载Distortion560库
	static
	{
		System.loadLibrary("distortion560");
	}

	//加密
	public static native boolean encrypt(int PID, boolean LED);
	//初始化活体检测
	public static native boolean InitAB(int callback);
	//释放活体检测
	public static native void UninitAB();
	//活体检测
	public static native void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo);


}
