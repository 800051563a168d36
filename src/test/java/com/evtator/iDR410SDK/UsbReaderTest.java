/*
 * Runs the same cards through a USB board, where ShadowReader answers Reader's native calls from
 * ReaderModule's cards. Tests cover the ID card read, M1 authentication, blocks, values and
 * trailer, CPU, PSAM and UltraLight commands, MCU version and field control, close and power-off,
 * the static board switches, and the serial loopback. Several return codes differ from the serial
 * path. The card number gives 0x90 rather than a length, CPU activation returns the ATS length,
 * and PSAM reset returns 0.
 */
package com.evtator.iDR410SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest
{
	private static final byte[] KEY = SerialContactlessTest.KEY;
	private static final byte[] NEW_KEY = { 1, 2, 3, 4, 5, 6 };
	private Reader reader;
	private TypeACard card;

	@Before
	public void setUp()
	{
		ShadowCtrl.setDeviceModel(DeviceModel.iDR410_1.getValue());
		// Two ATS bytes here, so RTN_TypeACpuActive returns 2 in cpuPsamAndUltraLight.
		card = new TypeACard(SerialContactlessTest.UID, new byte[] { 0x05, 0x78 });
		card.answer(SerialContactlessTest.SELECT, SerialContactlessTest.SELECTED);
		ReaderModule.putTypeACard(card);
		reader = new Reader();
		assertEquals(0, reader.SDT_OpenPort());
	}

	@Test
	public void readsIdCardEndToEnd()
	{
		IdCard card = SerialIdCardTest.residentCard();
		ReaderModule.putIdCard(card);
		assertEquals(0x90, reader.SDT_GetSAMStatus());
		Reader.SAMIDInfo sam = reader.new SAMIDInfo();
		assertEquals(0x90, reader.SDT_GetSAMIDToStr(sam));
		assertEquals("05.01-20260101-0000123456-4294967295", sam.SAMID);
		assertEquals(0, reader.RTN_Authenticate());
		Reader.IDCardInfo info = reader.new IDCardInfo();
		assertEquals(0, reader.RTN_ReadBaseMsg(info));
		assertEquals("张三", info.name);
		assertEquals(126, info.photo.getHeight());
		Reader.MoreAddrInfo addresses = reader.new MoreAddrInfo();
		assertEquals(2, reader.RTN_ReadNewAppMsg(addresses));
		assertEquals("北京市西城区1号", addresses.addr0);
		byte[] number = new byte[8];
		// Unlike serial, the card-number read returns 0x90, not the count 8.
		assertEquals(0x90, reader.SDT_ReadIINSNDN(number));
		assertArrayEquals(card.cardNumber, number);

		ReaderModule.putIdCard(null);
		// Taking the card away makes authentication fail with -8.
		assertEquals(-8, reader.RTN_Authenticate());
	}

	@Test
	public void m1KeysBlocksAndValues()
	{
		byte[] atq = new byte[2];
		assertEquals(0x90, reader.RTN_TypeASearch(atq));
		Integer[] length = new Integer[1];
		assertEquals(0x90, reader.RTN_TypeAReadCIDEX(new byte[10], length));
		assertEquals(4, (int) length[0]);

		// A wrong key is refused with 0x81, and so is a block read without a successful
		// authentication. KEY as key type 0x60 then opens sector 1.
		assertEquals(0x81, reader.RTN_TypeAAuth((byte) 1, (byte) 0, (byte) 0x60, NEW_KEY));
		assertEquals(0x81, reader.RTN_TypeAReadBlock((byte) 1, (byte) 0, new byte[16]));
		assertEquals(0, reader.RTN_TypeAAuth((byte) 1, (byte) 0, (byte) 0x60, KEY));
		byte[] data = new byte[16];
		Arrays.fill(data, (byte) 0x11);
		assertEquals(0, reader.RTN_TypeAWriteBlock((byte) 1, (byte) 0, data));
		byte[] read = new byte[16];
		// ReadBlockEncy authenticates and reads in one call; here key type 0x61, which KEY also
		// opens.
		assertEquals(0, reader.RTN_TypeAReadBlockEncy((byte) 1, (byte) 0, (byte) 0x61, KEY, read));
		assertArrayEquals(data, read);

		// Value block 1 is set to 100. 0xC1 increments by 20 and 0xC0 decrements by 50: 100 + 20 -
		// 50 = 70, held little-endian so value[0] is 70.
		assertEquals(0, reader.RTN_TypeAWriteValue((byte) 1, (byte) 1, new byte[] { 100, 0, 0, 0 }));
		assertEquals(0, reader.RTN_TypeAChangeValue((byte) 1, (byte) 1, (byte) 0xC1, new byte[] { 20, 0, 0, 0 }));
		assertEquals(0, reader.RTN_TypeAChangeValue((byte) 1, (byte) 1, (byte) 0xC0, new byte[] { 50, 0, 0, 0 }));
		byte[] value = new byte[4];
		assertEquals(0, reader.RTN_TypeAReadValue((byte) 1, (byte) 1, value));
		assertEquals(70, value[0]);
		// Block 0 holds the 0x11 data, not a value, so reading it as one is refused.
		assertEquals(0x81, reader.RTN_TypeAReadValue((byte) 1, (byte) 0, value));
		// Afterwards block 2 also reads 70.
		assertEquals(0, reader.RTN_TypeATransferResume((byte) 1, (byte) 2, (byte) 0xC1));
		assertEquals(0, reader.RTN_TypeAReadValue((byte) 1, (byte) 2, value));
		assertEquals(70, value[0]);

		// Writing trailer block 3 with NEW_KEY as both keys and access bytes FF 07 80 69 replaces
		// KEY. KEY is then refused, NEW_KEY works with type 0x61, and a write authenticated with
		// the old KEY fails.
		assertEquals(0, reader.RTN_TypeAWriteControl((byte) 1, (byte) 3, NEW_KEY, NEW_KEY,
				new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }));
		assertEquals(0x81, reader.RTN_TypeAAuth((byte) 1, (byte) 0, (byte) 0x60, KEY));
		assertEquals(0, reader.RTN_TypeAAuth((byte) 1, (byte) 0, (byte) 0x61, NEW_KEY));
		assertEquals(0x81, reader.RTN_TypeAWriteBlockEncy((byte) 1, (byte) 0, (byte) 0x60, KEY, data));
	}

	@Test
	public void m1ArgumentsOutOfRange()
	{
		// The USB path checks arguments itself. Sector 64 on authenticate and 16 on a value read
		// give -11; key type 0x62 and change code 0xC2 give -12.
		assertEquals(-11, reader.RTN_TypeAAuth((byte) 64, (byte) 0, (byte) 0x60, KEY));
		assertEquals(-11, reader.RTN_TypeAReadValue((byte) 16, (byte) 0, new byte[4]));
		assertEquals(-12, reader.RTN_TypeAReadBlockEncy((byte) 0, (byte) 0, (byte) 0x62, KEY, new byte[16]));
		assertEquals(-12, reader.RTN_TypeAChangeValue((byte) 0, (byte) 1, (byte) 0xC2, new byte[4]));
	}

	@Test
	public void cpuPsamAndUltraLight()
	{
		assertEquals(2, reader.RTN_TypeACpuActive(new byte[32]));
		byte[] response = new byte[32];
		// The APDU call returns the response length, 4, the size of SELECTED.
		assertEquals(4, reader.RTN_TypeACpuAPDU(SerialContactlessTest.SELECT, 7, response, 32));
		assertArrayEquals(SerialContactlessTest.SELECTED, Arrays.copyOf(response, 4));
		assertEquals(0x90, reader.RTN_TypeACpuDeactive());

		ReaderModule.putPsam(1, new ApduCard(new byte[] { 0x3B, 0x00 }).answer(new byte[] { 0x00, (byte) 0xB0 },
				new byte[] { 0x42, (byte) 0x90, 0x00 }));
		// PSAM reset returns 0 here, where the serial path returns the ATR length; SendCmd returns
		// the reply length 3.
		assertEquals(0, reader.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, new byte[8]));
		assertEquals(3, reader.RTN_PSAMCard_SendCmd(new byte[] { 0x00, (byte) 0xB0 }, 2, response, 32));
		assertEquals(0x42, response[0]);
		assertEquals(0, reader.RTN_CloseSAM());
		// After RTN_CloseSAM the command fails with -1.
		assertEquals(-1, reader.RTN_PSAMCard_SendCmd(new byte[] { 0x00, (byte) 0xB0 }, 2, response, 32));
		assertEquals(0, reader.RTN_ResetSAM());

		byte[] page = { 4, 3, 2, 1 };
		assertEquals(0x90, reader.RTN_TypeAWriteUltraLightCard((byte) 5, page));
		byte[] pages = new byte[16];
		assertEquals(0x90, reader.RTN_TypeAReadUltraLightCard((byte) 5, pages));
		assertArrayEquals(page, Arrays.copyOf(pages, 4));
		// Reading pages needs a 16-byte buffer, so 8 bytes gives -4; page 16 gives -5.
		assertEquals(-4, reader.RTN_TypeAReadUltraLightCard((byte) 5, new byte[8]));
		assertEquals(-5, reader.RTN_TypeAReadUltraLightCard((byte) 16, pages));
	}

	@Test
	public void mcuVersionFieldAndClose()
	{
		byte[] version = new byte[5];
		assertEquals(0, reader.RTN_GetMcuVersion(new byte[] { (byte) 0xFF, (byte) 0x97, 0x10, 0x11, 0x00 }, 5,
				version, 5));
		// The version comes back as 33, 0, 5. CloseFieldStrength accepts "V33.0.5", and "V33.0.4"
		// gets -1.
		assertEquals("V33.0.5", String.format("V%d.%d.%d", version[0], version[1], version[2]));
		assertEquals(0, reader.RTN_CloseFieldStrength("V33.0.5"));
		assertEquals(-1, reader.RTN_CloseFieldStrength("V33.0.4"));
		assertEquals(0, reader.RTN_OffFiledStrength());

		// Power is switched on first so the close can be seen turning it off. After that,
		// contactless commands and MCU sleep return -1.
		new Ctrl().iDR_PowerOnReader();
		assertEquals(0, reader.SDT_ClosePort());
		assertFalse(ShadowCtrl.isReaderPowered());
		assertEquals(-1, reader.RTN_TypeASearch(new byte[2]));
		assertEquals(-1, reader.RTN_SetMcuSleep());
	}

	@Test
	public void switchesAndLoopbackPort()
	{
		assertEquals(0, Reader.RTN_UsbHost0((byte) 1));
		assertEquals(0, Reader.RTN_BackLight((byte) 1));
		assertEquals(0, Reader.RTN_UsbSerial((byte) 0));
		// The three switches read back as 1, 1, 0, the values just set.
		assertArrayEquals(new byte[] { 1, 1, 0 }, ShadowReader.getSwitches());

		// Writing before RTN_SerialOpenPort fails with -1.
		assertEquals(-1, reader.RTN_SerialWriteData(new byte[] { 1 }, 1));
		assertEquals(0, reader.RTN_SerialOpenPort());
		assertEquals(3, reader.RTN_SerialWriteData(new byte[] { 'a', 'b', 'c' }, 3));
		assertEquals(1, reader.RTN_USB2SerialWriteData(new byte[] { 'd' }, 1));
		byte[] read = new byte[8];
		// The open port loops back: bytes from both the serial and USB-to-serial writes return in
		// order as "abcd". RTN_SerialClearPort then drops the pending 'e', so the next read gets
		// 0.
		assertEquals(4, reader.RTN_SerialReadData(read, 8));
		assertEquals("abcd", new String(read, 0, 4));
		reader.RTN_SerialWriteData(new byte[] { 'e' }, 1);
		assertEquals(0, reader.RTN_SerialClearPort());
		assertEquals(0, reader.RTN_SerialReadData(read, 8));
		assertEquals(0, reader.RTN_SerialClosePort());
	}
}
