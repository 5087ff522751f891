/*
 * Stand-in for the update server that UpdateService asks, which cannot be had here. Serves
 * GET /SoftwareUpdateServer/care/service.do?version=N from FOLDER, which holds update documents
 * named by their version (3.xml, ...), each in the form of centers.xml with its own version tag:
 * 200 with the document of the lowest version above N, 404 when there is none. It answers
 * proxied requests too, so the app's URL reaches it through http.proxyHost and http.proxyPort.
 *
 * Start: java stubs/UpdateServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/SoftwareUpdateServer/care/service.do", exchange -> {
			int version = 0;
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.startsWith("version=")) {
				version = Integer.parseInt(query.substring("version=".length()));
			}
			File next = null;
			int nextVersion = Integer.MAX_VALUE;
			for (String name : folder.list()) {
				if (name.matches("[0-9]+\\.xml")) {
					int documentVersion = Integer.parseInt(name.substring(0, name.length() - 4));
					if (documentVersion > version && documentVersion < nextVersion) {
						nextVersion = documentVersion;
						next = new File(folder, name);
					}
				}
			}
			System.out.println(exchange.getRequestURI() + " -> " + (next == null ? "404" : next.getName()));
			if (next == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(next.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("UpdateServer on port " + port + ", serving " + folder);
	}
}
