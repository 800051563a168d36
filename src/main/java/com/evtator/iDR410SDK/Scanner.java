package com.evtator.iDR410SDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Scanner
{

	//加载scanner-jni库
	static
	{
		// Every device call below needs this library loaded when the class initializes.
		System.loadLibrary("scanner-jni");
	}

	//打开模块设备
	private native int OpenDevice();
	//关闭模块设备
	private native int CloseDevice();
	//验证口令
	private native int VerifyPassword(byte[] password);
	//录入指纹，获取指纹图像
	private native int GetImage();
	//上传图像数据，返回图像数据
	private native int UpImage(byte[] imgData);
	//将图像转换为BMP格式
	private native int ImgData2BMP(byte[] image, byte[] photo);
	//根据原始图像生成指纹特征，保存在特征缓存区bufferID中
	private native int GenChar(int bufferID);
	//上传特征或模板，buffer为特征或模板数据
	private native int UpChar(int bufferID, byte[] buffer, int len);
	//下载特征或模板，buffer为下载的特征或模板数据
	private native int DownChar(int bufferID, byte[] buffer, int len);
	//模块内比对两枚指纹，返回比对得分
	private native int Match(byte[] score);
	//合成模板，生成的模板保存在两个特征缓冲区
	private native int RegModule();
	//存储模板，将模板保存至FLASH指纹库中
	private native int StoreChar(int bufferID, int pageID);
	//以指定的特征文件去比对指纹库，返回最佳匹配
	private native int Search(int bufferID, int pageStart, int pageNum, byte[] matchData);
	//删除指纹库中的若干模板
	private native int DeleteChar(int pageID, int num);
	//清空指纹库
	private native int Empty();
	//软复位模块
	private native int Reset();

	/**
	 * 打开模块设备
	 */
	public int RTN_OpenDevice()
	{
		return OpenDevice();
	}

	/**
	 * 关闭模块设备
	 */
	public int RTN_CloseDevice()
	{
		return CloseDevice();
	}

	/**
	 * 验证口令
	 * @param password 口令
	 */
	public int RTN_VerifyPassword(byte[] password)
	{
		return VerifyPassword(password);
	}

	/**
	 * 录入指纹图像
	 */
	public int RTN_GetImage()
	{
		return GetImage();
	}

	/**
	 * 上传指纹图像
	 * @param imgData 指纹图像数据
	 */
	public int RTN_UpImage(byte[] imgData)
	{
		return UpImage(imgData);
	}

	//FPInfo结构体
	public class FPInfo
	{
		//指纹图像
		public Bitmap photo;
	}

	/**
	 * 将图像转换为位图
	 * @param image 图像数据
	 * @param fpInfo 转换后的位图数据，FPInfo结构体中存放的是Bitmap格式的数据
	 */
	public int RTN_ImgData2BMP(byte[] image, FPInfo fpInfo)
	{
		// The buffer size is fixed here, and the whole buffer, not just the bytes the native call
		// fills, is given to the decoder.
		byte[] photo = new byte[149504];//BMP数据缓冲区
		int ret = ImgData2BMP(image, photo);
		// Decoding runs even when ret reports failure, so photo may be null and callers must check
		// ret first.
		fpInfo.photo = BitmapFactory.decodeByteArray(photo, 0, photo.length);

		return ret;
	}

	/**
	 * 根据图像生成指纹特征
	 * @param bufferID 存储特征的缓存区
	 */
	public int RTN_GenChar(int bufferID)
	{
		return GenChar(bufferID);
	}

	/**
	 * 上传特征或模板
	 * @param bufferID 要求模块上传特征或模板的缓存器
	 * @param buffer 保存上传的特征或模板数据
	 * @param len 数据长度
	 */
	public int RTN_UpChar(int bufferID, byte[] buffer, int len)
	{
		return UpChar(bufferID, buffer, len);
	}

	/**
	 * 下载特征或模板
	 * @param bufferID 模块接收到特征文件后，存放到的特征缓冲区号
	 * @param buffer 保存要下载的特征或模板数据
	 * @param len 数据长度
	 */
	public int RTN_DownChar(int bufferID, byte[] buffer, int len)
	{
		return DownChar(bufferID, buffer, len);
	}

	/**
	 * 模块内比对指纹
	 * @return 成功时返回得分，失败时返回错误码
	 */
	public int RTN_Match()
	{
		byte[] data = new byte[4];
		// The score arrives as four bytes that are only read when the native call returns 0.
		int ret = Match(data);

		if(ret == 0)
		{
			ByteBuffer buf = ByteBuffer.wrap(data);
	        buf.order(ByteOrder.LITTLE_ENDIAN);
	        // The score is read little-endian, so bytes 10 00 00 00 give 16.
	        ret = buf.getInt();
		}

		// A score and an error code share this return value, so a caller cannot tell them apart by
		// value alone.
		return ret;
	}

	/**
	 * 合成模板，生成的模板保存在两个特征缓冲区
	 */
	public int RTN_RegModule()
	{
		return RegModule();
	}

	/**
	 * 存储模板
	 * @param bufferID 缓冲区编号
	 * @param pageID 指纹库中位置编号
	 */
	public int RTN_StoreChar(int bufferID, int pageID)
	{
		return StoreChar(bufferID, pageID);
	}

	/**
	 * 识别指纹
	 * @param bufferID 特征缓冲区编号
	 * @param pageStart 搜索的起始页
	 * @param pageNum 搜索页数
	 * @return 成功时返回匹配结果，失败时返回错误码
	 */
	public int RTN_Search(int bufferID, int pageStart, int pageNum)
	{
		byte[] matchData = new byte[4];
		// matchData is filled with four bytes that are read only when the call returns 0.
		int ret = Search(bufferID, pageStart, pageNum, matchData);

		if(ret == 0)
		{
			ByteBuffer buf = ByteBuffer.wrap(matchData);
	        buf.order(ByteOrder.LITTLE_ENDIAN);
	        // This is read little-endian like the score in RTN_Match, so bytes 05 00 00 00 give 5.
	        ret = buf.getInt();
		}

		return ret;
	}

	/**
	 * 删除模板
	 * @param pageID 指纹库删除模板起始位置页码
	 * @param num 要删除的指纹模板个数
	 */
	public int RTN_DeleteChar(int pageID, int num)
	{
		return DeleteChar(pageID, num);
	}

	/**
	 * 清空指纹库
	 */
	public int RTN_Empty()
	{
		return Empty();
	}

	/**
	 * 软复位模块
	 */
	public int RTN_Reset()
	{
		return Reset();
	}

}
