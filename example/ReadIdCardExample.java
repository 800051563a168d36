/*
 * Reads an ID card on an iDR420 board. The setup part picks the model and puts a resident card
 * with one extra address on ReaderModule. The app part then uses one Reader to open the port, read
 * the SAM ID, authenticate, read the base message and the new-address record, and close the port.
 * Each step prints its return code. The read helper in SerialIdCardTest makes the same open,
 * authenticate, read calls before asserting the base message.
 */
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evtator.iDR410SDK.DeviceModel;
import com.evtator.iDR410SDK.IdCard;
import com.evtator.iDR410SDK.Reader;
import com.evtator.iDR410SDK.ReaderModule;
import com.evtator.iDR410SDK.ShadowCtrl;

/**
 * Reads an ID card on a serial reader as an app does. Run: mvn -q test -Dtest=ReadIdCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardExample
{
	@Test
	public void readIdCard()
	{
		// The host's part: an iDR420 board, with a card on its reader stand-in.
		ShadowCtrl.setDeviceModel(DeviceModel.iDR420.getValue());
		IdCard card = IdCard.resident("王五", "1", "01", "19920305", "上海市黄浦区人民大道200号", "310101199203050016",
				"上海市公安局黄浦分局", "20220305", "20420305");
		// ReaderModule sends each extra address as a 70-byte UTF-16LE record, so the new-address
		// read below returns a count of 1 and fills addr0.
		card.addresses = new String[] { "上海市徐汇区漕溪北路1号" };
		ReaderModule.putIdCard(card);

		// The app's part.
		Reader reader = new Reader();
		System.out.println("open: " + reader.SDT_OpenPort());
		Reader.SAMIDInfo sam = reader.new SAMIDInfo();
		System.out.println("SAM ID: " + reader.SDT_GetSAMIDToStr(sam) + " " + sam.SAMID);
		System.out.println("authenticate: " + reader.RTN_Authenticate());
		Reader.IDCardInfo info = reader.new IDCardInfo();
		System.out.println("read: " + reader.RTN_ReadBaseMsg(info));
		System.out.println(info.name + " " + info.gender + " " + info.nation + " " + info.birthday + " "
				+ info.id + " " + info.address + " " + info.agency + " " + info.expireStart + "-"
				+ info.expireEnd + " type " + (char) info.cardType);
		System.out.println("photo: " + info.photo.getWidth() + "x" + info.photo.getHeight());
		Reader.MoreAddrInfo more = reader.new MoreAddrInfo();
		System.out.println("new addresses: " + reader.RTN_ReadNewAppMsg(more) + " " + more.addr0);
		System.out.println("close: " + reader.SDT_ClosePort());
	}
}
