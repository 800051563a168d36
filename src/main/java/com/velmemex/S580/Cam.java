/*
 * Binds static camera-driver methods in the hongdacam native library, loaded at class
 * initialization; dqbuf copies a frame into a caller buffer, and qbuf hands a buffer back by
 * index.
 */
package com.velmemex.S580;

import android.graphics.Bitmap;

public class Cam
{
	//加载hongdacam库
	static
	{
		System.loadLibrary("hongdacam");
	}

	//打开摄像头驱动
	public static native int open(byte[] devName);
	//发出命令，启动摄像头DMA传输
	public static native int streamon();
	//停止摄像头DMA传输
	public static native int streamoff();
	//从内核缓冲区获取数据
	public static native int dqbuf(byte[] buffer);
	//返回数据至内核缓冲区
	public static native int qbuf(int index);
	//释放设备
	public static native int release();
	//初始化摄像头驱动
	public static native int init(int width, int height, int bufCount, int format);
	//将图像转换为Bitmap
	public static native void pixeltobmp(Bitmap bmp);

}
