package com.calvodex.integrations;

public class IntegrationConstants {

	public enum HttpRequestMethods {
		GET, POST, PUT, DELETE
	}

	/**
	 * Keys of the product's "oauth" group.
	 */
	public enum OAUTHConstants {
		oauth, consumer_key, consumer_secret, access_token, access_token_secret, signer, keystoretype, password, alias
	}

	/**
	 * How HttpRequestResponseHandler.sendRequest authorizes a product's requests.
	 */
	public enum AuthType {
		DEFAULT, OAUTH1, OAUTH2
	}
}
