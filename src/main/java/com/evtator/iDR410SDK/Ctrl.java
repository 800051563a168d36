/*
 * Public wrappers pass the ctrl-jni native library's power-switching and device-model calls
 * through unchanged; the library loads once, when the class initializes.
 */
package com.evtator.iDR410SDK;

public class Ctrl
{

	//加载ctrl-jni库
	static
	{
		System.loadLibrary("ctrl-jni");
	}

	//开启模块电源
	private native int PowerOnScanner();
	//关闭模块电源
	private native int PowerOffScanner();
	//开启模块电源
	private native int PowerOnReader();
	//关闭模块电源
	private native int PowerOffReader();
	//获取设备型号
	private native int getDeviceModel();

	/**
	 * 开启模块电源
	 */
	public int iDR_PowerOnScanner()
	{
		return PowerOnScanner();
	}

	/**
	 * 关闭模块电源
	 */
	public int iDR_PowerOffScanner()
	{
		return PowerOffScanner();
	}

	/**
	 * 开启模块电源
	 */
	public int iDR_PowerOnReader()
	{
		return PowerOnReader();
	}

	/**
	 * 关闭模块电源
	 */
	public int iDR_PowerOffReader()
	{
		return PowerOffReader();
	}

	/**
	 * 获取设备型号
	 */
	public int iDR_getDeviceModel()
	{
		return getDeviceModel();
	}

	//数据转换为十六进制字符串
	private String toHexStr(byte[] data, int offset, int len)
	{
		String strHex = "";

		for(int i = offset; i < offset + len; i++)
		{
			// Each byte becomes two uppercase hex digits and a space, so bytes 0x0A and 0xFF give
			// "0A FF " with a trailing space.
			strHex = strHex + String.format("%02X ", data[i]);
		}

		return strHex;
	}

}
