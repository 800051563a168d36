/*
 * Binds one static image-scoring method to the quality native library.
 */
package com.velmemex;

public class Quality
{

	//加载Quality库
	static
	{
		System.loadLibrary("quality");
	}

	//获取图像得分
	public static native int GetQualityScore(byte[] image, byte[] score);

}
