/*
 * Binds static methods of the fingerprint_id2 native library, loaded at class initialization;
 * results return as int codes plus caller-supplied arrays, such as the float score.
 */
package com.velmemex;

public class Fingerprint_id2
{

	//加载Fingerprint_id2库
	static
	{
		System.loadLibrary("fingerprint_id2");
	}

	//获取算法库版本
	public static native int FP_GetVersion(byte[] version);
	//算法库初始化
	public static native int FP_Begin();
	//算法库释放
	public static native int FP_End();
	//提取特征值
	public static native int FP_FeatureExtract(byte bufferID, byte charID, byte[] charBuffer, byte[] charLen);
	//比对特征值，返回得分
	public static native int FP_FeatureMatch(byte[] charBuffer1, byte[] charBuffer2, float[] score);

}
