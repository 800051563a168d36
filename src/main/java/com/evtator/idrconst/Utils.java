/*
 * Turns bytes into uppercase two-digit hex, each followed by a space, so {0x0A, 0xFF} gives "0A FF
 * ". A len past the array is clamped to its length.
 */
package com.evtator.idrconst;

import android.annotation.SuppressLint;

public class Utils
{

	@SuppressLint("DefaultLocale")
	public static String toHexString(byte b[], int len) {
		String bString = "";
		if (len > b.length) {
			len = b.length;
		}
		for (int i = 0; i < len; i++) {
			String tmp = Integer.toHexString(b[i] & 0xff);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}
			bString = bString + tmp.toUpperCase() + " ";
		}
		return bString;
	}

}
