package com.calvodex.integrations;

import java.util.HashMap;

/**
 * One record of a data source: its fields by name.
 */
public class Record extends HashMap<String, Object> {
}
