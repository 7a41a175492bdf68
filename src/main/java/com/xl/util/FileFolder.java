package com.xl.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the album folders under a root: the folders, at any depth, that hold no folder.
 */
public class FileFolder {

	private String strRoot;

	public FileFolder(String strRoot) {
		this.strRoot = strRoot;
	}

	/**
	 * Each folder as its path, the root string followed by the folder names, ending in "/".
	 */
	public List<String> getFoldList() {
		List<String> list = new ArrayList<String>();
		addFolds(strRoot.endsWith("/") ? strRoot : strRoot + "/", list);
		return list;
	}

	/**
	 * Returns whether strFolder holds a folder.
	 */
	private boolean addFolds(String strFolder, List<String> list) {
		boolean bHasFolder = false;
		File[] files = new File(strFolder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					bHasFolder = true;
					String strSub = strFolder + f.getName() + "/";
					if (!addFolds(strSub, list)) {
						list.add(strSub);
					}
				}
			}
		}
		return bHasFolder;
	}
}
