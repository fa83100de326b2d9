/*
 * STAND-IN: not the Knowledge Base server's client library. The client classes of the
 * com.elvilix.generated, com.elvilix.integration and com.elvilix.cmdline stand-ins send their
 * calls through this class: a POST of a java.util.Properties text body to the KB server's
 * address, answered by a Properties text body (see com.elvilix.kbserver.KBServer).
 */
package com.elvilix.integration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class KBRequest {

	/**
	 * Posts the call: "method", the non-null fields of fields (an array as its length and
	 * Name.0 .. Name.n-1), then the name/value pairs; returns the server's answer.
	 */
	public static Properties post(String address, String method, Object fields, String... pairs) throws IOException {
		Properties request = new Properties();
		request.setProperty("method", method);
		try {
			for (Field f : fields == null ? new Field[0] : fields.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				Object value = f.get(fields);
				if (value instanceof String[]) {
					String[] lines = (String[]) value;
					request.setProperty(f.getName(), String.valueOf(lines.length));
					for (int i = 0; i < lines.length; i++) {
						request.setProperty(f.getName() + "." + i, lines[i]);
					}
				} else if (value != null) {
					request.setProperty(f.getName(), String.valueOf(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			request.setProperty(pairs[i], pairs[i + 1]);
		}

		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			request.store(out, null);
		}
		Properties answer = new Properties();
		try (InputStream in = c.getInputStream()) {
			answer.load(in);
		}
		return answer;
	}
}
