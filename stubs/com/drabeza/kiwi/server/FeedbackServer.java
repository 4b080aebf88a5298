// Replacement of the maker's feedback server, written for this project from what KiwiFeedback sends.
package com.drabeza.kiwi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives feedback on loopback: POST /feedback with a JSON object. Each one received is kept in
 * memory (received()) and, when a file is given, appended to it as one JSON line. GET /feedback
 * answers with all received so far as a JSON array. Run: FeedbackServer [port [file]], port 0
 * taking a free one.
 */
public class FeedbackServer implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
	private final File file;
	private final HttpServer server;

	public FeedbackServer(int port, File file) throws IOException {
		this.file = file;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/feedback", this);
	}

	public static void main(String[] args) throws IOException {
		final FeedbackServer server = new FeedbackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "target/feedback.jsonl"));
		server.start();
		System.out.println("Feedback server at " + server.getUrl() + ", keeping feedback in " + server.file);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to give KiwiFeedback's kiwi.feedback.url. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
	}

	public synchronized List<Map<String, Object>> received() {
		return new ArrayList<Map<String, Object>>(received);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				answer(exchange, HttpURLConnection.HTTP_OK, MAPPER.writeValueAsString(received()));
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, "{\"error\":\"POST or GET\"}");
			} else {
				final Map<String, Object> feedback;
				try {
					feedback = MAPPER.readValue(exchange.getRequestBody(), Map.class);
				} catch (IOException e) {
					answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"not a JSON object\"}");
					return;
				}
				keep(feedback);
				answer(exchange, HttpURLConnection.HTTP_CREATED, "{\"received\":" + received().size() + "}");
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void keep(Map<String, Object> feedback) throws IOException {
		received.add(feedback);
		if (file != null) {
			final Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(MAPPER.writeValueAsString(feedback) + "\n");
			} finally {
				out.close();
			}
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		final byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
