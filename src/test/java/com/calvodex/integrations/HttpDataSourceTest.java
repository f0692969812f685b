/*
 * Checks against ApiTest's echoing server how HttpDataSource places parameters for each HTTP
 * method, and how it keeps records. The server answers "<method> <uri> <body>", so each expected
 * string shows where the parameters went and how they were encoded.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

public class HttpDataSourceTest extends ApiTest {

	private HttpDataSource dataSource() throws Exception {
		return new HttpDataSource(context("shop", "{'authType':'DEFAULT'}", "items", module("GET"))) {
		};
	}

	@Test
	public void sendsEachMethodWithParametersAndHeaders() throws Exception {
		HttpDataSource source = dataSource();
		source.initialize();
		// In the GET query, spaces become %20 and the query ends with &; the empty body leaves
		// only the trailing space.
		assertEquals("GET /items?q=a%20b& ", source.sendRequest());
		source.setParameters(Collections.singletonMap("q", "a&b c"));
		// The value a&b c becomes a%26b%20c in the GET query, a%26b+c in the POST form body and
		// a&b c& unencoded in the PUT body.
		assertEquals("GET /items?q=a%26b%20c& ", source.sendRequest());
		source.setMethod("post");
		assertEquals("POST /items q=a%26b+c", source.sendRequest());
		source.setMethod("put");
		assertEquals("PUT /items q=a&b c&", source.sendRequest());
		source.setMethod("delete");
		source.sendRequest();
		assertEquals("DELETE /items?q=a%26b%20c& ", source.sendRequest());
		source.setParameters(Collections.emptyMap());
		source.setMethod("put");
		assertEquals("PUT /items ", source.sendRequest());
		for (HttpExchange request : requests) {
			assertEquals("k1", request.getRequestHeaders().getFirst("X-Key"));
		}
	}

	@Test
	public void keepsRecordsInOrderUntilInitialize() throws Exception {
		HttpDataSource source = dataSource();
		RecordHolder holder = new RecordHolder();
		Record first = new Record();
		first.put("id", 1);
		Record second = new Record();
		second.put("id", 2);
		holder.addRecord(first);
		holder.addRecord(second);
		source.setAllRecords(holder);
		assertEquals(2, source.getTotalRecords());
		assertSame(second, source.getRecord(1));
		assertSame(first, source.next());
		assertSame(second, source.next());
		assertFalse(source.hasNext());
		source.initialize();
		// initialize drops the records a caller set, so the count falls from 2 to 0 without any
		// request being sent.
		assertEquals(0, source.getTotalRecords());
	}
}
