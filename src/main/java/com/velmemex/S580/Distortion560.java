package com.velmemex.S580;

public class Distortion560
{
	//加载distortion560库
	static
	{
		// This loads the same library name as com.velmemex.Distortion560, so both classes bind to
		// one native library.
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
