/*
 * Checks the board layer. The model code set on ShadowCtrl decides whether a new Reader is serial
 * or USB, and an unlisted code reads back as UNKNOWN and gives USB. The reader and scanner power
 * flags follow their own on/off calls. Model codes map to display names, and DeviceModel values
 * survive a Parcel round trip in write order.
 */
package com.evtator.iDR410SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest
{
	@Test
	public void modelDecidesDeviceTypeAndPowerFlagsFollowTheCalls()
	{
		Ctrl ctrl = new Ctrl();
		ShadowCtrl.setDeviceModel(DeviceModel.iDR420.getValue());
		assertEquals(DeviceType.SERIAL, new Reader().getDeviceType());
		ShadowCtrl.setDeviceModel(DeviceModel.iDR410.getValue());
		assertEquals(DeviceType.USB, new Reader().getDeviceType());
		// 42 is no listed model code, so valueOf yields UNKNOWN and the Reader reports USB.
		ShadowCtrl.setDeviceModel(42);
		assertEquals(DeviceModel.UNKNOWN, DeviceModel.valueOf(ctrl.iDR_getDeviceModel()));
		assertEquals(DeviceType.USB, new Reader().getDeviceType());

		ctrl.iDR_PowerOnReader();
		ctrl.iDR_PowerOnScanner();
		// Switching the scanner off must leave the reader's flag on; the two are tracked apart.
		ctrl.iDR_PowerOffScanner();
		assertTrue(ShadowCtrl.isReaderPowered());
		assertFalse(ShadowCtrl.isScannerPowered());
		ctrl.iDR_PowerOffReader();
		assertFalse(ShadowCtrl.isReaderPowered());
	}

	@Test
	public void modelNamesAndCodes()
	{
		assertEquals("iDR410-1", DeviceModel.toString(DeviceModel.valueOf(5)));
		// Names differ in separator: code 5 prints with a hyphen, code 9 with an underscore.
		assertEquals("iDR420_1", DeviceModel.toString(DeviceModel.valueOf(9)));
		assertEquals("UNKNOWN", DeviceModel.toString(DeviceModel.valueOf(0)));
		assertEquals(255, DeviceModel.UNKNOWN.getValue());
	}

	@Test
	public void modelSurvivesParcel()
	{
		Parcel parcel = Parcel.obtain();
		DeviceModel.CI_24T.writeToParcel(parcel, 0);
		DeviceModel.UNKNOWN.writeToParcel(parcel, 0);
		// Rewinding lets the two values be read back in the order they were written.
		parcel.setDataPosition(0);
		assertEquals(DeviceModel.CI_24T, DeviceModel.CREATOR.createFromParcel(parcel));
		assertEquals(DeviceModel.UNKNOWN, DeviceModel.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}
}
