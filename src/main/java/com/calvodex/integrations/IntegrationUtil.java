package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class IntegrationUtil {

	/**
	 * Sends one request: params form-encoded as the body unless a body is given, each header, and
	 * the Authorization value when not null. The answer's body, or the error stream's for a 4xx or
	 * 5xx, is returned under "Response", "" when there is none.
	 */
	public static HashMap<String, String> makeAPICall(String url, String method, Map params, Map headers,
			String authorization, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (headers != null) {
			for (Object key : headers.keySet()) {
				connection.setRequestProperty(key.toString(), headers.get(key).toString());
			}
		}
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (body == null && params != null) {
			StringBuilder form = new StringBuilder();
			for (Object key : params.keySet()) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key.toString(), "UTF-8"))
						.append("=").append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
			}
			body = form.toString();
		}
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream()
				: connection.getInputStream();
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Response", (in == null) ? ""
				: new BufferedReader(new InputStreamReader(in, "UTF-8")).lines().collect(Collectors.joining("\n")));
		return result;
	}

	/**
	 * Writes params into the "oauth" group of <pluginDir>/<productName>/product.json, keeping the
	 * rest of the file.
	 */
	public static void updateProductParams(String productName, Map params) throws IOException {
		File productFile = getPluginFile(productName, "product.json");
		JSONObject product = readJSON(productFile);
		JSONObject oauth = product.getJSONObject("oauth");
		for (Object key : params.keySet()) {
			oauth.put(key.toString(), params.get(key));
		}
		Files.write(productFile.toPath(), product.toString(2).getBytes("UTF-8"));
	}

	static File getPluginFile(String productName, String fileName) {
		return new File(IntegrationHandler.getPluginDir() + File.separator + productName + File.separator + fileName);
	}

	static JSONObject readJSON(File file) throws IOException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
