package com.evtator.iDR410SDK;

import java.util.Arrays;

/**
 * Stand-in data: a contactless Type A card that a test puts on the reader stand-in. It has a UID
 * and ATQ; M1 memory of 16 sectors of 4 blocks, block 3 of each the trailer (key A, access
 * bytes, key B), all keys FF..FF when new; UltraLight memory of 16 pages of 4 bytes; and, for a
 * CPU card, the ATS and APDU answers of ApduCard (atr null for a memory card).
 */
public class TypeACard extends ApduCard
{
	public byte[] uid;
	public byte[] atq = { 0x04, 0x00 };
	public final byte[][] blocks = new byte[64][16];
	public final byte[][] pages = new byte[16][4];

	public TypeACard(byte[] uid, byte[] ats)
	{
		super(ats);
		this.uid = uid;
		for (int sector = 0; sector < 16; sector++)
		{
			byte[] trailer = blocks[sector * 4 + 3];
			Arrays.fill(trailer, (byte) 0xFF);
			trailer[6] = (byte) 0xFF;
			trailer[7] = 0x07;
			trailer[8] = (byte) 0x80;
			trailer[9] = 0x69;
		}
		System.arraycopy(uid, 0, pages[0], 0, Math.min(uid.length, 4));
	}

	/** Whether the key of type 0x60 (A) or 0x61 (B) opens the sector. */
	boolean auth(int sector, int keyType, byte[] key)
	{
		if (sector < 0 || sector > 15)
		{
			return false;
		}
		byte[] trailer = blocks[sector * 4 + 3];
		int at = keyType == 0x60 ? 0 : 10;
		return Arrays.equals(Arrays.copyOfRange(trailer, at, at + 6), Arrays.copyOf(key, 6));
	}

	/** Block 0-3 of a sector; null when out of the card. */
	byte[] block(int sector, int block)
	{
		return sector >= 0 && sector < 16 && block >= 0 && block < 4 ? blocks[sector * 4 + block] : null;
	}

	/** An UltraLight read: 16 bytes from the page on, wrapping; null past the last page. */
	byte[] readPages(int page)
	{
		if (page < 0 || page >= pages.length)
		{
			return null;
		}
		byte[] data = new byte[16];
		for (int i = 0; i < 4; i++)
		{
			System.arraycopy(pages[(page + i) % pages.length], 0, data, i * 4, 4);
		}
		return data;
	}
}
