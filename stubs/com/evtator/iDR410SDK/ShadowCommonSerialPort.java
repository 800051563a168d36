package com.evtator.iDR410SDK;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for serialport-jni (not on this machine): a Robolectric shadow of CommonSerialPort
 * whose line leads to the reader module stand-in, ReaderModule, when it sits on the port named.
 */
@Implements(CommonSerialPort.class)
public class ShadowCommonSerialPort
{
	private static final int HANDLE = 3;

	@Resetter
	public static void reset()
	{
		ReaderModule.reset();
	}

	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected int open(String ttyName, int bps)
	{
		return ReaderModule.sitsOn(ttyName) ? HANDLE : -1;
	}

	@Implementation
	protected void close(int fd)
	{
	}

	@Implementation
	protected void clear(int fd)
	{
		ReaderModule.clear();
	}

	/** The module's pending reply bytes, or 0 after a short wait, as a read that times out. */
	@Implementation
	protected int read(int fd, byte[] buf, int buflen)
	{
		int n = ReaderModule.take(ReaderModule.pending, buf, buflen);
		if (n == 0)
		{
			SystemClock.sleep(10);
		}
		return n;
	}

	@Implementation
	protected int write(int fd, byte[] buf, int buflen)
	{
		ReaderModule.receive(buf, buflen);
		return buflen;
	}
}
