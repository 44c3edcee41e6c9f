// Stand-in for the update server, for trying the library on this machine; run as
// `java stubs/UpdateServer.java PORT DIR`. On loopback, GET /download.action?filename=NAME answers the file NAME
// from DIR with its Content-Length, and 404 where DIR has no such file.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/download.action", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			Path file = dir.resolve(query.substring(query.indexOf('=') + 1));
			System.out.println("GET " + exchange.getRequestURI());
			if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file, body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("update server on " + server.getAddress() + ", serving " + dir);
	}
}
