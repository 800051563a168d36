package com.evtator.iDR410SDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for ctrl-jni and the board behind it (neither is on this machine): a Robolectric
 * shadow of Ctrl. The board reports the model that a test sets, and keeps the reader's and the
 * scanner's power flags, which the module stand-ins obey.
 */
@Implements(Ctrl.class)
public class ShadowCtrl
{
	private static int model;
	static boolean readerPowered;
	static boolean scannerPowered;

	/** The model code the board reports, as DeviceModel.getValue() or any other code. */
	public static void setDeviceModel(int code)
	{
		model = code;
	}

	public static boolean isReaderPowered()
	{
		return readerPowered;
	}

	public static boolean isScannerPowered()
	{
		return scannerPowered;
	}

	@Resetter
	public static void reset()
	{
		model = 0;
		readerPowered = false;
		scannerPowered = false;
	}

	/**
	 * Robolectric runs this instead of Ctrl's static initializer, so none of it runs.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected int PowerOnScanner()
	{
		scannerPowered = true;
		return 0;
	}

	@Implementation
	protected int PowerOffScanner()
	{
		scannerPowered = false;
		return 0;
	}

	@Implementation
	protected int PowerOnReader()
	{
		readerPowered = true;
		return 0;
	}

	@Implementation
	protected int PowerOffReader()
	{
		readerPowered = false;
		return 0;
	}

	@Implementation
	protected int getDeviceModel()
	{
		return model;
	}
}
