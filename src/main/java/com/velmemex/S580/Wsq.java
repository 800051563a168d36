/*
 * Binds static WSQ compress and decompress methods to the hongdawsq native library, loaded at
 * class initialization.
 */
package com.velmemex.S580;

public class Wsq
{
	//加载hongdawsq库
	static
	{
		System.loadLibrary("hongdawsq");
	}

	//将图像压缩为wsq格式
	public static native int DataCompressFromRAW(byte[] raw, int width, int height, int depth, byte[] wsq, Integer wsqLen, float bitrate);
	//将wsq格式还原为图像
	public static native int DataUnCompressToRAW(byte[] wsq, int wsqLen, byte[] raw, Integer rawLen);
}
