package com.calvodex.integrations;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import com.calvodex.integrations.IntegrationConstants.AuthType;

/**
 * The settings of one module of a product, read once from the plugin folder:
 * <pluginDir>/<productName>/product.json and <pluginDir>/<productName>/<moduleName>.json. Each
 * JSON object in them is a group of values, kept as text.
 */
public class IntegrationContext {
	private String productName;
	private String moduleName;
	private Product product;
	private HashMap<String, HashMap<String, String>> productParams;
	private HashMap<String, HashMap<String, String>> moduleParams;

	public IntegrationContext(String productName, String moduleName) throws IOException {
		this.productName = productName;
		this.moduleName = moduleName;
		JSONObject productJSON = IntegrationUtil.readJSON(IntegrationUtil.getPluginFile(productName, "product.json"));
		product = new Product(AuthType.valueOf(productJSON.getString("authType")));
		productParams = getGroups(productJSON);
		moduleParams = getGroups(IntegrationUtil.readJSON(IntegrationUtil.getPluginFile(productName, moduleName + ".json")));
	}

	private static HashMap<String, HashMap<String, String>> getGroups(JSONObject json) {
		HashMap<String, HashMap<String, String>> groups = new HashMap<String, HashMap<String, String>>();
		for (String group : json.keySet()) {
			JSONObject values = json.optJSONObject(group);
			if (values != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				for (String key : values.keySet()) {
					params.put(key, values.get(key).toString());
				}
				groups.put(group, params);
			}
		}
		return groups;
	}

	/**
	 * The module's group, else the product's group of that name. The same map is returned on every
	 * call, so what a caller puts into it is seen by the next.
	 */
	public HashMap<String, String> getParams(String group) {
		return moduleParams.containsKey(group) ? moduleParams.get(group) : productParams.get(group);
	}

	/**
	 * With level "product", the product's group; else the module's.
	 */
	public HashMap<String, String> getParams(String group, String level) {
		return level.equals("product") ? productParams.get(group) : moduleParams.get(group);
	}

	public Product getProduct() {
		return product;
	}

	public String getProductName() {
		return productName;
	}

	public String getModuleName() {
		return moduleName;
	}
}
