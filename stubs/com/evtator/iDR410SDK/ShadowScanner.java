package com.evtator.iDR410SDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for scanner-jni and the fingerprint module (neither is on this machine): a Robolectric
 * shadow of Scanner. The module answers only while the board stand-in powers the scanner and
 * after OpenDevice; otherwise every call gives -1. Its sensor takes 256x288 8-bit grey images,
 * which a test places with placeFinger. A feature (char buffer 1 or 2, a template in the library)
 * is the 512 mean grey levels of 16x9-pixel blocks; two are scored by the correlation of those
 * levels, 0 to 100, and agree from 50 on.
 *
 * Return codes: 0 done, 0x01 bad buffer number, 0x02 no finger, 0x07 image too flat for a
 * feature, 0x08 features do not match, 0x09 no template found, 0x0A the two buffers do not agree,
 * 0x0B page out of the library, 0x13 wrong password, 0x15 no image captured.
 */
@Implements(Scanner.class)
public class ShadowScanner
{
	public static final int WIDTH = 256;
	public static final int HEIGHT = 288;
	public static final int FEATURE = 512;
	private static final int PAGES = 1000;
	private static final int AGREE = 50;

	private static boolean opened;
	private static byte[] password = new byte[4];
	private static byte[] finger;
	private static byte[] image;
	private static final byte[][] buffers = new byte[3][];
	private static final TreeMap<Integer, byte[]> library = new TreeMap<>();

	/** A finger on the sensor, WIDTH x HEIGHT grey bytes, or none with null. */
	public static void placeFinger(byte[] grey)
	{
		finger = grey;
	}

	/** The module's password, four bytes. */
	public static void setPassword(byte[] value)
	{
		password = value;
	}

	@Resetter
	public static void reset()
	{
		opened = false;
		password = new byte[4];
		finger = null;
		image = null;
		Arrays.fill(buffers, null);
		library.clear();
	}

	/**
	 * Robolectric runs this instead of Scanner's static initializer, so none of it runs; the
	 * Reader shadow runs Reader's own instead.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	private static boolean on()
	{
		return opened && ShadowCtrl.scannerPowered;
	}

	@Implementation
	protected int OpenDevice()
	{
		opened = ShadowCtrl.scannerPowered;
		return opened ? 0 : -1;
	}

	@Implementation
	protected int CloseDevice()
	{
		boolean was = on();
		opened = false;
		return was ? 0 : -1;
	}

	@Implementation
	protected int VerifyPassword(byte[] value)
	{
		return !on() ? -1 : Arrays.equals(password, value) ? 0 : 0x13;
	}

	@Implementation
	protected int GetImage()
	{
		if (!on())
		{
			return -1;
		}
		if (finger == null)
		{
			return 0x02;
		}
		image = finger.clone();
		return 0;
	}

	@Implementation
	protected int UpImage(byte[] imgData)
	{
		if (!on())
		{
			return -1;
		}
		if (image == null)
		{
			return 0x15;
		}
		System.arraycopy(image, 0, imgData, 0, Math.min(image.length, imgData.length));
		return 0;
	}

	/** An 8-bit grey BMP: headers, a 256-entry grey palette, rows bottom-up. */
	@Implementation
	protected int ImgData2BMP(byte[] imageData, byte[] photo)
	{
		int size = 54 + 1024 + WIDTH * HEIGHT;
		if (imageData.length < WIDTH * HEIGHT || photo.length < size)
		{
			return 0x01;
		}
		ByteBuffer b = ByteBuffer.wrap(photo).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54 + 1024);
		b.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8).putInt(0)
				.putInt(WIDTH * HEIGHT).putInt(0).putInt(0).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++)
		{
			b.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		for (int y = HEIGHT - 1; y >= 0; y--)
		{
			b.put(imageData, y * WIDTH, WIDTH);
		}
		return 0;
	}

	/** The mean grey level of each 16x9 block; null for an image too flat to hold ridges. */
	static byte[] feature(byte[] grey)
	{
		long squares = 0;
		int[] blocks = new int[FEATURE];
		for (int i = 0; i < WIDTH * HEIGHT; i++)
		{
			int v = grey[i] & 0xFF;
			squares += v * v;
			blocks[(i / WIDTH / 9) * 16 + (i % WIDTH) / 16] += v;
		}
		long sum = 0;
		byte[] f = new byte[FEATURE];
		for (int i = 0; i < FEATURE; i++)
		{
			sum += blocks[i];
			f[i] = (byte) (blocks[i] / 144);
		}
		double mean = (double) sum / (WIDTH * HEIGHT);
		return squares / (double) (WIDTH * HEIGHT) - mean * mean < 100 ? null : f;
	}

	/** The correlation of two features' levels, 0 to 100. */
	public static int score(byte[] a, byte[] b)
	{
		double ma = 0;
		double mb = 0;
		for (int i = 0; i < FEATURE; i++)
		{
			ma += (a[i] & 0xFF) / (double) FEATURE;
			mb += (b[i] & 0xFF) / (double) FEATURE;
		}
		double ab = 0;
		double aa = 0;
		double bb = 0;
		for (int i = 0; i < FEATURE; i++)
		{
			double da = (a[i] & 0xFF) - ma;
			double db = (b[i] & 0xFF) - mb;
			ab += da * db;
			aa += da * da;
			bb += db * db;
		}
		return aa == 0 || bb == 0 ? 0 : (int) Math.max(0, Math.round(100 * ab / Math.sqrt(aa * bb)));
	}

	/** Whether char buffer 1 or 2 holds a feature. */
	private static boolean holds(int bufferID)
	{
		return (bufferID == 1 || bufferID == 2) && buffers[bufferID] != null;
	}

	@Implementation
	protected int GenChar(int bufferID)
	{
		if (!on())
		{
			return -1;
		}
		if (bufferID != 1 && bufferID != 2)
		{
			return 0x01;
		}
		if (image == null)
		{
			return 0x15;
		}
		byte[] f = feature(image);
		if (f == null)
		{
			return 0x07;
		}
		buffers[bufferID] = f;
		return 0;
	}

	@Implementation
	protected int UpChar(int bufferID, byte[] buffer, int len)
	{
		if (!on())
		{
			return -1;
		}
		if (!holds(bufferID))
		{
			return 0x01;
		}
		System.arraycopy(buffers[bufferID], 0, buffer, 0, Math.min(len, FEATURE));
		return 0;
	}

	@Implementation
	protected int DownChar(int bufferID, byte[] buffer, int len)
	{
		if (!on())
		{
			return -1;
		}
		if (bufferID != 1 && bufferID != 2)
		{
			return 0x01;
		}
		buffers[bufferID] = Arrays.copyOf(Arrays.copyOf(buffer, Math.min(len, FEATURE)), FEATURE);
		return 0;
	}

	/** The score of buffer 1 against buffer 2, little-endian, when they match. */
	@Implementation
	protected int Match(byte[] score)
	{
		if (!on())
		{
			return -1;
		}
		if (buffers[1] == null || buffers[2] == null)
		{
			return 0x01;
		}
		int s = score(buffers[1], buffers[2]);
		ByteBuffer.wrap(score).order(ByteOrder.LITTLE_ENDIAN).putInt(s);
		return s >= AGREE ? 0 : 0x08;
	}

	/** Merges the two buffers, when they agree, into a template kept in both. */
	@Implementation
	protected int RegModule()
	{
		byte[] s = new byte[4];
		int ret = Match(s);
		if (ret != 0)
		{
			return ret == 0x08 ? 0x0A : ret;
		}
		byte[] template = new byte[FEATURE];
		for (int i = 0; i < FEATURE; i++)
		{
			template[i] = (byte) (((buffers[1][i] & 0xFF) + (buffers[2][i] & 0xFF)) / 2);
		}
		buffers[1] = template;
		buffers[2] = template.clone();
		return 0;
	}

	@Implementation
	protected int StoreChar(int bufferID, int pageID)
	{
		if (!on())
		{
			return -1;
		}
		if (!holds(bufferID))
		{
			return 0x01;
		}
		if (pageID < 0 || pageID >= PAGES)
		{
			return 0x0B;
		}
		library.put(pageID, buffers[bufferID].clone());
		return 0;
	}

	/** The page of the best template from pageStart on, little-endian. */
	@Implementation
	protected int Search(int bufferID, int pageStart, int pageNum, byte[] matchData)
	{
		if (!on())
		{
			return -1;
		}
		if (!holds(bufferID))
		{
			return 0x01;
		}
		int best = -1;
		int bestScore = AGREE - 1;
		for (Map.Entry<Integer, byte[]> page : library.subMap(pageStart, pageStart + pageNum).entrySet())
		{
			int s = score(buffers[bufferID], page.getValue());
			if (s > bestScore)
			{
				best = page.getKey();
				bestScore = s;
			}
		}
		if (best < 0)
		{
			return 0x09;
		}
		ByteBuffer.wrap(matchData).order(ByteOrder.LITTLE_ENDIAN).putInt(best);
		return 0;
	}

	@Implementation
	protected int DeleteChar(int pageID, int num)
	{
		if (!on())
		{
			return -1;
		}
		if (pageID < 0 || num < 1 || pageID + num > PAGES)
		{
			return 0x0B;
		}
		library.keySet().removeIf(page -> page >= pageID && page < pageID + num);
		return 0;
	}

	@Implementation
	protected int Empty()
	{
		if (!on())
		{
			return -1;
		}
		library.clear();
		return 0;
	}

	@Implementation
	protected int Reset()
	{
		if (!on())
		{
			return -1;
		}
		image = null;
		Arrays.fill(buffers, null);
		return 0;
	}
}
