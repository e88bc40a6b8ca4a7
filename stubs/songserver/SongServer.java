// Stand-in for the songs' server, which can't be had here: serves the files of a folder
// and takes the error reports that the app POSTs, printing their fields.
package songserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SongServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			int code = 200;
			byte[] body = "OK".getBytes();
			File file = new File(folder, ex.getRequestURI().getPath());
			if("POST".equals(ex.getRequestMethod())) {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for(String field : form.split("&")) {
					String[] kv = field.split("=", 2);
					System.out.println("error report " + URLDecoder.decode(kv[0], StandardCharsets.UTF_8)
						+ ": " + URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
				}
			} else if(file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				code = 404;
				body = "Not found".getBytes();
			}
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	// args: the songs' folder (stubs/songs) and the port (8090)
	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/songs"), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
	}
}
