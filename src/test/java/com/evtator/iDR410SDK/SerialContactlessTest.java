/*
 * Tests the Type A and board functions of a serial reader. With model iDR500_1, ReaderModule
 * listens on /dev/ttyMT1. Before each test a TypeACard with a fixed UID and one SELECT answer goes
 * into the field and the Reader opens the port. Tests cover card search and UID, M1 blocks through
 * SerialReader, CPU card APDUs including one too long for one frame, PSAM slots, UltraLight pages,
 * MCU version and field, SAM seat power, and beep/LED states.
 */
package com.evtator.iDR410SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialContactlessTest
{
	static final byte[] UID = { 0x1A, 0x2B, 0x3C, 0x4D };
	/**
	 * Six FF bytes, the key the card accepts for sector 2; m1BlockWrittenThenRead shows a
	 * different key refused.
	 */
	static final byte[] KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	/**
	 * A SELECT APDU with two data bytes, 3F 00; SELECTED is the card's reply, ending in status
	 * word 90 00.
	 */
	static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
	static final byte[] SELECTED = { 0x6F, 0x01, (byte) 0x90, 0x00 };
	private Reader reader;
	private TypeACard card;

	@Before
	public void setUp()
	{
		ShadowCtrl.setDeviceModel(DeviceModel.iDR500_1.getValue());
		reader = new Reader();
		card = new TypeACard(UID, new byte[] { 0x05, 0x78, (byte) 0x80 });
		card.answer(SELECT, SELECTED);
		ReaderModule.putTypeACard(card);
		assertEquals(0, reader.SDT_OpenPort());
	}

	@Test
	public void searchAndReadUid()
	{
		byte[] atq = new byte[2];
		assertEquals(0x90, reader.RTN_TypeASearch(atq));
		assertEquals(0x04, atq[0]);
		byte[] uid = new byte[10];
		assertEquals(0x90, reader.RTN_TypeAReadCID(uid));
		assertArrayEquals(UID, Arrays.copyOf(uid, 4));
		Integer[] length = new Integer[1];
		// The EX variant also puts the UID's length in length[0], 4 for this UID.
		assertEquals(0x90, reader.RTN_TypeAReadCIDEX(new byte[10], length));
		assertEquals(4, (int) length[0]);

		ReaderModule.putIdCard(SerialIdCardTest.residentCard());
		byte[] number = new byte[8];
		// The ID card's 8-byte number is read through Type A command 0x36, and the call returns
		// its length; residentCard's number ends in 8.
		assertEquals(8, reader.RTN_TypeAReadBCardCID(number));
		assertEquals(8, number[7]);
		ReaderModule.putTypeACard(null);
		// With no card ReaderModule answers 0x71, which Reader reports as ErrCodeNotFindCard.
		assertEquals(SerialReader.ErrCodeNotFindCard, reader.RTN_TypeASearch(atq));
	}

	@Test
	public void m1BlockWrittenThenRead()
	{
		SerialReader serial = new SerialReader();
		// SerialReader used directly must open the port itself; /dev/ttyMT1 is where ReaderModule
		// sits for iDR500_1.
		assertEquals(0, serial.openDevice("/dev/ttyMT1", 115200));
		byte[] data = new byte[16];
		Arrays.fill(data, (byte) 0x5C);
		// Sector 2, block 1: written with key type 0x61 and read back with 0x60, both accepting
		// KEY.
		assertEquals(0, serial.typeAWriteBlock((byte) 2, (byte) 1, (byte) 0x61, KEY, data));
		byte[] read = new byte[16];
		assertEquals(0, serial.typeAReadBlock((byte) 2, (byte) 1, (byte) 0x60, KEY, read));
		assertArrayEquals(data, read);
		// ReaderModule refuses a wrong key with status 0x81, returned as
		// ErrCodeResponseStateWordErr.
		assertEquals(SerialReader.ErrCodeResponseStateWordErr,
				serial.typeAReadBlock((byte) 2, (byte) 1, (byte) 0x60, new byte[6], read));
	}

	@Test
	public void m1ArgumentsOutOfRange()
	{
		SerialReader serial = new SerialReader();
		byte[] block = new byte[16];
		// Arguments are checked before sending: sector 16 gives -100, block 4 gives -101, key type
		// 0x62 gives -102.
		assertEquals(-100, serial.typeAReadBlock((byte) 16, (byte) 0, (byte) 0x60, KEY, block));
		assertEquals(-101, serial.typeAWriteBlock((byte) 0, (byte) 4, (byte) 0x60, KEY, block));
		assertEquals(-102, serial.typeAReadBlock((byte) 0, (byte) 0, (byte) 0x62, KEY, block));
	}

	@Test
	public void cpuCardApdus()
	{
		byte[] response = new byte[300];
		// Before activation ReaderModule refuses APDUs with 0x81, reported as
		// ErrCodeTypeAResponseAbnormal.
		assertEquals(SerialReader.ErrCodeTypeAResponseAbnormal, reader.RTN_TypeACpuAPDU(SELECT, 7, response, 300));
		assertEquals(0x90, reader.RTN_TypeACpuActive(new byte[32]));
		assertEquals(0x90, reader.RTN_TypeACpuAPDU(SELECT, SELECT.length, response, response.length));
		assertArrayEquals(SELECTED, Arrays.copyOf(response, 4));
		// 255 bytes cannot fit one Type A frame, whose length byte counts itself. It goes in parts
		// carrying frame number and total length, and ReaderModule answers only once the declared
		// length has arrived.
		byte[] update = new byte[255];
		for (int i = 0; i < update.length; i++)
		{
			update[i] = (byte) i;
		}
		card.answer(update, new byte[] { (byte) 0x90, 0x00 });
		assertEquals(0x90, reader.RTN_TypeACpuAPDU(update, update.length, response, response.length));
		assertEquals((byte) 0x90, response[0]);
		assertEquals(0x90, reader.RTN_TypeACpuDeactive());
	}

	@Test
	public void mcuVersionAndField()
	{
		byte[] version = new byte[3];
		assertEquals(0, reader.RTN_GetMcuVersion(new byte[5], 5, version, 3));
		// ReaderModule's MCU version is 33, 0, 5; CloseFieldStrength accepts the matching string
		// "V33.0.5".
		assertArrayEquals(new byte[] { 33, 0, 5 }, version);
		assertEquals(0, reader.RTN_CloseFieldStrength("V33.0.5"));
	}

	@Test
	public void psamOnTheSlotGiven()
	{
		byte[] atr = { 0x3B, 0x6C, 0x00, 0x02 };
		ReaderModule.putPsam(2, new ApduCard(atr).answer(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 },
				new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00 }));
		byte[] out = new byte[40];
		// Slot 1 is empty and refused. Slot 2 powers up and returns its ATR's length, 4, and the
		// ATR itself.
		assertEquals(SerialReader.ErrCodeTypeAResponseAbnormal, reader.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, out));
		assertEquals(4, reader.RTN_PSAMCard_ATRS((byte) 2, (byte) 0, (byte) 0, out));
		assertArrayEquals(atr, Arrays.copyOf(out, 4));
		// The reply length is 10: eight data bytes plus 90 00. After power off the slot no longer
		// answers commands.
		assertEquals(10, reader.RTN_PSAMCard_SendCmd(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }, 5, out, 40));
		assertEquals(8, out[7]);
		assertEquals(0, reader.RTN_PSAMCard_PowerOff());
		assertEquals(SerialReader.ErrCodeTypeAResponseAbnormal, reader.RTN_PSAMCard_SendCmd(new byte[] { 0 }, 1, out, 40));
	}

	@Test
	public void ultraLightWrittenThenRead()
	{
		byte[] page = { 9, 8, 7, 6 };
		// A write sets one 4-byte page; a read returns 16 bytes starting at the page asked for.
		assertEquals(0x90, reader.RTN_TypeAWriteUltraLightCard((byte) 4, page));
		byte[] data = new byte[16];
		assertEquals(0x90, reader.RTN_TypeAReadUltraLightCard((byte) 4, data));
		assertArrayEquals(page, Arrays.copyOf(data, 4));
		// Page 16 is past the card, so ReaderModule answers 0x81 with error byte 0xED, which lands
		// in data[0].
		assertEquals(SerialReader.ErrCodeTypeAResponseAbnormal, reader.RTN_TypeAReadUltraLightCard((byte) 16, data));
		assertEquals((byte) 0xED, data[0]);
	}

	@Test
	public void samSeatPower()
	{
		// 0x00 feeds and 0xFF ejects the SAM seat, and ReaderModule records which; 0x10 is neither
		// and is refused with -1.
		assertEquals(0x90, reader.RTN_SetSAMPower(0x00));
		assertEquals(0x00, ReaderModule.getSamPower());
		assertEquals(0x90, reader.RTN_SetSAMPower(0xFF));
		assertEquals(0xFF, ReaderModule.getSamPower());
		assertEquals(-1, reader.RTN_SetSAMPower(0x10));
	}

	@Test
	public void beepAndLed()
	{
		SerialReader serial = new SerialReader();
		assertEquals(0, serial.openDevice("/dev/ttyMT1", 115200));
		// BeepLed(beep, led, ms): both on sends state 3 and beep alone sends 2, and each call also
		// sends off, 0, giving 3, 0, 2, 0.
		assertEquals(0, serial.BeepLed(true, true, 100));
		assertEquals(0, serial.BeepLed(true, false, 100));
		assertEquals(Arrays.asList(3, 0, 2, 0), ReaderModule.getBeepLedSent());
	}
}
