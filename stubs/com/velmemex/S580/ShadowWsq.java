package com.velmemex.S580;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.evtator.iDR410SDK.ShadowReader;

/**
 * Stand-in for the S580 sensor's hongdawsq library (not on this machine): a Robolectric shadow of
 * Wsq. No served Java package encodes WSQ, and an encoder would outgrow its callers, so the data
 * is compressed losslessly with java.util.zip instead; the round trip gives the raw image back.
 * The lengths are set in the Integer arguments and returned; -1 when a buffer is too short or
 * the data is not this stand-in's.
 */
@Implements(Wsq.class)
public class ShadowWsq
{
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	/** raw holds width x height pixels of depth bits. */
	@Implementation
	protected static int DataCompressFromRAW(byte[] raw, int width, int height, int depth, byte[] wsq,
			Integer wsqLen, float bitrate)
	{
		// bitrate is ignored, unlike WSQ, whose lossy encoder sets its compression by it.
		int n = width * height * depth / 8;
		if (n > raw.length)
		{
			return -1;
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw, 0, n);
		deflater.finish();
		int len = deflater.deflate(wsq);
		boolean done = deflater.finished();
		deflater.end();
		if (!done)
		{
			return -1;
		}
		ShadowReader.setValue(wsqLen, len);
		return len;
	}

	@Implementation
	protected static int DataUnCompressToRAW(byte[] wsq, int wsqLen, byte[] raw, Integer rawLen)
	{
		Inflater inflater = new Inflater();
		inflater.setInput(wsq, 0, wsqLen);
		try
		{
			int len = inflater.inflate(raw);
			if (!inflater.finished())
			{
				return -1;
			}
			ShadowReader.setValue(rawLen, len);
			return len;
		}
		catch (DataFormatException e)
		{
			return -1;
		}
		finally
		{
			inflater.end();
		}
	}
}
