package com.xl.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers on plain paths.
 */
public class FileUtil {

	public static boolean fileExist(String strPath) {
		return new File(strPath).exists();
	}

	/**
	 * Returns the whole file, or null when it cannot be read.
	 */
	public static byte[] readFile(String strPath) {
		try {
			return Files.readAllBytes(new File(strPath).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static void createFolders(String strFolder) {
		new File(strFolder).mkdirs();
	}

	public static void delFile(String strPath) {
		new File(strPath).delete();
	}

	/**
	 * Deletes a folder and everything in it.
	 */
	public static void delAllFile(String strFolder) throws IOException {
		File[] files = new File(strFolder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					delAllFile(f.getPath());
				} else if (!f.delete()) {
					throw new IOException("cannot delete " + f);
				}
			}
		}
		new File(strFolder).delete();
	}
}
