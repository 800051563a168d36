package com.velmemex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the S580 sensor's quality library (not on this machine), with a Robolectric
 * shadow for each class that loads it, in com.velmemex and com.velmemex.S580. The score is the
 * image's contrast: the standard deviation of its grey levels, 64 and more giving 100.
 */
public class QualityLibrary
{
	static int GetQualityScore(byte[] image, byte[] score)
	{
		if (image.length == 0)
		{
			return -1;
		}
		double sum = 0;
		double squares = 0;
		for (byte b : image)
		{
			sum += b & 0xFF;
			squares += (b & 0xFF) * (b & 0xFF);
		}
		double mean = sum / image.length;
		double deviation = Math.sqrt(Math.max(0, squares / image.length - mean * mean));
		score[0] = (byte) Math.min(100, Math.round(deviation * 100 / 64));
		return 0;
	}

	@Implements(com.velmemex.Quality.class)
	public static class ShadowMain
	{
		/**
		 * Runs instead of Quality's own static initializer, so none of it runs.
		 */
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static int GetQualityScore(byte[] image, byte[] score)
		{
			return QualityLibrary.GetQualityScore(image, score);
		}
	}

	@Implements(com.velmemex.S580.Quality.class)
	public static class ShadowS580
	{
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static int GetQualityScore(byte[] image, byte[] score)
		{
			return QualityLibrary.GetQualityScore(image, score);
		}
	}
}
