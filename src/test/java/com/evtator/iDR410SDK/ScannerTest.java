/*
 * Drives the fingerprint Scanner. Before each test the scanner is powered on, opened and its
 * password verified. Tests then place generated finger images through ShadowScanner and capture
 * them into feature buffers 1 or 2. They check enrolment into library pages, search, match scores,
 * image upload and bitmap size, moving templates out and in, deletion and emptying, and the
 * module's error codes.
 */
package com.evtator.iDR410SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	private final Scanner scanner = new Scanner();

	/** A finger's image: random grey levels in 16x9 blocks. */
	static byte[] finger(long seed)
	{
		// A fixed seed makes finger(n) repeatable, so two calls with one seed act as two touches
		// of one finger and different seeds as different fingers.
		Random random = new Random(seed);
		byte[] levels = new byte[512];
		random.nextBytes(levels);
		byte[] image = new byte[ShadowScanner.WIDTH * ShadowScanner.HEIGHT];
		for (int i = 0; i < image.length; i++)
		{
			// Each pixel takes its block's level: row i / WIDTH divided by 9 picks the block row,
			// column divided by 16 the block column, 16 blocks a row. For example, the pixel at
			// row 10, column 40 reads levels[1 * 16 + 2], levels[18].
			image[i] = levels[(i / ShadowScanner.WIDTH / 9) * 16 + (i % ShadowScanner.WIDTH) / 16];
		}
		return image;
	}

	@Before
	public void setUp()
	{
		// The scanner must be powered before it opens; moduleErrors shows -1 once power is off or
		// the device is closed.
		new Ctrl().iDR_PowerOnScanner();
		assertEquals(0, scanner.RTN_OpenDevice());
		assertEquals(0, scanner.RTN_VerifyPassword(new byte[4]));
	}

	private void capture(byte[] image, int buffer)
	{
		ShadowScanner.placeFinger(image);
		assertEquals(0, scanner.RTN_GetImage());
		assertEquals(0, scanner.RTN_GenChar(buffer));
	}

	@Test
	public void enrolAndSearch()
	{
		capture(finger(1), 1);
		capture(finger(1), 2);
		// RegModule merges the two captures of finger 1 in buffers 1 and 2 into one template, then
		// stored at page 7.
		assertEquals(0, scanner.RTN_RegModule());
		assertEquals(0, scanner.RTN_StoreChar(1, 7));
		capture(finger(2), 1);
		assertEquals(0, scanner.RTN_StoreChar(1, 3));
		// Page 1000 is outside the library and is refused with 0x0B.
		assertEquals(0x0B, scanner.RTN_StoreChar(1, 1000));

		capture(finger(1), 1);
		// Search returns the page of the hit, 7; finger 3 was never stored, so it gets 0x09.
		assertEquals(7, scanner.RTN_Search(1, 0, 100));
		capture(finger(3), 1);
		assertEquals(0x09, scanner.RTN_Search(1, 0, 100));
		capture(finger(2), 1);
		// Finger 2 sits at page 3, below the searched range that starts at 5, so it is not found.
		assertEquals(0x09, scanner.RTN_Search(1, 5, 10));
	}

	@Test
	public void matchScoresSameAndDifferentFingers()
	{
		capture(finger(4), 1);
		capture(finger(4), 2);
		// Matching buffers 1 and 2 returns the score, 100 for identical images. A different finger
		// gets 0x08, and RegModule then refuses to merge them with 0x0A.
		assertEquals(100, scanner.RTN_Match());
		capture(finger(5), 2);
		assertEquals(0x08, scanner.RTN_Match());
		assertEquals(0x0A, scanner.RTN_RegModule());
	}

	@Test
	public void imageToBitmap()
	{
		ShadowScanner.placeFinger(finger(6));
		assertEquals(0, scanner.RTN_GetImage());
		byte[] image = new byte[ShadowScanner.WIDTH * ShadowScanner.HEIGHT];
		assertEquals(0, scanner.RTN_UpImage(image));
		// The upload returns exactly the pixels that were placed.
		assertArrayEquals(finger(6), image);
		Scanner.FPInfo info = scanner.new FPInfo();
		assertEquals(0, scanner.RTN_ImgData2BMP(image, info));
		assertEquals(256, info.photo.getWidth());
		assertEquals(288, info.photo.getHeight());
	}

	@Test
	public void charsUpDownDeleteAndEmpty()
	{
		capture(finger(8), 1);
		byte[] feature = new byte[512];
		// UpChar copies buffer 1's 512 feature bytes out. After Reset, storing from buffer 1 fails
		// with 0x01, so Reset emptied the buffers.
		assertEquals(0, scanner.RTN_UpChar(1, feature, 512));
		assertEquals(0, scanner.RTN_Reset());
		assertEquals(0x01, scanner.RTN_StoreChar(1, 0));
		assertEquals(0, scanner.RTN_DownChar(2, feature, 512));
		assertEquals(0, scanner.RTN_StoreChar(2, 0));
		assertEquals(0, scanner.RTN_StoreChar(2, 1));
		// The same template sits at pages 0 and 1. Search reports the first, 0; after deleting one
		// page from 0 it reports 1, and after Empty nothing is found.
		assertEquals(0, scanner.RTN_Search(2, 0, 10));
		assertEquals(0, scanner.RTN_DeleteChar(0, 1));
		assertEquals(1, scanner.RTN_Search(2, 0, 10));
		assertEquals(0, scanner.RTN_Empty());
		assertEquals(0x09, scanner.RTN_Search(2, 0, 10));
	}

	@Test
	public void moduleErrors()
	{
		// A wrong password gives 0x13.
		assertEquals(0x13, scanner.RTN_VerifyPassword(new byte[] { 1, 2, 3, 4 }));
		ShadowScanner.placeFinger(null);
		// With no finger placed (null) capture fails with 0x02.
		assertEquals(0x02, scanner.RTN_GetImage());
		ShadowScanner.placeFinger(new byte[ShadowScanner.WIDTH * ShadowScanner.HEIGHT]);
		assertEquals(0, scanner.RTN_GetImage());
		// A blank image is captured, but no features can be made from it (0x07).
		assertEquals(0x07, scanner.RTN_GenChar(1));

		new Ctrl().iDR_PowerOffScanner();
		assertEquals(-1, scanner.RTN_GetImage());
		new Ctrl().iDR_PowerOnScanner();
		assertEquals(0, scanner.RTN_CloseDevice());
		// Closing also ends access even with power restored.
		assertEquals(-1, scanner.RTN_GetImage());
	}
}
