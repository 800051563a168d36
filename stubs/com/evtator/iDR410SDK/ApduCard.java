package com.evtator.iDR410SDK;

import java.util.HashMap;
import java.util.Map;

import com.evtator.idrconst.Utils;

/**
 * Stand-in data: a smart card (a PSAM card, or the chip of a CPU card) that answers each APDU as
 * the test set it up, and 6D 00 (instruction not supported) to any other.
 */
public class ApduCard
{
	/** The ATR of a PSAM card, the ATS of a CPU card. */
	public byte[] atr;
	private final Map<String, byte[]> answers = new HashMap<>();

	public ApduCard(byte[] atr)
	{
		this.atr = atr;
	}

	public ApduCard answer(byte[] apdu, byte[] response)
	{
		answers.put(Utils.toHexString(apdu, apdu.length), response);
		return this;
	}

	byte[] transmit(byte[] apdu)
	{
		byte[] response = answers.get(Utils.toHexString(apdu, apdu.length));
		return response != null ? response : new byte[] { 0x6D, 0x00 };
	}
}
