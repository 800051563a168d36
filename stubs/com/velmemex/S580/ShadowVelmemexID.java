package com.velmemex.S580;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.evtator.iDR410SDK.ReaderModule;

/**
 * Stand-in for the S580 sensor's hongdaid library (not on this machine): a Robolectric shadow of
 * VelmemexID. readID finds, selects and reads the ID card on the reader stand-in, filling the
 * buffer with its base message (text and photo lengths, text, photo); it returns the bytes
 * filled, or -1 with no card.
 */
@Implements(VelmemexID.class)
public class ShadowVelmemexID
{
	/**
	 * Replaces VelmemexID's static initializer, so none of it runs.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static int readID(byte[] buffer, int len)
	{
		if (ReaderModule.typeB(0x20, 0x01)[0] != (byte) 0x9F || ReaderModule.typeB(0x20, 0x02)[0] != (byte) 0x90)
		{
			return -1;
		}
		byte[] r = ReaderModule.typeB(0x30, 0x01);
		int n = Math.min(r.length - 1, Math.min(len, buffer.length));
		System.arraycopy(r, 1, buffer, 0, n);
		return n;
	}
}
