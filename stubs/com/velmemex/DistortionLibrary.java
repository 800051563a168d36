package com.velmemex;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the S580 sensor's distortion3000 and distortion560 libraries (not on this
 * machine), one instance each, with a Robolectric shadow for each class that loads them, in
 * com.velmemex and com.velmemex.S580. encrypt, the sensor's authentication, always refuses.
 * ReviseImgDat keeps each image under its number, where fingerprint_id2 finds it.
 */
public class DistortionLibrary
{
	static final DistortionLibrary DISTORTION3000 = new DistortionLibrary();
	static final DistortionLibrary DISTORTION560 = new DistortionLibrary();
	/** The sensor images by number, shared by both libraries. */
	static final Map<Integer, byte[]> images = new HashMap<>();
	boolean initialized;

	public static void reset()
	{
		images.clear();
		DISTORTION3000.initialized = false;
		DISTORTION560.initialized = false;
	}

	boolean encrypt(int PID, boolean LED)
	{
		return false;
	}

	boolean InitAB(int callback)
	{
		initialized = true;
		return true;
	}

	void UninitAB()
	{
		initialized = false;
	}

	/** Once InitAB has run: copies the image into distortion and keeps it under ImageNo. */
	void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo)
	{
		if (!initialized)
		{
			return;
		}
		System.arraycopy(Image8, 0, distortion, 0, Math.min(Image8.length, distortion.length));
		images.put(ImageNo, Image8.clone());
	}

	/** Draws grey pixels into the Bitmap, row by row. */
	public static void pixeltobmp(byte[] lppixel, Bitmap bmp)
	{
		int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
		for (int i = 0; i < argb.length && i < lppixel.length; i++)
		{
			int grey = lppixel[i] & 0xFF;
			argb[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
		}
		bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
	}

	@Implements(com.velmemex.Distortion3000.class)
	public static class Shadow3000
	{
		/**
		 * Runs instead of Distortion3000's own static initializer under Robolectric, so none of
		 * that code runs; the same holds for each shadow below.
		 */
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static boolean encrypt(int PID, boolean LED)
		{
			return DISTORTION3000.encrypt(PID, LED);
		}

		@Implementation
		protected static boolean InitAB(int callback)
		{
			return DISTORTION3000.InitAB(callback);
		}

		@Implementation
		protected static void UninitAB()
		{
			DISTORTION3000.UninitAB();
		}

		@Implementation
		protected static void ReviseImgDat(byte[] Image8, byte[] Distortion, int Score, int ImageNo)
		{
			DISTORTION3000.ReviseImgDat(Image8, Distortion, Score, ImageNo);
		}

		@Implementation
		protected static void pixeltobmp(byte[] lppixel, Bitmap bmp)
		{
			DistortionLibrary.pixeltobmp(lppixel, bmp);
		}
	}

	@Implements(com.velmemex.S580.Distortion3000.class)
	public static class ShadowS580_3000
	{
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static boolean encrypt(int PID, boolean LED)
		{
			return DISTORTION3000.encrypt(PID, LED);
		}

		@Implementation
		protected static boolean InitAB(int callback)
		{
			return DISTORTION3000.InitAB(callback);
		}

		@Implementation
		protected static void UninitAB()
		{
			DISTORTION3000.UninitAB();
		}

		@Implementation
		protected static void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo)
		{
			DISTORTION3000.ReviseImgDat(Image8, distortion, Score, ImageNo);
		}

		@Implementation
		protected static void pixeltobmp(byte[] lppixel, Bitmap bmp)
		{
			DistortionLibrary.pixeltobmp(lppixel, bmp);
		}
	}

	@Implements(com.velmemex.Distortion560.class)
	public static class Shadow560
	{
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static boolean encrypt(int PID, boolean LED)
		{
			return DISTORTION560.encrypt(PID, LED);
		}

		@Implementation
		protected static boolean InitAB(int callback)
		{
			return DISTORTION560.InitAB(callback);
		}

		@Implementation
		protected static void UninitAB()
		{
			DISTORTION560.UninitAB();
		}

		@Implementation
		protected static void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo)
		{
			DISTORTION560.ReviseImgDat(Image8, distortion, Score, ImageNo);
		}
	}

	@Implements(com.velmemex.S580.Distortion560.class)
	public static class ShadowS580_560
	{
		@Implementation
		protected static void __staticInitializer__()
		{
		}

		@Implementation
		protected static boolean encrypt(int PID, boolean LED)
		{
			return DISTORTION560.encrypt(PID, LED);
		}

		@Implementation
		protected static boolean InitAB(int callback)
		{
			return DISTORTION560.InitAB(callback);
		}

		@Implementation
		protected static void UninitAB()
		{
			DISTORTION560.UninitAB();
		}

		@Implementation
		protected static void ReviseImgDat(byte[] Image8, byte[] distortion, int Score, int ImageNo)
		{
			DISTORTION560.ReviseImgDat(Image8, distortion, Score, ImageNo);
		}
	}
}
