package com.xl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP in the background, in iThreads parts fetched at once with Range
 * requests and kept under the tmp folder, then joins them into the local file. The percent
 * reaches 100 only once the local file is complete; a failed download never does, and ends with
 * isFailed true. A connection that stalls for TIMEOUT ms fails.
 */
public class MultiDownloadNew {

	private int iThreads;
	private String strURL;
	private String strLocalFile;
	private String strTmpFolder;
	private volatile long lTotalSize = -1;
	private long[] lPartDone;
	private volatile boolean bComplete = false;
	private volatile boolean bEnded = false;
	private static final int TIMEOUT = 20000;

	public MultiDownloadNew(int iThreads, String strURL, String strLocalFile, String strTmpFolder) {
		this.iThreads = Math.max(1, iThreads);
		this.strURL = strURL;
		this.strLocalFile = strLocalFile;
		this.strTmpFolder = strTmpFolder;
		this.lPartDone = new long[this.iThreads];
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				try {
					download();
				} catch (Exception e) {
					GenUtil.systemPrintln("download failed: " + strURL + " " + e);
				} finally {
					bEnded = true;
				}
			}
		}).start();
	}

	public int getPercntInt() {
		if (bComplete) {
			return 100;
		}
		long lTotal = lTotalSize;
		return lTotal > 0 ? (int) Math.min(99, getFileDownloadTotal() * 100 / lTotal) : 0;
	}

	/**
	 * True once the download has ended without the complete local file.
	 */
	public boolean isFailed() {
		return bEnded && !bComplete;
	}

	public long getFileDownloadTotal() {
		long lSum = 0;
		for (long lDone : lPartDone) {
			lSum += lDone;
		}
		return lSum;
	}

	private void download() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("HEAD");
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		final long lSize = conn.getContentLengthLong();
		conn.disconnect();
		if (lSize < 0) {
			throw new IOException("no Content-Length");
		}
		lTotalSize = lSize;
		FileUtil.createFolders(strTmpFolder);
		final String strTmpName = strTmpFolder + (strTmpFolder.endsWith("/") ? "" : "/")
				+ Integer.toHexString(strLocalFile.hashCode()) + "_";
		Thread[] threads = new Thread[iThreads];
		final boolean[] bPartOk = new boolean[iThreads];
		for (int i = 0; i < iThreads; i++) {
			final int iPart = i;
			threads[i] = new Thread(new Runnable() {
				public void run() {
					long lStart = lSize * iPart / iThreads;
					long lEnd = lSize * (iPart + 1) / iThreads - 1;
					try {
						bPartOk[iPart] = downloadPart(lStart, lEnd, strTmpName + iPart, iPart);
					} catch (IOException e) {
						GenUtil.systemPrintln("part " + iPart + " failed: " + e);
					}
				}
			});
			threads[i].start();
		}
		boolean bAllOk = true;
		for (int i = 0; i < iThreads; i++) {
			threads[i].join();
			bAllOk &= bPartOk[i];
		}
		if (bAllOk) {
			// Joined beside the local file first, so a half-written file is never taken as cached.
			File fJoined = new File(strLocalFile + ".part");
			FileUtil.createFolders(fJoined.getParent());
			OutputStream out = new FileOutputStream(fJoined);
			for (int i = 0; i < iThreads; i++) {
				InputStream in = new FileInputStream(strTmpName + i);
				copy(in, out, -1);
				in.close();
			}
			out.close();
			bComplete = fJoined.renameTo(new File(strLocalFile));
		}
		for (int i = 0; i < iThreads; i++) {
			FileUtil.delFile(strTmpName + i);
		}
	}

	/**
	 * Fetches bytes lStart..lEnd into strTmpFile; true when exactly those bytes arrived.
	 */
	private boolean downloadPart(long lStart, long lEnd, String strTmpFile, int iPart) throws IOException {
		if (lEnd < lStart) {
			new FileOutputStream(strTmpFile).close();
			return true;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("Range", "bytes=" + lStart + "-" + lEnd);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(strTmpFile);
			long lGot = copy(in, out, iPart);
			out.close();
			in.close();
			return lGot == lEnd - lStart + 1;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies in to out; with iPart >= 0 the bytes are counted as that part's progress.
	 */
	private long copy(InputStream in, OutputStream out, int iPart) throws IOException {
		byte[] buffer = new byte[8192];
		long lSum = 0;
		int iRead;
		while ((iRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, iRead);
			lSum += iRead;
			if (iPart >= 0) {
				lPartDone[iPart] = lSum;
			}
		}
		return lSum;
	}
}
