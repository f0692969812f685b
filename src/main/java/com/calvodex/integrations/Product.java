package com.calvodex.integrations;

import com.calvodex.integrations.IntegrationConstants.AuthType;

/**
 * A product of the plugin folder, as its product.json describes it.
 */
public class Product {
	private AuthType authType;

	public Product(AuthType authType) {
		this.authType = authType;
	}

	public AuthType getAuthType() {
		return authType;
	}
}
