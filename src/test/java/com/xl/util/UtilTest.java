/*
 * Unit tests for the util classes on the plain file system and a local HTTP server. The server is
 * started once for the class from the sample folder, and root is its base URL; each test gets a
 * fresh temporary folder from the rule, so bookmark files, caches and tmp parts never carry over
 * between tests.
 */
package com.xl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wallserver.WallServer;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static HttpServer server;
	private static String root;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 leaves the choice of port to the system; the port actually bound is read back
		// from the server's address to build root.
		server = WallServer.start(0, new File("stubs/wallserver/sample"));
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void bookmarkRefusesDuplicatesAndDeletesByIndex() throws Exception {
		BookMarkUtil bUtil = new BookMarkUtil(tmp.getRoot() + "/mycollection/bookmark.xml", "bookmark");
		assertTrue(bUtil.getElementList().isEmpty());
		// The ampersand checks that text survives the XML round trip: the DOM escapes it on save
		// and the parser restores it on load.
		assertTrue(bUtil.add("A&B|||http://h/a/|||/c/a.jpg"));
		assertTrue(bUtil.add("C|||http://h/c/|||/c/c.jpg"));
		assertTrue(bUtil.add("D|||http://h/d/|||/c/d.jpg"));
		// Same text as the second entry, so add returns false and the file keeps three entries.
		assertFalse(bUtil.add("C|||http://h/c/|||/c/c.jpg"));
		assertFalse(bUtil.add(""));
		assertFalse(bUtil.add(null));
		// Index 1 is the "C" entry; 7 is past the end of the two that remain and changes nothing.
		bUtil.delete(1);
		bUtil.delete(7);
		// A new instance reads the file from disk, so this checks what was saved, in file order.
		assertEquals(Arrays.asList("A&B|||http://h/a/|||/c/a.jpg", "D|||http://h/d/|||/c/d.jpg"),
				new BookMarkUtil(tmp.getRoot() + "/mycollection/bookmark.xml", "bookmark").getElementList());
	}

	@Test
	public void downloadInThreePartsArrivesWhole() throws Exception {
		String strLocal = tmp.getRoot() + "/cache/Sea/1.jpg";
		String strTmp = tmp.getRoot() + "/tmp/";
		// With three parts each range is size*i/3 to size*(i+1)/3-1; for a 10-byte file that is
		// 0-2, 3-5 and 6-9.
		MultiDownloadNew download = new MultiDownloadNew(3, root + "hd/Sea/1.jpg", strLocal, strTmp);
		download.start();
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s; 100 appears only after the joined file has been
		// renamed into place.
		while (download.getPercntInt() < 100 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		byte[] expected = Files.readAllBytes(new File("stubs/wallserver/sample/hd/Sea/1.jpg").toPath());
		assertEquals(100, download.getPercntInt());
		// The summed part progress equals the file size only if every part counted exactly its
		// range.
		assertEquals(expected.length, download.getFileDownloadTotal());
		assertArrayEquals(expected, FileUtil.readFile(strLocal));
		// The part files are deleted after joining, leaving the tmp folder empty.
		assertEquals(0, new File(strTmp).list().length);
	}

	@Test
	public void failedDownloadNeverReaches100() throws Exception {
		String strLocal = tmp.getRoot() + "/cache/none.jpg";
		MultiDownloadNew download = new MultiDownloadNew(3, root + "hd/none.jpg", strLocal, tmp.getRoot() + "/tmp/");
		download.start();
		// A fixed wait rather than polling, since a failed download never reports 100.
		Thread.sleep(1000);
		assertTrue(download.getPercntInt() < 100);
		// The local file is only created by the rename after all parts succeed.
		assertFalse(FileUtil.fileExist(strLocal));
	}

	@Test
	public void fileFolderListsLeafFoldersAndDelAllFileRemovesThem() throws Exception {
		String strRoot = tmp.getRoot() + "/cache/";
		// City holds only the folder Bridge, so City itself is not listed; Sea holds a file but no
		// folder, so it is.
		FileUtil.createFolders(strRoot + "City/Bridge");
		FileUtil.createFolders(strRoot + "Sea");
		Files.write(new File(strRoot + "Sea/1.jpg").toPath(), new byte[] {1});
		java.util.List<String> list = new FileFolder(strRoot).getFoldList();
		// listFiles gives no fixed order, so the list is sorted before comparing.
		java.util.Collections.sort(list);
		assertEquals(Arrays.asList(strRoot + "City/Bridge/", strRoot + "Sea/"), list);
		// The file inside is deleted first, then the emptied folder itself.
		FileUtil.delAllFile(strRoot + "Sea/");
		assertFalse(FileUtil.fileExist(strRoot + "Sea"));
	}
}
