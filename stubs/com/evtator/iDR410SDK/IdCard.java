package com.evtator.iDR410SDK;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Stand-in data: an ID card that a test or the example puts on the reader stand-in. Its base
 * message is the card's 256-byte text (UTF-16LE, space padded, card type at byte 248), its
 * 1024-byte WLT photo, and optional fingerprint data, extra addresses and card number.
 */
public class IdCard
{
	public final byte[] text = new byte[256];
	public byte[] wlt = new byte[1024];
	public byte[] fingerprint = new byte[0];
	public String[] addresses = new String[0];
	public byte[] cardNumber = new byte[8];
	private int at;

	private IdCard(String id)
	{
		for (int i = 0; i < text.length; i += 2)
		{
			text[i] = ' ';
		}
		new Random(id.hashCode()).nextBytes(wlt);
	}

	/** Resident card: gender "1" or "2", nation a two-digit code such as "01". */
	public static IdCard resident(String name, String gender, String nation, String birthday, String address,
			String id, String agency, String start, String end)
	{
		return new IdCard(id).put(name, 30).put(gender, 2).put(nation, 4).put(birthday, 16).put(address, 70)
				.put(id, 36).put(agency, 30).put(start, 16).put(end, 16);
	}

	/** Hong Kong, Macao and Taiwan residence card, type 'J'. */
	public static IdCard gat(String name, String gender, String birthday, String address, String id,
			String agency, String start, String end, String passport, String times)
	{
		return new IdCard(id).put(name, 30).put(gender, 2).put("", 4).put(birthday, 16).put(address, 70)
				.put(id, 36).put(agency, 30).put(start, 16).put(end, 16).put(passport, 18).put(times, 4)
				.put("", 6).put("J", 2);
	}

	/** Foreign permanent residence card, type 'I'. */
	public static IdCard foreign(String englishName, String gender, String id, String nation, String name,
			String start, String end, String birthday)
	{
		return new IdCard(id).put(englishName, 120).put(gender, 2).put(id, 30).put(nation, 6).put(name, 30)
				.put(start, 16).put(end, 16).put(birthday, 16).put("", 12).put("I", 2);
	}

	private IdCard put(String value, int bytes)
	{
		byte[] b = value.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(b, 0, text, at, Math.min(b.length, bytes));
		at += bytes;
		return this;
	}
}
