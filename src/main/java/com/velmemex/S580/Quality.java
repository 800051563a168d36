package com.velmemex.S580;

public class Quality
{
	//加载quality库
	static
	{
		// This shares its library name with com.velmemex.Quality.
		System.loadLibrary("quality");
	}

	//获取图像得分
	public static native int GetQualityScore(byte[] image, byte[] score);
}
