package com.velmemex.S580;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.velmemex.DistortionLibrary;

/**
 * Stand-in for the S580 sensor's hongdacam library and its camera (not on this machine): a
 * Robolectric shadow of Cam. A test puts a grey frame in front of the camera; once opened, set up
 * by init and streaming, dqbuf hands it over when it is of the size set, with the index of the
 * buffer it fills. Returns 0 (or that index) done, -1 failed.
 */
@Implements(Cam.class)
public class ShadowCam
{
	private static boolean opened;
	private static int width;
	private static int height;
	private static int bufCount;
	private static boolean streaming;
	private static int next;
	private static byte[] frame;
	private static byte[] last;

	/** A frame in front of the camera, width x height grey bytes, or none with null. */
	public static void putFrame(byte[] grey)
	{
		frame = grey;
	}

	@Resetter
	public static void reset()
	{
		opened = false;
		width = 0;
		height = 0;
		bufCount = 0;
		streaming = false;
		next = 0;
		frame = null;
		last = null;
	}

	/**
	 * Runs instead of Cam's own static initializer under Robolectric, so none of its code runs.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static int open(byte[] devName)
	{
		opened = true;
		return 0;
	}

	@Implementation
	protected static int init(int width, int height, int bufCount, int format)
	{
		if (!opened || width <= 0 || height <= 0 || bufCount <= 0)
		{
			return -1;
		}
		ShadowCam.width = width;
		ShadowCam.height = height;
		ShadowCam.bufCount = bufCount;
		return 0;
	}

	@Implementation
	protected static int streamon()
	{
		streaming = bufCount > 0;
		return streaming ? 0 : -1;
	}

	@Implementation
	protected static int dqbuf(byte[] buffer)
	{
		if (!streaming || frame == null || frame.length != width * height || buffer.length < frame.length)
		{
			return -1;
		}
		last = frame.clone();
		System.arraycopy(last, 0, buffer, 0, last.length);
		return next++ % bufCount;
	}

	@Implementation
	protected static int qbuf(int index)
	{
		return streaming && index >= 0 && index < bufCount ? 0 : -1;
	}

	@Implementation
	protected static int streamoff()
	{
		streaming = false;
		return 0;
	}

	@Implementation
	protected static int release()
	{
		reset();
		return 0;
	}

	@Implementation
	protected static void pixeltobmp(Bitmap bmp)
	{
		if (last != null)
		{
			DistortionLibrary.pixeltobmp(last, bmp);
		}
	}
}
