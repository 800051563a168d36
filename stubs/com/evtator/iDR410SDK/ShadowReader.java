package com.evtator.iDR410SDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for dewlt-jni and reader-jni (neither is on this machine): a Robolectric shadow of
 * Reader. dewlt makes a 102x126 24-bit BMP whose grey pixels are the WLT bytes in turn.
 */
@Implements(Reader.class)
public class ShadowReader
{
	/**
	 * Reader's own static fields (the nation list, the MCU commands) are set by its initializer;
	 * Robolectric turns System.loadLibrary into a no-op in a shadowed class, so running that
	 * initializer here loads no library.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
		Shadow.directInitialize(Reader.class);
	}

	/** Writes the 38862-byte BMP into bmp; -1 for an empty WLT. */
	@Implementation
	protected static int dewlt(byte[] wlt, byte[] bmp)
	{
		if (wlt == null || wlt.length == 0)
		{
			return -1;
		}
		int width = 102;
		int height = 126;
		int row = 308;
		ByteBuffer b = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(54 + row * height).putInt(0).putInt(54);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				byte grey = wlt[(y * width + x) % wlt.length];
				int at = 54 + y * row + x * 3;
				bmp[at] = grey;
				bmp[at + 1] = grey;
				bmp[at + 2] = grey;
			}
		}
		return 1;
	}
}
