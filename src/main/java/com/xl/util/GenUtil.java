/*
 * Sends debug text either to standard output, with or without a line break, or to the Android
 * debug log under a tag.
 */
package com.xl.util;

import android.util.Log;

/**
 * Debug output.
 */
public class GenUtil {

	public static void systemPrintln(String strMsg) {
		System.out.println(strMsg);
	}

	public static void systemPrint(String strMsg) {
		System.out.print(strMsg);
	}

	public static void print(String strTag, String strMsg) {
		Log.d(strTag, strMsg);
	}
}
