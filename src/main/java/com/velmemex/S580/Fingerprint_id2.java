package com.velmemex.S580;

public class Fingerprint_id2
{
	//加载fingerprint_id2库
	static
	{
		// This shares its library name with com.velmemex.Fingerprint_id2; both classes resolve
		// against one library.
		System.loadLibrary("fingerprint_id2");
	}

	//获取算法库版本
	public static native int FP_GetVersion(byte[] version);
	//算法库初始化
	public static native int FP_Begin();
	//算法库反初始化
	public static native int FP_End();
	//提取特征值
	public static native int FP_FeatureExtract(byte bufferID, byte charID, byte[] charBuffer, byte[] charLen);
	//比对特征值
	public static native int FP_FeatureMatch(byte[] charBuffer1, byte[] charBuffer2, float[] score);
}
