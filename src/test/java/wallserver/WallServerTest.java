package wallserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xl.util.XMEnDecrypt;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WallServerTest {

	private static HttpServer server;
	private static String root;

	@BeforeClass
	public static void startServer() throws Exception {
		server = WallServer.start(0, new File("stubs/wallserver/sample"));
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static HttpURLConnection open(String path, String range) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(root + path).openConnection();
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	@Test
	public void servesIndexEncoded() throws Exception {
		HttpURLConnection conn = open("hd/index.xml", null);
		byte[] body = conn.getInputStream().readAllBytes();
		String plain = new String(XMEnDecrypt.XMDecryptString(body), "utf-8");
		assertEquals(Files.readString(new File("stubs/wallserver/sample/hd/index.xml").toPath()), plain);
		assertTrue(!new String(body, "utf-8").contains("<Name>"));
	}

	@Test
	public void answersRangesWith206AndMissingWith404() throws Exception {
		byte[] whole = Files.readAllBytes(new File("stubs/wallserver/sample/ld/Beach/1.jpg").toPath());
		HttpURLConnection conn = open("ld/Beach/1.jpg", "bytes=100-199");
		assertEquals(206, conn.getResponseCode());
		assertEquals("bytes 100-199/" + whole.length, conn.getHeaderField("Content-Range"));
		assertEquals(100, conn.getContentLength());
		assertArrayEquals(Arrays.copyOfRange(whole, 100, 200), conn.getInputStream().readAllBytes());

		conn = open("ld/Beach/1.jpg", null);
		assertEquals(200, conn.getResponseCode());
		assertEquals(whole.length, conn.getContentLength());

		assertEquals(404, open("ld/none.jpg", null).getResponseCode());
	}
}
