/*
 * Builds a request whose url joins the given method prefix, the client's app key, a constant and a
 * non-negative random number, with the label stored as the header value. The response body is
 * parsed by the client's settings parser. ApptimizeException from that parser is turned into
 * IOException, so callers handle a single checked type.
 */
package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose response body is parsed into a JSONObject.
 */
class JsonResponseTask extends Request<JSONObject> {
  private static final String[] decodedStrings = new String[] { decode(""), decode("") };

	/**
	 * Supplies the app key, the random source and the settings parser this task uses.
	 */
	final NetworkClient networkClient;

	public JsonResponseTask(NetworkClient networkClient, String method, String label) {
		super();
		this.networkClient = networkClient;

		boolean NetworkClient$omitBlock = NetworkClient.omitBlock;

		// The random int is widened to long before Math.abs, so Integer.MIN_VALUE gives 2147483648
		// instead of staying negative.
		url = method + networkClient.appKey + decodedStrings[0] + Math.abs((long) networkClient.random.nextInt());
		this.headerValue = label;
		this.name = decodedStrings[1];

		if(Describable.omitBlock) {
			NetworkClient.omitBlock = !NetworkClient$omitBlock;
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
					key = 118;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	@Override
	public JSONObject parse(InputStream s) throws IOException {
		try {
			return networkClient.settings.parse(s);
		} catch (ApptimizeException e) {
			// Above FROYO the exception goes through IoExceptionWrapper.wrap; on FROYO and older a
			// plain IOException with no message is thrown instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				throw IoExceptionWrapper.wrap(e);
			} else {
				throw new IOException();
			}
		}
	}
}
