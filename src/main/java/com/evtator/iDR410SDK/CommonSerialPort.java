package com.evtator.iDR410SDK;

public class CommonSerialPort
{

	//加载serialport-jni库
    static{
        System.loadLibrary("serialport-jni");
    }

	//打开串口，获取文件标识符
	private native int open(String ttyName, int bps);
	//关闭串口，释放文件标识符
	private native void close(int fd);
	//清除串口数据
	private native void clear(int fd);
	//读取串口数据，返回读取字节数
	private native int read(int fd, byte[] buf, int buflen);
	//写入串口数据，返回写入字节数
	private native int write(int fd, byte[] buf, int buflen);

	/**
	 * -1 marks no open descriptor; it is only replaced by a positive value returned from open.
	 */
	private int mFileID = -1;
	private boolean isOpened = false;

	/**
	 * 打开串口
	 * @param ttyName 串口设备号
	 * @param bps 波特率
	 * @return	0：成功		<0：失败
	 */
	public int openPort(String ttyName, int bps)
	{
		// Only a positive result counts as success, so a return of 0 is passed back unchanged as
		// success without marking the port open.
		int ret = open(ttyName, bps);

		//打开串口，获取文件标识符，保存至mFileID
		if(ret > 0)
		{
			mFileID = ret;
			isOpened = true;
			// A successful open reports 0 instead of the descriptor, which callers never see.
			ret = 0;
		}

		return ret;
	}
	/**
	 * 关闭串口
	 */
	public void closePort()
	{
		// The guard makes a repeated close, or a close before any open, a no-op.
		if(isOpened)
		{
			close(mFileID);

			mFileID = -1;
			isOpened = false;
		}
	}
	/**
	 * 清除串口数据
	 */
	public void clearPort()
	{
		if(isOpened)
		{
			clear(mFileID);
		}
	}
	/**
	 * 读取串口数据
	 * @param buf 数据缓冲区
	 * @param buflen 缓冲区长度
	 * @return >0读取字节数		<0：失败
	 */
	public int readPort(byte[] buf, int buflen)
	{
		// -2 is returned when the port is not open, so callers cannot tell it from a native read
		// failure of the same value.
		int ret = -2;

		if(isOpened)
		{
			ret = read(mFileID, buf, buflen);
		}

		return ret;
	}
	/**
	 * 写入串口数据
	 * @param buf 数据缓冲区
	 * @param buflen 缓冲区长度
	 * @return >0写入字节数		<0：失败
	 */
	public int writePort(byte[] buf, int buflen)
	{
		// Like readPort, this returns -2 without touching the device when the port is not open.
		int ret = -2;

		if(isOpened)
		{
			ret = write(mFileID, buf, buflen);
		}

		return ret;
	}

}
