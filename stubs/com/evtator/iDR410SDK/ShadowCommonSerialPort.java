package com.evtator.iDR410SDK;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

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
	private static final Set<Integer> open = new HashSet<>();
	private static int nextHandle = 3;

	@Resetter
	public static void reset()
	{
		open.clear();
		ReaderModule.reset();
	}

	/**
	 * Robolectric runs this in place of CommonSerialPort's static initializer, so none of that
	 * initializer runs.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected int open(String ttyName, int bps)
	{
		if (!ReaderModule.sitsOn(ttyName))
		{
			return -1;
		}
		open.add(nextHandle);
		return nextHandle++;
	}

	@Implementation
	protected void close(int fd)
	{
		open.remove(fd);
	}

	@Implementation
	protected void clear(int fd)
	{
		if (open.contains(fd))
		{
			ReaderModule.clear();
		}
	}

	/** The module's pending reply bytes, or 0 after a short wait, as a read that times out. */
	@Implementation
	protected int read(int fd, byte[] buf, int buflen)
	{
		if (!open.contains(fd))
		{
			return -1;
		}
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
		if (!open.contains(fd))
		{
			return -1;
		}
		ReaderModule.receive(buf, buflen);
		return buflen;
	}
}
