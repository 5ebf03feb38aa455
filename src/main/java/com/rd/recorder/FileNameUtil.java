package com.rd.recorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileNameUtil {

	/**
	 * A new path in the temporary folder, named by the current time, e.g. 20261213_051200_123.jpg.
	 */
	static String generateName(String extension) {
		// Locale.US keeps the digits ASCII on any device locale; the extension is passed without
		// its dot.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(System.getProperty("java.io.tmpdir"), name + "." + extension)
				.getAbsolutePath();
	}
}
