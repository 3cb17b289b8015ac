package com.quarotor.branded.helper;

public class Utility {

	//Keeps at most the first length characters of value
	public static String truncate(String value, int length) {
		// value must be non-null and length at least 0; truncate("abcdef", 3) gives "abc".
		return value.length() > length ? value.substring(0, length) : value;
	}
}
