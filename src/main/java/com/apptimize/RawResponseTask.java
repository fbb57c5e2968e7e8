/*
 * Builds a request url from a format template filled with the method, a non-negative random number
 * and the label, and logs that url at debug level. The response stream is handed to the network
 * client's JSON parser. The template is a built-in constant unless Overrides.requestIdFormat is
 * set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose id is built from a format template and whose response is parsed by the network client.
 */
class RawResponseTask extends Request<JSONObject> {
  private static final String[] decodedStrings = new String[] { decode(""), decode(""), decode("") };

	final NetworkClient networkClient;

	public RawResponseTask(NetworkClient networkClient, String method, String label) {
		super();
		this.networkClient = networkClient;

		boolean omitBlock = NetworkClient.omitBlock;

		// The override is read only here, so changing it affects only tasks created afterwards.
		String requestIdTemplate = decodedStrings[1];
		if (Overrides.requestIdFormat != null) {
			requestIdTemplate = Overrides.requestIdFormat;
		}
		// Arguments are filled in the order method, random, label; a template "%s/%d/%s" would
		// give "m/42/l". Widening to long before Math.abs keeps Integer.MIN_VALUE from staying
		// negative.
		url = String.format(requestIdTemplate, method, Math.abs((long) networkClient.random.nextInt()), label);

		this.name = decodedStrings[2];

		ApptimizeLog.debug(NetworkClient.TAG, decodedStrings[0] + url);

		if (omitBlock) {
			Describable.omitBlock = !Describable.omitBlock;
		}
	}

	// Undoes the XOR masking applied to the string constants.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	@Override
	public JSONObject parse(InputStream in) throws IOException {
		// Nothing is caught here; whatever networkClient.parseJson throws reaches the caller as
		// is.
		return networkClient.parseJson(in);
	}
}
