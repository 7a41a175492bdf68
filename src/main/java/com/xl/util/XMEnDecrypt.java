package com.xl.util;

/**
 * The encoding of index.xml, as it is stored and served: every byte is XORed with 0x5A. The same
 * operation encodes and decodes.
 */
public class XMEnDecrypt {

	private static final int KEY = 0x5A;

	public static byte[] XMDecryptString(byte[] btContent) {
		byte[] btResult = new byte[btContent.length];
		for (int i = 0; i < btContent.length; i++) {
			btResult[i] = (byte) (btContent[i] ^ KEY);
		}
		return btResult;
	}
}
