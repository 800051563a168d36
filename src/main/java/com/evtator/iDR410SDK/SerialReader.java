/*
 * Drives a card-reader module over a serial port using two framed protocols. One has a five-byte
 * header and a two-byte big-endian length, and carries the ID-card and SAM commands. The other has
 * a two-byte header and a one-byte length, and carries the M1, Mifare UL, CPU and PSAM card
 * commands. Most public commands build a short message and pass it to sendTypeBFrame or
 * sendTypeAFrame, then read the reply through recvTypeBFrame or recvTypeAFrame. Those wait through
 * recvSomeLengthData, check the header and the XOR checksum, and strip the framing before the
 * command copies its payload into a caller-supplied array. Results are SUCCESS, a byte count, or a
 * negative ErrCode constant, and every command shares the one port opened by openDevice, so that
 * call must come first.
 */
package com.evtator.iDR410SDK;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.idrconst.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Only the serial port and the debug flag live across calls; each command allocates its own
 * message and reply arrays, so no frame data is carried from one call to the next.
 */
public class SerialReader {
	private static final String TAG = "SerialReader";
	/**
	 * Public results are SUCCESS or one of the negative codes below; the -100 group comes only
	 * from argument checks made before anything is written to the port.
	 */
	public static final int SUCCESS = 0;
	public static final int ErrCodeWriteDataFail = -1; // 通过串口写数据给读卡模块失败
	public static final int ErrCodeSerialObjIsNull = -2; // Serial对象为空
	public static final int ErrCodeWaitResponseTimeOut = -3; // 等待通过串口读取读卡模块返回的数据超时
	public static final int ErrCodeCheckHeaderFail = -4; // 校验读卡模块返回的数据包头失败
	public static final int ErrCodeReadMoreDataFail = -5; // 读取更多数据失败
	public static final int ErrCodeChecksumErr = -6; // 校验和错误
	public static final int ErrCodeResponseStateWordErr = -7; // 响应状态字错误
	public static final int ErrCodeNotFindCard = -8; // 没有找到卡
	public static final int ErrCodeTypeAResponseAbnormal = -9; // TypeA卡响应异常
	public static final int ErrCodeSetSAMPowerParamErr = -10; // 设置SAM卡电源参数错误
	public static final int ErrCodeAPDULengthTooLong = -11; // APDU长度太长(大于261)
	public static final int ErrCodeInBufferTooShort = -12; // 输入的Buffer太短(CPU卡、SAM卡)
	public static final int ErrCodeUnwantedRemainLen = -13; // 不想要的剩余长度
	public static final int ErrCodeSectorNoErr = -100; // 扇区号错误
	public static final int ErrCodeBlockNoErr = -101; // 块号错误
	public static final int ErrCodeEncyTypeErr = -102; // 加密类型错误

	/**
	 * Used by decodeBaseMsg: a gender character of '1' selects male, and any other character
	 * selects female.
	 */
	private static final String male = "\u7537";
	private static final String female = "\u5973";
	/**
	 * Size of the reply array most commands allocate, so a Type B reply fits only when its length
	 * field is at most 58 (65 - 7), and a Type A reply only when its length byte is at most 62 (65
	 * - 3); it is also the chunk size recvTypeAFrame reads and the size of the BeepLed frame.
	 */
	private static final int reportSize = 65;
	/**
	 * Third status byte (sw3) that most Type B commands treat as success; findIDCard expects 0x9F
	 * instead, and GetNewAppMsg also accepts 0x91.
	 */
	private static final byte resultOk = (byte) 0x90;
	/**
	 * Starts every Type A frame in both directions; recvTypeAFrame rejects a reply whose first two
	 * bytes differ.
	 */
	private static final byte[] TypeAHeader = new byte[] { 0x55,(byte) 0xAA };
	/**
	 * Starts every Type B frame and is followed by TypeBDataLenSize length bytes; the receive
	 * checksum starts just after it, so these bytes are outside that XOR.
	 */
	private static final byte[] TypeBHeader = new byte[] { (byte) 0xAA, (byte) 0xAA,(byte) 0xAA, (byte) 0x96, 0x69 };
	private static final int TypeBDataLenSize = 2;

	private final int MaxTimesTryToRead = 2;
	/**
	 * Upper bound checked by CPUCardAPDU before any frame is built.
	 */
	private static final int MaxAPDULength = 261;
	/**
	 * Milliseconds, measured with SystemClock.elapsedRealtime in recvSomeLengthData; it bounds the
	 * wait for the start of a reply (header and length), not the reads of the rest of the frame.
	 */
	private final long TimeoutToRead = 2000;

	/**
	 * Lookup table for decodeBaseMsg, where a code of n selects element n - 1; the position of an
	 * entry, not its text, is what the card's code selects, so entries must not be reordered or
	 * removed.
	 */
	private static final String mStrNationList[] = {
			"\u6c49",
			"\u8499\u53e4",
			"\u56de",
			"\u85cf",
			"\u7ef4\u543e\u5c14",
			"\u82d7",
			"\u5f5d",
			"\u58ee",
			"\u5e03\u4f9d",
			"\u671d\u9c9c",
			"\u6ee1",
			"\u4f97",
			"\u7476",
			"\u767d",
			"\u571f\u5bb6",
			"\u54c8\u5c3c",
			"\u54c8\u8428\u514b",
			"\u50a3",
			"\u9ece",
			"\u5088\u50f3",
			"\u4f64",
			"\u7572",
			"\u9ad8\u5c71",
			"\u62c9\u795c",
			"\u6c34",
			"\u4e1c\u4e61",
			"\u7eb3\u897f",
			"\u666f\u9887",
			"\u67ef\u5c14\u514b\u5b5c",
			"\u571f",
			"\u8fbe\u65a1\u5c14",
			"\u4eeb\u4f6c",
			"\u7f8c",
			"\u5e03\u6717",
			"\u6492\u62c9",
			"\u6bdb\u5357",
			"\u4ee1\u4f6c",
			"\u9521\u4f2f",
			"\u963f\u660c",
			"\u666e\u7c73",
			"\u5854\u5409\u514b",
			"\u6012",
			"\u4e4c\u5b5c\u522b\u514b",
			"\u4fc4\u7f57\u65af",
			"\u9102\u6e29\u514b",
			"\u5fb7\u6602",
			"\u4fdd\u5b89",
			"\u88d5\u56fa",
			"\u4eac",
			"\u5854\u5854\u5c14",
			"\u72ec\u9f99",
			"\u9102\u4f26\u6625",
			"\u8d6b\u54f2",
			"\u95e8\u5df4",
			"\u73de\u5df4",
			"\u57fa\u8bfa",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u5176\u4ed6",
			"\u8292\u4eba",
			"\u6469\u68ad\u4eba",
			"\u9769\u5bb6\u4eba",
			"\u7a7f\u9752\u4eba",
			"\u5165\u7c4d",
			"\u5176\u4ed6\u65cf" };

	/**
	 * The one port every command writes to and reads from; it is created with the reader but only
	 * opened by openDevice. Nothing here locks it, so each command's write and read must finish
	 * before the next command starts.
	 */
	private CommonSerialPort mSerial = new CommonSerialPort();
	/**
	 * Gates the Log.d tracing of frames and results; it starts false and nothing in this class
	 * changes it.
	 */
	private boolean is_debug = false;

	/**
	 * Filled by decodeBaseMsg, which sets every field except photo and fingerPrint. Being a
	 * non-static inner class, it needs an enclosing reader to create, for example reader.new
	 * IDCardInfo().
	 */
	public class IDCardInfo {
		public String name;
		public String gender;
		public String folk;
		public String birthday;
		public String address;
		public String id;
		public String agency;
		public String expireStart;
		public String expireEnd;
		public Bitmap photo;
		public int fingerPrint;
	}

	public class SamIDInfo {
		public String SAMID;
	}

	// 多地址信息
	public class MoreAddrInfo {
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	}

	private final byte fiDR420MainVerNo = 0x15;

	public SerialReader() {
	}

	/**
	 * 打开读卡器
	 * 
	 * @param portName
	 * @param baudrate
	 * @return 成功返回SUCCESS, 失败返回ErrorCode
	 */
	public int openDevice(String portName, int baudrate) {
		if (is_debug) {
			Log.d(TAG, "To openDevice(" + portName + "," + baudrate + ")");
		}
		// A negative result from openPort is passed back unchanged; any non-negative result,
		// whatever its value, becomes SUCCESS.
		int ret = mSerial.openPort(portName, baudrate);
		if (is_debug) {
			Log.d(TAG, "openDevice ret=" + ret);
		}
		if (ret < 0) {
			return ret;
		}

		return SUCCESS;
	}

	/**
	 * 关闭读卡器
	 */
	public void closeDevice() {
		mSerial.closePort();
	}

	/**
	 * 往读卡器写数据
	 * 
	 * @param data
	 * @return 成功：读卡器写操作返回值 失败：ErrorCode
	 */
	private int sendData(byte[] data) {
		if (null != mSerial) {
			// clearPort runs before every write, and each receive helper reads right after that
			// write, so a reply is paired with its request only by this ordering.
			mSerial.clearPort();
			if (is_debug) {
				Log.d(TAG, "To sendData "
						+ Utils.toHexString(data, data.length));
			}
			// Returns writePort's count unchanged; sendTypeAFrame and sendTypeBFrame compare it
			// with the frame length, while BeepLed does not look at it.
			return mSerial.writePort(data, data.length);
		} else {
			return ErrCodeSerialObjIsNull;
		}
	}

	/**
	 * 从读卡器读取数据
	 * 
	 * @param data
	 * @return 读取到的数据长度 小于0表示错误
	 */
	private int recvData(byte[] data) {
		int ret = 0;
		if (null != mSerial) {
			// A single readPort call for at most data.length bytes; how many arrive in one call
			// varies, so the callers loop until they have the bytes they need. With is_debug on,
			// the whole array is logged, unfilled bytes included.
			ret = mSerial.readPort(data, data.length);
			if (is_debug) {
				Log.d(TAG, "recvData " + Utils.toHexString(data, data.length));
			}
		} else {
			ret = ErrCodeSerialObjIsNull;
		}
		if (is_debug) {
			Log.d(TAG, "recvData ret=" + ret);
		}

		return ret;
	}

	/**
	 * 读取指定长度的数据
	 * 
	 * @param data
	 * @param wantReadLen
	 * @return 成功：实际读取到的数据长度 失败：ErrorCode
	 */
	private int recvSomeLengthData(byte[] data, int wantReadLen) {
		int len = 0;
		long time_begin = SystemClock.elapsedRealtime();

		// Returns once wantReadLen bytes have arrived, or at once when the serial object is
		// missing, or ErrCodeWaitResponseTimeOut once TimeoutToRead has passed since the first
		// read. Partial reads are appended at offset len.
		do {
			// The scratch array shrinks to the bytes still missing, so no read copies past
			// wantReadLen; for a 7-byte Type B start where 4 bytes arrive first, the next read
			// asks for 3.
			byte[] tmp = new byte[wantReadLen - len];
			int ret = recvData(tmp);
			if (ret > 0) {
				System.arraycopy(tmp, 0, data, len, ret);
				len += ret;
			}

			if (len >= wantReadLen || ret == ErrCodeSerialObjIsNull) {
				return len;
			}
		} while (SystemClock.elapsedRealtime() - time_begin <= TimeoutToRead);

		return ErrCodeWaitResponseTimeOut;
	}

	/**
	 * 对数据求校验和
	 * 
	 * @param data
	 * @param offset
	 * @param count
	 * @return
	 */
	private byte CalcCheckSum(byte[] data, int offset, int count) {
		// XOR of count bytes starting at offset. Over the bytes before a checksum it gives the
		// byte to append; over a frame that ends with its checksum it gives 0, which is how both
		// receive helpers verify. Example: 00 ^ 03 ^ 11 ^ FF = ED, the checksum GetSamStaus
		// writes.
		byte checkSum = 0;
		for (int i = 0; i < count; i++) {
			checkSum ^= data[offset + i];
		}
		return checkSum;
	}

	/**
	 * 往读卡器写数据,仅限于TYPE B.
	 * 
	 * @param data
	 * @return 成功：读卡器写操作返回值 失败：ErrorCode
	 */
	private int sendTypeBFrame(byte[] data) {
		// The frame is TypeBHeader followed by data as given, so data must already carry its two
		// length bytes and its XOR checksum; each five-byte message below becomes a ten-byte
		// write.
		int packetLen = TypeBHeader.length + data.length;
		// 组成发送数据包
		ByteBuffer buffer = ByteBuffer.allocate(packetLen);
		buffer.put(TypeBHeader, 0, TypeBHeader.length);
		buffer.put(data, 0, data.length);

		int ret = sendData(buffer.array());
		// A short write and a negative code from sendData both end up as ErrCodeWriteDataFail.
		if (ret < packetLen) {
			return ErrCodeWriteDataFail;
		}
		return ret;
	}

	/**
	 * 从读卡器读取数据,仅限于TYPE B.
	 * 
	 * @param data
	 * @return 成功：实际读取到的数据长度 失败：ErrorCode
	 */
	private int recvTypeBFrame(byte[] data) {
		// Verifies the checksum; getIDCardCID uses the two-argument form to skip that check.
		return recvTypeBFrame(data, true);
	}

	/**
	 * 从读卡器读取数据,仅限于TYPE B.
	 * 
	 * @param data
	 * @return 成功：实际读取到的数据长度 失败：ErrorCode
	 */
	private int recvTypeBFrame(byte[] data, boolean needCheckOut) {
		int bufLen = 0;

		// The whole frame is assembled in temp, sized like data, so data.length is the largest
		// frame accepted; only the bytes after the length field are copied out at the end.
		byte[] temp = new byte[data.length];
		int wantReadLen = TypeBHeader.length + TypeBDataLenSize;
		// Waits, within TimeoutToRead, for the 5-byte header plus the 2 length bytes.
		int readLen = recvSomeLengthData(temp, wantReadLen);
		if (readLen < 0) {
			return readLen;
		}
		bufLen = readLen;

		ByteBuffer bufferHead = ByteBuffer.wrap(temp, 0, TypeBHeader.length);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(TypeBHeader);
		if (bufferHead.compareTo(bufferPacketHead) != 0) {
			return ErrCodeCheckHeaderFail;
		}

		// Big-endian length of everything after the length field, checksum included. Example: 00
		// 05 means five more bytes (sw1, sw2, sw3, one data byte and the checksum), a 12-byte
		// frame in all.
		short len = (short) (((temp[TypeBHeader.length] & 0xFF) << 8) + (temp[TypeBHeader.length
				+ 1] & 0xFF));
		// Because exactly 7 bytes were requested above, this normally equals len; it goes negative
		// when the cast to short makes the length negative, for example from length bytes 80 00.
		int remainByte_length = len + wantReadLen - bufLen;
		if (remainByte_length < 0) {
			Log.d(TAG, "remainByte_length=" + remainByte_length);
			return ErrCodeUnwantedRemainLen;
		}
		// A frame too large for temp is refused before any of its body is read, so those body
		// bytes are left on the port.
		if (len + wantReadLen > temp.length) {
			return ErrCodeInBufferTooShort;
		}
		byte[] remainByte = new byte[remainByte_length];
		int index_temp = bufLen;
		// Each chunk is clipped to the bytes still missing, so bytes beyond this frame are dropped
		// instead of being copied past its end.
		while (bufLen < (len + wantReadLen)) {
			readLen = recvData(remainByte);
			if (readLen < 0) {
				return ErrCodeReadMoreDataFail;
			}
			readLen = Math.min(readLen, len + wantReadLen - bufLen);
			System.arraycopy(remainByte, 0, temp, index_temp, readLen); // 此处指向的地址是Buff的地址，而非常量哦
			index_temp += readLen;
			bufLen += readLen;
		}

		if (needCheckOut) {
			// Covers the length field and the body; in a valid frame the last body byte makes this
			// XOR 0.
			byte checkSum = CalcCheckSum(temp, TypeBHeader.length, len + TypeBDataLenSize);
			if (checkSum != 0) {
				return ErrCodeChecksumErr;
			}
		}

		// data receives the body only (sw1, sw2, sw3, any payload and the trailing checksum), and
		// the returned count includes that checksum byte; this is why callers subtract 4 to get
		// the payload length.
		System.arraycopy(temp, wantReadLen, data, 0, bufLen - wantReadLen);
		return bufLen - wantReadLen;
	}

	/**
	 * 获取SAM卡状态
	 * 
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int GetSamStaus() {
		if (is_debug)
			Log.d(TAG, "GetSamStaus()");

		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		byte sw1;
		byte sw2;
		byte sw3;
		int ret = 0;

		// Length 00 03 counts the three bytes after it: the command bytes 11 FF and the checksum.
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x11;
		message[3] = (byte) 0xFF;
		message[4] = (byte) 0xED; // 异或校验和

		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		sw1 = buffer.get();
		sw2 = buffer.get();
		sw3 = buffer.get();

		// Only sw3 decides the result; sw1 and sw2 are read just to step past them.
		if (sw3 != resultOk) {
			ret = ErrCodeResponseStateWordErr;
		} else {
			ret = SUCCESS;
		}
		if (is_debug) {
			Log.d(TAG, "ret=" + ret + " result=" + sw3);
		}

		return ret;
	}

	/**
	 * 获取SAM ID
	 * 
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int GetSamId(byte[] data) {
		int ret = 0;
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		byte sw1;
		byte sw2;
		byte sw3;

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x12;
		message[3] = (byte) 0xFF;
		message[4] = (byte) 0xEE; // 异或校验和

		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		// The byte order has no effect here, because only single bytes and byte arrays are read
		// from this buffer.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		sw1 = buffer.get();
		sw2 = buffer.get();
		sw3 = buffer.get();

		if (sw3 != resultOk) {
			return ErrCodeResponseStateWordErr;
		}

		// data must hold at least ret - 4 bytes, or ByteBuffer.get throws
		// IndexOutOfBoundsException; with a 65-byte reply array, that is at most 54 bytes.
		buffer.get(data, 0, ret - 4); // 四个字节分别为sw1、sw2、sw3以及校验和

		return SUCCESS;
	}

	/**
	 * 寻找身份证卡
	 * 
	 * @param inn
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int findIDCard(byte[] inn) {
		int ret = 0;
		if (is_debug) {
			Log.d(TAG, "To findIDCard");
		}

		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		byte sw1;
		byte sw2;
		byte sw3;

		// Command 20 01, with checksum 22 = 00 ^ 03 ^ 20 ^ 01.
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x20;
		message[3] = 0x01;
		message[4] = 0x22; // 异或校验和

		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		sw1 = buffer.get();
		sw2 = buffer.get();
		sw3 = buffer.get();

		// 0x9F means a card was found, and the 4 bytes after sw3 go to inn, which must hold at
		// least 4; 0x80 means no card; any other value is a status error.
		if (sw3 == (byte) 0x9f) {
			buffer.get(inn, 0, 4);
			ret = SUCCESS;
		} else if (sw3 == (byte) 0x80) {
			ret = ErrCodeNotFindCard; // 没有找到卡
		} else {
			ret = ErrCodeResponseStateWordErr;
		}

		return ret;
	}

	/**
	 * 选卡
	 * 
	 * @param sn
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int selectIDCard(byte[] sn) {
		int ret = 0;
		if (is_debug) {
			Log.d(TAG, "To selectIDCard");
		}

		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		byte sw1;
		byte sw2;
		byte sw3;

		// Same layout as findIDCard with subcommand 02; the checksum is 21 = 03 ^ 20 ^ 02.
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x20;
		message[3] = 0x02;
		message[4] = 0x21; // 异或校验和

		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		sw1 = buffer.get();
		sw2 = buffer.get();
		sw3 = buffer.get();

		if (sw3 != resultOk) {
			ret = ErrCodeResponseStateWordErr;
		} else {
			// On 0x90, the 8 bytes after sw3 go to sn, which must hold at least 8.
			buffer.get(sn, 0, 8);
			ret = SUCCESS;
		}

		return ret;
	}

	/**
	 * 解码基本信息，比如姓名、性别、民族等
	 * 
	 * @param msg
	 * @param sIDInfo
	 */
	private static void decodeBaseMsg(byte[] msg, IDCardInfo sIDInfo) {
		// Fixed-width UTF-16LE fields read back to back: name 30 bytes, gender 2, nation 4,
		// birthday 16, address 70, id 36, agency 30, then validity start and end 16 each. That is
		// 220 bytes, so msg must hold at least 220 from index 0.
		int offset = 0;
		String str = null;
		int iNation;
		// get name
		try {
			// Every Java platform must support UTF-16LE, so the empty-string fallback in these
			// catch blocks is not expected to run.
			str = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		StringBuffer strBuffer = new StringBuffer(str);
		// Removes trailing spaces from the 15 decoded characters, walking back from index 14 and
		// stopping at the first non-space; index 0 is never removed, so an all-space name keeps
		// one space.
		if (strBuffer.length() >= 15) {
			for (int i = 14; i > 0; i--) {
				if (strBuffer.charAt(i) == ' ') {
					strBuffer.deleteCharAt(i);
				} else {
					break;
				}
			}
		}
		sIDInfo.name = strBuffer.toString();
		offset += 30;
		// get sex
		try {
			str = new String(msg, offset, 2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Only the single character of the 2-byte field is tested: '1' gives male, and '0' or any
		// other character gives female.
		if (str.charAt(0) == '1') {
			sIDInfo.gender = new String(male);
		} else {
			sIDInfo.gender = new String(female);
		}
		offset += 2;
		// get folk ,民族
		try {
			str = new String(msg, offset, 4, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Parsed as a decimal number, so "01" gives 1; a field that is not digits throws
		// NumberFormatException out of this method.
		iNation = Integer.parseInt(str);

		// Example: code 3 selects mStrNationList[2]; 0, a negative value, or anything above the
		// list length gives the fixed fallback string.
		if ((iNation >= 1) && (iNation <= mStrNationList.length))
			sIDInfo.folk = new String(mStrNationList[iNation - 1]);
		else
			sIDInfo.folk = new String("其他");
		offset += 4;
		// get birthday
		try {
			str = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Birthday, id and both validity dates are stored exactly as decoded, with no trimming.
		sIDInfo.birthday = new String(str);
		offset += 16;
		// get address
		try {
			str = new String(msg, offset, 70, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}

		strBuffer = new StringBuffer(str);
		// Same trailing-space trim as the name, over the 35 characters of the address.
		if (strBuffer.length() >= 35) {
			for (int i = 34; i > 0; i--) {
				if (strBuffer.charAt(i) == ' ') {
					strBuffer.deleteCharAt(i);
				} else {
					break;
				}
			}
		}
		sIDInfo.address = strBuffer.toString();
		offset += 70;
		// get id
		try {
			str = new String(msg, offset, 36, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.id = new String(str);
		offset += 36;
		// get agency
		try {
			str = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		strBuffer = new StringBuffer(str);
		// Same trim again, over the 15 characters of the agency field.
		if (strBuffer.length() >= 15) {
			for (int i = 14; i > 0; i--) {
				if (strBuffer.charAt(i) == ' ') {
					strBuffer.deleteCharAt(i);
				} else {
					break;
				}
			}
		}
		sIDInfo.agency = strBuffer.toString();

		offset += 30;
		// get expired start
		try {
			str = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireStart = new String(str);
		offset += 16;
		// get expired end
		try {
			str = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireEnd = new String(str);

	}

	/**
	 * 读取识读信息
	 * 
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int ReadBaseMsg(byte[] data) {
		if (is_debug)
			Log.d(TAG, "ReadBaseMsg()");
		byte sw1;
		byte sw2;
		byte sw3;
		int ret = 0;

		byte[] message = new byte[5];
		// A 1344-byte reply array allows a length field up to 1337; the payload copied out is ret
		// - 4 bytes, so data must hold up to 1333.
		byte[] output = new byte[32 * 42];

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x01;
		// Checksum 32 = 03 ^ 30 ^ 01.
		message[4] = 0x32; // 异或校验和
		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}
		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);
		sw1 = buffer.get();
		sw2 = buffer.get();
		sw3 = buffer.get();
		if (sw3 != resultOk) {
			ret = ErrCodeResponseStateWordErr;
		} else {
			buffer.get(data, 0, ret - 4);
			ret = SUCCESS;
		}
		if (is_debug) {
			Log.d(TAG, "ret=" + ret);
		}

		return ret;
	}

	/**
	 * 读取基本指纹信息
	 * 
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int ReadBaseFPMsg(byte[] data) {
		int ret = 0;
		byte sw3;

		byte[] message = new byte[5];
		// A 2368-byte reply array allows a length field up to 2361, so data must hold up to 2357
		// bytes.
		byte[] output = new byte[32 * 74];
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x10;
		// Checksum 23 = 03 ^ 30 ^ 10.
		message[4] = 0x23; // 异或校验和
		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}
		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(); // sw1
		buffer.get(); // sw2
		sw3 = buffer.get();

		if (sw3 != resultOk) {
			return ErrCodeResponseStateWordErr;
		}

		buffer.get(data, 0, ret - 4);
		return SUCCESS;
	}

	/*
	 * return: success --> sw3 error_code --> code
	 */
	public int GetNewAppMsg(byte[] data) {
		if (is_debug)
			Log.d(TAG, "GetNewAppMsg()");
		int ret = 0;
		byte[] message = new byte[5];
		byte[] output = new byte[32 * 10];
		byte sw3;

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x03;
		// Checksum 30 = 03 ^ 30 ^ 03.
		message[4] = 0x30; // 异或校验和

		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeBFrame(output)) < 0) {
			return ret;
		}
		// Status bytes are read straight from the array; sw1 and sw2 are not used afterward.
		byte sw1 = output[0];
		byte sw2 = output[1];
		sw3 = output[2];

		// Both 0x90 and 0x91 count as success, and the matching sw3 byte, converted to int, is
		// returned in place of SUCCESS.
		if ((sw3 != (byte) 0x90) && (sw3 != (byte) 0x91)) {
			ret = ErrCodeResponseStateWordErr;
		} else {
			// On success, data gets a two-byte big-endian length followed by that many bytes taken
			// from output[3] onward: the N - 4 bytes between sw3 and the checksum. The length is
			// capped at 280, so data must hold at least 282 bytes.
			short copyLen = (short) (ret - 4);
			if (copyLen > 280)
				copyLen = 280;

			ByteBuffer buffer = ByteBuffer.allocate(copyLen + 2);
			buffer.putShort(copyLen);
			buffer.put(output, 3, copyLen);
			byte[] src = buffer.array();
			// src holds copyLen + 2 bytes; for example, a 20-byte body gives copyLen 16 and an
			// 18-byte copy into data.
			System.arraycopy(src, 0, data, 0, src.length);
			ret = sw3;
		}
		if (is_debug)
			Log.d(TAG, "ret=" + ret);

		return ret;
	}

	/**
	 * 
	 * @param beepOn
	 * @param ledOn
	 * @param duration
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int BeepLed(boolean beepOn, boolean ledOn, int duration) {
		// The frame is built directly rather than through sendTypeBFrame: header, bytes C0 FF, a
		// flag byte and a checksum, then zeros up to reportSize, with all 65 bytes written.
		byte[] message = new byte[reportSize];

		// define beep command
		System.arraycopy(TypeBHeader, 0, message, 0, TypeBHeader.length);
		message[5] = (byte) 0xC0;
		// message[7] high part : is beep
		message[6] = (byte) 0xFF;
		message[7] = 0x00;
		// Flag byte: beep adds 2 and LED adds 1, so both on gives 03 and both off gives 00.
		if (beepOn) {
			message[7] += 2;
		}
		if (ledOn) // message[7] low part : is LED
		{
			message[7] += 1;
		}
		// Unlike the frames from sendTypeBFrame, this checksum also covers the five header bytes,
		// indexes 0 through 7.
		message[8] = CalcCheckSum(message, 0, 8);
		// Write results are not checked and no reply is read; SUCCESS is returned in every case.
		sendData(message);
		// Blocks the calling thread for duration milliseconds before resending the same frame with
		// the flag byte cleared and the checksum recomputed.
		SystemClock.sleep(duration);
		message[7] = 0x00;
		message[8] = CalcCheckSum(message, 0, 8);
		sendData(message);

		return SUCCESS;
	}

	/**
	 * 往读卡器写数据,仅限于TYPE A.
	 * 
	 * @param data
	 * @return 成功：读卡器写操作返回值 失败：ErrorCode
	 */
	private int sendTypeAFrame(byte[] data) {
		// Type A frame layout: 55 AA, then data[0] bytes of data (data[0], read unsigned, counts
		// itself and the command), then the XOR of everything before. Because the buffer is sized
		// from data.length, the trailing unused bytes of the message array are sent too. A 16-byte
		// message becomes an 18-byte write with the checksum at index 6 when data[0] is 4.
		int packetLen = TypeAHeader.length + data.length;
		// 组成发送数据包
		ByteBuffer buffer = ByteBuffer.allocate(packetLen);
		buffer.put(TypeAHeader);
		// Only data[0] bytes are copied and the checksum follows them in a buffer of 2 +
		// data.length bytes, so data.length must be at least data[0] + 1, or ByteBuffer throws
		// BufferOverflowException.
		buffer.put(data, 0, data[0] & 0xFF);
		byte checkSum = CalcCheckSum(buffer.array(), 0, TypeAHeader.length
				+ (data[0] & 0xFF));
		buffer.put(checkSum);

		int ret = sendData(buffer.array());
		// On success the full write count is returned, zero padding included; a short write or a
		// negative code becomes ErrCodeWriteDataFail.
		if (ret < packetLen) {
			return ErrCodeWriteDataFail;
		}

		return ret;
	}

	/**
	 * 从读卡器读取数据,仅限于TYPE A.
	 * 
	 * @param data
	 * @return 成功：实际读取到的数据长度 失败：ErrorCode
	 */
	private int recvTypeAFrame(byte[] data) {
		// buffer's capacity, data.length, is the largest frame accepted; data later receives only
		// the frame body.
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		// Waits, within TimeoutToRead, for the two header bytes plus the length byte.
		int ret = recvSomeLengthData(buffer.array(), TypeAHeader.length + 1);
		if (ret < 0) {
			return ret;
		}

		byte[] head = new byte[TypeAHeader.length];
		buffer.get(head, 0, head.length);
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(TypeAHeader);
		if (bufferHead.compareTo(bufferPacketHead) != 0) {
			return ErrCodeCheckHeaderFail;
		}

		// The length byte, read unsigned, counts the bytes after it, checksum included, so the
		// whole frame is 3 + dataLen bytes; for example, 55 AA 04 followed by 4 bytes is a 7-byte
		// frame.
		int dataLen = buffer.get() & 0xFF;
		// With the usual 65-byte output array, any length byte above 62 is refused here.
		if (TypeAHeader.length + 1 + dataLen > buffer.capacity()) {
			return ErrCodeInBufferTooShort;
		}
		int buffLen = ret;
		// Sleeps 3 ms before each further read; each chunk is clipped to the room left in buffer,
		// not to the end of the frame, so bytes past the frame may be copied but are never handed
		// out.
		while (buffLen < (TypeAHeader.length + 1 + dataLen)) {
			SystemClock.sleep(3);
			byte[] temp = new byte[reportSize];
			ret = recvData(temp);
			if (ret < 0)
				return ErrCodeReadMoreDataFail;
			ret = Math.min(ret, buffer.capacity() - buffLen);

			System.arraycopy(temp, 0, buffer.array(), buffLen, ret); // 此处指向的地址是buffer.array(),而非buffer.array()[idx]
			buffLen = buffLen + ret;
		}

		// The XOR of header, length byte and body, checksum included, must be 0.
		byte checkSum = CalcCheckSum(buffer.array(), 0, TypeAHeader.length + 1
				+ dataLen);
		if (checkSum != 0) {
			return ErrCodeChecksumErr;
		}
		// The position is 3 here, so data gets the dataLen bytes after the length byte: the reply
		// code, the rest of the body, and the checksum last. Callers expecting a code and FF first
		// therefore take ret - 3 as the payload length.
		buffer.get(data, 0, dataLen);
		return dataLen;
	}

	/**
	 * 获取TypeA Reader的版本
	 * 
	 * @param version
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int typeAReadVersion(byte[] version) {
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x30;

		// A length of 4 counts itself, the command and the two FF bytes.
		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // Info Type
		message[3] = (byte) 0xFF; // Char Set

		int ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// Total 5 bytes of output[0-4]
		if ((output[0] != commandCode) && (output[0] != 0x14)
				|| output[1] != (byte) 0xFF) {
			return ErrCodeResponseStateWordErr;
		} else // read version successfully
		{
			// Reached when the first reply byte is 0x30 or 0x14 and the second is FF; version must
			// hold at least these 3 bytes.
			System.arraycopy(output, 2, version, 0, 3);
		}

		return SUCCESS;
	}

	/**
	 * 寻卡
	 * 
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int typeAFindCard() {
		if (is_debug)
			Log.d(TAG, "typeAFindCard");
		int ret = 0;

		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x01;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = (byte) 0xFF;

		ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// The success code here is the command plus 0x55, which is 0x56, the same code the power,
		// field and activation commands accept; the result is then output[2] rather than SUCCESS,
		// and 0x71 means no card.
		if ((output[0] == commandCode + 0x55) && (output[1] == (byte) 0xFF)) {
			ret = output[2];
		} else if (output[0] == 0x71) {
			ret = ErrCodeNotFindCard;
		} else {
			ret = ErrCodeResponseStateWordErr;
		}

		if (is_debug) {
			Log.d(TAG, "ret=" + ret);
		}

		return ret;
	}

	/**
	 * 读M1卡的UID或CPU卡的复位信息
	 * 
	 * @param data
	 * @return 成功：卡UID或CPU卡的复位信息长度 失败：ErrorCode
	 */
	public int typeAReadCID(byte[] data) {
		if (is_debug)
			Log.d(TAG, "typeAReadCID()");
		int ret = 0;
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x02;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = (byte) 0xFF;

		ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// The payload after the code and FF is ret - 3 bytes; for example, ret 7 copies 4 bytes
		// from output[2]. If data is too small, nothing is copied and ErrCodeInBufferTooShort is
		// returned.
		if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
			int dataLen = ret - 3;
			if (data.length < dataLen) {
				ret = ErrCodeInBufferTooShort;
			} else {
				System.arraycopy(output, 2, data, 0, dataLen);
				ret = dataLen;
			}
		} else if (output[0] == 0x71) {
			ret = ErrCodeTypeAResponseAbnormal;
		} else {
			ret = ErrCodeResponseStateWordErr;
		}

		if (is_debug) {
			Log.d(TAG, "ret=" + ret);
		}

		return ret;
	}

	/**
	 * 获取身份证的CID
	 * 
	 * @param data
	 * @return 成功：实际获取到的CID长度 失败：ErrorCode
	 */
	public int getIDCardCID(byte[] data) {
		if (is_debug)
			Log.d(TAG, "getIDCardCID()");
		int ret = 0;
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x05;
		// Checksum 36 = 03 ^ 30 ^ 05.
		message[4] = 0x36; // 异或校验和
		if ((ret = sendTypeBFrame(message)) < 0) {
			return ret;
		}
		// The checksum is not verified, so a corrupted body still reaches the status check below.
		if ((ret = recvTypeBFrame(output, false)) < 0) {
			return ret;
		}
		ByteBuffer buffer = ByteBuffer.wrap(output);
		byte sw1 = buffer.get();
		byte sw2 = buffer.get();
		byte sw3 = buffer.get();
		if (sw3 != resultOk) {
			ret = ErrCodeResponseStateWordErr;
		} else {
			// data must hold at least 8 bytes; the result is the fixed count 8, not the reply
			// length.
			buffer.get(data, 0, 8);
			ret = 8;
		}

		if (is_debug) {
			Log.d(TAG, "ret=" + ret);
		}

		return ret;
	}

	/**
	 * 执行A卡指令获取CPU卡的复位信息
	 * 
	 * @param data
	 * @return 成功：实际获取到的CPU卡复位信息长度 失败：ErrorCode
	 */
	public int getCIDByACardCMD(byte[] data) {
		int ret = 0;
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x36;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = (byte) 0xFF;

		if ((ret = sendTypeAFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeAFrame(output)) < 0) {
			return ret;
		}

		// Only the first byte is checked; the payload starts at output[1], and ret - 2 leaves out
		// the code and the trailing checksum, so ret 10 gives 8 bytes.
		if (output[0] == commandCode) {
			System.arraycopy(output, 1, data, 0, ret - 2);
			return ret - 2;
		} else if (output[0] == 0x71) {
			return ErrCodeTypeAResponseAbnormal;
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

	/**
	 * M1卡的扇区密码读取块的数据 操作前提是在一个扇区中使用的是相同类型的密钥，比如A密钥、B密钥
	 * 
	 * @param sectorNo
	 *            扇区号
	 * @param blockNo
	 *            扇区内块号
	 * @param encyType
	 *            验证密钥类型 , 0x60: A密钥， 0x61: B密钥
	 * @param encyKey
	 *            验证密钥
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int typeAReadBlock(byte sectorNo, byte blockNo, byte encyType,
			byte[] encyKey, byte[] data) {
		int ret;
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x03;

		// Byte arguments are signed, so these checks pass sectors 0 to 15 and blocks 0 to 3; any
		// other value returns before a frame is sent.
		if ((sectorNo < 0x00) || (sectorNo > 0x0F))
			return ErrCodeSectorNoErr; // 扇区号错误
		if ((blockNo < 0x00) || (blockNo > 0x03))
			return ErrCodeBlockNoErr; // 块号错误

		if ((encyType == 0x60) || (encyType == 0x61)) {
			// 0x0C = 12 counts the length byte, command, FF, sector, block, key type and 6 key
			// bytes; encyKey must hold at least 6 bytes.
			message[0] = 0x0C;
			message[1] = commandCode;
			message[2] = (byte) 0xFF;
			message[3] = sectorNo;
			message[4] = blockNo;
			message[5] = encyType;
			System.arraycopy(encyKey, 0, message, 6, 6);

			if ((ret = sendTypeAFrame(message)) < 0)
				return ret;
			if ((ret = recvTypeAFrame(output)) < 0)
				return ret;

			if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
				// The 16 block bytes follow the code and FF; data must hold at least 16.
				System.arraycopy(output, 2, data, 0, 16);
				return SUCCESS;
			} else if (output[0] == 0x71) {
				return ErrCodeNotFindCard; // 没有找到卡
			}

			return ErrCodeResponseStateWordErr;
		}

		return ErrCodeEncyTypeErr; // 加密类型错误
	}

	/**
	 * M1卡扇区密码写指定扇区块
	 * 
	 * @param sectorNo
	 *            扇区号
	 * @param blockNo
	 *            扇区内块号
	 * @param encyType
	 *            验证密钥类型, 0x60: A类型密钥， 0x61: B类型密钥
	 * @param encyKey
	 *            验证密钥
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int typeAWriteBlock(byte sectorNo, byte blockNo, byte encyType,
			byte[] encyKey, byte[] data) {
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x04;

		if ((sectorNo < 0x00) || (sectorNo > 0x0F))
			return ErrCodeSectorNoErr; // 扇区号错误
		if ((blockNo < 0x00) || (blockNo > 0x03))
			return ErrCodeBlockNoErr; // 块号错误

		if ((encyType == 0x60) || (encyType == 0x61)) {
			// 0x1C = 28: the 12 bytes of a read request plus 16 data bytes. message has 32 bytes,
			// so sendTypeAFrame writes 34, and data must hold at least 16.
			message[0] = 0x1C;
			message[1] = commandCode;
			message[2] = (byte) 0xFF;
			message[3] = sectorNo;
			message[4] = blockNo;
			message[5] = encyType;
			System.arraycopy(encyKey, 0, message, 6, 6);
			System.arraycopy(data, 0, message, 12, 16);

			int ret = sendTypeAFrame(message);
			if (ret < 0) {
				return ret;
			}

			ret = recvTypeAFrame(output);
			if (ret < 0) {
				return ret;
			}

			if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
				return SUCCESS;
			} else if (output[0] == 0x71) {
				return ErrCodeNotFindCard; // 没有找到卡
			}

			return ErrCodeResponseStateWordErr;
		}

		return ErrCodeEncyTypeErr; // 加密类型错误
	}

	/**
	 * 读取Mifare UL 卡
	 * 
	 * @param blockNo
	 *            块号
	 * @param data
	 * @return 成功：返回的数据长度 失败：ErrorCode
	 */
	public int readMifareUL(byte blockNo, byte[] data) {
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x1B;

		// blockNo is a signed byte, so only values 1 to 127 pass this check.
		if ((blockNo <= 0x00) || (blockNo >= 0xff))
			return ErrCodeBlockNoErr; // 块号错误

		// A length of 4 counts itself, the command, FF and the block number.
		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = blockNo;

		int ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// 0x56 followed by FF is success, with ret - 3 payload bytes.
		if ((output[0] == 0x56) && (output[1] == (byte) 0xFF)) {
			int dataLen = ret - 3;
			if (data.length < dataLen) {
				return ErrCodeInBufferTooShort;
			}
			System.arraycopy(output, 2, data, 0, dataLen);
			return dataLen;
		} else if ((output[0] == (byte) 0x81) && (output[1] == (byte) 0xFF)) {
			// On 0x81 followed by FF, the byte after them is returned in data[0] together with
			// ErrCodeTypeAResponseAbnormal, so data needs at least one byte even on failure.
			data[0] = output[2];
			return ErrCodeTypeAResponseAbnormal;
		}

		return ErrCodeResponseStateWordErr;
	}

	/**
	 * 写Mifare UL 卡
	 * 
	 * @param blockNo
	 *            块号
	 * @param data
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int writeMifareUL(byte blockNo, byte[] data) {
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x1C;

		if ((blockNo <= 0x00) || (blockNo >= 0xff))
			return ErrCodeBlockNoErr; // 块号错误

		// A length of 8 counts itself, the command, FF, the block and the 4 bytes taken from data,
		// which must hold at least 4.
		message[0] = 0x08;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = blockNo;
		message[4] = data[0];
		message[5] = data[1];
		message[6] = data[2];
		message[7] = data[3];

		int ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		if ((output[0] == 0x56) && (output[1] == (byte) 0xFF)) {
			return SUCCESS;
		} else if ((output[0] == (byte) 0x81) && (output[1] == (byte) 0xFF)) {
			// As in readMifareUL, the detail byte overwrites data[0].
			data[0] = output[2];
			return ErrCodeTypeAResponseAbnormal;
		}

		return ErrCodeResponseStateWordErr;
	}

	/**
	 * 设置SAM卡电源
	 * 
	 * @param power
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int setSAMPower(int power) {
		if (is_debug)
			Log.d(TAG, "setSAMPower(" + power + ")");
		int ret = 0;
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = (byte) 0x91;

		// Only 0 and 1 are sent; the value travels in message[3] as a single byte.
		if ((power != 0) && (power != 1))
			return ErrCodeSetSAMPowerParamErr;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // reserved
		message[3] = (byte) power;

		ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		if ((output[0] == 0x56) && (output[1] == (byte) 0xFF)) {
			ret = SUCCESS;
		} else if ((output[0] == 0x71) && (output[1] == (byte) 0xFF)) {
			ret = ErrCodeTypeAResponseAbnormal;
		} else {
			ret = ErrCodeResponseStateWordErr;
		}
		if (is_debug)
			Log.d(TAG, "ret=" + ret);

		return ret;
	}

	/**
	 * 关闭M1卡天线
	 * 
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int closeFieldStrength() {
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x38;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = (byte) 0xFF;

		int ret = sendTypeAFrame(message);
		if (ret < 0) {
			return ret;
		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// Both the success code 0x56 and the failure code 0x71 need FF as the second byte; any
		// other reply is a status error.
		if (output[0] == 0x56 && (output[1] == (byte) 0xFF)) {
			return SUCCESS;
		} else if (output[0] == 0x71 && (output[1] == (byte) 0xFF)) {
			return ErrCodeTypeAResponseAbnormal;
		}

		return ErrCodeResponseStateWordErr;
	}

	// APDU向CPU卡发送指令，最长支持261个字节(依据 ISO7816的APDU标准)
	/**
	 * 通过CPU卡的APDU发送数据
	 * 
	 * @param APDU
	 * @param data
	 * @return 成功：返回的数据长度 失败：ErrorCode
	 */
	public int CPUCardAPDU(byte[] APDU, byte[] data) {
		// APDUs over 261 bytes are refused before any buffer is allocated.
		if (APDU.length > MaxAPDULength)
			return ErrCodeAPDULengthTooLong; // APDU长度太长(大于261)

		int ret = 0;
		byte[] message = new byte[255]; // 一帧最长255字节
		// Sized from data, so data.length is also the largest reply frame recvTypeAFrame accepts.
		byte[] output = new byte[data.length];
		byte commandCode = 0x51;

		// A single frame is used when the APDU fits in 251 bytes (255 minus header, length byte
		// and checksum); for example, a 5-byte APDU gives message[0] = 8, counting the length,
		// command, FF and the 5 bytes.
		if (APDU.length <= (255 - (TypeAHeader.length + 1 + 1))) {
			message[0] = (byte) (APDU.length + 3);
			message[1] = commandCode;
			message[2] = (byte) 0xFF;

			System.arraycopy(APDU, 0, message, 3, APDU.length);
			if ((ret = sendTypeAFrame(message)) < 0) {
				return ret;
			}
		} else // 结合bit8，拼包
		{

			// 247 APDU bytes per frame: 255 less 8 bytes for header, length, command, index, the
			// two total-length bytes and the checksum.
			int maxAPDUSendLen = (255 - (TypeAHeader.length + 6));
			byte frameIndex = 0x01; // (帧索引)拼包序号1,2,3,4...255
			int IdxStart = 0;
			int copyLen = maxAPDUSendLen;
			while (true) {
				// Frame n carries bytes from 247 * (n - 1), and the loop ends once that start
				// reaches the APDU length. Example: a 261-byte APDU goes as frame 1 with 247 bytes
				// and message[0] = 252, then frame 2 with 14 bytes and message[0] = 19.
				IdxStart = maxAPDUSendLen * (frameIndex - 1);
				if ((APDU.length - IdxStart) <= 0)
					break;

				if ((APDU.length - IdxStart) >= maxAPDUSendLen)
					copyLen = maxAPDUSendLen;
				else
					copyLen = APDU.length - IdxStart;

				ByteBuffer APDULen = ByteBuffer.allocate(2);
				APDULen.order(ByteOrder.BIG_ENDIAN);
				// Every frame repeats the total APDU length, big-endian, rather than the length of
				// its own slice.
				APDULen.putShort((short) APDU.length);
				message[0] = (byte) (copyLen + 5); // 5: frameIndex(1),
													// APDULen(2), checkSum(1),
													// commandCode(1)
				message[1] = commandCode;
				message[2] = frameIndex;
				message[3] = APDULen.array()[0];
				message[4] = APDULen.array()[1];

				System.arraycopy(APDU, IdxStart, message, 5, copyLen);
				frameIndex++;

				if ((ret = sendTypeAFrame(message)) < 0) {
					return ret;
				}

				// A 3 ms pause between frames; all frames are sent before any reply is read, and
				// only one reply frame is read for the whole APDU.
				SystemClock.sleep(3);
			}

		}

		ret = recvTypeAFrame(output);
		if (ret < 0) {
			return ret;
		}

		// Success needs the command code echoed with FF, and the payload is ret - 3 bytes; 0x81
		// with FF maps to ErrCodeTypeAResponseAbnormal.
		if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
			int dataLen = ret - 3;
			if (data.length < dataLen) {
				return ErrCodeInBufferTooShort;
			}
			System.arraycopy(output, 2, data, 0, dataLen);
			return dataLen;
		} else if (output[0] == (byte) 0x81 && (output[1] == (byte) 0xFF)) {
			return ErrCodeTypeAResponseAbnormal;
		}

		return ErrCodeResponseStateWordErr;
	}

	/**
	 * CPU卡停止活动
	 * 
	 * @return 成功：返回SUCCESS 失败：返回ErroCode
	 */
	public int CPUCardDeactive() {
		int ret = 0;
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x52;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // reserved
		message[3] = (byte) 0xFF; // reserved

		if (((ret = sendTypeAFrame(message)) < 0))
			return ret;
		if (((ret = recvTypeAFrame(output)) < 0))
			return ret;

		// Same reply codes as closeFieldStrength: 0x56 or 0x71, each with FF second.
		if ((output[0] == 0x56) && (output[1] == (byte) 0xFF)) {
			return SUCCESS;
		} else if ((output[0] == 0x71) && (output[1] == (byte) 0xFF)) {
			return ErrCodeTypeAResponseAbnormal;
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

	/**
	 * CPU卡激活
	 * 
	 * @return 成功：返回SUCCESS 失败：返回ErrorCode
	 */
	public int CPUCardActive() {
		int ret = 0;
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x53;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // reserved
		message[3] = (byte) 0xFF; // reserved
		if ((ret = sendTypeAFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeAFrame(output)) < 0) {
			return ret;
		}

		if (((output[0] == 0x56) && (output[1] == (byte) 0xFF))) {
			return SUCCESS;
		} else if ((output[0] == 0x71) && (output[1] == (byte) 0xFF)) {
			return ErrCodeTypeAResponseAbnormal;
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

	/**
	 * PSAM卡复位
	 * 
	 * @param cardID
	 * @param speed
	 * @param type
	 * @param data
	 * @return 成功：复位信息长度 失败：ErrorCode
	 */
	public int PSAMReadATR(byte cardID, byte speed, byte type, byte[] data) {
		int ret = 0;
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x32;

		// A length of 6 counts itself, the command, FF, cardID, speed and type.
		message[0] = 0x06;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // reserved
		message[3] = cardID;
		message[4] = speed;
		message[5] = type;

		if ((ret = sendTypeAFrame(message)) < 0)
			return ret;
		if ((ret = recvTypeAFrame(output)) < 0)
			return ret;

		if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
			// The body must have more than 4 bytes, meaning at least 2 payload bytes; a shorter
			// reply with the right code gives ErrCodeTypeAResponseAbnormal.
			if (ret > 4) {
				int dataLen = ret - 3;
				if (data.length < dataLen) {
					return ErrCodeInBufferTooShort;
				}
				System.arraycopy(output, 2, data, 0, dataLen);
				return dataLen;
			} else {
				return ErrCodeTypeAResponseAbnormal;
			}
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

	/**
	 * PSAM卡发送指令
	 * 
	 * @param cardID
	 * @param CMD
	 * @param data
	 * @return 成功：APDU响应字节长度 失败：ErrorCode
	 */
	public int PSAMSendCMD(byte cardID, byte[] CMD, byte[] data) {
		int ret = 0;
		byte[] message = new byte[CMD.length + TypeAHeader.length + 5];
		// The reply frame (3 bytes of header and length, then code, FF, payload and checksum) must
		// fit this array, so recvTypeAFrame refuses payloads longer than data.length - 3 with
		// ErrCodeInBufferTooShort.
		byte[] output = new byte[data.length + 3];
		byte commandCode = 0x33;

		// The length counts itself, the command, FF, cardID and the command bytes, so a 5-byte CMD
		// gives 9.
		message[0] = (byte) (CMD.length + 4);
		message[1] = commandCode;
		message[2] = (byte) 0xFF;
		message[3] = cardID;

		System.arraycopy(CMD, 0, message, 4, CMD.length);

		if ((ret = sendTypeAFrame(message)) < 0)
			return ret;
		if ((ret = recvTypeAFrame(output)) < 0)
			return ret;

		if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
			if (ret > 4) { // 排除头和结尾后的数据长度
				int dataLen = ret - 3;
				if (data.length < dataLen) {
					return ErrCodeInBufferTooShort;
				}
				System.arraycopy(output, 2, data, 0, dataLen);
				return dataLen;
			} else {
				return ErrCodeTypeAResponseAbnormal;
			}
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

	/**
	 * PSAM卡下电
	 * 
	 * @param cardID
	 * @return 成功：SUCCESS 失败：ErrorCode
	 */
	public int PSAMPowerOff(byte cardID) {
		int ret = 0;
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		byte commandCode = 0x34;

		message[0] = 0x04;
		message[1] = commandCode;
		message[2] = (byte) 0xFF; // reserved
		message[3] = cardID;
		if ((ret = sendTypeAFrame(message)) < 0) {
			return ret;
		}

		if ((ret = recvTypeAFrame(output)) < 0) {
			return ret;
		}

		// Needs code 0x34 with FF, then FF again in the third byte for SUCCESS; any other third
		// byte gives ErrCodeTypeAResponseAbnormal.
		if ((output[0] == commandCode) && (output[1] == (byte) 0xFF)) {
			if (output[2] == (byte) 0xFF) {
				return SUCCESS;
			} else {
				return ErrCodeTypeAResponseAbnormal;
			}
		} else {
			return ErrCodeResponseStateWordErr;
		}
	}

}
