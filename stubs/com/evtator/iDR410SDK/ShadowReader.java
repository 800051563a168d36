package com.evtator.iDR410SDK;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for dewlt-jni and reader-jni (neither is on this machine): a Robolectric shadow of
 * Reader. dewlt makes a 102x126 24-bit BMP whose grey pixels are the WLT bytes in turn. The USB
 * reader answers from the cards on ReaderModule, the serial module's stand-in, once
 * FindAndOpenReader has opened it; the PSAM reader ("... 00 01") is slot 1. Return codes: 0x90
 * done (0x9F card found, 0x80 no ID card, 0x91 no extra address) for ID and Type A cards, 0 done
 * for M1 blocks and values, a reply's length for APDUs; 0x71 no card, 0x81 refused, -1 reader
 * closed. Beside card APDUs, TypeACpuAPDU takes the reader's own commands FF 97 10 xx 00: 0x12
 * close field, 0x15 MCU sleep (both answer 90 00) and 0x11 MCU version (3 bytes, then 90 00).
 * USBTransmit takes UltraLight reads (FF 97 10 13 01 page 00: 16 bytes, then 90 00, or ED 00)
 * and writes (FF 97 10 14 05 page and 4 bytes 00: 90 00, or EC 00). The reader's own serial port
 * is a loopback line.
 */
@Implements(Reader.class)
public class ShadowReader
{
	private static boolean open;
	private static int authSector = -1;
	private static byte[] transfer;
	private static final byte[] switches = new byte[3];
	private static boolean serialOpen;
	private static final ByteArrayOutputStream line = new ByteArrayOutputStream();

	/** UsbHost0, BackLight and UsbSerial as last set. */
	public static byte[] getSwitches()
	{
		return switches;
	}

	@Resetter
	public static void reset()
	{
		open = false;
		authSector = -1;
		transfer = null;
		Arrays.fill(switches, (byte) 0);
		serialOpen = false;
		line.reset();
	}
	/**
	 * Reader's own static fields (the nation list, the MCU commands) are set by its initializer;
	 * Robolectric turns System.loadLibrary into a no-op in a shadowed class, so running that
	 * initializer here loads no library.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
		Shadow.directInitialize(Reader.class);
	}

	/** Writes the 38862-byte BMP into bmp; -1 for an empty WLT. */
	@Implementation
	protected static int dewlt(byte[] wlt, byte[] bmp)
	{
		if (wlt == null || wlt.length == 0)
		{
			return -1;
		}
		int width = 102;
		int height = 126;
		int row = 308;
		ByteBuffer b = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(54 + row * height).putInt(0).putInt(54);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				byte grey = wlt[(y * width + x) % wlt.length];
				int at = 54 + y * row + x * 3;
				bmp[at] = grey;
				bmp[at + 1] = grey;
				bmp[at + 2] = grey;
			}
		}
		return 1;
	}

	private static byte[] typeB(int command, int parameter, byte[] out)
	{
		if (!open)
		{
			return null;
		}
		byte[] r = ReaderModule.typeB(command, parameter);
		System.arraycopy(r, 1, out, 0, Math.min(out.length, r.length - 1));
		return r;
	}

	private static byte[] typeA(int command, byte[]... args)
	{
		if (!open)
		{
			return null;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xFF);
		for (byte[] arg : args)
		{
			b.write(arg, 0, arg.length);
		}
		return ReaderModule.typeA(command, b.toByteArray());
	}

	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static int fail(byte[] r)
	{
		return r == null ? -1 : r[0] & 0xFF;
	}

	/** Copies the reply's data after its two status bytes; returns its length. */
	private static int data(byte[] r, byte[] out, int size)
	{
		int n = Math.min(r.length - 2, Math.min(size, out.length));
		System.arraycopy(r, 2, out, 0, n);
		return n;
	}

	@Implementation
	protected int FindAndOpenReader(String filePathName)
	{
		open = true;
		return 0;
	}

	@Implementation
	protected int CloseReader()
	{
		return PureCloseReader();
	}

	@Implementation
	protected int PureCloseReader()
	{
		open = false;
		authSector = -1;
		return 0;
	}

	@Implementation
	protected int OpenSamReader(String filePathName)
	{
		return ResetSAMReader();
	}

	@Implementation
	protected int ResetSAMReader()
	{
		byte[] r = typeA(0x32, bytes(1, 0, 0));
		return r != null && r.length > 2 ? 0 : -1;
	}

	@Implementation
	protected int CloseSAMReader()
	{
		byte[] r = typeA(0x34, bytes(1));
		return r != null && r[2] == (byte) 0xFF ? 0 : -1;
	}

	@Implementation
	protected int SamTransmit(byte[] psData, int nSendSize, byte[] psRcvData, int nRcvSize)
	{
		byte[] r = typeA(0x33, bytes(1), Arrays.copyOf(psData, nSendSize));
		return r != null && r.length > 2 ? data(r, psRcvData, nRcvSize) : -1;
	}

	@Implementation
	protected int TypeBSetSAMPower(int On_Off)
	{
		ReaderModule.samPower = On_Off;
		return 0x90;
	}

	@Implementation
	protected int TypeBGetSAMStatus()
	{
		return fail(typeB(0x11, 0xFF, new byte[0]));
	}

	@Implementation
	protected int TypeBGetSAMID(byte[] Data)
	{
		return fail(typeB(0x12, 0xFF, Data));
	}

	@Implementation
	protected int TypeBFindCard(byte[] Snr)
	{
		return fail(typeB(0x20, 0x01, Snr));
	}

	@Implementation
	protected int TypeBSelectCard(byte[] Snr)
	{
		return fail(typeB(0x20, 0x02, Snr));
	}

	@Implementation
	protected int TypeBReadCardNo(byte[] szOutData)
	{
		return fail(typeB(0x30, 0x05, szOutData));
	}

	@Implementation
	protected int TypeBReadBaseMsg(byte[] BaseMsg)
	{
		return fail(typeB(0x30, 0x01, BaseMsg));
	}

	@Implementation
	protected int TypeBReadBaseFPMsg(byte[] BaseFPMsg)
	{
		return fail(typeB(0x30, 0x10, BaseFPMsg));
	}

	/** The addresses after their length, little-endian. */
	@Implementation
	protected int TypeBReadNewAppMsg(byte[] addMsg)
	{
		byte[] r = typeB(0x30, 0x03, new byte[0]);
		if (r != null)
		{
			addMsg[0] = (byte) (r.length - 1);
			addMsg[1] = (byte) ((r.length - 1) >> 8);
			System.arraycopy(r, 1, addMsg, 2, Math.min(addMsg.length - 2, r.length - 1));
		}
		return fail(r);
	}

	@Implementation
	protected int TypeASearch(byte[] atq)
	{
		byte[] r = typeA(0x01, bytes(0xFF));
		if (r == null || r[0] != 0x56)
		{
			return fail(r);
		}
		data(r, atq, atq.length);
		return 0x90;
	}

	@Implementation
	protected int TypeAReadCID(byte[] CID)
	{
		byte[] r = typeA(0x02, bytes(0xFF));
		if (r == null || r[0] != 0x02)
		{
			return fail(r);
		}
		data(r, CID, CID.length);
		return 0x90;
	}

	/** Sets the Integer it is given to the UID's length, as the native does. */
	@Implementation
	protected int TypeAReadCIDEX(byte[] CID, Integer dataLength)
	{
		int ret = TypeAReadCID(CID);
		if (ret == 0x90)
		{
			setValue(dataLength, ReaderModule.typeACard.uid.length);
		}
		return ret;
	}

	/** Sets an Integer that a native hands a length back in (needs java.lang opened). */
	public static void setValue(Integer box, int value)
	{
		try
		{
			Field field = Integer.class.getDeclaredField("value");
			field.setAccessible(true);
			field.setInt(box, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Fills data with the ATS; returns its length. */
	@Implementation
	protected int TypeACpuActive(byte[] data)
	{
		byte[] r = typeA(0x53, bytes(0xFF));
		if (r == null || r[0] != 0x56)
		{
			return fail(r);
		}
		byte[] ats = ReaderModule.typeACard.atr;
		System.arraycopy(ats, 0, data, 0, ats.length);
		return ats.length;
	}

	@Implementation
	protected int TypeACpuDeactive()
	{
		byte[] r = typeA(0x52, bytes(0xFF));
		return r != null && r[0] == 0x56 ? 0x90 : fail(r);
	}

	@Implementation
	protected int TypeACpuAPDU(byte[] psSendData, int nSendSize, byte[] psRcvData, int nRcvSize)
	{
		if (!open)
		{
			return -1;
		}
		byte[] r;
		if (nSendSize == 5 && psSendData[0] == (byte) 0xFF && psSendData[1] == (byte) 0x97 && psSendData[2] == 0x10)
		{
			switch (psSendData[3])
			{
				case 0x11:
					byte[] v = ReaderModule.mcuVersion;
					r = bytes(0, 0, v[0], v[1], v[2], 0x90, 0x00);
					break;
				case 0x12:
					OffFieldStrength();
					r = bytes(0, 0, 0x90, 0x00);
					break;
				case 0x15:
					r = bytes(0, 0, 0x90, 0x00);
					break;
				default:
					r = bytes(0, 0, 0x6D, 0x00);
			}
		}
		else
		{
			r = typeA(0x51, Arrays.copyOf(psSendData, nSendSize));
			if (r[0] != 0x51)
			{
				return -1;
			}
		}
		return data(r, psRcvData, nRcvSize);
	}

	@Implementation
	protected int USBTransmit(byte[] psData, int nSendSize, byte[] psRcvData, int nRcvSize)
	{
		if (!open)
		{
			return -1;
		}
		byte[] r;
		if (psData[3] == 0x13)
		{
			r = typeA(0x1B, bytes(psData[5]));
			if (r[0] == 0x56)
			{
				r = Arrays.copyOf(r, 20);
				r[18] = (byte) 0x90;
			}
			else
			{
				r = bytes(0, 0, 0xED, 0x00);
			}
		}
		else if (psData[3] == 0x14)
		{
			r = typeA(0x1C, Arrays.copyOfRange(psData, 5, 10));
			r = r[0] == 0x56 ? bytes(0, 0, 0x90, 0x00) : bytes(0, 0, 0xEC, 0x00);
		}
		else
		{
			r = bytes(0, 0, 0x6D, 0x00);
		}
		return data(r, psRcvData, nRcvSize);
	}

	@Implementation
	protected int TypeAReadBlockEncy(byte ucSector, byte ucBlock, byte AB, byte[] ucPwd, byte[] ucBlockData)
	{
		byte[] r = typeA(0x03, bytes(ucSector, ucBlock, AB), ucPwd);
		if (r == null || r[0] != 0x03)
		{
			return fail(r);
		}
		authSector = ucSector;
		data(r, ucBlockData, 16);
		return 0;
	}

	@Implementation
	protected int TypeAWriteBlockEncy(byte ucSector, byte ucBlock, byte AB, byte[] ucPwd, byte[] ucDataIn)
	{
		byte[] r = typeA(0x04, bytes(ucSector, ucBlock, AB), Arrays.copyOf(ucPwd, 6), ucDataIn);
		if (r == null || r[0] != 0x04)
		{
			return fail(r);
		}
		authSector = ucSector;
		return 0;
	}

	@Implementation
	protected int TypeAAuth(byte ucSector, byte ucBlock, byte AB, byte[] ucPwd)
	{
		TypeACard card = ReaderModule.typeACard;
		authSector = -1;
		if (!open || card == null)
		{
			return open ? 0x71 : -1;
		}
		if (!card.auth(ucSector, AB & 0xFF, ucPwd))
		{
			return 0x81;
		}
		authSector = ucSector;
		return 0;
	}

	/** The block of the sector last authenticated; null for any other. */
	private static byte[] block(byte sector, byte block)
	{
		TypeACard card = ReaderModule.typeACard;
		return open && card != null && sector == authSector ? card.block(sector, block) : null;
	}

	@Implementation
	protected int TypeAReadBlock(byte ucSector, byte ucBlock, byte[] ucBlockData)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null)
		{
			return 0x81;
		}
		System.arraycopy(b, 0, ucBlockData, 0, 16);
		return 0;
	}

	@Implementation
	protected int TypeAWriteBlock(byte ucSector, byte ucBlock, byte[] ucDataIn)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null)
		{
			return 0x81;
		}
		System.arraycopy(ucDataIn, 0, b, 0, 16);
		return 0;
	}

	/**
	 * A value block: the value, its inverse and the value again (4 bytes each, little-endian),
	 * then the address, its inverse, the address and its inverse; null if the block is not one.
	 */
	private static Integer value(byte[] b)
	{
		ByteBuffer v = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int value = v.getInt(0);
		return v.getInt(4) == ~value && v.getInt(8) == value && b[12] == b[14] && b[13] == (byte) ~b[12]
				&& b[15] == b[13] ? value : null;
	}

	private static void putValue(byte[] b, int value, int address)
	{
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(value).putInt(~value).putInt(value)
				.put((byte) address).put((byte) ~address).put((byte) address).put((byte) ~address);
	}

	@Implementation
	protected int TypeAReadValue(byte ucSector, byte ucBlock, byte[] dwValue)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null || value(b) == null)
		{
			return 0x81;
		}
		System.arraycopy(b, 0, dwValue, 0, 4);
		return 0;
	}

	@Implementation
	protected int TypeAWriteValue(byte ucSector, byte ucBlock, byte[] dwValue)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null)
		{
			return 0x81;
		}
		putValue(b, ByteBuffer.wrap(dwValue).order(ByteOrder.LITTLE_ENDIAN).getInt(), ucSector * 4 + ucBlock);
		return 0;
	}

	/** 0xC0 decrements, 0xC1 increments the block's value, which also goes to the transfer buffer. */
	@Implementation
	protected int TypeAChangeValue(byte ucSector, byte ucBlock, byte ucMode, byte[] dwValue)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null || value(b) == null)
		{
			return 0x81;
		}
		int change = ByteBuffer.wrap(dwValue).order(ByteOrder.LITTLE_ENDIAN).getInt();
		putValue(b, value(b) + (ucMode == (byte) 0xC1 ? change : -change), b[12]);
		transfer = b.clone();
		return 0;
	}

	/** 0xC0 restores the block into the transfer buffer, 0xC1 transfers the buffer into the block. */
	@Implementation
	protected int TypeATransferResume(byte ucSector, byte ucBlock, byte ucTransOpt)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null || (ucTransOpt == (byte) 0xC0 ? value(b) == null : transfer == null))
		{
			return 0x81;
		}
		if (ucTransOpt == (byte) 0xC0)
		{
			transfer = b.clone();
		}
		else
		{
			putValue(b, value(transfer), ucSector * 4 + ucBlock);
		}
		return 0;
	}

	/** data: key A, key B, then the 4 access bytes; the trailer keeps key A, access bytes, key B. */
	@Implementation
	protected int TypeAWriteControl(byte ucSector, byte ucBlock, byte[] data)
	{
		byte[] b = block(ucSector, ucBlock);
		if (b == null)
		{
			return 0x81;
		}
		System.arraycopy(data, 0, b, 0, 6);
		System.arraycopy(data, 12, b, 6, 4);
		System.arraycopy(data, 6, b, 10, 6);
		return 0;
	}

	@Implementation
	protected int OffFieldStrength()
	{
		authSector = -1;
		byte[] r = typeA(0x38, bytes(0xFF));
		return r == null ? -1 : 0;
	}

	@Implementation
	protected static int UsbHost0(byte enable)
	{
		switches[0] = enable;
		return 0;
	}

	@Implementation
	protected static int BackLight(byte enable)
	{
		switches[1] = enable;
		return 0;
	}

	@Implementation
	protected static int UsbSerial(byte enable)
	{
		switches[2] = enable;
		return 0;
	}

	@Implementation
	protected int SerialOpenPort()
	{
		serialOpen = true;
		return 0;
	}

	@Implementation
	protected int SerialClosePort()
	{
		serialOpen = false;
		return 0;
	}

	@Implementation
	protected int SerialClearPort()
	{
		line.reset();
		return serialOpen ? 0 : -1;
	}

	@Implementation
	protected int SerialReadData(byte[] rcvData, int size)
	{
		if (!serialOpen)
		{
			return -1;
		}
		return ReaderModule.take(line, rcvData, size);
	}

	@Implementation
	protected int SerialWriteData(byte[] data, int size)
	{
		if (!serialOpen)
		{
			return -1;
		}
		line.write(data, 0, size);
		return size;
	}

	@Implementation
	protected int USB2SerialWriteData(byte[] data, int size)
	{
		return SerialWriteData(data, size);
	}
}
