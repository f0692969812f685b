/*
 * Checks the authorization HttpRequestResponseHandler adds for OAUTH1 and OAUTH2 products by
 * rebuilding, on the receiving side, what the server got. For OAuth 1 the signature base string is
 * rebuilt from the recorded request and the signature is checked with HMAC-SHA1 or an RSA
 * certificate. For OAuth 2 the token refresh is traced through the recorded requests and through
 * product.json as saved back to disk. ApiTest's server grants a refresh only for the token good.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

public class OAuthTest extends ApiTest {
	/**
	 * Left open so a test can append more oauth keys before closing it with }}.
	 */
	private static final String OAUTH1 = "{'authType':'OAUTH1','oauth':{'consumer_key':'ck','consumer_secret':'cs',"
			+ "'access_token':'at','access_token_secret':'ts'";

	private HttpRequestResponseHandler handler(String product, String productJSON) throws Exception {
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(
				context(product, productJSON, "items", module("get")));
		handler.initialize();
		return handler;
	}

	private String oauth2(String refreshToken, String more) {
		// expires_at 0 makes the token already expired, so the first send refreshes against /token
		// before the API call.
		return "{'authType':'OAUTH2','oauth':{'consumer_key':'cid','consumer_secret':'csec','refresh_token':'"
				+ refreshToken + "','expires_at':0,'refreshURL':'" + base + "/token'" + more + "}}";
	}

	private static String authorization(HttpExchange request) {
		return request.getRequestHeaders().getFirst("Authorization");
	}

	private static String encode(String text) throws Exception {
		// Turns URLEncoder's form encoding into the percent-encoding OAuth 1 signs with: a b gives
		// a+b, then a%20b, while * becomes %2A and ~ stays literal.
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static Map<String, String> oauthParams(HttpExchange request) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Reads each key="value" pair of the Authorization header and decodes the value; the
		// leading scheme word has no = and is skipped.
		Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization(request));
		while (matcher.find()) {
			params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
		}
		return params;
	}

	/**
	 * The OAuth 1 signature base string of a request received: its method, URL, query and oauth
	 * parameters.
	 */
	private byte[] baseString(HttpExchange request, Map<String, String> oauth) throws Exception {
		// The TreeMap sorts the encoded pairs by key, the order the base string needs.
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : oauth.entrySet()) {
			if (!param.getKey().equals("oauth_signature")) {
				params.put(encode(param.getKey()), encode(param.getValue()));
			}
		}
		String query = request.getRequestURI().getRawQuery();
		// Only query and oauth parameters enter the string, not a form body, so for the POST it
		// holds the oauth parameters alone.
		for (String pair : (query == null) ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(encode(URLDecoder.decode(keyValue[0], "UTF-8")), encode(URLDecoder.decode(keyValue[1], "UTF-8")));
		}
		String normalized = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("&"));
		return (request.getRequestMethod() + "&" + encode(base + request.getRequestURI().getPath()) + "&"
				+ encode(normalized)).getBytes(StandardCharsets.UTF_8);
	}

	private JSONObject savedOAuth(String product) throws Exception {
		return IntegrationUtil.readJSON(IntegrationUtil.getPluginFile(product, "product.json")).getJSONObject("oauth");
	}

	@Test
	public void signsOAuth1RequestsWithHmacSha1() throws Exception {
		HttpRequestResponseHandler handler = handler("social", OAUTH1 + "}}");
		handler.sendRequest();
		handler.setMethod("post");
		handler.sendRequest();
		assertEquals("q=a+b", bodies.get(1));
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the consumer secret and the token secret joined by &, here cs&ts.
		mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		for (HttpExchange request : requests) {
			Map<String, String> oauth = oauthParams(request);
			assertEquals("ck", oauth.get("oauth_consumer_key"));
			assertEquals("at", oauth.get("oauth_token"));
			assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
			assertEquals(oauth.get("oauth_signature"),
					Base64.getEncoder().encodeToString(mac.doFinal(baseString(request, oauth))));
			assertEquals("k1", request.getRequestHeaders().getFirst("X-Key"));
		}
	}

	@Test
	public void signsOAuth1RequestsWithRsaSha1FromTheKeyStore() throws Exception {
		HttpRequestResponseHandler handler = handler("bank", OAUTH1
				+ ",'signer':'SHA1withRSA','keystoretype':'PKCS12','password':'secret','alias':'oauth'}}");
		// The key store is created only after initialize, so the handler must not need it before
		// sendRequest. It is looked for as public_privatekey.pfx in the product's folder.
		File keyStoreFile = new File(folder.getRoot(), "bank/public_privatekey.pfx");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "oauth", "-keyalg", "RSA", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore",
				keyStoreFile.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		handler.sendRequest();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(keyStore.getCertificate("oauth"));
		Map<String, String> oauth = oauthParams(requests.get(0));
		assertEquals("RSA-SHA1", oauth.get("oauth_signature_method"));
		signature.update(baseString(requests.get(0), oauth));
		assertTrue(signature.verify(Base64.getDecoder().decode(oauth.get("oauth_signature"))));
	}

	@Test
	public void refreshesOAuth2TokenNearExpiryAndSendsBearer() throws Exception {
		HttpRequestResponseHandler handler = handler("cloud", oauth2("good", ",'encode':'true'"));
		handler.sendRequest();
		handler.setParameters(null);
		handler.sendRequest();
		// Three requests mean a single refresh: afterwards the saved expiry lies about an hour
		// ahead, so the second send goes straight to the API.
		assertEquals(3, requests.size());
		assertEquals("/token", requests.get(0).getRequestURI().getPath());
		// With encode true, the client id and secret go as Basic credentials: the Base64 of
		// cid:csec.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("cid:csec".getBytes(StandardCharsets.UTF_8)),
				authorization(requests.get(0)));
		assertTrue(bodies.get(0).contains("grant_type=refresh_token"));
		assertTrue(bodies.get(0).contains("refresh_token=good"));
		assertEquals("Bearer new-access", authorization(requests.get(1)));
		assertEquals("Bearer new-access", authorization(requests.get(2)));
		assertEquals("new-refresh", handler.context.getParams("oauth", "product").get("refresh_token"));
		assertEquals("new-refresh", savedOAuth("cloud").getString("refresh_token"));
		// expires_in 3600 seconds adds 3600000 ms to the time of the refresh; the 3500000 bound
		// leaves 100 seconds for the test to run.
		assertTrue(savedOAuth("cloud").getLong("expires_at") > System.currentTimeMillis() + 3500000L);
	}

	@Test
	public void refreshSendsCredentialsAsFormFieldsUnlessBasicIsForced() throws Exception {
		handler("cloud", oauth2("good", ",'bearer':'Token'")).sendRequest();
		// Without encode and with bearer Token, the credentials go as the form fields client_id
		// and client_secret, and the API call uses Token as its scheme. Requests 0 and 1 belong to
		// this handler, and request 2 is the next handler's refresh.
		assertNull(authorization(requests.get(0)));
		assertTrue(bodies.get(0).contains("client_id=cid"));
		assertTrue(bodies.get(0).contains("client_secret=csec"));
		assertEquals("Token new-access", authorization(requests.get(1)));

		handler("QuickBooksOnline", oauth2("good", "")).sendRequest();
		// For this product name, Basic credentials are used even though encode is not set.
		assertTrue(authorization(requests.get(2)).startsWith("Basic "));
	}

	@Test
	public void refusedRefreshStillSendsTheRequest() throws Exception {
		HttpRequestResponseHandler handler = handler("cloud", oauth2("stale", ""));
		// The refresh is refused with 400, yet the API call still goes out, and its answer and
		// code are returned.
		assertEquals("GET /items?q=a+b ", handler.sendRequest());
		assertEquals(200, handler.getStatusCode());
		assertEquals("stale", savedOAuth("cloud").getString("refresh_token"));
	}

	@Test
	public void refreshTokenRefreshesForACaller() throws Exception {
		HttpRequestResponseHandler handler = handler("cloud", oauth2("good", ""));
		// /token/sec names the lifetime expires_in_sec, and the saved expiry shows that key is
		// read too. The new token lands in the handler's headers as Bearer new-access.
		handler.refreshToken("0", "cid", "csec", "good", "true", "cloud", "Bearer", base + "/token/sec");
		assertEquals("Bearer new-access", handler.getHeaders().get("Authorization"));
		assertEquals("new-refresh", savedOAuth("cloud").getString("refresh_token"));
		assertTrue(savedOAuth("cloud").getLong("expires_at") > System.currentTimeMillis() + 3500000L);
	}
}
