package com.rd.recorder;

/**
 * The stream type handed to the native start call: 0 is the plain stream.
 */
class StreamType {
	/**
	 * Never assigned anywhere in this class, so getValue always returns 0.
	 */
	private static int value = 0;

	static int getValue() {
		return value;
	}
}
