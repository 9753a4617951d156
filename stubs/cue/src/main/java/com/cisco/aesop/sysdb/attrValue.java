/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

/** A str, int32 or int64 value that converts between the three. */
public class attrValue {
	private final Object value;

	public attrValue(String value) {
		this.value = value;
	}

	public attrValue(int value) {
		this.value = Integer.valueOf(value);
	}

	public attrValue(long value) {
		this.value = Long.valueOf(value);
	}

	public String str() {
		return String.valueOf(value);
	}

	public int int32() {
		return (int) int64();
	}

	public long int64() {
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.parseLong(((String) value).trim());
	}

	/** @throws NumberFormatException for a text that is no number */
	attrValue as(attrType type) {
		switch (type) {
		case INT32: return new attrValue(int32());
		case INT64: return new attrValue(int64());
		default: return new attrValue(str());
		}
	}

	public boolean equals(Object o) {
		return o instanceof attrValue && str().equals(((attrValue) o).str());
	}

	public int hashCode() {
		return str().hashCode();
	}

	public String toString() {
		return str();
	}
}
