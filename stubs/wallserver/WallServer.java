/*
 * Stand-in for the wallpaper server behind the URL strings, which cannot be had here: a plain
 * HTTP server on this machine serving the sample folder beside this file (hd/ and ld/ roots).
 * Every index.xml is stored plain and served encoded the way com.xl.util.XMEnDecrypt decodes it
 * (each byte XORed with 0x5A). Range requests get 206 with Content-Range; every answer carries
 * Content-Length; what is missing gets 404.
 * Run from the project's root: java stubs/wallserver/WallServer.java [port] [folder]
 */
package wallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WallServer {

	public static final int DEFAULT_PORT = 18114;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String folder = args.length > 1 ? args[1] : "stubs/wallserver/sample";
		start(port, new File(folder));
		System.out.println("serving " + folder + " on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, root);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		exchange.getResponseHeaders().set("Content-Length", "0");
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		if (file.getName().equals("index.xml")) {
			for (int i = 0; i < content.length; i++) {
				content[i] = (byte) (content[i] ^ 0x5A);
			}
		}
		int start = 0;
		int end = content.length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches()) {
			start = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(end, Integer.parseInt(m.group(2)));
			}
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
		}
		int length = end - start + 1;
		exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, length);
		OutputStream out = exchange.getResponseBody();
		out.write(content, start, length);
	}
}
