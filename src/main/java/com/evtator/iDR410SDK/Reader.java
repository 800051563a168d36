/*
 * Drives a card reader that is reached either through JNI native calls over USB or through a
 * SerialReader on a serial port, and decodes the data it returns. Most public methods first call
 * getDeviceType, which asks Ctrl for the device model each time. They then send the request down
 * the native path for USB models, or to the shared serialReader field for serial models, and turn
 * serial success codes into the USB-style status values (0x90, 0x9F, 0x80) so callers can test one
 * convention. Serial calls need SDT_OpenPort to have created serialReader first; until then they
 * return -1. Raw ID-card records are parsed by the static RTN_DecodeBaseMsg family into
 * IDCardInfo, photos become a Bitmap through the native dewlt decoder, and the Mifare methods
 * check their arguments before the native call.
 */
package com.evtator.iDR410SDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * 可信设备接口类
 */
@SuppressLint("NewApi")
public class Reader {

	/**
	 * 获取可信产品设备类型，主要是区分usb产品和紫外串口产品
	 * 
	 * @return USB:usb类型设备 SERIAL:紫外串口设备
	 */
	public DeviceType getDeviceType() {
		// The model is read fresh from Ctrl on every call, so each dispatching method below pays
		// for one model query. Exactly five models count as serial, and any other model falls to
		// USB.
		DeviceType devType = DeviceType.USB;
		Ctrl ctrl = new Ctrl();
		int devModel = ctrl.iDR_getDeviceModel();
		if (DeviceModel.valueOf(devModel).equals(DeviceModel.iDR420)
				|| DeviceModel.valueOf(devModel).equals(DeviceModel.iDR500_1)
				|| DeviceModel.valueOf(devModel).equals(DeviceModel.CI_14T)
				|| DeviceModel.valueOf(devModel).equals(DeviceModel.CI_24T)
				|| DeviceModel.valueOf(devModel).equals(DeviceModel.iDR420_1)) {
			devType = DeviceType.SERIAL;
		} else {
			devType = DeviceType.USB;
		}
		return devType;
	}

	/**
	 * 设置端口名称和波特率
	 * 
	 * @param portname
	 *            端口名称
	 *            <p>
	 *            示例：
	 *            <li>DEF_SERIAL_PORT_NAME_iDR420：iDR420</li>
	 *            <li>DEF_SERIAL_PORT_NAME_iDR500_1：iDR500</li>
	 *            <li>DEF_SERIAL_PORT_NAME_CI_SERIAL：CI系列设备</li>
	 * @param baudrate
	 *            串口波特率(DEF_SERIAL_BAUDRATE:115200)
	 */
	public void SDT_SetPortParam(String portname, int baudrate) {
		// An empty name keeps the port chosen earlier, either the constructor's default or a
		// previous call, while the baud rate is always replaced. A null name throws
		// NullPointerException at isEmpty.
		if (!portname.isEmpty()) {
			setPortName(portname);
		}
		setBaudrate(baudrate);
	}

	private static final int PID = 65517;
	private static final int VID = 1839;
	private static final String TAG = "Reader";
	private static final String mStrReaderName = "Evtator Card Reader 00 00";
	private static final String mStrReaderName1 = "Evtator Card Reader 00 01";
	/**
	 * Created by SDT_OpenPort for serial models and closed by SDT_ClosePort. It stays null until
	 * the first open, which is why every serial branch tests it and returns -1 when it is missing.
	 */
	private SerialReader serialReader = null;// 紫外串口通信类
	private Context mContext;
	private UsbDevice mDevice;
	private UsbManager mManager = null;
	private int m_extStatus = EXT_STATUS_NO_DEVICE;
	private static final int EXT_STATUS_NO_DEVICE = 0x00;
	private static final int EXT_STATUS_UN_INIT = 0x01;
	private static final int EXT_STATUS_UN_LOCK = 0x02;
	private static final String male = "男";
	private static final String female = "女";
	/**
	 * Indexed by the numeric nation code minus one, so code 01 selects the first entry.
	 * RTN_DecodeBaseMsg_China relies on this offset and falls back to 其他 when the index is outside
	 * the array.
	 */
	private static final String mStrNationList[] = { "汉", "蒙古", "回", "藏", "维吾尔", "苗",
			"彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎",
			"傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔",
			"仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯",
			"鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺",
			"其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他",
			"其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他",
			"其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他",
			"其他", "其他", "其他", "其他", "其他", "其他", "其他",
			"芒人", "摩梭人", "革家人", "穿青人", "入籍", "其他族" };
	private static final String male_foreign = "男/M";
	private static final String female_foreign = "女/F";

	static {
		// Both native libraries are loaded while the class is initialised, before any native
		// method can run. If either one is missing, the UnsatisfiedLinkError surfaces when the
		// class is first used, not at the first native call.
		System.loadLibrary("dewlt-jni");
		System.loadLibrary("reader-jni"); // 注意库文件取前后部分(去掉lib和.so)
	}

	/* jni接口开始 */

	private static native int dewlt(byte[] wlt, byte[] bmp);// 照片解码

	/**
	 * These are the native entry points used by the USB branches and by the pass-through wrappers.
	 * The public methods hand their buffers straight to them, so callers must size the arrays for
	 * what the device writes.
	 */
	private native int FindAndOpenReader(String filePathName);

	private native int OpenSamReader(String filePathName);

	private native int CloseReader();

	private native int PureCloseReader();

	private native int CloseSAMReader();

	private native int ResetSAMReader();

	private native int TypeBSetSAMPower(int On_Off);

	private native int TypeBGetSAMStatus();

	private native int TypeBGetSAMID(byte[] Data);

	private native int TypeBFindCard(byte[] Snr);

	private native int TypeBSelectCard(byte[] Snr);

	private native int TypeBReadCardNo(byte[] szOutData);// 读取IINSNDN函数

	private native int TypeBReadBaseMsg(byte[] BaseMsg);

	private native int TypeBReadBaseFPMsg(byte[] BaseFPMsg);

	private native int TypeBReadNewAppMsg(byte[] addMsg);

	private native int TypeASearch(byte[] atq);

	private native int TypeASearch1(byte[] atq);

	private native int TypeAReadCID(byte[] CID);

	private native int TypeAReadCIDEX(byte[] CID, Integer dataLength);

	private native int TypeACpuActive(byte[] data);

	private native int TypeACpuDeactive();

	private native int TypeACpuAPDU(byte[] psSendData, int nSendSize,
			byte[] psRcvData, int nRcvSize);

	private native int USBTransmit(byte[] psData, int nSendSize, byte[] psRcvData,
			int nRcvSize);

	private native int SamTransmit(byte[] psData, int nSendSize, byte[] psRcvData,
			int nRcvSize);

	private native int TypeAReadBlockEncy(byte ucSector, byte ucBlock,byte AB, byte[] ucPwd, byte[] ucBlockData);

	private native int TypeAWriteBlockEncy(byte ucSector, byte ucBlock,byte AB, byte[] ucPwd, byte[] ucDataIn);

	private native int TypeAAuth(byte ucSector, byte ucBlock, byte AB, byte[] ucPwd);

	private native int TypeAReadBlock(byte ucSector, byte ucBlock, byte[] ucBlockData);

	private native int TypeAWriteBlock(byte ucSector, byte ucBlock, byte[] ucDataIn);

	private native int TypeAReadValue(byte ucSector, byte ucBlock, byte[] dwValue);

	private native int TypeAWriteValue(byte ucSector, byte ucBlock, byte[] dwValue);

	private native int TypeAChangeValue(byte ucSector, byte ucBlock, byte ucMode,
			byte[] dwValue);

	private native int TypeATransferResume(byte ucSector, byte ucBlock,
			byte ucTransOpt);

	private native int TypeAWriteControl(byte ucSector, byte ucBlock, byte[] data);

	private native int OffFieldStrength();

	private static native int UsbHost0(byte enable);

	private static native int BackLight(byte enable);

	private static native int UsbSerial(byte enable);

	private native int SerialOpenPort();

	private native int SerialClosePort();

	private native int SerialClearPort();

	private native int SerialReadData(byte[] rcvData, int size);

	private native int SerialWriteData(byte[] data, int size);

	private native int USB2SerialWriteData(byte[] data, int size);

	/* jni接口结束 */
	private void delay(int ms) {
		try {
			// An interrupt is only printed. Catching the exception leaves the thread's interrupted
			// status cleared, and the method returns early without reporting an error.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static byte[] randomArray(int n) {
		// Draws n distinct values from 0..254 with no repeats. Any n above 255 gives null, and n
		// of 255 returns every value once in shuffled order.
		if (n > 255)
			return null;

		byte[] source = new byte[255];
		for (int index = 0; index < 255; ++index) {
			source[index] = (byte) (index);
		}

		byte[] result = new byte[n];

		Random rd = new Random();
		int index = 0;
		int len = 255;
		for (int i = 0; i < result.length; ++i) {

			// This is a partial Fisher-Yates draw: it picks an index in the still-unused prefix
			// 0..len-1, then moves the last unused value into the picked slot. For example, with
			// len 255 and nextInt()%255 giving -7, abs yields 7, so source[7] is taken and
			// source[254] moves into slot 7.
			index = Math.abs(rd.nextInt() % len--) & 0xFF;

			result[i] = source[index];

			source[index] = source[len];

		}

		return result;
	}



	/**
	 * Picks the default serial port path from the device model and sets the default 115200 baud.
	 * Models that match no branch, USB ones included, get the iDR420 port.
	 */
	public Reader() {
		// Check whether it is serial type device
		Ctrl ctrl = new Ctrl();
		int devModel = ctrl.iDR_getDeviceModel();
		if (DeviceModel.valueOf(devModel).equals(DeviceModel.iDR420)) {
			setPortName(DEF_SERIAL_PORT_NAME_iDR420);
		} else if (DeviceModel.valueOf(devModel).equals(DeviceModel.iDR500_1)) {
			setPortName(DEF_SERIAL_PORT_NAME_iDR500_1);
		} else if (DeviceModel.valueOf(devModel).equals(DeviceModel.CI_14T)
				|| DeviceModel.valueOf(devModel).equals(DeviceModel.CI_24T)) {
			setPortName(DEF_SERIAL_PORT_NAME_CI_SERIAL);
		} else if (DeviceModel.valueOf(devModel).equals(DeviceModel.iDR420_1)) {
			setPortName(DEF_SERIAL_PORT_NAME_iDR420_1);
		} else {
			// By default, it is iDR420 device.
			setPortName(DEF_SERIAL_PORT_NAME_iDR420);
		}

		setBaudrate(DEF_SERIAL_BAUDRATE);
	}

	/**
	 * These instance initialisers run before the constructor body even though they are declared
	 * after it, so the constructor already sees their values.
	 */
	private String DEF_SERIAL_PORT_NAME_iDR420 = "/dev/ttyS4";
	private String DEF_SERIAL_PORT_NAME_iDR500_1 = "/dev/ttyMT1";
	private String DEF_SERIAL_PORT_NAME_CI_SERIAL = "/dev/ttyS4";
	private String DEF_SERIAL_PORT_NAME_iDR420_1 = "/dev/ttyMT1";
	private int DEF_SERIAL_BAUDRATE = 115200;
	private String mPortname;
	private int mBaudrate;
	/**
	 * PSAM slot used by RTN_PSAMCard_SendCmd and RTN_PSAMCard_PowerOff on serial devices.
	 * RTN_PSAMCard_ATRS sets it, and it starts at 1.
	 */
	private byte psamCardId = 1;

	public void setPortName(String portname) {
		this.mPortname = portname;
	}

	public int getBaudrate() {
		return this.mBaudrate;
	}

	public void setBaudrate(int baudrate) {
		this.mBaudrate = baudrate;
	}

	public String getPortName() {
		return this.mPortname;
	}

	/**
	 * 打开端口
	 *
	 * @param portname
	 *            端口名称
	 * @param baudrate
	 *            波特率
	 * @return 0成功，非0失败
	 */
	public int SDT_OpenPort(String portname, int baudrate) {//串口方式需要传入portname, 波特率
		// The USB branch ignores both arguments and opens the reader by name. Only the serial
		// branch stores the port and baud rate, and it keeps them for later default opens.
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return FindAndOpenReader(mStrReaderName);
		} else if (devType.equals(DeviceType.SERIAL)) {
			setPortName(portname);
			setBaudrate(baudrate);
			Ctrl ctrl = new Ctrl();
			// The serial reader is powered before its port is opened; a fresh SerialReader
			// replaces any earlier one, whose port is closed first.
			ctrl.iDR_PowerOnReader();
			if (serialReader != null) {
				serialReader.closeDevice();
			}
			serialReader = new SerialReader();
			return serialReader.openDevice(getPortName(), getBaudrate());
		} else {
			return -1;
		}
	}
	public int SDT_OpenPort() { //串口方式传入默认portname及波特率
		// Works like the two-argument form but reuses the port and baud already stored by the
		// constructor, setPortName, setBaudrate or SDT_SetPortParam.
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return FindAndOpenReader(mStrReaderName);
		} else if (devType.equals(DeviceType.SERIAL)) {
			// Power is applied before the port opens. Any earlier SerialReader is closed, so only
			// one port handle stays open.
			Ctrl ctrl = new Ctrl();
			ctrl.iDR_PowerOnReader();
			if (serialReader != null) {
				serialReader.closeDevice();
			}
			serialReader = new SerialReader();
			return serialReader.openDevice(getPortName(), getBaudrate());
		} else {
			return -1;
		}
	}

	/**
	 * 纯关闭端口
	 * 
	 * @return 0成功，非0失败
	 */
	public int SDT_PureCloseReader() {
		// Performs only the native close. It skips the MCU sleep, the delay and the Ctrl power-off
		// that SDT_ClosePort adds for iDR410_1.
		return PureCloseReader();

	}

	/**
	 * 关闭端口
	 * 
	 * @return 0成功，非0失败
	 */

	public int SDT_ClosePort() {
		Ctrl ctrl = new Ctrl();
		int devModel = ctrl.iDR_getDeviceModel();
		// iDR410_1 is handled before the transport check. The sleep command goes over TypeACpuAPDU
		// while the reader is still open, then the reader is closed and the thread waits: 600 ms
		// if the MCU acknowledged sleep, otherwise 500 ms. Only then is power cut. The returned
		// value is the close result, not the sleep result.
		if (DeviceModel.valueOf(devModel).equals(DeviceModel.iDR410_1)) {
			long sleepTime = 500;
			int ret = RTN_SetMcuSleep();
			if (ret == 0) {
				sleepTime = 600;
			}
			ret = PureCloseReader();
			SystemClock.sleep(sleepTime);
			ctrl.iDR_PowerOffReader();
			return ret;

		} else {

			DeviceType devType = getDeviceType();
			if (devType.equals(DeviceType.USB)) {
				return CloseReader();
			} else if (devType.equals(DeviceType.SERIAL)) {
				// The serial close always returns 0 whatever closeDevice did. Power is cut even
				// when no SerialReader was ever opened.
				if (serialReader != null) {
					serialReader.closeDevice();
				}
				ctrl.iDR_PowerOffReader();
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 获取SAM卡状态
	 * 
	 * @return 成功返回状态值
	 */
	public int SDT_GetSAMStatus() {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBGetSAMStatus();

		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// A serial success (0) is reported as 0x90 to match the USB native status, so
				// callers test one value for both transports. Other serial codes pass through
				// unchanged; the SAM ID, select, read and CPU methods below map their results the
				// same way.
				int ret_s = serialReader.GetSamStaus();
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}

	/**
	 * 获取SAM卡ID
	 * 
	 * @param psSAMID
	 *            sam卡ID
	 * 
	 * @return 0x90成功 其他失败
	 */
	public int SDT_GetSAMID(byte[] psSAMID) {
		DeviceType devType = getDeviceType();

		if (devType.equals(DeviceType.USB)) {
			return TypeBGetSAMID(psSAMID);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.GetSamId(psSAMID);
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Inner, non-static class, so an instance is made through a Reader, as in reader.new
	 * SAMIDInfo(). SDT_GetSAMIDToStr fills SAMID only on success.
	 */
	public class SAMIDInfo {
		public String SAMID;
	};

	/**
	 * 获取SAM卡ID
	 * 
	 * @param samInfo
	 *            sam卡ID,字符串类型
	 * 
	 * @return 0x90成功 其他失败
	 */
	public int SDT_GetSAMIDToStr(SAMIDInfo samInfo) {
		int ret = -1;
		// The 16 bytes are consumed in full by the decode below: two 2-byte fields and then three
		// 4-byte fields (2+2+4+4+4).
		byte szSAMID[] = new byte[16];
		DeviceType devType = getDeviceType();

		if (devType.equals(DeviceType.USB)) {
			ret = TypeBGetSAMID(szSAMID);

		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.GetSamId(szSAMID);
				if (ret_s == 0) {
					ret = 0x90;
				}
				else {
					ret = ret_s;
				}
			}
		}
		// On a serial device whose port was never opened, ret stays -1 and samInfo.SAMID is left
		// unchanged.
		if (ret == 0x90)// 成功读取到SAM号
		{
			ByteBuffer buffer = ByteBuffer.wrap(szSAMID);
			buffer.order(ByteOrder.LITTLE_ENDIAN);// 小字节序
			// Fields are little-endian, so a buffer starting 05 00 gives CRuntype 5.
			short CRuntype = buffer.getShort();
			short cryptotype = buffer.getShort();
			int serialNo = buffer.getInt();
			int hardwaresubtype = buffer.getInt();
			int factoryID = buffer.getInt();
			// java 将数据按照有符号方式处理, 转为无符号值
			long lserialNo = 0;
			long lhardwaresubtype = 0;
			long lfactoryID = 0;
			// Adding 2^32 reads a negative int as unsigned. For example, an int of -1 (bytes FF FF
			// FF FF) becomes 4294967295.
			lserialNo = serialNo;
			if (lserialNo < 0) {
				lserialNo += 0x100000000L;
			}
			lhardwaresubtype = hardwaresubtype;
			if (lhardwaresubtype < 0) {
				lhardwaresubtype += 0x100000000L;
			}
			lfactoryID = factoryID;
			if (lfactoryID < 0) {
				lfactoryID += 0x100000000L;
			}
			// Format widths are minimums, so a serial number above 99999999 simply prints wider
			// than its eight-digit field.
			samInfo.SAMID = String.format("%02d.%02d-%08d-%010d-%010d",
					CRuntype, cryptotype, lserialNo, lhardwaresubtype,
					lfactoryID);
		}
		return ret;
	}

	/**
	 * 寻卡（开户）
	 * 
	 * @param pMsg
	 *            身份证信息
	 * @return 0x9F成功 其他失败
	 */

	
	public int SDT_StartFindIDCard(byte[] pMsg) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBFindCard(pMsg);

		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.findIDCard(pMsg);
				// A serial success becomes 0x9F and the serial not-found code becomes 0x80. These
				// are the values the USB native find returns, so callers can treat both transports
				// alike.
				if (ret_s == 0) {
					return 0x9F;
				}
				else if(ret_s == SerialReader.ErrCodeNotFindCard) {
					return 0x80;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 选卡（选择指令）
	 * 
	 * @param data
	 *            返回卡的状态
	 * @return 0x90成功 其他失败
	 */
	public int SDT_SelectIDCard(byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBSelectCard(data);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.selectIDCard(data);
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 读卡号
	 * 
	 * @param Cardno
	 *            输出卡号
	 * @return 0成功 非0失败
	 */
	public int SDT_ReadIINSNDN(byte[] Cardno) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBReadCardNo(Cardno);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// The serial result is passed back without the 0x90 mapping the neighbouring
				// methods apply.
				return serialReader.getIDCardCID(Cardno);
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 读基本信息（无指纹信息）
	 * 
	 * @param BaseMsg
	 *            输出基本信息
	 * @return 0x90成功 其他失败
	 */
	public int SDT_ReadBaseMsg(byte[] BaseMsg) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBReadBaseMsg(BaseMsg);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.ReadBaseMsg(BaseMsg);
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 读基本信息（带指纹信息）
	 * 
	 * @param BaseFPMsg
	 *            输出基本信息（含指纹数据）
	 * @return 0x90成功 其他失败
	 */
	public int SDT_ReadBaseFPMsg(byte[] BaseFPMsg) {

		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBReadBaseFPMsg(BaseFPMsg);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.ReadBaseFPMsg(BaseFPMsg);
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 读新地址信息
	 * 
	 * @param addMsg
	 *            输出新地址信息（每项70字节）
	 * @return 读取结果
	 */
	public int SDT_ReadNewAppMsg(byte[] addMsg) {

		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBReadNewAppMsg(addMsg);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				return serialReader.GetNewAppMsg(addMsg);
			}
			return -1;
		} else {
			return -1;
		}

	}

	/**
	 * 设置卡座电源 0走卡，255弹卡 其它扩展使用
	 *
	 * @param cOnOff
	 *            电源类型
	 * @return 0x90成功，其他失败
	 */
	public int RTN_SetSAMPower(int cOnOff) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeBSetSAMPower(cOnOff);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = -1;
				// Only 0x00 and 0xff are translated for serial devices: 0x00 requests SAM_POWER_ON
				// (1) and 0xff requests SAM_POWER_OFF (0). Any other value skips the call and
				// returns -1.
				if (cOnOff == 0x00) {
					ret_s = serialReader.setSAMPower(SAM_POWER_ON);
				} else if (cOnOff == 0xff) {
					ret_s = serialReader.setSAMPower(SAM_POWER_OFF);
				}
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 认证2合1
	 * 
	 * @return 0成功，非0失败
	 */
	public int RTN_Authenticate() {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// Combines find and select, and remaps the USB results. Find must return 0x9F; a 0x80
			// (no card found during this power-up) becomes SerialReader.ErrCodeNotFindCard and any
			// other find failure becomes -3. A select that does not return 0x90 gives -2, and
			// success gives 0.
			byte[] pchCID = new byte[8];
			// 寻卡
			int ret = TypeBFindCard(pchCID);
			if (ret != 0x9F) {// 9f寻卡成功
				if (ret == 0x80) {// 80该次上电内没有找到卡
					return SerialReader.ErrCodeNotFindCard;
				} else {
					return -3;// 没卡
				}
			}

			// 选卡
			ret = TypeBSelectCard(pchCID);
			if (ret != 0x90)
			{
				return -2;// 有卡没选上
			}
			return 0;
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// Serial devices return SerialReader codes directly. The result is 0 only when
				// both find and select succeed, and select is skipped when find fails.
				byte[] pchCID = new byte[8];
				// 寻卡 选卡
				int ret_s = serialReader.findIDCard(pchCID);
				if (ret_s == 0) {
					ret_s = serialReader.selectIDCard(pchCID);
				}
				return ret_s;
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Byte offset of the card-type marker in the text record. Each field layout below places it
	 * right after 248 bytes of fields.
	 */
	private final static int ID_CARD_TYPE_INDEX = 248;
	private final static byte ID_CARD_TYPE_FOREIGN = 0x49; // 'I'
	private final static byte ID_CARD_TYPE_GAT = 0x4a; // 'J'
	private final static byte ID_CARD_TYPE_CHINA = 0x43;// 'C'

	/**
	 * byte转结构体 判断证件类型（外国人永久居留证等）
	 *
	 * @param msg
	 *            byte数组
	 * @param cardInfo
	 *            对应结构体
	 */
	public static void RTN_DecodeBaseMsg(byte[] msg, IDCardInfo cardInfo) {
		// A null record, or one of 248 bytes or fewer, leaves cardInfo untouched. The marker byte
		// picks the layout: 'I' selects foreign, 'J' selects GAT, and anything else, 'C' included,
		// selects the China layout.
		if (msg == null || msg.length <= ID_CARD_TYPE_INDEX) {
			return;
		}
		if (msg[ID_CARD_TYPE_INDEX] == ID_CARD_TYPE_FOREIGN) {
			RTN_DecodeBaseMsg_Foreign(msg, cardInfo);
		} else if (msg[ID_CARD_TYPE_INDEX] == ID_CARD_TYPE_GAT) {
			RTN_DecodeBaseMsg_GAT(msg, cardInfo);
		} else {
			RTN_DecodeBaseMsg_China(msg, cardInfo);
		}

	}

	/**
	 * byte转结构体 结构
	 *
	 * @param msg
	 *            字节数组
	 * @param cardInfo
	 *            对应输出
	 */
	public static void RTN_DecodeBaseMsg_GAT(byte[] msg, IDCardInfo cardInfo) {
		// In the GAT layout the fixed-width UTF-16LE slots are read in order: 30 name, 2 gender, 4
		// skipped, 16 birth, 70 address, 36 id, 30 agency, 16 and 16 validity, 18 pass number, 4
		// issue count and 6 skipped. These sum to 248, so the 2-byte card type lands on
		// ID_CARD_TYPE_INDEX.
		ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
		byte[] cache = new byte[70];// 缓存
		try {// 读取编码
			byteBuffer.get(cache, 0, 30);// 姓名
			cardInfo.name = new String(cache, 0, 30, "UTF-16LE").replaceAll(
					"\\s+", "");

			byteBuffer.get(cache, 0, 2);// 性别
			cardInfo.gender_code = new String(cache, 0, 2, "UTF-16LE").trim();
			// In this layout any gender code other than "1", an empty one included, is reported as
			// female.
			if (cardInfo.gender_code.contentEquals("1")) {
				cardInfo.gender = male;
			} else {
				cardInfo.gender = female;
			}
			byteBuffer.get(cache, 0, 4);// 民族（不解析）

			byteBuffer.get(cache, 0, 16);// 出生日期
			cardInfo.birthday = new String(cache, 0, 16, "UTF-16LE").trim();

			byteBuffer.get(cache, 0, 70);// 住址
			cardInfo.address = new String(cache, 0, 70, "UTF-16LE").trim();

			byteBuffer.get(cache, 0, 36);// id
			cardInfo.id = new String(cache, 0, 36, "UTF-16LE").trim();

			byteBuffer.get(cache, 0, 30);// 签发机关
			cardInfo.agency = new String(cache, 0, 30, "UTF-16LE").trim();

			byteBuffer.get(cache, 0, 16);// 有效期起始
			cardInfo.expireStart = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 16);// 有效期截止
			cardInfo.expireEnd = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 18);// 通行证号码
			cardInfo.passportNum = new String(cache, 0, 18, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 4);// 签发次数
			cardInfo.issuanceTimes = new String(cache, 0, 4, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 6);// 跳过
			byteBuffer.get(cache, 0, 2);// 卡类型
			// cardType holds the code point of the slot's first character, so "J" gives 0x4a.
			cardInfo.cardType = new String(cache, 0, 2, "UTF-16LE").trim()
					.codePointAt(0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * byte转结构体 结构
	 *
	 * @param msg
	 *            字节数组
	 * @param cardInfo
	 *            对应输出
	 */
	public static void RTN_DecodeBaseMsg_China(byte[] msg, IDCardInfo cardInfo) {
		// The China layout shares the GAT layout's first 220 bytes (30+2+4+16+70+36+30+16+16).
		// Here cardType is set to 'C' instead of being read from the record.
		ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
		byte[] cache = new byte[70];// 缓存
		try {// 读取编码
			byteBuffer.get(cache, 0, 30);// 姓名
			// The name has all whitespace removed, inner spaces included, while the other fields
			// only trim their ends.
			cardInfo.name = new String(cache, 0, 30, "UTF-16LE").replaceAll(
					"\\s+", "");
			byteBuffer.get(cache, 0, 2);// 性别
			cardInfo.gender_code = new String(cache, 0, 2, "UTF-16LE").trim();
			// Codes other than "1" or "2" clear both gender fields to empty strings.
			if (cardInfo.gender_code.contentEquals("1")) {
				cardInfo.gender = new String(male);
			} else if (cardInfo.gender_code.contentEquals("2")) {
				cardInfo.gender = new String(female);
			} else {
				cardInfo.gender_code = "";
				cardInfo.gender = "";
			}
			byteBuffer.get(cache, 0, 4);// 民族
			// The 4-byte slot holds two characters; for example, "01" parses to 1, sets
			// nation_code to "01" and selects mStrNationList[0]. A non-numeric slot leaves
			// nation_code unchanged. A value of 0, or one past the end of the list, sets
			// nation_code before the lookup throws. In every failing case nation becomes 其他.
			try {
				int iNation = Integer.parseInt(new String(cache, 0, 4,
						"UTF-16LE").trim());
				cardInfo.nation_code = String.format("%1$02d", iNation);
				cardInfo.nation = mStrNationList[iNation - 1];
			} catch (Exception e) {
				cardInfo.nation = new String("其他");
			}
			byteBuffer.get(cache, 0, 16);// 出生日期
			cardInfo.birthday = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 70);// 住址
			cardInfo.address = new String(cache, 0, 70, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 36);// id
			cardInfo.id = new String(cache, 0, 36, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 30);// 签发机关
			cardInfo.agency = new String(cache, 0, 30, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 16);// 有效期起始
			cardInfo.expireStart = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 16);// 有效期截止
			cardInfo.expireEnd = new String(cache, 0, 16, "UTF-16LE").trim();
			cardInfo.cardType = ID_CARD_TYPE_CHINA;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * byte转结构体 结构
	 *
	 * @param msg
	 *            字节数组
	 * @param cardInfo
	 *            对应输出
	 */
	public static void RTN_DecodeBaseMsg_Foreign(byte[] msg, IDCardInfo cardInfo) {

		// The foreign layout reads a 120-byte English name, then 2 gender, 30 id, 6 nationality,
		// 30 Chinese name, 16 issue date, 16 expiry, 16 birth, 4 skipped and 8 document type,
		// which is read but not stored. That totals 248 bytes before the 2-byte card type.
		ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
		byte[] cache = new byte[120];// 缓存
		try {
			byteBuffer.get(cache, 0, 120);// 英文姓名
			cardInfo.englishName = new String(cache, 0, 120, "UTF-16LE").trim();
			// 性别
			byteBuffer.get(cache, 0, 2);
			cardInfo.gender_code = new String(cache, 0, 2, "UTF-16LE").trim();
			if (cardInfo.gender_code.contentEquals("1")) {
				cardInfo.gender = new String(male_foreign);
			} else if (cardInfo.gender_code.contentEquals("2")) {
				cardInfo.gender = new String(female_foreign);
			} else {
				cardInfo.gender_code = "";
				cardInfo.gender = "";
			}

			byteBuffer.get(cache, 0, 30);
			cardInfo.id = new String(cache, 0, 30, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 6);
			cardInfo.nation = new String(cache, 0, 6, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 30);
			cardInfo.name = new String(cache, 0, 30, "UTF-16LE").replaceAll(
					"\\s+", "");
			byteBuffer.get(cache, 0, 16);// 签发日期
			cardInfo.expireStart = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 16);// 到期日期
			cardInfo.expireEnd = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 16);// 出生日期
			cardInfo.birthday = new String(cache, 0, 16, "UTF-16LE").trim();
			byteBuffer.get(cache, 0, 4);// 跳过4字节
			byteBuffer.get(cache, 0, 8);// 证件类型
			byteBuffer.get(cache, 0, 2);// 卡类型
			cardInfo.cardType = new String(cache, 0, 2, "UTF-16LE").trim()
					.codePointAt(0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 基本信息（无指纹信息）读取及解码，兼容居民身份证、港澳台居住证及外国人永久居留证
	 * 
	 * @param cardInfo
	 *            输入输出结构体
	 * @return =0成功 
	 */
	public int RTN_ReadBaseMsg(IDCardInfo cardInfo) {
		int ret = -1;
		// The reader fills a 1300-byte buffer with a big-endian text length, a big-endian photo
		// length, and then the text record and the photo data back to back.
		byte[] BaseMsg = new byte[1300];

		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			ret = TypeBReadBaseMsg(BaseMsg);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.ReadBaseMsg(BaseMsg);
				if (ret_s == 0) {
					ret = 0x90;
				}
				else {
					ret = ret_s;
				}
			}
		}
		// Any transport failure, including a serial device that was never opened, yields -1 before
		// any parsing.
		if (ret != 0x90) {
			return -1;
		}
		ByteBuffer buffer = ByteBuffer.wrap(BaseMsg);
		buffer.order(ByteOrder.BIG_ENDIAN);// 大字节序
		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		// Lengths are rejected when negative or larger than what follows the 4-byte header, which
		// is 1296 bytes. For example, mlen 256 and plen 1024 need 1280 bytes and are accepted.
		if (mlen < 0 || plen < 0 || mlen + plen > buffer.remaining()) {
			return -1;
		}
		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		// 解码文字信息
		RTN_DecodeBaseMsg(msg, cardInfo);
		// 解析wlt
		cardInfo.photo = RTN_DecodeWlt(photo);

		// Returns 0 even when the photo decode failed, in which case cardInfo.photo is null.
		return 0;
	}

	/**
	 * 头像解码
	 * 
	 * @param photo
	 *            byte数组
	 * 
	 * @return 解码图片 失败返回null
	 */
	public static Bitmap RTN_DecodeWlt(byte[] photo) {
		// The output buffer is a 54-byte BMP header plus 126 rows of 308 bytes, 38862 bytes in
		// all. The row width 308 is 102 × 3 = 306 rounded up to a multiple of four.
		byte bmp[] = new byte[mPhotoWidthBytes * mPhotoHeight + 54];// BMP文件头54字节 + 像素数据
		int ret = dewlt(photo, bmp);
		// A negative native result means the decode failed and gives null. Otherwise the bytes go
		// to BitmapFactory, which can itself return null for data it cannot parse.
		if (ret < 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
	}

	/**
	 * 读新地址信息并解析
	 *
	 * @param addrInfo
	 *            输出的新地址信息
	 * @return 新地址条数，-1失败
	 */
	public int RTN_ReadNewAppMsg(MoreAddrInfo addrInfo) {
		int ret = -1;
		// The buffer holds a 2-byte length and four 70-byte address entries (2 + 4 × 70 = 282
		// bytes) within its 284 bytes.
		byte[] addMsg = new byte[284];
		int dlen = 0;

		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			ret = TypeBReadNewAppMsg(addMsg);
			// USB accepts 0x90 or 0x91 and reads the length little-endian, while the serial branch
			// reads it big-endian. The same bytes 8C 00 therefore mean 140 on USB but 35840 on
			// serial.
			if (ret != 0x90 && ret != 0x91) {
				return -1;
			}
			dlen = (addMsg[0] & 0xff) + (addMsg[1] & 0xff) * 256;// 小字节序长度
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				ret = serialReader.GetNewAppMsg(addMsg);
			}
			if (ret != (byte) 0x90 && ret != (byte) 0x91) {
				return -1;
			}
			dlen = (addMsg[0] & 0xff) * 256 + (addMsg[1] & 0xff);// 大字节序长度
		}
		// Each entry is 70 bytes, so a length of 140 gives two entries. The count is capped at
		// (284-2)/70 = 4 so reads stay inside the buffer, and the capped count is what the method
		// returns.
		int num = dlen / 70;// 每条地址70字节
		if (num > (addMsg.length - 2) / 70) {
			num = (addMsg.length - 2) / 70;
		}
		for (int i = 0; i < num; i++) {
			String str;
			try {
				// Entry i starts after the 2-byte length at offset 2 + 70·i and decodes to 35
				// UTF-16 characters.
				str = new String(addMsg, 70 * i + 2, 70, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				str = "";
				e.printStackTrace();
			}
			StringBuffer strBuffer = new StringBuffer(str);
			// 去掉末尾空格
			if (strBuffer.length() >= 35) {
				// Trailing spaces are removed from index 34 downward. Index 0 is never removed, so
				// an all-space entry keeps one space.
				for (int j = 34; j > 0 && strBuffer.charAt(j) == ' '; j--) {
					strBuffer.deleteCharAt(j);
				}
			}
			// Only the first four entries have fields to hold them, and the cap above keeps i at
			// most 3.
			switch (i) {
			case 0:
				addrInfo.addr0 = strBuffer.toString();
				break;
			case 1:
				addrInfo.addr1 = strBuffer.toString();
				break;
			case 2:
				addrInfo.addr2 = strBuffer.toString();
				break;
			case 3:
				addrInfo.addr3 = strBuffer.toString();
				break;
			default:
				break;
			}
		}
		return num;
	}

	private final static int mPhotoWidth = 102;
	private final static int mPhotoWidthBytes = 308;// 每行按4字节对齐
	private final static int mPhotoHeight = 126;

	/**
	 * 结构定义：
	 */
	public class IDCardInfo {
		/**
		 * Inner, non-static class, so instances are made through a Reader, as in reader.new
		 * IDCardInfo(). cardType starts as 'C' and each decoder overwrites it.
		 */
		public int cardType = ID_CARD_TYPE_CHINA; // 证件类型 J:港澳台居住证, C:居民身份证, I:外国人永久居留证
		public String name; // 姓名 //中文名
		public String englishName; // 英文名
		public String gender; // 性别 //1:男("男"),2:女("女")
		public String gender_code; // 性别编码
		public String id;//id/ 证件号码
		/**
		 * Starts empty so that the GAT layout, which never sets this field, still leaves a
		 * non-null value.
		 */
		public String nation = "";// 民族/国籍
		public String nation_code; // 民族编码
		public String agency; // 签发机关
		public String expireStart; // 有效期起始
		public String expireEnd; // 有效期截止
		public String birthday; // 出生
		public String address; // 住址
		public String passportNum;// 通行证号码
		public String issuanceTimes;// 签发次数
		public Bitmap photo;
	};

	/**
	 * 结构定义：
	 */
	public class MoreAddrInfo {
		/**
		 * RTN_ReadNewAppMsg fills these in entry order. Fields past the returned count keep their
		 * previous values.
		 */
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	};



	/**
	 * Type Search <br>
	 * 寻卡
	 * <p>
	 *
	 * @param atq
	 *            返回的atq值
	 * @return 0x90 成功 其他失败
	 */
	public int RTN_TypeASearch(byte[] atq) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeASearch(atq);
		} else if (devType.equals(DeviceType.SERIAL)) {
			int ret_s = -1;
			if (serialReader != null) {
				// A non-negative result from typeAFindCard is stored in atq[0], truncated to a
				// byte, and reported as 0x90. A negative result is returned as is.
				ret_s = serialReader.typeAFindCard();
			}
			if (ret_s >= 0) {
				atq[0] = (byte) ret_s;
				return 0x90;
			}
			return ret_s;
		} else {
			return -1;
		}
	}

	/**
	 * Type read CID <br>
	 * 读CID
	 * 
	 * @param CID
	 *            返回的CID号
	 * @return 0x90 成功 其他失败
	 */
	public int RTN_TypeAReadCID(byte[] CID) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeAReadCID(CID);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// The serial typeAReadCID returns a positive byte count on success, so any value
				// above 0 maps to 0x90, while 0 or a negative code is returned unchanged.
				int ret_s = serialReader.typeAReadCID(CID);
				if (ret_s > 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public int RTN_TypeAReadCIDEX(byte[] CID, Integer[] datalength) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// The native call receives a fresh Integer, and its value is copied into datalength[0]
			// only when the status is 0x90. On serial devices the byte count from typeAReadCID
			// fills datalength[0].
			Integer len = new Integer(0);
			int ret = TypeAReadCIDEX(CID, len);
			if (ret == 0x90) {
				datalength[0] = len;
			}
			return ret;
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.typeAReadCID(CID);
				if (ret_s > 0) {
					datalength[0] = ret_s;
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}

	}

	/**
	 * Type Cpu Active <br>
	 * cpu激活
	 * <p>
	 *
	 * @param data
	 *            返回的数据，max<=255
	 * @return >=0 成功 其他失败
	 */
	@SuppressLint("DefaultLocale")
	public int RTN_TypeACpuActive(byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {

			return TypeACpuActive(data);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// The serial branch never writes into data; only the USB native call fills it.
				int ret_s = serialReader.CPUCardActive();
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public int RTN_TypeACpuDeactive() {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeACpuDeactive();
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {

				int ret_s = serialReader.CPUCardDeactive();
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * RTN_CloseFieldStrength rejects this value as an unknown version. The minimum below is the
	 * lowest version allowed to receive the close-field command.
	 */
	private final String A20_MCU_UNKNOWN_VERSION = "V255.255.255";
	private final String A20_MCU_MIN_VERSION = "V33.0.5";
	/**
	 * Both commands are fixed 5-byte arrays sent through TypeACpuAPDU, and a successful reply is
	 * exactly the two bytes 90 00.
	 */
	public static final byte[] A20_CMD_CLOSE_FIELD = { (byte) 0xFF, (byte) 0x97,
			0x10, 0x12, 00 };
	public static final byte[] A20_CMD_MCU_SLEEP = { (byte) 0xFF, (byte) 0x97, 0x10,
			0x15, 00 };

	// "V4.0.5" becomes "V004.000.005"; each number is a byte, 0 to 255
	private static String padVersion(String ver) {
		return ver.replaceAll("(\\d+)", "00$1").replaceAll("0*(\\d{3})", "$1");
	}

	/**
	 * get version
	 *
	 * @param inData
	 *            send cmd
	 * @param inSize
	 *            cmd size,max 255
	 * @param outData
	 *            response
	 * @param outSize
	 *            response size,max 255
	 * @return 0 success (USB), other fail
	 */
	@SuppressLint("DefaultLocale")
	public int RTN_GetMcuVersion(byte[] inData, int inSize, byte[] outData,
			int outSize) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			int ret_u = TypeACpuAPDU(inData, inSize, outData, outSize);
			// USB succeeds only when the native call returned exactly outSize bytes; any other
			// count gives -1. The serial branch needs room for at least 3 bytes and returns the
			// result of typeAReadVersion unchanged.
			if (ret_u == outSize) {
				return 0;
			}
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				if (outSize >= 3)
					return serialReader.typeAReadVersion(outData);
			}
		}
		return -1;
	}

	/**
	 * close Field
	 *
	 * @param mcu_ver
	 *            mcu_version,lower 33.0.5 not run this function
	 * @return 0 success other fail
	 */
	public int RTN_CloseFieldStrength(String mcu_ver) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// Versions are compared with each number padded to three digits, so "V4.0.0" sorts
			// below "V33.0.5"; null and the all-255 unknown marker are rejected.
			if (mcu_ver == null
					|| mcu_ver.compareTo(A20_MCU_UNKNOWN_VERSION) == 0
					|| padVersion(mcu_ver).compareTo(padVersion(A20_MCU_MIN_VERSION)) < 0) {
				return -1;
			}
			byte[] out_data = new byte[6];
			int ret_u = TypeACpuAPDU(A20_CMD_CLOSE_FIELD,
					A20_CMD_CLOSE_FIELD.length, out_data, out_data.length);
			// Success needs a two-byte reply of 90 00; any other length or status returns -1.
			if (ret_u == 2) {
				if (out_data[0] == (byte) 0x90 && out_data[1] == 0x00) {
					return 0;
				}
			}
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				return serialReader.closeFieldStrength();
			}
		}
		return -1;
	}

	/**
	 * set Mcu sleep
	 *
	 * @return 0 sucess other fail
	 */
	public int RTN_SetMcuSleep() {
		// Always uses the native APDU call, whatever the device type. SDT_ClosePort calls it for
		// iDR410_1 before closing the reader.
		byte[] out_data = new byte[6];
		int ret_u = TypeACpuAPDU(A20_CMD_MCU_SLEEP, A20_CMD_MCU_SLEEP.length,
				out_data, out_data.length);
		if (ret_u == 2) {
			if (out_data[0] == (byte) 0x90 && out_data[1] == 0x00) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * cpu Apdu
	 *
	 * @param inData
	 *            send cmd
	 * @param inSize
	 *            cmd size,max 255
	 * @param outData
	 *            response
	 * @param outSize
	 *            response size,max 255
	 */
	@SuppressLint("DefaultLocale")
	public int RTN_TypeACpuAPDU(byte[] inData, int inSize, byte[] outData,
			int outSize) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return TypeACpuAPDU(inData, inSize, outData, outSize);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {

				// The serial branch sends the whole inData array and ignores inSize and outSize. A
				// positive reply length becomes 0x90.
				int ret_s = serialReader.CPUCardAPDU(inData, outData);
				if (ret_s > 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Type read block with the key <br>
	 * 
	 * @param ucSector
	 *            扇区 0-63
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucAB
	 *            Key A 0x60/Key B 0x61
	 * @param ucPwd
	 *            密码
	 * @param ucBlockData
	 *            读取的数据
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAReadBlockEncy(byte ucSector, byte ucBlock, byte ucAB,
			byte[] ucPwd, byte[] ucBlockData) {
		// 对接口参数进行验证

		if (ucSector > 63 || ucBlock > 3)
			return -11;
		// These checks run before the native call. A sector above 63 or a block above 3 returns
		// -11, and a key type other than 0x60 (Key A) or 0x61 (Key B) returns -12.
		if (ucAB != 0x60 && ucAB != 0x61)
			return -12;

		// There is no device-type dispatch here, and neither this nor the other Mifare block
		// methods have a serial branch.
		return TypeAReadBlockEncy(ucSector, ucBlock, ucAB,ucPwd, ucBlockData);
	}

	/**
	 * Type write block with the key <br>
	 * 
	 * @param ucSector
	 *            扇区 0-63
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucAB
	 *            Key A 0x60/Key B 0x61
	 * @param ucPwd
	 *            密码
	 * @param ucDataIn
	 *            写入数据
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAWriteBlockEncy(byte ucSector, byte ucBlock, byte ucAB,
			byte[] ucPwd, byte[] ucDataIn) {
		// 对接口参数进行验证
		if (ucSector > 63 || ucBlock > 3)
			return -11;
		if (ucAB != 0x60 && ucAB != 0x61)
			return -12;

		return TypeAWriteBlockEncy(ucSector, ucBlock, ucAB,ucPwd, ucDataIn);

	}

	/**
	 * Type authenticate. <br>
	 * 
	 * @param ucSector
	 *            扇区 0~63
	 * @param ucBlock
	 *            区块 0~3
	 * @param ucAB
	 *            认证方式 Key A 0x60/Key B 0x61
	 * @param ucPwd
	 *            密码
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAAuth(byte ucSector, byte ucBlock, byte ucAB,
			byte[] ucPwd) {
		// 对接口参数进行验证

		if (ucSector > 63 || ucBlock > 3)
			return -11;
		if (ucAB != 0x60 && ucAB != 0x61)
			return -12;

		return TypeAAuth(ucSector, ucBlock, ucAB, ucPwd);

	}

	/**
	 * Type read block without the key <br>
	 * 
	 * @param ucSector
	 *            扇区 0-63
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucBlockData
	 *            读取的数据
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAReadBlock(byte ucSector, byte ucBlock, byte[] ucBlockData) {
		// 对接口参数进行验证
		if (ucSector > 63 || ucBlock > 3)
			return -11;

		return TypeAReadBlock(ucSector, ucBlock, ucBlockData);

	}

	/**
	 * Type write block without the key <br>
	 * 
	 * @param ucSector
	 *            扇区 0-63
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucDataIn
	 *            写入数据
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAWriteBlock(byte ucSector, byte ucBlock, byte[] ucDataIn) {
		// 对接口参数进行验证
		if (ucSector > 63 || ucBlock > 3)
			return -11;

		return TypeAWriteBlock(ucSector, ucBlock, ucDataIn);

	}

	/**
	 * Type read value block. <br>
	 * 
	 * @param ucSector
	 *            扇区 0-15
	 * @param ucBlock
	 *            区块 0-3
	 * @param dwValue
	 *            返回值 内部方式排序
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAReadValue(byte ucSector, byte ucBlock, byte[] dwValue) {
		// 对接口参数进行验证
		if (ucSector > 15 || ucBlock > 3) {
			// The value-block methods allow only sectors 0 to 15, a narrower range than the 0 to
			// 63 of the plain block methods.
			return -11;
		}

		return TypeAReadValue(ucSector, ucBlock, dwValue);

	}

	/**
	 * Type write value block. <br>
	 * 
	 * @param ucSector
	 *            扇区 0-15
	 * @param ucBlock
	 *            区块 0-3
	 * @param dwValue
	 *            写入值 内部方式排序
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAWriteValue(byte ucSector, byte ucBlock, byte[] dwValue) {
		// 对接口参数进行验证
		if (ucSector > 15 || ucBlock > 3) {
			return -11;
		}

		return TypeAWriteValue(ucSector, ucBlock, dwValue);

	}

	/**
	 * Type increment or decrement value block. <br>
	 * 
	 * @param ucSector
	 *            扇区 0-15
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucMode
	 *            增加或递减的模式 0xC0/0xC1
	 * @param dwValue
	 *            增加或递减的值 内部方式 byte[0]低位，byte[3]高位
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAChangeValue(byte ucSector, byte ucBlock, byte ucMode,
			byte[] dwValue) {
		// 对接口参数进行验证
		if (ucSector > 15 || ucBlock > 3)
			return -11;
		// The mode must be 0xC0 or 0xC1, otherwise the method returns -12. The casts make the
		// comparison match the signed byte value passed in.
		if (ucMode != (byte) 0xC0 && ucMode != (byte) 0xC1)
			return -12;

		return TypeAChangeValue(ucSector, ucBlock, ucMode, dwValue);

	}

	/**
	 * Type restore or transfer value block. <br>
	 * 
	 * @param ucSector
	 *            扇区 0-15
	 * @param ucBlock
	 *            区块 0-3
	 * @param ucTransOpt
	 *            备份或传输模式 0xC0/0xC1
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeATransferResume(byte ucSector, byte ucBlock,
			byte ucTransOpt) {
		// 对接口参数进行验证
		if (ucSector > 15 || ucBlock > 3)
			return -11;
		if (ucTransOpt != (byte) 0xC0 && ucTransOpt != (byte) 0xC1)
			return -12;

		return TypeATransferResume(ucSector,ucBlock, ucTransOpt);

	}

	/**
	 * Type write control block. <br>
	 * 
	 * @param ucSector
	 *            扇区 0-15
	 * @param ucBlock
	 *            区块 0-3
	 * @param KeyA
	 *            KeyA 6字节
	 * @param KeyB
	 *            KeyB 6字节
	 * @param ucBlockData
	 *            控制区数据,4字节
	 * @return 0 成功 其他失败
	 */
	public int RTN_TypeAWriteControl(byte ucSector, byte ucBlock, byte[] KeyA,
			byte[] KeyB, byte[] ucBlockData) {
		// 对接口参数进行验证
		if (ucSector > 15 || ucBlock > 3)
			return -11;

		// Builds the 16-byte image: KeyA in bytes 0-5, KeyB in 6-11 and the 4 control bytes in
		// 12-15. Shorter input arrays make System.arraycopy throw IndexOutOfBoundsException.
		byte[] pData = new byte[16];
		System.arraycopy(KeyA, 0, pData, 0, 6);
		System.arraycopy(KeyB, 0, pData, 6, 6);
		System.arraycopy(ucBlockData, 0, pData, 12, 4);
		return TypeAWriteControl(ucSector, ucBlock, pData);

	}

	/**
	 * Type Read capacity0(B Card) <br>
	 * 获取IINSNDN（CID）
	 * <p>
	 * 注：type B卡需要注意相关的错误代码
	 *
	 * @param data
	 *            返回的iinsndn
	 * @return >0 成功 其他失败
	 */
	public int RTN_TypeAReadBCardCID(byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// USB returns 0 without touching data; only the serial reader answers this request.
			return 0;
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				return serialReader.getCIDByACardCMD(data);
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * off filed strength
	 * 
	 * @return 0 success other fail
	 */
	public int RTN_OffFiledStrength() {
		// This wrapper and the serial-port wrappers below call the native layer directly, with no
		// device-type check.
		return OffFieldStrength();
	}

	/**
	 * usb host0
	 * 
	 * @param enable
	 *            enable
	 * @return 0 success other fail
	 */
	public static int RTN_UsbHost0(byte enable) {
		// These wrappers are static and need no Reader instance, but using them still initialises
		// the class, which loads the native libraries.
		return UsbHost0(enable);
	}

	/**
	 * backlight
	 * 
	 * @param enable
	 *            enable
	 * @return 0 success other fail
	 */
	public static int RTN_BackLight(byte enable) {
		return BackLight(enable);
	}

	/**
	 * one usb for serial port
	 * 
	 * @param enable
	 *            enable
	 * @return 0 success other fail
	 */
	public static int RTN_UsbSerial(byte enable) {
		return UsbSerial(enable);
	}

	/**
	 * open serial port
	 * 
	 * @return 0 success other fail
	 */
	public int RTN_SerialOpenPort() {
		return SerialOpenPort();
	}

	/**
	 * close serial port
	 * 
	 * @return 0 success other fail
	 */
	public int RTN_SerialClosePort() {
		return SerialClosePort();
	}

	/**
	 * clear serial port
	 * 
	 * @return 0 success other fail
	 */
	public int RTN_SerialClearPort() {
		return SerialClearPort();
	}

	/**
	 * serial read data
	 * 
	 * @param rcvData
	 *            receive data
	 * @param size
	 *            data length
	 * @return >0 success, otherwise fail
	 */
	public int RTN_SerialReadData(byte[] rcvData, int size) {
		return SerialReadData(rcvData, size);
	}

	/**
	 * serial write data
	 * 
	 * @param data
	 *            data buffer
	 * @param size
	 *            data length
	 * @return >0 success, otherwise fail
	 */
	public int RTN_SerialWriteData(byte[] data, int size) {
		return SerialWriteData(data, size);
	}

	/**
	 * USB to serial write data
	 * 
	 * @param data
	 *            data buffer
	 * @param size
	 *            data length
	 * @return >0 success, otherwise fail
	 */
	public int RTN_USB2SerialWriteData(byte[] data, int size) {
		return USB2SerialWriteData(data, size);
	}

	public int RTN_OpenSAM() {
		// Opens the reader under the second name, used for the SAM slot; RTN_PSAMCard_ATRS does
		// the same on USB devices.
		return OpenSamReader(mStrReaderName1);
	}

	public int RTN_CloseSAM() {
		return CloseSAMReader();
	}

	public int RTN_ResetSAM() {
		return ResetSAMReader();
	}

	/**
	 * PSAM卡上电复位
	 *
	 * @param cardID
	 *            卡座号
	 * @param speed
	 *            速率
	 * @param type
	 *            类型
	 * @param data
	 *            返回的ATR
	 */
	public int RTN_PSAMCard_ATRS(byte cardID, byte speed, byte type, byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// On USB devices the slot, speed and type are ignored, nothing is written into data,
			// and the result is the SAM open status. On serial devices the slot is remembered for
			// later commands.
			return OpenSamReader(mStrReaderName1);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				psamCardId = cardID;
				return serialReader.PSAMReadATR(cardID, speed, type, data);
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * PSAM卡发送指令
	 *
	 * @param cmd
	 *            指令
	 * @param cmdSize
	 *            指令长度
	 * @param outData
	 *            响应
	 * @param outSize
	 *            响应缓冲长度
	 */
	public int RTN_PSAMCard_SendCmd(byte[] cmd, int cmdSize, byte[] outData, int outSize) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return SamTransmit(cmd, cmdSize, outData, outSize);
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// Serial devices use the slot saved by the last RTN_PSAMCard_ATRS, or 1 if there
				// was none, and send the whole cmd array, ignoring cmdSize and outSize.
				return serialReader.PSAMSendCMD(psamCardId, cmd, outData);
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * PSAM卡下电
	 */
	public int RTN_PSAMCard_PowerOff() {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			return CloseSAMReader();
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				// On serial devices this powers off the slot last used for an ATR.
				return serialReader.PSAMPowerOff(psamCardId);
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 读UltraLight卡
	 *
	 * @param block
	 *            块号
	 * @param data
	 *            读取的数据，至少16字节
	 */
	public int RTN_TypeAReadUltraLightCard(byte block, byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// USB needs a buffer of at least 16 bytes, otherwise -4. A 2-byte reply starting 0xED
			// gives -5. An 18-byte reply copies 16 data bytes and returns the first status byte,
			// response[16], as a value from 0 to 255. Any other length gives -6.
			if (data.length < 16) {
				return -4;
			}
			byte[] inData = { (byte) 0xFF, (byte) 0x97, 0x10, 0x13, 0x01, block, 0x00 };
			byte[] response = new byte[32];
			int ret = USBTransmit(inData, inData.length, response, response.length);
			if (ret == 2 && response[0] == (byte) 0xED) {
				return -5;
			}
			if (ret == 18) {// 16字节数据 + 2字节状态
				System.arraycopy(response, 0, data, 0, 16);
				ret = response[16] & 0xff;
			} else {
				ret = -6;
			}
			return ret;
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.readMifareUL(block, data);
				// A serial success is a positive count, reported as 0x90.
				if (ret_s > 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * 写UltraLight卡
	 *
	 * @param block
	 *            块号
	 * @param data
	 *            写入的数据，4字节
	 */
	public int RTN_TypeAWriteUltraLightCard(byte block, byte[] data) {
		DeviceType devType = getDeviceType();
		if (devType.equals(DeviceType.USB)) {
			// USB needs at least 4 bytes and sends only data[0..3]. A 2-byte reply starting 0xEC
			// gives -5, a 2-byte reply starting 0x90 returns 0x90 (144), and anything else gives
			// -6.
			if (data.length < 4) {
				return -4;
			}
			byte[] inData = { (byte) 0xFF, (byte) 0x97, 0x10, 0x14, 0x05, block,
					data[0], data[1], data[2], data[3], 0x00 };
			byte[] response = new byte[32];
			int ret = USBTransmit(inData, inData.length, response, response.length);
			if (ret == 2 && response[0] == (byte) 0xEC) {
				return -5;
			}
			if (ret == 2 && response[0] == (byte) 0x90) {
				ret = response[0] & 0xff;
			} else {
				ret = -6;
			}
			return ret;
		} else if (devType.equals(DeviceType.SERIAL)) {
			if (serialReader != null) {
				int ret_s = serialReader.writeMifareUL(block, data);
				// The serial write reports success as 0, unlike the serial read, which reports a
				// positive count.
				if (ret_s == 0) {
					return 0x90;
				}
				else {
					return ret_s;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	private static final int FILE_BIN = 0;
	private static final int FILE_REC = 1;

	private static final int SAM_POWER_ON = 0x01; // 上电
	private static final int SAM_POWER_OFF = 0x00;// 下电

	/**
	 * Plain holder of five ints set once by its constructor. As a private inner class it can only
	 * be created inside Reader.
	 */
	private class FileInfo {
		public FileInfo(int AppID, int FileID, int FileType, int KeyFileID,
				int len) {
			this.AppID = AppID;
			this.FileID = FileID;
			this.FileType = FileType;
			this.KeyFileID = KeyFileID;
			this.len = len;
		}

		public int AppID;
		public int FileID;
		public int FileType;
		public int KeyFileID;
		public int len;
	};

}
