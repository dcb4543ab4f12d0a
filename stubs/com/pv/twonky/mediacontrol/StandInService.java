// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The stack's loopback HTTP service (127.0.0.1, a free port, while running): serves the local
 * files that createMetadataUrl names, under /local/.
 */
final class StandInService {

	/** Served local files: path -> content type ("": guessed from the name). */
	private static final Map<String, String> sFiles = new ConcurrentHashMap<String, String>();

	private final HttpServer mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

	StandInService() throws IOException {
		mServer.createContext("/", this::answer);
		mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "MediaControl-http");
			thread.setDaemon(true);
			return thread;
		}));
		mServer.start();
	}

	int getPort() {
		return mServer.getAddress().getPort();
	}

	void close() {
		mServer.stop(0);
	}

	/** The URL at which the file at path is served; headers may give "X-Content-Type: type". */
	String urlFor(String path, String headers) {
		String type = headers != null ? headers.replaceFirst("(?s).*X-Content-Type:\\s*([^\\r\\n]*).*", "$1") : "";
		sFiles.put(path, type.equals(headers) ? "" : type);
		return "http://127.0.0.1:" + getPort() + "/local/" + URLEncoder.encode(path, java.nio.charset.StandardCharsets.UTF_8);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String file = path.startsWith("/local/") ? URLDecoder.decode(path.substring(7), java.nio.charset.StandardCharsets.UTF_8) : "";
		String type = sFiles.get(file);
		byte[] body = null;
		if (type != null && new File(file).isFile()) {
			type = type.length() > 0 ? type : URLConnection.guessContentTypeFromName(file);
			body = Files.readAllBytes(new File(file).toPath());
		}
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}
}
