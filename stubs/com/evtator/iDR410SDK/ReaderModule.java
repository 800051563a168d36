package com.evtator.iDR410SDK;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the card-reader module (not on this machine): the cards that a test puts on it,
 * its SAM, MCU, beep and LED (the states sent), and the frames that SerialReader sends it over
 * the serial line (ShadowCommonSerialPort hands them on). ShadowReader answers the USB reader's
 * natives from the same cards. The module is silent while the board stand-in has the reader
 * powered off.
 *
 * Type B frame: AA AA AA 96 69, a big-endian length N, N bytes (command, parameter, checksum);
 * the reply: the same header, N, sw1 sw2 sw3, data, and the XOR of N and the bytes after it.
 * Type A frame: 55 AA, a length byte L that counts itself, L-1 bytes, the XOR of all before;
 * the reply: 55 AA, L, L bytes of which the last is the XOR of all before.
 * Status bytes: sw3 0x90 done, 0x9F card found, 0x80 no card, 0x81 not selected, 0x41 read
 * failed, 0x91 no extra address, 0x21 unknown command; Type A 0x71 no card, 0x81 refused.
 */
public class ReaderModule
{
	public static final int SPOIL_CHECKSUM = 1;
	public static final int SPOIL_HEADER = 2;

	static String portName;
	static IdCard idCard;
	static boolean selected;
	static TypeACard typeACard;
	static boolean cpuActive;
	static final ApduCard[] psam = new ApduCard[4];
	static final boolean[] psamPowered = new boolean[4];
	static byte[] mcuVersion = { 33, 0, 5 };
	static final List<Integer> beepLed = new ArrayList<>();
	static int samPower = -1;
	private static int spoil;
	private static ByteArrayOutputStream apdu;
	private static int apduLength;
	static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/** The reader's SAM: type 05.01, serial 20260101, subtype 123456, factory 0xFFFFFFFF. */
	static final byte[] samId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 5)
			.putShort((short) 1).putInt(20260101).putInt(123456).putInt(-1).array();

	/** An ID card on the reader, or none with null. */
	public static void putIdCard(IdCard card)
	{
		idCard = card;
		selected = false;
	}

	/** A Type A card in the field, or none with null. */
	public static void putTypeACard(TypeACard card)
	{
		typeACard = card;
		cpuActive = false;
	}

	/** A PSAM card in slot 1 to 3, or none with null. */
	public static void putPsam(int slot, ApduCard card)
	{
		psam[slot] = card;
		psamPowered[slot] = false;
	}

	/** The port the module sits on; null for the port of the board's model. */
	public static void setPortName(String name)
	{
		portName = name;
	}

	/** Spoils the next reply's checksum or header. */
	public static void spoilNextReply(int how)
	{
		spoil = how;
	}

	/** The beep/LED states sent, in order: 2 beep, 1 LED, 3 both, 0 off. */
	public static List<Integer> getBeepLedSent()
	{
		return beepLed;
	}

	/** The SAM seat power last set: 0 feed, 255 eject, -1 never set. */
	public static int getSamPower()
	{
		return samPower;
	}

	static void reset()
	{
		portName = null;
		putIdCard(null);
		putTypeACard(null);
		Arrays.fill(psam, null);
		Arrays.fill(psamPowered, false);
		mcuVersion = new byte[] { 33, 0, 5 };
		beepLed.clear();
		samPower = -1;
		spoil = 0;
		apdu = null;
		pending.reset();
	}

	static boolean sitsOn(String tty)
	{
		if (portName != null)
		{
			return portName.equals(tty);
		}
		DeviceModel model = DeviceModel.valueOf(new Ctrl().iDR_getDeviceModel());
		boolean mt = model == DeviceModel.iDR500_1 || model == DeviceModel.iDR420_1;
		return (mt ? "/dev/ttyMT1" : "/dev/ttyS4").equals(tty);
	}

	/** Takes up to len bytes waiting on a line into buf; 0 when there are none. */
	static int take(ByteArrayOutputStream from, byte[] buf, int len)
	{
		byte[] all = from.toByteArray();
		int n = Math.min(len, all.length);
		System.arraycopy(all, 0, buf, 0, n);
		from.reset();
		from.write(all, n, all.length - n);
		return n;
	}

	static void clear()
	{
		pending.reset();
	}

	/** One write on the serial line: a frame and whatever padding follows it. */
	static void receive(byte[] buf, int len)
	{
		if (!ShadowCtrl.readerPowered || len < 3)
		{
			return;
		}
		if ((buf[0] & 0xFF) == 0x55 && (buf[1] & 0xFF) == 0xAA)
		{
			int l = buf[2] & 0xFF;
			if (l + 3 <= len && xor(buf, 0, l + 3) == 0)
			{
				byte[] answer = typeA(buf[3] & 0xFF, Arrays.copyOfRange(buf, 4, l + 2));
				if (answer != null)
				{
					reply(answer, 0x55, 0xAA, 0);
				}
			}
		}
		else if (len >= 9 && (buf[5] & 0xFF) == 0xC0 && xor(buf, 0, 9) == 0)
		{
			beepLed.add(buf[7] & 3);
		}
		else if (len >= 10 && (buf[0] & 0xFF) == 0xAA)
		{
			int n = ((buf[5] & 0xFF) << 8) + (buf[6] & 0xFF);
			if (n + 7 <= len && xor(buf, 5, n + 2) == 0)
			{
				byte[] answer = typeB(buf[7] & 0xFF, buf[8] & 0xFF);
				byte[] body = new byte[answer.length + 2];
				System.arraycopy(answer, 0, body, 2, answer.length);
				reply(body, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0, 0);
			}
		}
	}

	private static void reply(byte[] body, int... head)
	{
		byte[] frame = new byte[head.length + body.length + 1];
		for (int i = 0; i < head.length; i++)
		{
			frame[i] = (byte) head[i];
		}
		System.arraycopy(body, 0, frame, head.length, body.length);
		int count = frame.length - head.length;
		if (head.length == 3)
		{
			frame[2] = (byte) count;
		}
		else
		{
			frame[5] = (byte) (count >> 8);
			frame[6] = (byte) count;
		}
		int from = head.length == 3 ? 0 : 5;
		frame[frame.length - 1] = xor(frame, from, frame.length - 1 - from);
		if (spoil == SPOIL_CHECKSUM)
		{
			frame[frame.length - 1] ^= 0x5A;
		}
		else if (spoil == SPOIL_HEADER)
		{
			frame[1] ^= 0x5A;
		}
		spoil = 0;
		pending.write(frame, 0, frame.length);
	}

	private static byte xor(byte[] data, int from, int count)
	{
		byte x = 0;
		for (int i = from; i < from + count; i++)
		{
			x ^= data[i];
		}
		return x;
	}

	private static byte[] join(int status, byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(status);
		for (byte[] part : parts)
		{
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] lengths(int... lengths)
	{
		ByteBuffer b = ByteBuffer.allocate(lengths.length * 2);
		for (int l : lengths)
		{
			b.putShort((short) l);
		}
		return b.array();
	}

	/** A Type B command: sw3 then the data. */
	public static byte[] typeB(int command, int parameter)
	{
		switch ((command << 8) | parameter)
		{
			case 0x11FF: // SAM status
				return join(0x90);
			case 0x12FF: // SAM ID
				return join(0x90, samId);
			case 0x2001: // find card
				selected = false;
				return idCard == null ? join(0x80) : join(0x9F, new byte[4]);
			case 0x2002: // select card
				selected = idCard != null;
				return selected ? join(0x90, new byte[8]) : join(0x81);
			case 0x3001: // base message: text and photo lengths, text, photo
				return !selected ? join(0x41)
						: join(0x90, lengths(idCard.text.length, idCard.wlt.length), idCard.text, idCard.wlt);
			case 0x3010: // base message with fingerprint data
				return !selected ? join(0x41)
						: join(0x90, lengths(idCard.text.length, idCard.wlt.length, idCard.fingerprint.length),
								idCard.text, idCard.wlt, idCard.fingerprint);
			case 0x3003: // new addresses, 70 bytes each
				if (!selected)
				{
					return join(0x41);
				}
				byte[] addresses = new byte[idCard.addresses.length * 70];
				for (int i = 0; i < idCard.addresses.length; i++)
				{
					byte[] a = String.format("%-35s", idCard.addresses[i]).getBytes(StandardCharsets.UTF_16LE);
					System.arraycopy(a, 0, addresses, i * 70, 70);
				}
				return join(addresses.length == 0 ? 0x91 : 0x90, addresses);
			case 0x3005: // card number
				return idCard == null ? join(0x80) : join(0x90, idCard.cardNumber);
			default:
				return join(0x21);
		}
	}

	private static byte[] a(int code, int second, byte[]... data)
	{
		return join(code, join(second, data));
	}

	private static boolean psamSlot(int slot)
	{
		return slot > 0 && slot < psam.length && psam[slot] != null;
	}

	/** A Type A command: the reply's bytes before its checksum; null for none yet. */
	static byte[] typeA(int command, byte[] args)
	{
		TypeACard card = typeACard;
		int slot = args.length > 1 ? args[1] : 0;
		switch (command)
		{
			case 0x30: // MCU version
				return a(0x30, 0xFF, mcuVersion);
			case 0x01: // find card: its ATQ
				return card == null ? a(0x71, 0xFF) : a(0x56, 0xFF, card.atq);
			case 0x02: // UID
				return card == null ? a(0x71, 0xFF) : a(0x02, 0xFF, card.uid);
			case 0x36: // the ID card's number, by an A command
				return idCard == null ? a(0x71, 0xFF) : join(0x36, idCard.cardNumber);
			case 0x03: // M1 read with a key: FF, sector, block, key type, key
			case 0x04: // M1 write with a key: the same, then 16 bytes
				if (card == null)
				{
					return a(0x71, 0xFF);
				}
				byte[] block = card.block(args[1], args[2]);
				if (block == null || !card.auth(args[1], args[3] & 0xFF, Arrays.copyOfRange(args, 4, 10)))
				{
					return a(0x81, 0xFF);
				}
				if (command == 0x04)
				{
					System.arraycopy(args, 10, block, 0, 16);
					return a(0x04, 0xFF);
				}
				return a(0x03, 0xFF, block);
			case 0x1B: // UltraLight read: FF, page
				byte[] pages = card == null ? null : card.readPages(args[1]);
				return pages == null ? a(0x81, 0xFF, new byte[] { (byte) 0xED }) : a(0x56, 0xFF, pages);
			case 0x1C: // UltraLight write: FF, page, 4 bytes
				if (card == null || args[1] < 0 || args[1] >= card.pages.length)
				{
					return a(0x81, 0xFF, new byte[] { (byte) 0xEC });
				}
				System.arraycopy(args, 2, card.pages[args[1]], 0, 4);
				return a(0x56, 0xFF);
			case 0x91: // SAM seat power: 1 feed, 0 eject
				samPower = args[1] == 1 ? 0x00 : 0xFF;
				return a(0x56, 0xFF);
			case 0x38: // close the field
				cpuActive = false;
				return a(0x56, 0xFF);
			case 0x53: // CPU card activate
				cpuActive = card != null && card.atr != null;
				return cpuActive ? a(0x56, 0xFF) : a(0x71, 0xFF);
			case 0x52: // CPU card deactivate
				boolean wasActive = cpuActive;
				cpuActive = false;
				return wasActive ? a(0x56, 0xFF) : a(0x71, 0xFF);
			case 0x51: // CPU card APDU: FF and the APDU, or frame number, APDU length, part
				byte[] command51;
				if ((args[0] & 0xFF) == 0xFF)
				{
					command51 = Arrays.copyOfRange(args, 1, args.length);
				}
				else
				{
					if (args[0] == 1)
					{
						apdu = new ByteArrayOutputStream();
						apduLength = ((args[1] & 0xFF) << 8) + (args[2] & 0xFF);
					}
					if (apdu == null)
					{
						return a(0x81, 0xFF);
					}
					apdu.write(args, 3, args.length - 3);
					if (apdu.size() < apduLength)
					{
						return null;
					}
					command51 = apdu.toByteArray();
					apdu = null;
				}
				return cpuActive ? a(0x51, 0xFF, card.transmit(command51)) : a(0x81, 0xFF);
			case 0x32: // PSAM reset: FF, slot, speed, type; the ATR
				if (!psamSlot(slot))
				{
					return a(0x32, 0xFF);
				}
				psamPowered[slot] = true;
				return a(0x32, 0xFF, psam[slot].atr);
			case 0x33: // PSAM APDU: FF, slot, command
				return psamSlot(slot) && psamPowered[slot]
						? a(0x33, 0xFF, psam[slot].transmit(Arrays.copyOfRange(args, 2, args.length)))
						: a(0x33, 0xFF);
			case 0x34: // PSAM power off: FF, slot
				boolean wasPowered = psamSlot(slot) && psamPowered[slot];
				if (wasPowered)
				{
					psamPowered[slot] = false;
				}
				return a(0x34, 0xFF, new byte[] { (byte) (wasPowered ? 0xFF : 0x00) });
			default:
				return a(0x81, 0xFF);
		}
	}
}
