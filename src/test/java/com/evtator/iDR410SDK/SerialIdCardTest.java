/*
 * Reads ID cards end to end over the serial protocol on an iDR420 board. The read helper puts a
 * card on ReaderModule, opens the port, authenticates and reads the base message. Tests then check
 * decoded fields for resident, Hong Kong/Macao/Taiwan and foreign cards, plus SAM queries,
 * fingerprint, card-number and extra-address reads. They also check the codes for no card, a port
 * with nothing on it, a powered-off reader, spoiled replies and an unopened CommonSerialPort.
 */
package com.evtator.iDR410SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialIdCardTest
{
	private final Reader reader = new Reader();

	static IdCard residentCard()
	{
		// Shared by the contactless and USB tests: 1024 fingerprint bytes of 0x43, two extra
		// addresses and card number 1 to 8, so every read can be checked byte for byte.
		IdCard card = IdCard.resident("张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234",
				"北京市公安局东城分局", "20200101", "20400101");
		card.fingerprint = new byte[1024];
		Arrays.fill(card.fingerprint, (byte) 0x43);
		card.addresses = new String[] { "北京市西城区1号", "天津市和平区2号" };
		card.cardNumber = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
		return card;
	}

	@Before
	public void setUp()
	{
		ShadowCtrl.setDeviceModel(DeviceModel.iDR420.getValue());
	}

	private Reader.IDCardInfo read(IdCard card)
	{
		ReaderModule.putIdCard(card);
		assertEquals(0, reader.SDT_OpenPort());
		assertEquals(0, reader.RTN_Authenticate());
		Reader.IDCardInfo info = reader.new IDCardInfo();
		assertEquals(0, reader.RTN_ReadBaseMsg(info));
		return info;
	}

	@Test
	public void readsResidentCardEndToEnd()
	{
		IdCard card = residentCard();
		Reader.IDCardInfo info = read(card);
		assertEquals("张三", info.name);
		// Gender code "1" decodes to 男 and nation code "01" to 汉.
		assertEquals("男", info.gender);
		assertEquals("汉", info.nation);
		assertEquals("北京市东城区景山前街4号", info.address);
		assertEquals("110101199001011234", info.id);
		assertEquals("20400101", info.expireEnd);
		assertEquals('C', info.cardType);
		// The photo is decoded from the card's 1024-byte WLT into a 102 by 126 bitmap.
		assertEquals(102, info.photo.getWidth());
		assertEquals(126, info.photo.getHeight());

		assertEquals(0x90, reader.SDT_GetSAMStatus());
		Reader.SAMIDInfo sam = reader.new SAMIDInfo();
		assertEquals(0x90, reader.SDT_GetSAMIDToStr(sam));
		// Built from ReaderModule's 16 little-endian SAM bytes: type 5 and 1 as 05.01, serial
		// 20260101, subtype 123456 padded to ten digits, and factory word -1 printed unsigned,
		// 4294967295.
		assertEquals("05.01-20260101-0000123456-4294967295", sam.SAMID);
		byte[] number = new byte[8];
		// On serial the card-number read returns its byte count, 8; the USB reader returns 0x90
		// instead.
		assertEquals(8, reader.SDT_ReadIINSNDN(number));
		assertArrayEquals(card.cardNumber, number);
		byte[] fp = new byte[2400];
		assertEquals(0x90, reader.SDT_ReadBaseFPMsg(fp));
		// fp begins with three big-endian lengths: text, photo, fingerprint. Bytes 4 and 5 thus
		// give 1024, and offset 6 + 256 + 1024 is the first fingerprint byte, 0x43.
		assertEquals(1024, ((fp[4] & 0xFF) << 8) | (fp[5] & 0xFF));
		assertEquals(0x43, fp[6 + 256 + 1024]);
		Reader.MoreAddrInfo addresses = reader.new MoreAddrInfo();
		// Returns the number of extra addresses, 2, in order of storage, so addr1 is the second.
		assertEquals(2, reader.RTN_ReadNewAppMsg(addresses));
		assertEquals("天津市和平区2号", addresses.addr1);
		assertEquals(0, reader.SDT_ClosePort());
	}

	@Test
	public void readsHongKongMacaoTaiwanAndForeignCards()
	{
		Reader.IDCardInfo gat = read(IdCard.gat("李四", "2", "19851231", "香港特别行政区", "810000198512310012",
				"公安部", "20210101", "20310101", "H12345678", "01"));
		// The 'J' at the end of the text marks this card type; gender "2" decodes to 女 and the
		// passport and issue-count fields are filled.
		assertEquals('J', gat.cardType);
		assertEquals("李四", gat.name);
		assertEquals("女", gat.gender);
		assertEquals("H12345678", gat.passportNum);
		assertEquals("01", gat.issuanceTimes);

		Reader.IDCardInfo foreign = read(IdCard.foreign("SMITH JOHN", "1", "USA310000197001011", "USA", "史密斯",
				"20200101", "20300101", "19700101"));
		assertEquals('I', foreign.cardType);
		assertEquals("SMITH JOHN", foreign.englishName);
		// Foreign cards decode gender bilingually, and the English name comes from the first 120
		// text bytes.
		assertEquals("男/M", foreign.gender);
		assertEquals("USA", foreign.nation);
		assertEquals("19700101", foreign.birthday);
	}

	@Test
	public void photoIsNullForEmptyWlt()
	{
		// An empty WLT yields no bitmap at all.
		assertNull(Reader.RTN_DecodeWlt(new byte[0]));
	}

	@Test
	public void noCardOnTheReader()
	{
		assertEquals(0, reader.SDT_OpenPort());
		// Find with no card returns ReaderModule's 0x80 as is; select's 0x81 comes back as
		// ErrCodeResponseStateWordErr.
		assertEquals(0x80, reader.SDT_StartFindIDCard(new byte[8]));
		assertEquals(SerialReader.ErrCodeResponseStateWordErr, reader.SDT_SelectIDCard(new byte[8]));
		assertEquals(-8, reader.RTN_Authenticate());
		assertEquals(-1, reader.RTN_ReadBaseMsg(reader.new IDCardInfo()));
	}

	@Test
	public void portWithNoModuleFailsToOpen()
	{
		// ReaderModule moves to /dev/ttyUSB1, so opening iDR420's usual /dev/ttyS4 gets no reply.
		// Setting the port to ttyUSB1 makes the plain open succeed, and opening ttyS9 fails.
		ReaderModule.setPortName("/dev/ttyUSB1");
		assertNotEquals(0, reader.SDT_OpenPort());
		reader.SDT_SetPortParam("/dev/ttyUSB1", 115200);
		assertEquals(0, reader.SDT_OpenPort());
		assertNotEquals(0, reader.SDT_OpenPort("/dev/ttyS9", 115200));
	}

	@Test
	public void readerPoweredOffTimesOut()
	{
		assertEquals(0, reader.SDT_OpenPort());
		// Closing through a second Reader turns the reader's shared power flag off. ReaderModule
		// stays silent, so the first Reader's next command times out.
		new Reader().SDT_ClosePort();
		assertEquals(SerialReader.ErrCodeWaitResponseTimeOut, reader.SDT_GetSAMStatus());
	}

	@Test
	public void spoiledRepliesAreRejected()
	{
		ReaderModule.putIdCard(residentCard());
		assertEquals(0, reader.SDT_OpenPort());
		// Spoiling affects only the next reply. A bad checksum gives ErrCodeChecksumErr, a bad
		// header gives ErrCodeCheckHeaderFail, and the following find is intact, 0x9F for card
		// found.
		ReaderModule.spoilNextReply(ReaderModule.SPOIL_CHECKSUM);
		assertEquals(SerialReader.ErrCodeChecksumErr, reader.SDT_GetSAMID(new byte[16]));
		ReaderModule.spoilNextReply(ReaderModule.SPOIL_HEADER);
		assertEquals(SerialReader.ErrCodeCheckHeaderFail, reader.SDT_StartFindIDCard(new byte[8]));
		assertEquals(0x9F, reader.SDT_StartFindIDCard(new byte[8]));
	}

	@Test
	public void serialPortRefusesBeforeOpen()
	{
		CommonSerialPort port = new CommonSerialPort();
		// Before openPort, reads and writes are refused with -2; after clearPort nothing waits, so
		// a read returns 0.
		assertEquals(-2, port.readPort(new byte[4], 4));
		assertEquals(-2, port.writePort(new byte[4], 4));
		assertEquals(0, port.openPort("/dev/ttyS4", 115200));
		port.clearPort();
		assertEquals(0, port.readPort(new byte[4], 4));
		port.closePort();
	}
}
