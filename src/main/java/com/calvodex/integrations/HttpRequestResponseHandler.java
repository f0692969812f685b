/*
 * Builds, signs and sends one configured HTTP call for an integration and returns the response
 * body as a string. initialize loads parameters, headers, the base URL and the method from the
 * IntegrationContext. sendRequest then picks a plain or an OAuth path from the product's auth
 * type, and refreshes an OAuth2 token first. Both paths open an HttpURLConnection, fill batch and
 * sync-time placeholders in headers and parameters through getParsedValue, write a form body for
 * POST and PUT, count the call, and read the reply. The batch fields, statusCode and
 * responseStream are instance state that each send reads or writes.
 */
package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.integrations.IntegrationConstants.HttpRequestMethods;
import com.calvodex.integrations.IntegrationConstants.OAUTHConstants;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.CustomRsaSha1MessageSigner;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestResponseHandler {
	private String url = null;
	private HttpRequestMethods method = null;
	/**
	 * Query or form parameters whose values may hold placeholders that getParsedValue fills at
	 * send time; null means no query and no POST or PUT body.
	 */
	private Map<String, String> parameters = null;
	/**
	 * Must be non-null before a send, because setRequestHeaders iterates it; initialize sets it
	 * from the context.
	 */
	private Map<String, String> headers = null;
	private Map<String, Object> body = null;

	private Map<String, Object> parserMap = null;
	protected IntegrationContext context = null;

	protected static final String QUESTION = "?";
	private static Logger logger = Logger.getLogger(HttpRequestResponseHandler.class.getName());

	/**
	 * Read from the default section's hasBatch entry; this class only exposes it.
	 */
	private boolean hasBatch = false;

	/**
	 * The batch values default to -1, which getParsedValue treats as unset, leaving the matching
	 * placeholder as text.
	 */
	private Long batchStart = -1L;
	private Long batchEnd = -1L;
	private Long batchSize = -1L;
	private Long batchNumber = 0L;
	private Long lastSyncTime = -1L;
	/**
	 * Stays -1 until a response code is read; sendRequest resets it, so a send that fails before
	 * reading the code leaves -1.
	 */
	protected int statusCode = -1;

	public HttpRequestResponseHandler(IntegrationContext context) {
		this.context = context;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Requires setMethod or initialize to have run first.
	 */
	public String getMethod() {
		return method.toString();
	}

	/**
	 * The name is upper-cased before lookup, so "post" maps to POST; a name with no matching
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	public void setMethod(String method) {
		this.method = HttpRequestMethods.valueOf(method.toUpperCase());
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Values are kept as given, placeholders included, and are parsed at send time in
	 * setRequestHeaders.
	 */
	public void setHeaders(Map<String, String> headers) throws Exception {
		this.headers = headers;
	}

	public Map<String, Object> getBody() {
		return body;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	
	public boolean hasBatch() {
		return hasBatch;
	}

	public Long getBatchStart() {
		return batchStart;
	}

	public void setBatchStart(Long batchStart) {
		this.batchStart = batchStart;
	}

	public Long getBatchEnd() {
		return batchEnd;
	}

	public void setBatchEnd(Long batchEnd) {
		this.batchEnd = batchEnd;
	}

	public Long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Long batchSize) {
		this.batchSize = batchSize;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Headers keep their placeholders, which setRequestHeaders fills in at send time.
	 */
	public void initialize() throws Exception {
		// Must run before sendRequest, since it fills parameters, headers, URL and method from the
		// context's parameters, headers and default sections, all of which must be present.
		HashMap myParams = context.getParams("parameters");
		setParameters(myParams);

		HashMap myHeaders = context.getParams("headers");
		setHeaders(myHeaders);

		HashMap defaultMap = context.getParams("default");
		String targetURL = getTargetURL();
		String method = (String) defaultMap.get("method");
		String api_name = (String) defaultMap.get("api_name");

		// api_name is appended with no separator, so a base of .../v1/ and an api_name of items
		// give .../v1/items.
		if (api_name != null) {
			targetURL = targetURL + api_name;
		}

		if (defaultMap.containsKey("hasBatch")) {
			hasBatch = Boolean.parseBoolean(defaultMap.get("hasBatch").toString());
		}

		parserMap = new HashMap<String, Object>();

		// The request URL is getTargetURL, which subclasses may override, followed by api_name when
		// it is set.
		setUrl(targetURL);
		setMethod(getTargetMethod());
	}

	/**
	 * Skips entries whose parsed value is null and, when encode is set, URL-encodes key and value
	 * as UTF-8; for example {q: "a b", from: "$from"} with batchStart 10 gives q=a+b&from=10, in
	 * the map's iteration order.
	 */
	protected String getQueryStringForGet(Map<String, String> parameters, boolean encode) throws Exception {
		Iterator<String> itr = parameters.keySet().iterator();
		StringBuilder query = new StringBuilder();
		// Also clears responseStream, so getResponseAsStream returns null until the next response
		// is read.
		responseStream = null;
		while (itr.hasNext()) {
			String paramKey = itr.next();
			String value = parameters.get(paramKey).toString();
			value = getParsedValue(value);
			if (value != null) {
				if (query.length() > 0) {
					query.append("&");
				}
				if (encode) {
					paramKey = URLEncoder.encode(paramKey, "UTF-8");
					value = URLEncoder.encode(value, "UTF-8");
				}
				query.append(paramKey).append("=").append(value);
			}
		}
		return query.toString();
	}

	/**
	 * Values are not placeholder-parsed here; the joined string, trailing ampersand included, is
	 * encoded as a whole.
	 */
	protected String getRequestEntityForPut() throws Exception {
		String fdata = "";

		Iterator<String> itr = parameters.keySet().iterator();
		while (itr.hasNext()) {
			String paramKey = itr.next();
			fdata += paramKey + "=" + parameters.get(paramKey) + "&";
		}
		return URLEncoder.encode(fdata);
	}

	/**
	 * Returns null for an empty map, otherwise unencoded key=value pairs each followed by &, so
	 * {id: 7} gives id=7&; placeholders are not filled.
	 */
	protected String getQueryStringForDelete() {
		String query = null;
		Iterator<String> itr = parameters.keySet().iterator();

		while (itr.hasNext()) {
			String paramKey = itr.next();
			query = (query == null ? "" : query) + paramKey + "=" + parameters.get(paramKey) + "&";
		}

		return query;
	}

	public String sendRequest() throws Exception {
		// Reset first so getStatusCode reflects only this send; an auth type other than the three
		// handled ones returns null without a request.
		statusCode = -1;
		String response = null;
		switch (this.context.getProduct().getAuthType()) {
		case DEFAULT:
			response = handleDefaultRequests();
			break;
		case OAUTH1:
			response = handleOAuthRequest();
			break;
		case OAUTH2:
			// OAuth2 refreshes the access token when it is close to expiry, then goes through the
			// same signing path as OAuth1.
			refreshToken();
			response = handleOAuthRequest();
			break;
		default:
			break;
		}
		return response;
	}

	protected String handleDefaultRequests() throws Exception {
		String url = getUrl();
		String method = getMethod();
		String fullURL = url;
		// Only a GET with non-empty parameters gets a query string, and a query that parses to
		// empty leaves the URL as it is.
		if (method.equals(HttpRequestMethods.GET.toString()) && parameters != null && !parameters.isEmpty()) {
			String query = getQueryStringForGet(parameters, true);
			fullURL = (query.equals("") ? url : (url + QUESTION + query));
		}
		HttpURLConnection urlConnection = getHttpURLConnection(fullURL);
		// Headers are set before the body, because getOutputStream connects the request.
		setRequestHeaders(urlConnection, getHeaders());

		// POST and PUT need setDoOutput before getOutputStream; other methods send no body.
		if (method.equals(HttpRequestMethods.POST.toString()) || method.equals(HttpRequestMethods.PUT.toString())) {

			urlConnection.setDoOutput(true);
			handleRequestBody(urlConnection);
		}
		// Counted before the response is read, so a call that fails afterwards still counts.
		logQueryCount();
		return getResponseBodyAsString(urlConnection);

	}

	private String handleOAuthRequest() throws Exception {
		String fullURL = url;
		// Unlike the default path, an empty parameter map is allowed here; it yields an empty
		// query and the bare URL.
		if (method.equals(HttpRequestMethods.GET) && getParameters() != null) {
			String query = getQueryStringForGet(getParameters(), true);
			fullURL = (query.equals("") ? url : (url + QUESTION + query));

		}

		HttpURLConnection urlConnection = getHttpURLConnection(fullURL);

		if (method.equals(HttpRequestMethods.POST) || method.equals(HttpRequestMethods.PUT)) {
			urlConnection.setDoOutput(true);
		}

		// Signing comes before setRequestHeaders, so a configured Authorization header, such as
		// the bearer value refreshToken stores, replaces the one the consumer writes; both happen
		// before getOutputStream, after which request properties can no longer change.
		OAuthConsumer consumer = getOAuthConsumer();
		consumer.sign(urlConnection);
		setRequestHeaders(urlConnection, getHeaders());
		if (method.equals(HttpRequestMethods.POST) || method.equals(HttpRequestMethods.PUT)) {
			handleRequestBody(urlConnection);
		}

		logQueryCount();
		return getResponseBodyAsString(urlConnection);
	}

	private void handleRequestBody(HttpURLConnection urlConnection) throws Exception {
		// Opening the output stream connects the request, so the method and headers must already
		// be set.
		OutputStream out = urlConnection.getOutputStream();
		byte[] requestBody = getRequestBody();
		// A null body, when there are no parameters, sends an empty one.
		if (requestBody != null) {
			out.write(requestBody);
		}
		out.flush();
	}

	private void setRequestHeaders(HttpURLConnection urlConnection, Map<String, String> headers) throws Exception {
		// Each value passes through getParsedValue, so a header such as Range: items=$from-$to
		// gets the current batch bounds; values must be non-null.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			urlConnection.setRequestProperty(header.getKey(), getParsedValue(header.getValue()));
		}
	}

	private OAuthConsumer getOAuthConsumer() throws UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// Consumer key and secret, plus the access token and its secret, are read from the
		// product's oauth section.
		HashMap productOAuthParams = context.getParams(OAUTHConstants.oauth.toString(), "product");
		OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(
				(String) productOAuthParams.get(OAUTHConstants.consumer_key.toString()),
				(String) productOAuthParams.get(OAUTHConstants.consumer_secret.toString()));
		oauthconsumer.setTokenWithSecret((String) productOAuthParams.get(OAUTHConstants.access_token.toString()),
				(String) productOAuthParams.get(OAUTHConstants.access_token_secret.toString()));

		// Only the exact value SHA1withRSA switches to RSA signing with a keystore key; otherwise
		// the consumer keeps signpost's default HMAC-SHA1 signer.
		if (productOAuthParams.containsKey(OAUTHConstants.signer.toString())
				&& productOAuthParams.get(OAUTHConstants.signer.toString()).toString().equals("SHA1withRSA")) {
			oauthconsumer.setMessageSigner(new CustomRsaSha1MessageSigner(getPrivateKey(productOAuthParams)));

		}
		return oauthconsumer;
	}

	private PrivateKey getPrivateKey(HashMap productOAuthParams)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException {
		// The keystore type, password and alias come from the oauth params, and the same password
		// unlocks both the store and the key.
		KeyStore oauthKeyStore = KeyStore
				.getInstance(productOAuthParams.get(OAUTHConstants.keystoretype.toString()).toString());
		IntegrationHandler.getInstance();
		// The key file is read from the plugin directory under a folder named for the product, and
		// the stream is closed even if loading fails.
		InputStream oauthPKCS12Stream = new FileInputStream((IntegrationHandler.getPluginDir()) + File.separator
				+ this.context.getProductName() + File.separator + "public_privatekey.pfx");
		try {
			oauthKeyStore.load(oauthPKCS12Stream,
					productOAuthParams.get(OAUTHConstants.password.toString()).toString().toCharArray());
		} finally {
			oauthPKCS12Stream.close();
		}
		// KeyStore.getKey returns null when the alias names no key entry, and that null passes
		// through the cast.
		return (PrivateKey) oauthKeyStore.getKey(
				productOAuthParams.get(OAUTHConstants.alias.toString()).toString(),
				productOAuthParams.get(OAUTHConstants.password.toString()).toString().toCharArray());
	}

	private String getResponseBodyAsString(HttpURLConnection urlConnection) throws Exception {
		StringBuilder resp = new StringBuilder();
		logBeforeRequesting(urlConnection.getURL().toString());
		// connect is ignored when getOutputStream has already connected the request.
		urlConnection.connect();
		statusCode = urlConnection.getResponseCode();
		// Any 2xx code reads the normal stream and every other code reads the error stream, which
		// may be null; the chosen stream is also kept in responseStream.
		if (statusCode >= 200 && statusCode <= 299) {
			responseStream = urlConnection.getInputStream();
		} else {
			responseStream = urlConnection.getErrorStream();
		}
		// An answer with no body, such as an error with none, has no stream and gives "".
		if (responseStream != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
			String line = null;
			// readLine strips line breaks and the lines are appended with no separator, so a body
			// of "a\nb" comes back as "ab"; bytes are decoded with the platform charset.
			while ((line = br.readLine()) != null) {
				resp.append(line);
			}
			br.close();
		}
		String response = resp.toString();
		logAfterRequesting(statusCode, response);
		return response;
	}

	private HttpURLConnection getHttpURLConnection(String urlString) throws Exception {
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestMethod(getMethod());
		// Only the connect timeout is set, to 5000 ms; the read timeout keeps the connection's
		// default.
		urlConnection.setConnectTimeout(5000);
		return urlConnection;
	}

	/**
	 * Protected so subclasses can send another body format; here the body is the same encoded,
	 * placeholder-filled form as a GET query, as platform-charset bytes, and null when parameters
	 * are null.
	 */
	protected byte[] getRequestBody() throws Exception {
		byte[] postData = null;
		if (getParameters() != null) {
			String urlParams = getQueryStringForGet(getParameters(), true);
			postData = urlParams.getBytes();

		}
		return postData;
	}

	private void refreshToken() throws IOException, JSONException {
		// The expires_at, refresh_token, consumer_key and consumer_secret entries must be present,
		// since toString is called on each, while encode, bearer and refreshURL fall back to
		// defaults.
		String expires_at = context.getParams(OAUTHConstants.oauth.toString(), "product").get("expires_at").toString();
		String refresh_token = context.getParams(OAUTHConstants.oauth.toString(), "product").get("refresh_token")
				.toString();
		String client_id = context.getParams(OAUTHConstants.oauth.toString(), "product")
				.get(OAUTHConstants.consumer_key.toString()).toString();
		String client_secret = context.getParams(OAUTHConstants.oauth.toString(), "product")
				.get(OAUTHConstants.consumer_secret.toString()).toString();
		String productName = context.getProductName();
		Object encodeObj = context.getParams(OAUTHConstants.oauth.toString(), "product").get("encode");
		Object bearerObj = context.getParams(OAUTHConstants.oauth.toString(), "product").get("bearer");
		Object refreshURLObj = context.getParams(OAUTHConstants.oauth.toString(), "product").get("refreshURL");
		String bearer = (bearerObj == null) ? "Bearer" : bearerObj.toString();
		String encode = (encodeObj == null) ? "false" : encodeObj.toString();
		String refreshURL = (refreshURLObj == null) ? null : refreshURLObj.toString();
		// For this one product name, client credentials always go in a Basic header, and a fixed
		// token endpoint is used when none is configured.
		if (productName.equals("QuickBooksOnline")) {
			encode = "true";
			if (refreshURL == null) {
				refreshURL = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
			}
		}
		refreshToken(expires_at, client_id, client_secret, refresh_token, encode, productName, bearer, refreshURL);
	}

	/**
	 * Shortcut with the same product name, Basic credentials, Bearer prefix and endpoint as the
	 * product case in the no-argument overload.
	 */
	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) {
		refreshToken(expires_at, client_id, client_secret, refresh_token, "true", "QuickBooksOnline", "Bearer",
				"https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer");
	}

	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token,
			String encode, String productName, String bearer, String refreshURL) {
		try {
			// Skips the refresh while the token has more than 60 seconds left: at now 1000000, an
			// expires_at of 1070000 is past 1060000 and returns, while 1050000 refreshes.
			if (Long.valueOf(expires_at) > ((System.currentTimeMillis()) + 60000L)) {
				return;
			}
			logger.info("Refreshing authtoken");
			HashMap paramMap = new HashMap();
			paramMap.put("grant_type", "refresh_token");
			paramMap.put("refresh_token", refresh_token);
			String auth = null;
			// With encode set to true the client id and secret go as Basic base64(id:secret);
			// otherwise they travel as form fields beside the refresh grant.
			if (encode.equals("true")) {
				auth = "Basic "
						+ Base64.getEncoder().encodeToString((client_id + ':' + client_secret).getBytes());
			} else {
				paramMap.put("client_id", client_id);// No I18N
				paramMap.put("client_secret", client_secret);// No I18N
			}

			String res = IntegrationUtil.makeAPICall(refreshURL, HttpRequestMethods.POST.toString(), paramMap, null,
					auth, null).get("Response");
			JSONObject keys = new JSONObject(res);

			// getString throws when access_token is absent, and the catch below turns that into a
			// logged, ignored refresh.
			String access_token = keys.getString("access_token");

			HashMap<String, String> params = new HashMap<String, String>();

			if (keys.has("refresh_token")) {
				String refresh_token_new = keys.getString("refresh_token");
				// A new refresh token is saved only when the server returned a different one, and
				// its expiry, given in seconds, is stored as an absolute millisecond time.
				if (!refresh_token.equals(refresh_token_new)) {
					params.put("refresh_token", refresh_token_new);
				}
				if (keys.has("x_refresh_token_expires_in")) {
					params.put("x_refresh_token_expires_at",
							String.valueOf(
									System.currentTimeMillis() + (keys.getLong("x_refresh_token_expires_in") * 1000L)));
				}
			}

			Long expires_in = 0L;
			if (keys.has("expires_in_sec")) {
				expires_in = keys.getLong("expires_in_sec") * 1000L;
			} else {
				// expires_in_sec and expires_in are in seconds and are scaled to milliseconds, so
				// 3600 becomes 3600000.
				expires_in = keys.getInt("expires_in") * 1000L;
			}
			// Stored as an absolute epoch-millisecond time, to match the comparison at the top of
			// this method.
			expires_at = String.valueOf(System.currentTimeMillis() + expires_in);
			params.put("Authorization", bearer + " " + access_token);
			params.put("expires_at", expires_at);

			if (context != null) {
				(context.getParams("oauth")).putAll(params);
			}
			Map<String, String> headers = getHeaders();
			// The new Authorization value is parsed with the other headers at send time.
			headers.put("Authorization", bearer + " " + access_token);
			setHeaders(headers);
			// Persisted so later runs see the new token and expiry; the same values also go into
			// the context's oauth section and into the headers for this send.
			IntegrationUtil.updateProductParams(productName, params);
		} catch (Exception e) {
			logger.info("Ignoring refresh exception");
			e.printStackTrace();

		}
	}

	/**
	 * Protected hooks for subclasses; the base versions log the URI and method at FINE and the
	 * status at INFO, never the response body.
	 */
	protected void logBeforeRequesting(String uri) {

		logger.log(Level.FINE, "URI is:::::::::: " + uri); // No I18N
		logger.log(Level.FINE, "Method is : " + method); // No I18N
	}

	protected void logAfterRequesting(int status, String response) {
		logger.log(Level.INFO, "http status code is : " + status); // No I18N
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Set by the last getResponseBodyAsString call to the stream it read from, and cleared by
	 * getQueryStringForGet.
	 */
	public InputStream responseStream = null;

	public InputStream getResponseAsStream() {
		return this.responseStream;
	}

	/**
	 * The flag is static, so it turns counting on for every handler; enabling deletes the old
	 * count file so that counting restarts.
	 */
	public static void enableQueryCount() {
		isQueryCountEnabled = true;
		String apiQCFilePath = IntegrationHandler.getPluginDir() + File.separator;
		File apiQCFile = new File(apiQCFilePath + "APIQueryCount.properties");
		if (apiQCFile.exists()) {
			apiQCFile.delete();
		}
	}

	public static void disableQueryCount() {
		isQueryCountEnabled = false;

	}

	private static boolean isQueryCountEnabled = false;

	/**
	 * Counts are kept per productName_moduleName key in APIQueryCount.properties under the plugin
	 * directory, so a stored P_M=4 becomes 5. QueryCountLogStartTime is set only when the file is
	 * created and QueryCountLogEndTime on every call. Errors are logged and the request goes on.
	 */
	protected void logQueryCount() throws Exception {
		if (isQueryCountEnabled) {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				String key = context.getProductName() + "_" + context.getModuleName();
				String apiQCFilePath = IntegrationHandler.getPluginDir() + File.separator;
				File apiQCFile = new File(apiQCFilePath + "APIQueryCount.properties");
				Properties apiQCProps = new Properties();
				if (apiQCFile.exists()) {
					fis = new FileInputStream(apiQCFile);
					apiQCProps.load(fis);
				} else {
					apiQCProps.setProperty("QueryCountLogStartTime", "" + System.currentTimeMillis());
				}
				long count = Long.valueOf(apiQCProps.getProperty(key, "0"));
				apiQCProps.setProperty(key, "" + (++count));
				apiQCProps.setProperty("QueryCountLogEndTime", "" + System.currentTimeMillis());
				fos = new FileOutputStream(apiQCFile);
				apiQCProps.store(fos, "APIQueryCount");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Not logging query count" + e.getMessage());
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
		}
	}

	/**
	 * Each placeholder is replaced at every occurrence, and $from, $to, $batchSize and
	 * $batchNumber stay as text while their value is negative; for example
	 * offset=$from&limit=$batchSize with batchStart 100 and batchSize 50 gives
	 * offset=100&limit=50. The value must be non-null.
	 */
	protected String getParsedValue(String value) throws Exception {
		logger.fine("Going to parse value");
		Long batchStart = getBatchStart();
		logger.info("batcStart::" + batchStart + ":::$from");
		String returnValue = value;

		if (returnValue.indexOf("$from") >= 0) {
			if (batchStart >= 0) {
				returnValue = returnValue.replace("$from", batchStart.toString());
			}
		}
		if (returnValue.indexOf("$to") >= 0) {

			Long batchEnd = getBatchEnd();
			logger.info("batchEnd::" + batchEnd + ":::$to");
			if (batchEnd >= 0) {
				returnValue = returnValue.replace("$to", batchEnd.toString());
			}
		}
		if (returnValue.indexOf("$batchSize") >= 0) {
			Long batchSize = getBatchSize();
			logger.info("batchSize::" + batchSize + ":::$batchSize");
			if (batchSize >= 0) {
				returnValue = returnValue.replace("$batchSize", batchSize.toString());
			}
		}
		if (returnValue.indexOf("$lastSyncTime") >= 0) {
			Long lastSyncTime = getLastSyncTime();
			// Without a datetimeformat entry a negative lastSyncTime becomes Long.MIN_VALUE; with
			// one, lastSyncTime is formatted as it is in the default time zone and then passed to
			// modifiedLastSync.
			String lastSync = (lastSyncTime >= 0) ? lastSyncTime.toString() : Long.valueOf(Long.MIN_VALUE).toString();
			HashMap defaultMap = context.getParams("default");
			if (defaultMap.containsKey("datetimeformat")) {
				String dateFormat = (String) defaultMap.get("datetimeformat");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lastSyncTime);
				lastSync = simpleDateFormat.format(calendar.getTime());
				lastSync = modifiedLastSync(lastSync);
				logger.log(Level.FINE,
						"lastSyncmillis is :" + lastSyncTime + " , after formatting :" + lastSync);

			}
			returnValue = returnValue.replace("$lastSyncTime", lastSync);
			logger.fine("lastSyncTime::" + returnValue + ":::$lastSyncTime");
		}
		if (returnValue.indexOf("$batchNumber") >= 0) {
			Long batchNumber = getBatchNumber();
			if (batchNumber >= 0) {
				returnValue = returnValue.replace("$batchNumber", batchNumber.toString());
			}
		}
		logger.fine("Parsing complete");

		return (returnValue);
	}
	/**
	 * Subclass hook that adjusts the formatted sync time; it returns the value unchanged here.
	 */
	protected String modifiedLastSync(String lastSync) {
		return lastSync;
	}
	/**
	 * Base URL from the default section's URL entry; subclasses may build another one.
	 */
	protected String getTargetURL() {
		return this.context.getParams("default").get("URL");
	}

	/**
	 * Method name for setMethod from the default section, accepted in any case.
	 */
	protected String getTargetMethod() {
		return this.context.getParams("default").get("method");
	}

}
