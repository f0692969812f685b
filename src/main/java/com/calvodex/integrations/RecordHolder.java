package com.calvodex.integrations;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of a data source, in the order they were added, read by index or one after another.
 */
public class RecordHolder {
	private List<Record> records = new ArrayList<Record>();
	private int position = 0;

	public void addRecord(Record record) {
		records.add(record);
	}

	public int getSize() {
		return records.size();
	}

	public boolean hasNext() {
		return position < records.size();
	}

	public Record next() {
		return records.get(position++);
	}

	public Record getRecord(int index) {
		return records.get(index);
	}
}
