package com.calvodex.integrations;

/**
 * A source of data that is set up from its settings, sends its request and keeps the raw answer.
 */
public interface DataSource {

	void initialize() throws Exception;

	String sendRequest() throws Exception;

	String getRawDataAsString() throws Exception;
}
