/*
 * Kinds of reader that a board model can yield: USB or serial.
 */
package com.evtator.iDR410SDK;

/**
 * 设备类型：USB读卡器或紫外串口读卡器
 */
public enum DeviceType
{
	USB,
	SERIAL
}
