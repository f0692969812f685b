package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts a server on 127.0.0.1 that keeps each request, and points plugin.dir at a temporary
 * folder. The server answers "/token" as a token endpoint that takes the refresh token "good"
 * ("/token/sec" gives expires_in_sec), "/status/<code>" with that code, "/empty/<code>" with that
 * code and no body, and any other path with "<method> <uri> <body>".
 */
public abstract class ApiTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();
	protected List<String> bodies = new CopyOnWriteArrayList<String>();
	protected String base;
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		System.setProperty("plugin.dir", folder.getRoot().getPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		bodies.add(body);
		requests.add(exchange);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
		if (path.startsWith("/token")) {
			status = body.contains("refresh_token=good") ? 200 : 400;
			answer = (status == 200) ? "{'access_token':'new-access','refresh_token':'new-refresh','" + (path.equals("/token") ? "expires_in" : "expires_in_sec") + "':3600}"
					: "{'error':'invalid_grant'}";
		} else if (path.startsWith("/status/") || path.startsWith("/empty/")) {
			status = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			answer = path.startsWith("/empty/") ? "" : answer;
		}
		byte[] bytes = answer.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String read(InputStream in) {
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Writes a JSON file, with ' for ", into the plugin folder.
	 */
	protected File write(String path, String json) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected IntegrationContext context(String product, String productJSON, String module, String moduleJSON)
			throws IOException {
		write(product + "/product.json", productJSON);
		write(product + "/" + module + ".json", moduleJSON);
		return new IntegrationContext(product, module);
	}

	/**
	 * A module that sends to /items with the parameter q = "a b" and the header X-Key: k1.
	 */
	protected String module(String method) {
		return "{'default':{'URL':'" + base + "/items','method':'" + method + "'},'parameters':{'q':'a b'},"
				+ "'headers':{'X-Key':'k1'}}";
	}
}
