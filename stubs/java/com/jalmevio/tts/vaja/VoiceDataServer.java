package com.jalmevio.tts.vaja;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the two servers the app talks to, on 127.0.0.1 (the JDK's HttpServer):
 * - x.check.php, the voice-data server's trial check: it answers EXP unless allowDevice has let
 *   the posted device in, then "zipURL##pdfURL" for a zip of the data folder and the pdf it is given.
 * - limited.check.php, the registration server: a licence server, so it always refuses, NotID
 *   when no device id is posted, else NotFound.
 * The form last posted to either is kept in lastPost.
 */
public class VoiceDataServer {

	private final HttpServer server;
	private final Set<String> allowedDevices = ConcurrentHashMap.newKeySet();
	public volatile Map<String, String> lastPost;

	public VoiceDataServer(Path dataFolder, Path pdf) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tts_android/x.check.php", exchange -> {
			String device = readForm(exchange).get("device");
			answer(exchange, allowedDevices.contains(device) ? url("/data.zip") + "##" + url("/lpf.pdf") : "EXP");
		});
		server.createContext("/android/limited.check.php", exchange -> {
			String device = readForm(exchange).get("device");
			answer(exchange, device == null || device.isEmpty() ? "NotID" : "NotFound");
		});
		server.createContext("/data.zip", exchange -> send(exchange, zip(dataFolder)));
		server.createContext("/lpf.pdf", exchange -> send(exchange, Files.readAllBytes(pdf)));
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void allowDevice(String device) {
		allowedDevices.add(device);
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		lastPost = form;
		return form;
	}

	private void answer(HttpExchange exchange, String text) throws IOException {
		send(exchange, text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// each folder's entry comes before its files, so that an unpacker can make the folder first
	private byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder)) {
			paths = walk.skip(1).collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path path : paths) {
				String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
				boolean directory = Files.isDirectory(path);
				zip.putNextEntry(new ZipEntry(directory ? name + "/" : name));
				if (!directory)
					zip.write(Files.readAllBytes(path));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
