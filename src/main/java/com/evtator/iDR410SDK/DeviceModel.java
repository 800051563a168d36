/*
 * Maps numeric model codes to enum constants and back, gives each constant a display name, and
 * lets Android pass a constant between components as a Parcelable.
 */
package com.evtator.iDR410SDK;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceModel implements Parcelable
{
	iDR410(1),
	iDR500(2),
	iDR420(3),
	iDR350(4),
	iDR410_1(5),
	iDR500_1(6),
	CI_14T(7),
	CI_24T(8),
	iDR420_1(9),
	RK3288YF(10),
	UNKNOWN(255);
	
	private DeviceModel(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Codes 1 to 10 map to their constants and any other code yields UNKNOWN, so
	 * valueOf(0).getValue() returns 255.
	 */
	public static DeviceModel valueOf(int value) {
		switch(value) {
			case 1: return iDR410;
			case 2: return iDR500;
			case 3: return iDR420;
			case 4: return iDR350;
			case 5: return iDR410_1;
			case 6: return iDR500_1;
			case 7: return CI_14T;
			case 8: return CI_24T;
			case 9: return iDR420_1;
			case 10: return RK3288YF;
			default: return UNKNOWN;
		}
	}
	
	/**
	 * A few names swap the underscore for a hyphen, e.g. iDR410_1 gives "iDR410-1", while iDR420_1
	 * keeps its underscore.
	 */
	public static String toString(DeviceModel devModel) {
		switch(devModel) {
			case iDR410: return "iDR410";
			case iDR500: return "iDR500";
			case iDR420: return "iDR420";
			case iDR350: return "iDR350";
			case iDR410_1: return "iDR410-1";
			case iDR500_1: return "iDR500-1";
			case CI_14T: return "CI-14T";
			case CI_24T: return "CI-24T";
			case iDR420_1: return "iDR420_1";
			case RK3288YF: return "RK3288YF";
			default: return "UNKNOWN";
		}
	}
	
	private int value;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(ordinal());  
	}
	
	public static final Parcelable.Creator<DeviceModel> CREATOR = new Parcelable.Creator<DeviceModel>(){  
        
        @Override  
        public DeviceModel createFromParcel(Parcel source) {  
            // Indexes values() by the ordinal written in writeToParcel, e.g. 10 for UNKNOWN, whose
            // code is 255, so reordering the constants changes what a parcel decodes to.
            return DeviceModel.values()[source.readInt()];
        }  
  
        @Override  
        public DeviceModel[] newArray(int size) {  
            return new DeviceModel[size];  
        }  
          
    };
}
