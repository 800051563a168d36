package com.velmemex;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.evtator.iDR410SDK.ShadowScanner;

/**
 * Stand-in for the S580 sensor's fingerprint_id2 library (not on this machine), with a
 * Robolectric shadow for each class that loads it, in com.velmemex and com.velmemex.S580. A
 * feature is the mean grey level of each of 512 equal runs of an image that the distortion
 * libraries keep by number; two are scored 0 to 100 as the fingerprint module stand-in scores
 * them. Returns 0 done, -1 no image under that number or a buffer too short.
 */
public class FingerprintId2Library
{
	static final String VERSION = "fingerprint_id2 stand-in 1.0";

	static int FP_GetVersion(byte[] version)
	{
		byte[] text = VERSION.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, version, 0, Math.min(text.length, version.length));
		return 0;
	}

	/** charLen gets the feature's length, little-endian in as many bytes as it has (up to 4). */
	static int FP_FeatureExtract(byte bufferID, byte charID, byte[] charBuffer, byte[] charLen)
	{
		byte[] image = DistortionLibrary.images.get((int) bufferID);
		int n = ShadowScanner.FEATURE;
		if (image == null || image.length < n || charBuffer.length < n)
		{
			return -1;
		}
		int run = image.length / n;
		for (int i = 0; i < n; i++)
		{
			int sum = 0;
			for (int j = i * run; j < (i + 1) * run; j++)
			{
				sum += image[j] & 0xFF;
			}
			charBuffer[i] = (byte) (sum / run);
		}
		for (int i = 0; i < charLen.length && i < 4; i++)
		{
			charLen[i] = (byte) (n >> (8 * i));
		}
		return 0;
	}

	static int FP_FeatureMatch(byte[] charBuffer1, byte[] charBuffer2, float[] score)
	{
		if (charBuffer1.length < ShadowScanner.FEATURE || charBuffer2.length < ShadowScanner.FEATURE)
		{
			return -1;
		}
		score[0] = ShadowScanner.score(charBuffer1, charBuffer2);
		return 0;
	}

	@Implements(com.velmemex.Fingerprint_id2.class)
	public static class ShadowMain
	{
		/**
		 * Runs instead of Fingerprint_id2's own static initializer under Robolectric, so none of
		 * its code runs; likewise in ShadowS580.
		 */
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static int FP_GetVersion(byte[] version)
		{
			return FingerprintId2Library.FP_GetVersion(version);
		}

		@Implementation
		protected static int FP_Begin()
		{
			return 0;
		}

		@Implementation
		protected static int FP_End()
		{
			return 0;
		}

		@Implementation
		protected static int FP_FeatureExtract(byte bufferID, byte charID, byte[] charBuffer, byte[] charLen)
		{
			return FingerprintId2Library.FP_FeatureExtract(bufferID, charID, charBuffer, charLen);
		}

		@Implementation
		protected static int FP_FeatureMatch(byte[] charBuffer1, byte[] charBuffer2, float[] score)
		{
			return FingerprintId2Library.FP_FeatureMatch(charBuffer1, charBuffer2, score);
		}
	}

	@Implements(com.velmemex.S580.Fingerprint_id2.class)
	public static class ShadowS580
	{
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static int FP_GetVersion(byte[] version)
		{
			return FingerprintId2Library.FP_GetVersion(version);
		}

		@Implementation
		protected static int FP_Begin()
		{
			return 0;
		}

		@Implementation
		protected static int FP_End()
		{
			return 0;
		}

		@Implementation
		protected static int FP_FeatureExtract(byte bufferID, byte charID, byte[] charBuffer, byte[] charLen)
		{
			return FingerprintId2Library.FP_FeatureExtract(bufferID, charID, charBuffer, charLen);
		}

		@Implementation
		protected static int FP_FeatureMatch(byte[] charBuffer1, byte[] charBuffer2, float[] score)
		{
			return FingerprintId2Library.FP_FeatureMatch(charBuffer1, charBuffer2, score);
		}
	}
}
