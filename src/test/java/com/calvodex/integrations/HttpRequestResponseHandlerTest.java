/*
 * Checks HttpRequestResponseHandler against ApiTest's echoing server. It covers how the method,
 * URL and api_name settings build a request, how error answers and their codes come back, how
 * $-placeholders are filled and how query counts are written. Each handler comes from a fresh
 * shop/items setup with DEFAULT authorization.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

public class HttpRequestResponseHandlerTest extends ApiTest {

	private HttpRequestResponseHandler handler(String moduleJSON) throws Exception {
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(
				context("shop", "{'authType':'DEFAULT'}", "items", moduleJSON));
		handler.initialize();
		return handler;
	}

	@Test
	public void sendsDefaultRequestsWithHeaders() throws Exception {
		// URL and api_name join into /items, and the mixed-case method Get is sent as GET. The
		// value é b is form-encoded as UTF-8: é is the bytes C3 A9, giving %C3%A9, and the space
		// gives +.
		HttpRequestResponseHandler handler = handler("{'default':{'URL':'" + base
				+ "/','api_name':'items','method':'Get','hasBatch':true},'parameters':{'q':'\u00e9 b'},'headers':{'X-Key':'k1'}}");
		assertTrue(handler.hasBatch());
		assertEquals("GET /items?q=%C3%A9+b ", handler.sendRequest());
		handler.setMethod("post");
		assertEquals("POST /items q=%C3%A9+b", handler.sendRequest());
		handler.setMethod("put");
		assertEquals("PUT /items q=%C3%A9+b", handler.sendRequest());
		handler.setParameters(null);
		assertEquals("PUT /items ", handler.sendRequest());
		assertEquals(200, handler.getStatusCode());
		assertNotNull(handler.getResponseAsStream());
		for (HttpExchange request : requests) {
			assertEquals("k1", request.getRequestHeaders().getFirst("X-Key"));
		}
	}

	@Test
	public void readsErrorAnswersAndKeepsTheirCode() throws Exception {
		HttpRequestResponseHandler handler = handler(module("get"));
		handler.setUrl(base + "/status/404");
		assertEquals("GET /status/404?q=a+b ", handler.sendRequest());
		assertEquals(404, handler.getStatusCode());
		handler.setUrl(base + "/empty/503");
		// For /empty/503 the server sends no body, so the returned text is empty while the 503
		// code is still kept.
		assertEquals("", handler.sendRequest());
		assertEquals(503, handler.getStatusCode());
	}

	@Test
	public void fillsPlaceholdersFromBatchAndLastSync() throws Exception {
		String defaults = "{'URL':'" + base + "/items','method':'get'";
		String rest = ",'parameters':{'page':'$from-$to-$batchSize-$batchNumber','since':'$lastSyncTime'},"
				+ "'headers':{'X-Range':'$from-$to-$batchNumber'}}";
		HttpRequestResponseHandler handler = handler("{'default':" + defaults + "}" + rest);
		handler.sendRequest();
		// getQuery gives the decoded query, so the check does not depend on how $ is encoded.
		// Before any setter only $batchNumber is filled, with 0, and the other placeholders stay
		// as written.
		assertTrue(requests.get(0).getRequestURI().getQuery().contains("page=$from-$to-$batchSize-0"));
		assertEquals("$from-$to-0", requests.get(0).getRequestHeaders().getFirst("X-Range"));

		handler.setBatchStart(1L);
		handler.setBatchEnd(10L);
		handler.setBatchSize(10L);
		handler.setBatchNumber(2L);
		handler.setLastSyncTime(1700000000000L);
		handler.sendRequest();
		assertTrue(requests.get(1).getRequestURI().getQuery().contains("page=1-10-10-2"));
		// Without datetimeformat the last sync time goes out as the raw milliseconds.
		assertTrue(requests.get(1).getRequestURI().getQuery().contains("since=1700000000000"));
		assertEquals("1-10-2", requests.get(1).getRequestHeaders().getFirst("X-Range"));

		handler = handler("{'default':" + defaults + ",'datetimeformat':'yyyy'}" + rest);
		handler.setLastSyncTime(1700000000000L);
		handler.sendRequest();
		// With datetimeformat the same milliseconds are formatted by that pattern, so yyyy leaves
		// only the year.
		assertTrue(requests.get(2).getRequestURI().getQuery().contains("since=2023"));
	}

	@Test
	public void countsQueriesOnlyWhileEnabled() throws Exception {
		HttpRequestResponseHandler handler = handler(module("get"));
		write("APIQueryCount.properties", "shop_items=5");
		// Counting is switched on and off by static calls rather than per handler.
		HttpRequestResponseHandler.enableQueryCount();
		handler.sendRequest();
		handler.sendRequest();
		HttpRequestResponseHandler.disableQueryCount();
		handler.sendRequest();
		Properties counts = new Properties();
		counts.load(new FileInputStream(folder.getRoot() + "/APIQueryCount.properties"));
		// Only the two sends made while counting was enabled are stored under shop_items, and the
		// 5 written beforehand is not added to.
		assertEquals("2", counts.getProperty("shop_items"));
	}
}
